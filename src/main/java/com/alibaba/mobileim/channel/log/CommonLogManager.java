/*
 * Sends statistic log records to the server as JSON over the socket channel, and stores the ones
 * that fail in shared preferences so they can be sent again. commitLogDataToServer builds a JSON
 * object from logid and every dataMap entry, then sends it with reqCascSiteApp. On error, the JSON
 * string is added to the FailedData string set in the CommonLogData preferences. On success,
 * handleFailedData runs on the thread pool, resends every stored string, waits up to 30 seconds
 * for the replies and writes back only the strings that did not report success. In both paths the
 * caller's callback is told first.
 */
package com.alibaba.mobileim.channel.log;

import android.content.SharedPreferences;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.IMPrefsTools;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>功能: 记录通用统计日志数据</p>
 */
public class CommonLogManager {

    private static final String TAG = "CommonLogManager";

    /**
     * 分别记录各种数据到各自指定的表
     *
     * @param account
     * @param logid
     * @param dataMap
     * @param callback
     */
    public static void commitLogDataToServer(final EgoAccount account, int logid, Map<String, Object> dataMap,
                                             final IWxCallback callback) {
        // logid is put first, so a dataMap key named logid overwrites it: logid 5 with a map
        // holding logid 7 sends 7.
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("logid", logid);
            if (dataMap != null) {
                for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                    // JSONObject.put with a null value removes the key, so null map values are not
                    // sent.
                    dataJson.put(entry.getKey(), entry.getValue());
                }
            }
            // A final copy is needed so the anonymous callback can capture it and store the exact
            // string that was sent.
            final JSONObject logDataJson = dataJson;
            IWxCallback wxCallback = new IWxCallback() {

                @Override
                public void onSuccess(Object... result) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                    // Resending goes to the pool because handleFailedData blocks on a latch for up
                    // to 30 seconds.
                    WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
                        @Override
                        public void run() {
                            //当上传日志成功，依次重传数据
                            handleFailedData(account);
                        }
                    });
                }

                @Override
                public void onError(int errCode, String info) {
                    if (callback != null) {
                        callback.onError(errCode, info);
                    }
                    //上传日志失败,记录数据到sp，后续重传
                    SharedPreferences sp = IMPrefsTools.getPreferences(IMChannel.getApplication(), "CommonLogData");
                    Set<String> failedSet = sp.getStringSet("FailedData", null);
                    if (failedSet == null) {
                        failedSet = new HashSet<String>();
                    }
                    // The set returned by getStringSet must not be modified, so it is copied
                    // before adding. Because it is a set, an identical JSON string is stored only
                    // once.
                    HashSet<String> set = new HashSet<String>(failedSet);
                    set.add(logDataJson.toString());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putStringSet("FailedData", set);
                    editor.commit();
                    WxLog.d(TAG, "OnError commit data:" + set.toString());
                }

                @Override
                public void onProgress(int progress) {
                    //do nothing...
                }
            };
            // The stored string and these arguments are the same ones handleFailedData uses, so a
            // resend replays the identical payload.
            SocketChannel.getInstance().reqCascSiteApp(account, wxCallback, logDataJson.toString(),
                    "clientdata", "cntaobao", 10);
        } catch (JSONException e) {
            WxLog.e("CommonLogManager", e.getMessage(), e);
        }

    }

    /**
     * 重传失败的数据
     *
     * @param account
     */
    private static void handleFailedData(final EgoAccount account) {
        final SharedPreferences preferences = IMPrefsTools.getPreferences(IMChannel.getApplication(), "CommonLogData");
        Set<String> set = preferences.getStringSet("FailedData", null);
        // When no set is stored or it is empty, nothing is sent and the preferences stay
        // untouched.
        if (set != null && set.size() > 0) {
            final Set<String> resultSet = new HashSet<String>(set);
            // The latch counts one per stored string, and each callback counts it down once, on
            // success or on error.
            final CountDownLatch countDownLatch = new CountDownLatch(resultSet.size());
            WxLog.d(TAG, "handleFailed data:" + resultSet.toString());
            for (final String resultStr : resultSet) {
                IWxCallback callback = new IWxCallback() {
                    @Override
                    public void onSuccess(Object... objects) {
                        // Only successes are removed, so what remains in resultSet is what must be
                        // kept for the next try.
                        resultSet.remove(resultStr);
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onError(int i, String s) {
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onProgress(int i) {

                    }
                };
                SocketChannel.getInstance().reqCascSiteApp(account, callback, resultStr, "clientdata", "cntaobao", 10);
            }

            try {
                // await returns after 30 seconds even if replies are pending, and unanswered
                // strings are saved with the failures. Example: with 3 stored, 2 successes and 1
                // error, a set of 1 is written.
                countDownLatch.await(30, TimeUnit.SECONDS);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putStringSet("FailedData", resultSet);
                editor.commit();
                WxLog.d(TAG, "handleFailed commit data:" + resultSet.toString());
            } catch (InterruptedException e) {
                // When interrupted, nothing is written, so the previously stored set stays as it
                // was.
                e.printStackTrace();
            }
        }
    }

}
