package unnamed;

import android.content.Context;

import com.alibaba.tcms.network.NetworkManager;

import java.util.Properties;

public class TrackerAdapter implements TrackerInterface {

    /**
     * App info is filled before LogTracker starts so early records carry the package, network and
     * key. Registration blocks the caller, and a failed registration leaves deviceId empty.
     */
    @Override
    public void init(Context context) {
        AppInfoManager.getInstance().loadAppInfo(context);
        AppInfoManager.getInstance().setNetworkType(NetworkManager.getInstance().getNetworkType());
        AppInfoManager.getInstance().setAppKey(XPushManager.appKey);
        ApiResult<DeviceInfo> result = TcmsPushManager.getInstance().registerWithPhoneInfo(context);
        if (result.isSuccess()) {
            String deviceId = result.getData().deviceId;
            AppInfoManager.getInstance().setDeviceId(deviceId);
        }
        LogTracker.getInstance().init(context);
        // Debug is forced on, so every record is also passed to Logger.debug.
        LogTracker.getInstance().setDebug(true);
    }

    @Override
    public void uninit() {
        LogTracker.getInstance().uninit();
    }

    /**
     * 发送日志
     *
     * @param eventId    事件id
     * @param eventName  事件名称
     * @param arg1       参数1
     * @param arg2       参数2
     * @param arg3       参数3
     * @param properties 参数
     * @param upload     是否上传
     * @param appKey     appKey
     */
    @Override
    public void sendEvent(String eventId, String eventName, String arg1, String arg2, String arg3,
            Properties properties, boolean upload, String appKey) {
        // Type 1 events carry no content.
        LogTracker.getInstance().trackEvent(1, eventId, eventName, arg1, arg2, arg3, properties,
                null, upload, appKey);
    }

    /**
     * 发送使用日志
     *
     * @param eventId    事件id
     * @param eventName  事件名称
     * @param arg1       参数1
     * @param arg2       参数2
     * @param arg3       参数3
     * @param properties 参数
     * @param upload     是否上传
     */
    @Override
    public void sendEvent(String eventId, String eventName, String arg1, String arg2, String arg3,
            Properties properties, boolean upload) {
        // Sends with type 2 and no appKey, so an upload request is skipped because the key is
        // empty.
        sendEvent(2, eventId, eventName, arg1, arg2, arg3, properties, upload, null);
    }

    /**
     * 发送日志
     *
     * @param v2Flag     事件类型
     * @param eventId    事件id
     * @param eventName  事件名称
     * @param arg1       参数1
     * @param arg2       参数2
     * @param arg3       参数3
     * @param properties 参数
     * @param upload     是否上传
     * @param appKey     appKey
     */

    @Override
    public void sendEvent(int v2Flag, String eventId, String eventName, String arg1, String arg2, String arg3,
            Properties properties, boolean upload, String appKey) {
        LogTracker.getInstance().trackEvent(v2Flag, eventId, eventName, arg1, arg2, arg3, properties, null, upload,
                appKey);
    }

    /**
     * Type 2 with no appKey, so content is stored locally but never uploaded.
     */
    @Override
    public void sendEvent(String eventId, String eventName, String arg1, String arg2, String arg3,
            Properties properties, String content, boolean upload) {
        LogTracker.getInstance()
                .trackEvent(2, eventId, eventName, arg1, arg2, arg3, properties, content, upload,
                        null);
    }


}
