/*
 * Reads this app's byte counts by running a shell that prints the kernel's per-UID socket traffic
 * table, collecting every output line, then summing the rows whose UID matches the app. The result
 * splits Wi-Fi, mobile and combined send and receive totals, and is null when the shell exits
 * non-zero or anything throws.
 */
package com.alibaba.wxlib.track;

import com.alibaba.wxlib.log.BaseLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/*流量统计*/
public class TrafficStaticUtil {
    private static final String TAG = "TrafficStaticUtil";

    public static final String TYPE_WLAN = "wlan";
    public static final String TYPE_MOBILE = "rmnet";
    public static final String TYPE_ALL = "all";

    public static TrafficData getUsedTrafficData() {
        int uid = android.os.Process.myUid();
        Runtime runtime = Runtime.getRuntime();
        TrafficData data = null;
        try {
            String[] str = new String[1];
            str[0] = "cat /proc/net/xt_qtaguid/stats";

            // The command goes to sh on standard input rather than to exec, followed by exit so
            // the shell ends and readLine reaches end of stream.
            Process proc = runtime.exec("sh");//启动本地shell

            DataOutputStream dos = new DataOutputStream(proc.getOutputStream()); //获取输出流

            for (String tmp : str) {
                if (tmp != null) {
                    dos.write(tmp.getBytes());//将命令 写入
                    dos.writeBytes("\n");
                    dos.flush(); //执行命令
                }

            }
            dos.writeBytes("exit\n");
            dos.flush();

            // Output is read fully before waiting for the shell to exit.
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            List<String> lines = new ArrayList<String>();
            String line;
            while ((line = bufReader.readLine()) != null) {
                lines.add(line);
            }
            int res = proc.waitFor();
            if(res == 0) {
                int lineindex = 0;
                long wifitotalRec = 0;//wifi 接收的数据流量
                long wifitotalSend = 0; //wifi 发送的数据流量
                long mobiletotalRec = 0; //手机网络 接收的数据流量
                long mobiletotalSend = 0;//手机网络 发送的数据流量

                // Only wlan and rmnet interfaces are summed, so traffic on any other interface is
                // left out of every field.
                long totalRec = 0;//总接收的数据流量
                long totalSend = 0; //总发送的数据流量


                while (lineindex < lines.size()) {
                    line = lines.get(lineindex);
                    //第一行是title
                    if (lineindex != 0) {
                        // Index 1 is the interface, 3 the UID, 5 received bytes and 7 sent bytes;
                        // e.g. "2 wlan0 0x0 10123 0 5000 10 3000" adds 5000 received and 3000 sent
                        // to Wi-Fi when the UID is 10123. A line with fewer than four fields
                        // throws, making the whole call return null.
                        String[] split = line.split("\\s+");
                        // 根据应用uid进行筛选
                        if (split[3].equals(String.valueOf(uid))) {
                            if (split[1].startsWith(TYPE_WLAN)) {
                                wifitotalRec += getRecTraffic(split);
                                wifitotalSend += getSendTraffic(split);
                            }
                            if (split[1].startsWith(TYPE_MOBILE)) {
                                mobiletotalRec += getRecTraffic(split);
                                mobiletotalSend += getSendTraffic(split);
                            }
                            totalRec = wifitotalRec + mobiletotalRec;
                            totalSend = wifitotalSend + mobiletotalSend;
                        }
                    }
                    lineindex ++;
                }
                data = new TrafficData();
                data.mTotalRecBytes = totalRec;
                data.mTotalSendBytes = totalSend;

                data.mMobileRecBytes = mobiletotalRec;
                data.mMobileSendBytes = mobiletotalSend;

                data.mWifiRecBytes = wifitotalRec;
                data.mWifiSendBytes = wifitotalSend;
            }
        } catch(Exception e) {
            BaseLog.e(TAG, e);
        }
        return data;
    }

    /**
     * Returns 0 when field 5 is missing or not a number, so one bad row does not discard the
     * others.
     */
    private static long getRecTraffic(String[] strs) {
        try {
            return Long.parseLong(strs[5]);
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Same fallback to 0, for field 7.
     */
    private static long getSendTraffic(String[] strs) {
        try {
            return Long.parseLong(strs[7]);
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Byte counts filled once per call; the Total fields always equal Wi-Fi plus mobile.
     */
    public static class TrafficData {
        public long mTotalRecBytes;
        public long mTotalSendBytes;

        public long mMobileRecBytes;
        public long mMobileSendBytes;

        public long mWifiRecBytes;
        public long mWifiSendBytes;
    }
}
