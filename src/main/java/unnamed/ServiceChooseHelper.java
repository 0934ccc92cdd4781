/*
 * Entry points for starting and stopping the shared TCMSService. Each asks SdkHelper which package
 * should host the service, then sends an explicit Intent with a command extra to that package's
 * TCMSService through startService. Every start goes through startTcmsService, which does nothing
 * unless the lowest bit of SysUtil.sInetMode is set.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.tcms.service.TCMSService;
import com.alibaba.wxlib.util.SysUtil;

public class ServiceChooseHelper {

    public static ClientRegInfo getRegInfo(Context context,boolean considerForegroundService){
        // The boolean is passed on as SdkHelper's clean flag.
        return SdkHelper.getClientInfoDefault(context,considerForegroundService);
    }

    public static ClientRegInfo getRegInfoWithFlag(Context context, boolean considerForegroundService, boolean considerSpecialFlow) {
        return SdkHelper.getClientInfoFor(context,considerForegroundService, considerSpecialFlow);
    }

    public static void registerAppKey(Context context, String appKey) {
        // appname is left unset, and saveClientInfo fills it with the calling package on a first
        // registration.
        ClientRegInfo client = new ClientRegInfo();
        client.clientPriority = 1503919989;
        client.appKey = appKey;
        SdkHelper.saveClientInfo(context, client);
    }

    /**
     * 如果push服务没有启动,则启动push服务，正常流程
     */
    public static void startTcmsIfAbsent(Context context,String tcmsKey) {
        ClientRegInfo clientInfo = getRegInfo(context,true);
        Logger.info("ServiceChooseHelper","ClientRegInfo, " + clientInfo.appKey + " " + clientInfo.appname);
        // Checks the host chosen by SdkHelper rather than this package, so a service already
        // running elsewhere is left alone.
        if (SysUtil.isTcmsServiceExist(clientInfo.appname)) {
            Logger.info("ServiceChooseHelper","TcmsService already exist");
        } else {
            startTcmsService(context,clientInfo.appname,0,tcmsKey);
        }
    }

    //如果psuh服务没有启动，则启动服务。
    public static void startTcmsForChannel(Context context,String tcmsKey,boolean considerSpecialFlow) {
        ClientRegInfo clientInfo = getRegInfoWithFlag(context, true, considerSpecialFlow);
        Logger.info("ServiceChooseHelper","ClientRegInfo, " + clientInfo.appKey + " " + clientInfo.appname);
        // In domain 3 with the special flow, the start intent is sent without checking whether the
        // service already runs.
        if (considerSpecialFlow && SysUtil.getShareChannelDomain() == 3) {
            startTcmsService(context,clientInfo.appname,0,tcmsKey);
        } else {
            if (SysUtil.isTcmsServiceExist(clientInfo.appname)) {
                Logger.info("ServiceChooseHelper","TcmsService already exist");
            } else {
                startTcmsService(context,clientInfo.appname,0,tcmsKey);
            }
        }
    }

    /**
     * 启动push服务请求登录
     */
    public static void startTcmsWithLoginFlag(Context context,String tcmsKey) {
        ClientRegInfo clientInfo = getRegInfo(context,true);
        // Sends withLogin 1 even when the service already runs, so the running service receives
        // the login request.
        startTcmsService(context,clientInfo.appname,1,tcmsKey);
    }

    private static void startTcmsService(Context context,String packageName,int loginFlag,String tcmsKey) {
        // A null tcmsKey returns early, like a null context or package; an empty key is allowed
        // and only leaves out the push_channel_key extra.
        if(context == null || packageName == null || tcmsKey == null) {
            return;
        }
        Logger.info("ServiceChooseHelper","SysUtil.sInetMode:" + SysUtil.sInetMode);
        // Bit 0 of sInetMode gates the start: mode 3 starts the service, mode 2 does nothing.
        if (SysUtil.sInetMode > 0 && (SysUtil.sInetMode & 1) != 0) {
            Intent startService = new Intent();
            startService.putExtra("command", "xpushnative://xpush/serviceStart");
            startService.putExtra("withLogin", loginFlag);
            // appName is always the sender's package, while the component targets packageName,
            // which may belong to another app.
            startService.putExtra("appName", context.getPackageName());
            if (!TextUtils.isEmpty(tcmsKey)) {
                startService.putExtra("push_channel_key", tcmsKey);
            }
            String tcmsServiceName = TCMSService.class.getName();
            Logger.info("ServiceChooseHelper","startService, xpushnative://xpush/serviceStart code:"+loginFlag+
                    " conetxt.getPackageAppName:"+context.getPackageName()+" appname:"+packageName
                    +" tcmsservicename:"+tcmsServiceName);
            startService.setComponent(new ComponentName(packageName, TCMSService.class.getName()));
            try {
                context.startService(startService);
            } catch (Exception e) {
                Logger.logError("ServiceChooseHelper","startService err=" + e.getMessage() + " clsName=" + TCMSService.class.getName());
            }
        }
    }

    /**
     * 在指定包名下启动push服务
     */
    public static void startTcmsWithKey(Context context, String packageName, String tcmsKey) {
        startTcmsService(context, packageName, 0, tcmsKey);
    }

    //获取注册包名，尝试停止服务
    public static void stopTcms(Context context) {
        // The non-clean lookup may start the service in another package before this stop is sent,
        // and it always returns this package's name, so the stop targets this package.
        ClientRegInfo clientInfo = getRegInfo(context,false);
        String packName = clientInfo.appname;
        Logger.debug("ServiceChooseHelper", "stopService:" + clientInfo.appname);
        stopTcmsServiceByName(context,packName);
    }

    //选择包名，停止服务。
    public static void stopTcmsServiceByName(Context context,String packName){
        Intent tcmsService = new Intent();
        tcmsService.putExtra("command", "xpushnative://xpush/serviceStop");
        tcmsService.setComponent(new ComponentName(packName, TCMSService.class.getName()));
        try {
            context.startService(tcmsService);
        } catch (Throwable e) {
            Logger.logError("ServiceChooseHelper", "stopService:" + e.getMessage());
        }
    }
}
