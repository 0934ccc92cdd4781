/*
 * Wraps the native push channel object TCMPush in a process-wide singleton that starts and stops
 * the channel, registers the device, requests client ids and binds aliases and tags. Each such
 * call is timed with System.currentTimeMillis, and its native result code is reported through
 * TrackerManager. Native callbacks reach tcmsListener, which forwards them to the one PushListener
 * installed by setPushListener. That method is also what registers tcmsListener with TCMPush, so
 * no callbacks flow until it has been called. A zero xpush status schedules loadDefaultClientId,
 * which caches the client id in PersistManager and in the public xpushClientId field. The instance
 * also registers with DumpCenter so it can print its state or start a log upload.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.tcms.WakeupAlarmManager;
import com.alibaba.tcms.service.ITCMPushListener;
import com.alibaba.tcms.service.LocalHandlerManager;
import com.alibaba.tcms.service.TCMPush;
import com.alibaba.wxlib.jnilib.CallJNI;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.wxlib.log.LogHelper;
import com.alibaba.wxlib.log.LogUpload;
import com.alibaba.wxlib.store.PersistManager;
import com.alibaba.wxlib.util.PhoneInfo;
import com.alibaba.wxlib.util.SysUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class TcmsPushManager implements DumpCenter.IDumpListener{

    /**
     * Created eagerly, so the constructor runs once per process and registers with DumpCenter at
     * class load.
     */
    private static final TcmsPushManager INSTANCE = new TcmsPushManager();

    /**
     * Static and shared: every native call in this class goes through this one TCMPush object.
     */
    private static TCMPush tcmPush = TCMPush.getInstance();
    /**
     * Single listener slot: a later setPushListener replaces the earlier one, and while it is
     * null, native callbacks are only logged and then dropped.
     */
    private PushListener pushListener;

    /**
     * Client id for the fixed app key "1", filled by loadDefaultClientId from storage or from a
     * fresh request; it stays null until one of these succeeds.
     */
    public String xpushClientId;

    public static TcmsPushManager getInstance() {
        return INSTANCE;
    }

    private TcmsPushManager() {
        // SDK dump，用于输出TCMPush的状态及上传日志
        DumpCenter.addListener(this);
    }


    /**
     * Bridge from the native layer; it only becomes active once setPushListener hands it to
     * TCMPush through java_setListener.
     */
    private ITCMPushListener tcmsListener = new ITCMPushListener() {

        @Override
        public void onPushData(final long msgId, final String appKey,
                               final String data, final String sign, final boolean isOnline) {
            Logger.debug("TCMPushIO", "onPushData----msgId:" + msgId + " appkey:" + appKey
                + " isOnline:" + isOnline + " data:" + data);

            if (pushListener != null) {
                pushListener.onPushData(msgId, appKey, data, sign, isOnline);
            }
        }

        @Override
        public void onStatus(int status, String data) {
            Logger.debug("TCMPushIO", "TCMPushIO.onStatus, status:" + status + " data:" + data);
            if (pushListener != null) {
                pushListener.onStatus(status, data);
            }
        }

        @Override
        public void onXpushStatus(int status, String data) {
            Logger.debug("TCMPushIO", "TCMPushIO.onXpushStatus, status:" + status + " data:" + data);
            if (pushListener != null) {
                pushListener.onXpushStatus(status, data);
            }
            // A status of 0 triggers loading of the default client id; the work is posted to the
            // local handler rather than run inside the callback, and nothing is scheduled if that
            // handler is null.
            if (status == 0) {
                Handler handler = LocalHandlerManager.getInstance().getHandler();
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadDefaultClientId(SysUtil.sApp);
                        }
                    });
                }
            }
        }
    };

    /**
     * @param appkey 应用的AppKey
     * @param targetClientId 可选，不需要传
     */
    public ApiResult<String> requestClientId(String appkey, Map<Integer, String> targetClientId) {
        // Only a code of 0 sets data on the result, so a failed request carries a code and no
        // client id.
        ApiResult<String> result = new ApiResult<String>();

        // Out-parameter: the native call writes the client id into this buffer, and it is read
        // back only on success.
        StringBuffer deviceToken = new StringBuffer();

        long begin = System.currentTimeMillis();

        Map<Integer, String> tokenMap = targetClientId == null ? new HashMap<Integer, String>()
            : targetClientId;

        // The package name is looked up from the app key and passed to the native call along with
        // it.
        String appName = SdkHelper.findPackageByAppKey(SysUtil.sApp, appkey);

        Logger.debug("TCMPushIO", "getClientIdV2, appKey:" + appkey + " appName:" + appName);

        // The time spent in this native call, measured between begin and end, is reported as the
        // event duration in both branches.
        int code = tcmPush.java_getClientIdV2(appkey, appName, deviceToken);
        long end = System.currentTimeMillis();
        Properties properties = new Properties();
        // Properties rejects null, so a null appkey throws NullPointerException here, after the
        // native call has already run.
        properties.put("appKey", appkey);
        Logger.debug("TCMPushIO", "getClientIdV2 spent time:" + (end - begin) + "ms code:" + code);
        result.setCode(code);
        // Success and failure are sent under different event names, getClientId and getClientIdV2,
        // and only the failure event carries stack trace text.
        if (code == 0) {
            TrackerManager.getInstance().sendEvent("10", null, "getClientId", code + "",
                (end - begin) + "", properties, false);
            Logger.debug("TCMPushIO", "getclientIdV2:" + deviceToken);
            result.setData(deviceToken.toString());
        } else {
            StringWriter sw = null;
            try {
                sw = new StringWriter();
                // Nothing has been thrown: a RuntimeException is created only so that its stack
                // trace, which shows this call path, can be sent as text with the failure event.
                Throwable throwable = new RuntimeException("getClientIdV2 error");
                throwable.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();
                TrackerManager.getInstance().sendEvent("10", null, "getClientIdV2", code + "",
                        (end - begin) + "", properties, exceptionAsString, false);
            } catch (Exception e) {
                // Any failure while building or sending the report is logged and swallowed, so the
                // caller still gets the result with its error code.
                Logger.logErrorThrowable("crashHandler", e);
            } finally {
                // Closing a StringWriter leaves its text intact; the empty catch only satisfies
                // the declared IOException.
                if (sw != null) {
                    try {
                        sw.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * 注册设备令牌
     */
    public ApiResult<String> updateDeviceToken(String clientid, List<PushToken> tokens) {
        ApiResult<String> result = new ApiResult<String>();

        long begin = System.currentTimeMillis();
        Logger.debug("TCMPushIO", "updateDeviceToken, clientId:" + clientid + " tokens:"+tokens);
        // The native update runs before any reporting, so it is attempted even if building the
        // report properties fails afterwards.
        int code = tcmPush.updateDevicetokenV2Wrapper(clientid,tokens);
        long end = System.currentTimeMillis();

        Properties properties = new Properties();
        // Properties rejects null keys and values, so a null clientid or token value throws
        // NullPointerException after the update has already been sent.
        properties.put("clientId", clientid);
        // Each token becomes a property keyed by its type: a token of type 3 gives key TokenType3,
        // and two tokens of the same type leave only the later value.
        for (PushToken token : tokens) {
            properties.put("TokenType" + token.getType(), token.getValue());
        }
        Logger.debug("TCMPushIO", "updateDeviceToken spent time:" + (end - begin) + "ms code:" + code);
        result.setCode(code);
        // Both outcomes use the event name updateDeviceToken, but only failures attach the
        // synthetic stack trace.
        if (code == 0) {
            TrackerManager.getInstance().sendEvent("10", null, "updateDeviceToken", code + "", (end - begin) + "",
                properties, false);
        } else {
            StringWriter sw = null;
            try {
                sw = new StringWriter();
                Throwable throwable = new RuntimeException("updateDeviceToken error");
                throwable.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();
                TrackerManager.getInstance().sendEvent("10", null,"updateDeviceToken",code + "",
                        (end - begin) + "", properties, exceptionAsString, false);
            } catch (Exception e) {
                Logger.logErrorThrowable("crashHandler", e);
            } finally {
                if (sw != null) {
                    try {
                        sw.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return result;
    }


    /**
     * The alias and tag methods report with no properties and return the raw native code; the
     * event is sent whatever that code is.
     */
    public int bindAlias(String appKey, String alias) {
        long begin = System.currentTimeMillis();
        int code = tcmPush.java_bindAlias(appKey, alias);
        long end = System.currentTimeMillis();
        TrackerManager.getInstance().sendEvent("10", null, "bindAlias", code + "", (end - begin) + "", null, false);
        Logger.debug("TCMPushIO", "bindAlias spent time:" + (end - begin) + "ms");
        return code;
    }

    public int unbindAlias(String appKey, String alias) {
        long begin = System.currentTimeMillis();
        int code = tcmPush.java_unbindAlias(appKey, alias);
        long end = System.currentTimeMillis();
        TrackerManager.getInstance().sendEvent("10", null, "unbindAlias", code + "", (end - begin) + "", null, false);
        Logger.debug("TCMPushIO", "unbindAlias spent time:" + (end - begin) + "ms");
        return code;
    }

    /**
     * Same pattern as bindAlias; here the debug log also includes the code.
     */
    public int setTag(String appKey, String tag) {
        long begin = System.currentTimeMillis();
        int code = tcmPush.java_setTag(appKey, tag);
        long end = System.currentTimeMillis();
        TrackerManager.getInstance().sendEvent("10", null, "setTag", code + "", (end - begin) + "", null, false);
        Logger.debug("TCMPushIO", "setTag spent time:" + (end - begin) + "ms with code:" + code);
        return code;
    }

    public int unsetTag(String appKey, String tag) {
        long begin = System.currentTimeMillis();
        int code = tcmPush.java_unsetTag(appKey, tag);
        long end = System.currentTimeMillis();
        TrackerManager.getInstance().sendEvent("10", null, "unsetTag", code + "", (end - begin) + "", null, false);
        Logger.debug("TCMPushIO", "unsetTag spent time:" + (end - begin) + "ms with code:" + code);
        return code;
    }

    /**
     * 注销指定AppKey的ClientID
     */
    public int unregClientId(String appKey) {
        // Only the native registration is dropped; the cached xpushClientId and the stored id are
        // untouched, and clearDefaultClientId handles those separately.
        long begin = System.currentTimeMillis();
        int code = tcmPush.java_unregClientId(appKey);
        long end = System.currentTimeMillis();
        Logger.debug("TCMPushIO", "unregClient:" + appKey + "spent time:" + (end - begin) + "ms with code:" + code);
        TrackerManager.getInstance().sendEvent("10", null, "unregClientId", code + "", (end - begin) + "", null, false);
        return code;
    }

    /**
     * 停止/开启 某个通道的接收消息推送
     *
     * @param enable true为开启. false为禁用
     */
    public int setMsgPushEnabled(String channel, boolean enable) {
        long begin = System.currentTimeMillis();
        // The boolean is passed to the native side as 1 or 0, and the event name follows the
        // requested state, not whether the call succeeded.
        int code = tcmPush.java_enableMsgPush(channel, enable?1:0);
        long end = System.currentTimeMillis();
        if (enable) {
            TrackerManager.getInstance().sendEvent("10", null, "enableMsgPush", code + "", (end - begin) + "", null, false);
        } else {
            TrackerManager.getInstance().sendEvent("10", null, "disableMsgPush", code + "", (end - begin) + "", null, false);
        }
        return code;
    }

    /**
     * C 与 java设置同一开关
     */
    public static void setDebug(int value) {
        Logger.debug("TCMPushIO", "setDebug, value:" + value);
        // One native switch: the value is passed through unchanged.
        CallJNI.java_setDebug(value);
    }

    /**
     * 注册设备
     *
     * @param props 定义设备属性尽量保证有值 imei imsi os osver sn androidid
     */
    public ApiResult<DeviceInfo> registerDevice(Map<String, String> props) {
        ApiResult<DeviceInfo> result = new ApiResult<DeviceInfo>();

        // Both buffers are filled by the native register call, one with the device id and the
        // other with an environment string.
        StringBuffer deviceId = new StringBuffer();
        StringBuffer env = new StringBuffer();

        long begin = System.currentTimeMillis();
        // The same fixed string is passed to java_start and printed as the tcms version in dump.
        int code = tcmPush.java_register(props, "1503919989", deviceId, env);
        long end = System.currentTimeMillis();

        Logger.debug("TCMPushIO", "register device with code:" + code + "spent time:" + (end - begin)
            + "ms");
        // Sent before the code is checked, so every registration attempt is tracked under
        // getDeviceId.
        TrackerManager.getInstance().sendEvent("10", null, "getDeviceId", code + "",
            (end - begin) + "", null, false);

        result.setCode(code);
        if (code == 0) {
            Logger.debug("TCMPushIO", "deviceId:" + deviceId);
            DeviceInfo info = new DeviceInfo();
            info.deviceId = deviceId.toString();
            info.environment = env.toString();
            // On success the id is kept in three places: the returned DeviceInfo, AppInfoManager,
            // and PersistManager.
            AppInfoManager.getInstance().setDeviceId(deviceId.toString());
            // Stored as the id and the environment joined by three underscores; for example, id
            // abc and env 1 give abc___1.
            PersistManager.getInstance().putString(SysUtil.sApp, "push_device_id_key_v1", deviceId + "___" + env);
            result.setData(info);
        }
        return result;
    }

    /**
     * 注册设备
     */
    public ApiResult<DeviceInfo> registerWithPhoneInfo(Context context) {
        // Gathers identifiers from PhoneInfo into the property map that registerDevice sends to
        // the native register call.
        PhoneInfo info = new PhoneInfo();
        String imei = info.getOriginalImei(context);
        String imsi = info.getOriginalImsi(context);
        String mac = info.getLocalMacAddress(context);
        String androidId = info.getAndroidId(context);
        String model = info.getPhoneModel();
        String brand = info.getBrand();
        String cpuId = info.getCPUInfo();
        String sn = info.getSerialNum();
        int ver = info.getOsVersion();
        // Only imei, imsi and sn fall back to empty strings; androidid, model, brand and cpuid go
        // in as returned, including null, since HashMap accepts null values.
        if (imei == null) {
            imei = "";
        }
        if (imsi == null) {
            imsi = "";
        }

        if (sn == null) {
            sn = "";
        }

        Map<String, String> props = new HashMap<String, String>();
        props.put("imei", imei);
        props.put("imsi", imsi);
        props.put("sn", sn);
        props.put("androidid", androidId);
        props.put("model", model);
        props.put("brand", brand);
        props.put("cpuid", cpuId);
        props.put("os", "android");
        props.put("osver", ver + "");
        // mac and signature are added only when non-empty, so the key is absent rather than blank.
        if (!TextUtils.isEmpty(mac)) {
            props.put("mac", mac);
        }
        if (!TextUtils.isEmpty(SysUtil.sSignature)) {
            props.put("signature", SysUtil.sSignature);
        }
        // Each call runs registerDevice again, sending its tracking event and, on success, writing
        // the id to AppInfoManager and PersistManager.
        ApiResult<DeviceInfo> result = registerDevice(props);
        if (result.isSuccess()) {
            DeviceInfo deviceId = result.getData();
        }
        return result;
    }

    public int getTcmsStatus() {
        return tcmPush.java_getTcmsStatus();
    }

    /**
     * Delivers data to the same listener as native pushes, filling the onPushData slots in order:
     * appId goes where msgId does, channel where appKey does, and messageId where sign does.
     */
    public void dispatchPushData(long appId, String channel,
                                 String data, String messageId, boolean isBroadcast) {
        if (pushListener != null) {
            pushListener.onPushData(appId, channel, data, messageId, isBroadcast);
        }
    }

    /**
     * Re-registers tcmsListener natively on every call; passing null clears only the Java
     * listener, so later callbacks are logged and dropped.
     */
    public void setPushListener(PushListener pushListener) {
        this.pushListener = pushListener;
        tcmPush.java_setListener(tcmsListener);
    }

    /**
     * 启动通道
     *
     * @param context
     */
    public void startPush(Context context) {

        String appName = context.getPackageName();
        long begin = System.currentTimeMillis();

        // Three endpoints come from the current environment config: the push IP list, the fallback
        // server address and the allot URL.
        String mainIP = EnvManager.getInstance().getEnvConfig(context).getPushIpList(context);
        String defaultIP = EnvManager.getInstance().getEnvConfig(context).getServerAddress();
        String allotUrl = EnvManager.getInstance().getEnvConfig(context).getAllotUrl();

        // Registration runs first so that its device id can be handed to java_start; if it fails,
        // an empty id is passed and the start still goes ahead.
        ApiResult<DeviceInfo> deviceResult = registerWithPhoneInfo(context);
        String deviceid = "";
        if (deviceResult.isSuccess()) {
            deviceid = deviceResult.getData().deviceId;
        }



        // Read here for java_start and read again below for the broadcast.
        String channalNo = SysUtil.getPrivateChannelNo();

        // The login wake lock is acquired just before the native start; this method does not
        // release it.
        WakeupAlarmManager.getInstance(SysUtil.sApp).acquireLoginWakeLock();

        tcmPush.java_start(allotUrl, mainIP, defaultIP, deviceid, "1503919989", channalNo);
        Intent intent = new Intent("ChannelNoAction");
        // Limiting the broadcast to this app's package keeps it inside the app; it carries the
        // package name and the channel number.
        intent.setPackage(SysUtil.sApp.getPackageName());
        intent.putExtra("PackageName", SysUtil.sApp.getPackageName());
        intent.putExtra("ChannelNo", SysUtil.getPrivateChannelNo());
        // A failed broadcast is logged and does not undo the native start that already happened.
        try {
            context.sendBroadcast(intent);
        } catch (Throwable throwable) {
            Logger.logError("TCMPushIO", throwable.getMessage());
        }

        // The logged time covers registration, the native start and the broadcast.
        Logger.debug("TCMPushIO",
            "start push:" + appName + " spent time:" + (System.currentTimeMillis() - begin)
                + "ms with ips:" + mainIP + ", allotUrl:" + allotUrl + ", defaultIp:" +defaultIP
                + ", channelNo:" + channalNo);
    }

    public void stopPush() {
        // Only the native channel is stopped; the listener, the wake lock and the cached client id
        // stay as they are.
        tcmPush.java_stop();
    }

    public void prepare(Context context) {
    }

    public void stopMonitor() {
    }

    public void setHeartbeatInterval(String channelNo, int slowInterval) {
        // From this method the third native argument is always true.
        tcmPush.java_setHeartbeatInterval(channelNo, slowInterval, true);
    }

    public long now() {
        return System.currentTimeMillis();
    }

    /**
     * 上传运行日志
     */
    public int reportLog(String logTag, String msg) {
        // Sent as log type 1, with logTag going into the parameter that report names appkey.
        return report(logTag, 1, msg);
    }

    private int report(String appkey, int type, String log) {
        return tcmPush.report(appkey, type, log);
    }

    /**
     * Uses the fixed app key "1". A stored non-empty id is used without any native request;
     * otherwise requestClientId runs, and only a successful result is stored and cached, so a
     * failure leaves xpushClientId unchanged and the next call tries again.
     */
    public void loadDefaultClientId(Context context){
        String appkey = "1";
        String key = "push_tcms_client_id_key";
        String clientId  = PersistManager.getInstance().getString(context, key, "");
        if(!TextUtils.isEmpty(clientId)){
            xpushClientId = clientId;
            Logger.info("TCMPushIO","default client id is:"+xpushClientId +" appkey:"+appkey);
        }else{
            ApiResult<String> result = requestClientId(appkey,null);
            if(result.isSuccess()){
                PersistManager.getInstance().putString(context, key, result.getData());
                xpushClientId = result.getData();
                Logger.info("TCMPushIO","default client id is:"+xpushClientId +"appkey:"+appkey);
            }
        }
    }

    public void clearDefaultClientId(Context context){
        String key = "push_tcms_client_id_key";
        // Writes an empty string instead of removing the key, which loadDefaultClientId treats as
        // absent, so it requests again; the in-memory xpushClientId is not reset.
        PersistManager.getInstance().putString(context, key, "");
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, final String[] args) {
        // args[1] selects the mode. uploadLog needs at least three args and uses args[2] as a name
        // suffix, so args {x, uploadLog, 42} name the upload uploadLog_42. traffic needs at least
        // two, and anything else, including a shorter args array, prints the general state.
        if (args.length >= 3 && "uploadLog".equals(args[1])) {
            writer.println("uploadLog, fileName is uploadLog_" + args[2]);
            // Log writing and upload run on LogHelper's async runner, so dump returns right after
            // printing the file name line.
            LogHelper.asyncRun(new Runnable() {
                @Override
                public void run() {
                    // The local log file is named from the current time in yyyyMMdd_HHmmss form,
                    // placed under SysUtil's log path.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    String time = format.format(new Date());
                    LogUpload.writeFileOfDumpAndLog(SysUtil.getLogPath() + "log_" + time + ".txt");
                    LogUpload.checkUploadFile("uploadLog_" + args[2]);
                }
            });
        } else if (args.length > 1 && "traffic".equals(args[1])) {
            writer.println("-------------------------------------------------------------");
            writer.println("|TCP Traffics:");
            // Package counts come from ProtocolRecordUtil's static counters, while byte counts
            // come from the native side.
            writer.println("| sendPackageCount:" + ProtocolRecordUtil.postCount);
            writer.println("| receivePackageCount:" + ProtocolRecordUtil.saveRspCount);
            writer.println("| sendBytes:" + TCMPush.getInstance().getNativeSendBytes());
            writer.println("| receiveBytes:" + TCMPush.getInstance().getNativeReceiveBytes());
            writer.println("| totalBytes:" + TCMPush.getInstance().getNativeTotalBytes());
            writer.println("-------------------------------------------------------------");
        } else {
            writer.println("TCMPush:");
            writer.println(" version:201708");
            writer.println(" tcms version:" + "1503919989");
            writer.println(" commit:02eef6a52727046cc55d9567d0fb6f5330205c99");
            writer.println(" branch:dev-tb-2-201708");
            // Reading the device id here runs a full registration through registerWithPhoneInfo,
            // with its tracking event and storage writes; a failed registration prints did:null.
            DeviceInfo result = this.registerWithPhoneInfo(SysUtil.sApp).getData();
            writer.println(" did:" + (result != null ? result.deviceId : null));
            writer.println(" XpushCid:" + xpushClientId);
            writer.println(" Channel status:" + getTcmsStatus());
            writer.println(" channel:" + SysUtil.getPrivateChannelNo());

        }
    }
}
