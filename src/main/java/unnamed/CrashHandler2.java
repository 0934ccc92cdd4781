/*
 * Serves as the process-wide uncaught-exception handler through a single instance. init installs
 * it once, and only while TcmsOperWrapper reports xpush enabled, keeping the handler that was the
 * default before. On a crash it notifies an optional listener, hands the throwable to
 * CrashReporter, and then passes it to the earlier handler so normal crash handling still follows.
 */
package unnamed;

import android.content.Context;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.xplugin.tcms.TcmsOperWrapper;
import com.alibaba.wxlib.util.SysUtil;

import java.util.HashMap;
import java.util.Map;

public class CrashHandler2 implements Thread.UncaughtExceptionHandler {

    private static CrashHandler2 instance = new CrashHandler2();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private Context mContext;

    private Map<String, String> infos = new HashMap<String, String>();

    public void setCrashListener(CrashListener crashListener) {
        this.crashListener = crashListener;
    }

    public interface CrashListener {
        void onCrash(Thread thread, Throwable throwable);
    }

    private CrashListener crashListener;

    private CrashHandler2() {
    }

    public static CrashHandler2 getInstance() {
        return instance;
    }

    public void init(Context ctx) {
        // mContext is set only on a successful install, so a call made while xpush is disabled
        // leaves a later call free to try again.
        if (mContext != null) { // 只设置一次
            return;
        }

        if (TcmsOperWrapper.getInstance().isXpushEnabled()) {
            mContext = ctx;
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (crashListener != null) {
            crashListener.onCrash(thread, ex);
        }

        try {
            if (IMChannel.DEBUG) {
                ex.printStackTrace();
            }

            reportCrash(ex);
        } catch (Throwable tt) {

        }

        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }

    }

    private boolean reportCrash(Throwable ex) {
        if (ex != null) {
            CrashReporter.getInstance().reportCrash(SysUtil.getApplication(), ex);
        }

        return false;
    }

}
