/*
 * Measures app network traffic against a baseline sample from TrafficStaticUtil. requestBaseline
 * takes that sample once on a pool thread. onLoginSuccess samples again, makes sure a baseline
 * exists and stores the login-phase send, receive and total bytes as differences. The dump
 * listener, registered in the constructor, answers a dump whose second argument is traffic by
 * sampling on a separate thread with a two-second limit, then prints the login figures and the
 * traffic since the baseline. The other login callbacks do nothing.
 */
package unnamed;

import com.alibaba.mobileim.channel.event.ILoginCallback;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.track.TrafficStaticUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TrafficMonitor implements ILoginCallback, DumpCenter.IDumpListener {
    /**
     * Created lazily by getInstance; creating it registers the dump listener, so there is no dump
     * output before the first getInstance call.
     */
    private static TrafficMonitor instance = null;

    //基线流量
    private TrafficStaticUtil.TrafficData baselineTraffic;

    //统计的用于登录阶段的流量
    private long loginSendBytes;
    private long loginReceiveBytes;
    private long loginTotalBytes;

    private TrafficMonitor() {
        DumpCenter.addListener(this);
    }

    public static TrafficMonitor getInstance() {
        if (instance == null) {
            synchronized (TrafficMonitor.class) {
                if (instance == null) {
                    instance = new TrafficMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * 请求基线流量
     */
    public void requestBaseline() {
        // A quick early exit only; the locked check in loadBaseline settles concurrent requests.
        if (baselineTraffic != null) {
            return;
        }
        WXThreadPoolMgr.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                loadBaseline();
            }
        });
    }

    /**
     * The baseline is taken at most once. If the sample came back null, a later call tries again,
     * because the null check still passes.
     */
    private void loadBaseline() {
        if (baselineTraffic == null) {
            synchronized (this) {
                if (baselineTraffic == null) {
                    baselineTraffic = TrafficStaticUtil.getUsedTrafficData();
                }
            }
        }
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // args[1] is the selector, so args[0] is skipped, and only traffic produces output.
        if (args != null && args.length > 1) {
            String key = args[1];
            if (key.equals("traffic")) {
                writer.println("dump app traffics info:");
                // Sampling runs off the calling thread, so a slow read holds the dump for at most
                // two seconds. A timeout or any other failure only prints a stack trace after the
                // header line.
                ExecutorService singleThread = Executors.newSingleThreadExecutor();
                Future<long[]> future = singleThread.submit(new Callable<long[]>() {
                    @Override
                    public long[] call() throws Exception {
                        long[] data = new long[2];
                        TrafficStaticUtil.TrafficData dumpTraffics = TrafficStaticUtil.getUsedTrafficData();
                        data[0] = dumpTraffics.mTotalSendBytes;
                        data[1] = dumpTraffics.mTotalRecBytes;
                        return data;
                    }
                });
                try {
                    long[] data = future.get(2, TimeUnit.SECONDS);
                    if (data != null) {
                        long receiveBytes = data[1];
                        long sendBytes = data[0];

                        // Worked example: a baseline of 1,000 sent and 4,000 received, with 3,000
                        // and 10,000 now, gives sendBytes 2,000, receiveBytes 6,000 and totalBytes
                        // 8,000.
                        long totalBytes = sendBytes + receiveBytes - (baselineTraffic.mTotalSendBytes + baselineTraffic.mTotalRecBytes);
                        writer.println("-------------------------------------------------------------");
                        writer.println("|App all traffics:");
                        writer.println("| loginSendBytes:" + loginSendBytes);
                        writer.println("| loginReceiveBytes:" + loginReceiveBytes);
                        writer.println("| loginTotalBytes:" + loginTotalBytes);
                        writer.println("| sendBytes:" + (sendBytes - baselineTraffic.mTotalSendBytes));
                        writer.println("| receiveBytes:" + (receiveBytes - baselineTraffic.mTotalRecBytes));
                        writer.println("| totalBytes:" + totalBytes);
                        writer.println("-------------------------------------------------------------");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onServerAddressNotify(String map) {

    }

    @Override
    public void onFail(int errorCode) {

    }

    @Override
    public void onLoginSuccess(String TBID, String UID) {
        // Runs on a pool thread. The current sample is taken before loadBaseline, so when no
        // baseline existed yet, the baseline dates from just after this sample and the differences
        // are taken against it.
        WXThreadPoolMgr.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                TrafficStaticUtil.TrafficData data = TrafficStaticUtil.getUsedTrafficData();
                loadBaseline();
                if (data != null && baselineTraffic != null) {
                    //统计登录阶段接收字节数
                    loginReceiveBytes = data.mTotalRecBytes - baselineTraffic.mTotalRecBytes;
                    //统计登录阶段发送字节数
                    loginSendBytes = data.mTotalSendBytes - baselineTraffic.mTotalSendBytes;
                    //统计登录阶段流量总数
                    loginTotalBytes = loginReceiveBytes + loginSendBytes;
                }
            }
        });
    }

    @Override
    public void onVersionNotify(String quiek, String slient) {

    }

    @Override
    public void onForceDisconnect(byte code, String reason, String timeOutTime) {

    }

    @Override
    public void onLogining() {

    }

    @Override
    public void onReLoginSuccess() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onOtherPlatformLoginStateChange(int type, int terminalType,
                                                int onLineState) {

    }

    @Override
    public void onEServiceStatusUpdate(byte webEngineServiceType) {

    }
}
