/*
 * Keeps a per-package registry of push clients, stored as JSON in PersistManager under the V2 key,
 * and uses it to decide which package should host the shared TCMSService. Registrations come in
 * through saveClientInfo, which prunes packages whose service no longer resolves and merges
 * entries by priority and appKey. getClientInfoFor weighs the registry against the running
 * services and processes to pick a host, and it stops or starts the service elsewhere when another
 * package should own it. When SysUtil.getShareChannelDomain() returns 3, the registry is bypassed
 * and the current package answers for itself.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.service.TCMSService;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.wxlib.store.PersistManager;
import com.alibaba.wxlib.util.SysUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 协调多个内置push服务的sdk共用push服务，保证push服务只启动一份。
 * 该类记录每个sdk注册的appKey及其优先级，并与包名一一对应，启动服务时据此选择在哪个包名下启动push服务。
 */
public class SdkHelper implements DumpCenter.IDumpListener {

    /**
     * Created eagerly; the constructor registers the instance with DumpCenter so that dump() can
     * print the registry.
     */
    private static SdkHelper INSTANCE = new SdkHelper();

    private SdkHelper() {
        DumpCenter.addListener(this);
    }

    public static SdkHelper getInstance() {
        return INSTANCE;
    }

    private final static String PREFERENCE_KEY_APPNAME = "XPUSH_SDK_INFO_V1";
    private final static String PREFERENCE_KEY_APPNAME_V2 = "XPUSH_SDK_INFO_V2";
    /**
     * Holds the last map loaded by saveClientInfo and stays null until that method first loads
     * one; getClientInfoFor reads it instead of storage when considerSpecialFlow is true.
     */
    private static Map<String,ClientRegInfo> clientMap;

    /**
     * Records this package's registration. An existing entry is replaced only by a higher priority
     * or a different non-empty appKey; otherwise its callCount is incremented. Calls run one at a
     * time and each write lands before the next call reads.
     */
    public static synchronized void saveClientInfo(Context context,ClientRegInfo clientInfo) {
        // Domain 3 keeps no registry, so nothing is loaded or saved.
        if(SysUtil.getShareChannelDomain() == 3){
            return;//独立通道的不做保存
        }
        // Reloads from storage on each call, so the entry compared below reflects the latest
        // persisted state, not this field's earlier value.
        clientMap = loadClientMap(context);
        boolean isUpdate = false;
        removeInvalidClients(context,clientMap);

        String packageName = context.getPackageName();

        if(clientMap == null){
            clientMap = new HashMap<String, ClientRegInfo>();
        }

        ClientRegInfo oldClient = clientMap.get(packageName);
        if(oldClient != null){
            int oldPriority = oldClient.clientPriority;
            int newPriority = clientInfo.clientPriority;
            // Replacing the entry with clientInfo means the callCount reset below must land on the
            // stored clientInfo, not the old object.
            if(newPriority > oldPriority){
                clientMap.put(packageName, clientInfo);
                isUpdate = true;
            }

            String oldAppkey = oldClient.appKey;
            String newAppkey = clientInfo.appKey;
            // An empty appKey never replaces an entry on its own, but a different non-empty key
            // does even at a lower priority, e.g. key A at priority 9 is replaced by key B at
            // priority 1.
            if(!TextUtils.isEmpty(newAppkey) && !newAppkey.equals(oldAppkey)){
                clientMap.put(packageName, clientInfo);
                isUpdate = true;
            }

            if(isUpdate){
                clientInfo.callCount = 1;
                postSaveClientMap(context, clientMap);
            }else{
                // Same or lower priority with the same or an empty appKey counts as a repeat
                // registration, which releaseClient can count back down; e.g. callCount 2 becomes
                // 3.
                oldClient.callCount++;
                postSaveClientMap(context, clientMap);
            }
        }else{
            // On a first registration from this package, both the map key and appname are the
            // package name.
            clientInfo.callCount = 1;
            clientInfo.appname = packageName;
            clientMap.put(packageName, clientInfo);
            postSaveClientMap(context, clientMap);
        }
    }

    /**
     * Decrements the stored callCount of the given package, persists it and returns false; an
     * entry already below 1 is instead removed from the loaded map and true is returned. An
     * unknown package returns false. Example: callCount 2 becomes 1 and the result is false.
     */
    public static boolean releaseClient(Context context,String packList) {
        Map<String,ClientRegInfo> clientMap = loadClientMap(context);
        if(clientMap.containsKey(packList)){
            ClientRegInfo clientRegInfo = clientMap.get(packList);
            if(clientRegInfo.callCount < 1){
                clientMap.remove(packList);
                return true;
            }
            clientRegInfo.callCount--;
            saveClientMap(context, clientMap);
        }
        return false;
    }

    /**
     * 移出公共sp里的包名信息
     */
    public static boolean removePublicClient(Context context, String packList) {
        // Reads, edits and rewrites the public-preference copy; returns true only when a non-null
        // entry was removed.
        Map<String, ClientRegInfo> publicClientMap = loadPublicClientMap(context);
        if (publicClientMap.containsKey(packList) && publicClientMap.get(packList) != null) {
            publicClientMap.remove(packList);
            savePublicClientMap(context, publicClientMap);
            return true;
        }
        return false;
    }

    public static ClientRegInfo getClientInfo(Context context,String appname) {
        // Null when the package is not registered; in domain 3 only the current package can be
        // found.
        return loadClientMap(context).get(appname);
    }

    /**
     * Calls getClientInfoFor without the special flow, so the registry always comes from storage.
     */
    public static ClientRegInfo getClientInfoDefault(Context context, boolean clean) {
        return getClientInfoFor(context,clean, false);
    }

    /**
     * Chooses the registration whose package should host the push service. With clean false it
     * returns this package's entry, and if this package hosts the service it first starts the
     * service in another package. With clean true it weighs a running service against this
     * package's priority and may stop that service; when no service runs, it registers this
     * package.
     */
    public static ClientRegInfo getClientInfoFor(Context context, boolean clean, boolean considerSpecialFlow) {
        String currentPackName = SysUtil.sApp.getPackageName();
        ClientRegInfo bestClient = null;
        int shareChannelDomain = SysUtil.getShareChannelDomain();
        // In domain 3 there is no registry lookup: the result is this package with the default
        // priority and VConnManager's appKey.
        if(shareChannelDomain == 3){
            bestClient = new ClientRegInfo();
            bestClient.appname = currentPackName;
            bestClient.clientPriority = 1503919989;
            bestClient.appKey = VConnManager.appKey;
        }else {
            Map<String,ClientRegInfo> clientMap;
            if(considerSpecialFlow){
                // The cached field may be null, in which case the map built below holds only this
                // package.
                clientMap = SdkHelper.clientMap;
            }else {
                clientMap = loadClientMap(context);
            }

            if(clientMap == null){
                clientMap = new HashMap<String, ClientRegInfo>();
                ClientRegInfo currentPackNameClient = new ClientRegInfo();
                currentPackNameClient.appname = currentPackName;
                currentPackNameClient.clientPriority = 1503919989;
                currentPackNameClient.appKey = VConnManager.appKey;
                clientMap.put(currentPackName,currentPackNameClient);
            }

            // Pruning also persists the map when anything was removed, including when the map is
            // the cached field.
            removeInvalidClients(context, clientMap);
            // Only a running TCMSService whose package is registered counts, so runningTcmsService
            // is either empty or a key of clientMap.
            String runningTcmsService = findRunningTcmsPackage(context,clientMap);
            boolean isRunning = !TextUtils.isEmpty(runningTcmsService);

            if (!clean) {
                // A package with no entry gets the default priority, as in the clean path.
                bestClient = clientMap.get(currentPackName);
                if (bestClient == null) {
                    bestClient = new ClientRegInfo();
                    bestClient.clientPriority = 1503919989;
                }
                bestClient.appname = currentPackName;
                //当前进程若为TCMS服务的所属进程
                if(currentPackName.equals(runningTcmsService)){
                    // This package is about to stop hosting the service, so look for other live
                    // processes that can resolve the service.
                    List<String> runningProcessNames = new ArrayList<String>();
                    collectRunningProcesses(context, runningProcessNames);

                    if(runningProcessNames.contains(currentPackName)){
                        runningProcessNames.remove(currentPackName);
                    }

                    if(runningProcessNames.size() == 0){
                        //如果已经没有其他进程，由优先级最高且仍在使用的client启动服务
                        Set<String > candidates = clientMap.keySet();
                        candidates.remove(currentPackName);

                        // pickBestClient returns either null or a client with callCount above 0.
                        ClientRegInfo betterClient = pickBestClient(candidates,clientMap);
                        if(betterClient != null && betterClient.callCount > 0){
                            ServiceChooseHelper.startTcmsWithKey(context, betterClient.appname, null);
                        }
                    }else if(runningProcessNames.size() >= 1){
                        //还有其他进程，将Service移到其他进程中
                        ClientRegInfo betterClient = clientMap.get(runningProcessNames.get(0));
                        if (betterClient != null) {
                            betterClient.appname = runningProcessNames.get(0);
                        }
                        //第一个进程没有注册信息时，尝试第二个进程
                        if (betterClient == null && runningProcessNames.size() > 1) {
                            betterClient = clientMap.get(runningProcessNames.get(1));
                            if (betterClient != null) {
                                betterClient.appname = runningProcessNames.get(1);
                            }
                        }
                        if(betterClient != null){
                            ServiceChooseHelper.startTcmsWithKey(context, betterClient.appname, null);
                        }
                    }
                }
            } else {
                // Clean path: this package's priority is weighed against the package already
                // hosting the service.
                if(isRunning){
                    //如果当前进程没有Process注册过，补建一个
                    if(!clientMap.containsKey(runningTcmsService)){
                        bestClient = clientMap.get(currentPackName);
                        if(bestClient == null){
                            bestClient = new ClientRegInfo();
                            bestClient.appname = currentPackName;
                            VConnManager.getInstance();
                            bestClient.appKey = VConnManager.appKey;
                            bestClient.clientPriority = 1503919989;
                            saveClientInfo(context,bestClient);
                        }else {
                            bestClient.appname = currentPackName;
                        }
                    }else{
                        //已经Running，那么优先用RegisterAppKey的。
                        bestClient = clientMap.get(runningTcmsService);
                        ClientRegInfo currentClient = clientMap.get(currentPackName);
                        if(currentClient == null && bestClient == null){
                            bestClient = new ClientRegInfo();
                            bestClient.appname = runningTcmsService;
                            bestClient.clientPriority = 1503919989;
                        }else if (currentClient != null && bestClient != null) {
                            // Strictly higher wins: priority 10 against a running host at 8 stops
                            // that host and returns this package, while a tie keeps the running
                            // host.
                            if(currentClient.clientPriority > bestClient.clientPriority){
                                stopTcmsService(context, runningTcmsService);
                                bestClient = currentClient;
                                bestClient.appname = currentPackName;
                            }else {
                                bestClient.appname = runningTcmsService;
                            }
                        }else {
                            // Exactly one of the two entries exists here; the running service is
                            // stopped only when this package's entry is the one returned.
                            if(currentClient == null){
                                bestClient = bestClient;
                            }else {
                                stopTcmsService(context, runningTcmsService);
                                bestClient = currentClient;
                            }
                            bestClient.appname = currentClient == null ? bestClient.appname : currentClient.appname;
                        }
                    }
                }else {
                    // No service is running, so return this package, registering it with the
                    // default priority when it has no entry yet so that later calls find it.
                    bestClient = clientMap.get(currentPackName);
                    if(bestClient == null){
                        bestClient = new ClientRegInfo();
                        bestClient.appname = currentPackName;
                        bestClient.clientPriority = 1503919989;
                        saveClientInfo(context,bestClient);
                    }else{
                        bestClient.appname = currentPackName;
                    }
                }
            }
        }
        return bestClient;
    }

    private static void saveClientMap(Context context,Map<String,ClientRegInfo> clientMap) {
        // Synchronous write of the whole map, replacing the stored JSON under the V2 key.
        String jsonMap = JsonHelper.getInstance().toJson(clientMap);
        PersistManager.getInstance().putString(context, PREFERENCE_KEY_APPNAME_V2, jsonMap);
    }

    /**
     * 保存包名信息至公共sp中
     */
    private static void savePublicClientMap(Context context, Map<String, ClientRegInfo> clientMap) {
        String jsonMap = JsonHelper.getInstance().toJson(clientMap);
        PersistManager.getInstance().putPublicString(context, PREFERENCE_KEY_APPNAME_V2, jsonMap);
    }

    /**
     * Writes at once (to disk later), so the next registration, on any thread, reads this map.
     */
    private static void postSaveClientMap(final Context context,final Map<String,ClientRegInfo> clientMap){
        new Runnable() {
            @Override
            public void run() {
                String jsonMap = JsonHelper.getInstance().toJson(clientMap);
                PersistManager.getInstance().putString(context, PREFERENCE_KEY_APPNAME_V2, jsonMap);
            }
        }.run();
    }

    /**
     * 将V1版本中的信息装载进来
     */
    public static synchronized Map<String,ClientRegInfo> loadLegacyClientMap(Context context) {
        // Reads only the V1 key; nothing in this class writes that key.
        String jsonMap = PersistManager.getInstance().getString(context, PREFERENCE_KEY_APPNAME, "");
        return parseClientMap(jsonMap);
    }

    public static synchronized Map<String,ClientRegInfo> loadClientMap(Context context) {
        Map<String,ClientRegInfo> clientMap;
        int shareChannelDomain = SysUtil.getShareChannelDomain();
        // Domain 3 never reads storage: the map holds only this package, with the default priority
        // and VConnManager's appKey.
        if (shareChannelDomain == 3) {
            String currentPackName = SysUtil.sApp.getPackageName();
            clientMap = new HashMap<String, ClientRegInfo>();
            ClientRegInfo currentPackNameClient = new ClientRegInfo();
            currentPackNameClient.appname = currentPackName;
            currentPackNameClient.clientPriority = 1503919989;
            currentPackNameClient.appKey = VConnManager.appKey;
            clientMap.put(currentPackName, currentPackNameClient);
        }else{
            String jsonMap = PersistManager.getInstance().getString(context, PREFERENCE_KEY_APPNAME_V2, "");
            clientMap = parseClientMap(jsonMap);
        }

        return clientMap;
    }

    /**
     * 从公共sp中读包名信息
     */
    public static synchronized Map<String ,ClientRegInfo> loadPublicClientMap(Context context) {
        String jsonMap = PersistManager.getInstance().getPublicString(context, PREFERENCE_KEY_APPNAME_V2, "");
        return parseClientMap(jsonMap);
    }

    private static Map<String,ClientRegInfo> parseClientMap(String jsonMap) {
        // Never returns null: empty or "{}" input, a parse exception and a null parse result all
        // yield an empty map.
        Map<String,ClientRegInfo> clientMap = new HashMap<String, ClientRegInfo>();
        if(!TextUtils.isEmpty(jsonMap) && !jsonMap.equals("{}")){
            try {
                clientMap = JsonHelper.getInstance().fromJson(jsonMap);
            }catch (Exception e){
                Logger.logErrorThrowable("SDKHelper", e);
            }

            if(clientMap == null){
                clientMap = new HashMap<String, ClientRegInfo>();
            }
        }
        return clientMap;
    }

    public static String findPackageByAppKey(Context context, String appKey) {
        String packageName="";
        if(!TextUtils.isEmpty(appKey)){
            // An appKey of "1" maps to the current package without consulting the registry.
            if("1".equals(appKey)){
                packageName = SysUtil.sApp.getPackageName();
            }else{
                if (SysUtil.getShareChannelDomain() == 3) {
                    packageName = SysUtil.sApp.getPackageName();
                } else {
                    Map<String, ClientRegInfo> clientMap = loadClientMap(context);
                    if (clientMap != null && !clientMap.isEmpty()) {
                        boolean find = false;
                        // packageName follows the current key and is kept when the loop breaks; if
                        // no entry matches, it is reset to empty. An empty map or an empty appKey
                        // also gives an empty string.
                        for (Map.Entry<String, ClientRegInfo> entry : clientMap.entrySet()) {
                            packageName = entry.getKey();
                            ClientRegInfo regInfo = entry.getValue();
                            if (regInfo != null && appKey.equals(regInfo.appKey)) {
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            packageName = "";
                        }
                    }
                }
            }
        }
        return packageName;
    }

    private static String findRunningTcmsPackage(Context context,Map<String,ClientRegInfo> clientMap) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the first TCMSService whose package is
        // registered wins.
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
        if(runningServices != null && runningServices.size() > 0){
            for (ActivityManager.RunningServiceInfo runningService : runningServices) {
                ComponentName serviceComponentName = runningService.service;
                String serviceClassName = serviceComponentName.getClassName();
                if (TCMSService.class.getName().equals(serviceClassName)) {
                    String runningTcmsService = serviceComponentName.getPackageName();

                    if(clientMap != null && clientMap.get(runningTcmsService) != null){
                        return runningTcmsService;
                    }
                }
            }
        }

        return "";
    }

    private static void stopTcmsService(Context context,String packageName) {
        Intent stopService = new Intent();
        stopService.setComponent(new ComponentName(packageName, TCMSService.class.getName()));
        // The stop is a command delivered through startService to the named package's TCMSService,
        // not a stopService call.
        stopService.putExtra("command", "xpushnative://xpush/serviceStop");
        context.startService(stopService);
    }

    /**
     * 删除无法解析到push服务的客户端
     */
    private static void removeInvalidClients(Context context,Map<String,ClientRegInfo> clientMap){
        if(clientMap == null){
            return;
        }

        //先保存起来，再删，以免ConcurrentModified
        Set<String> packages = new HashSet<String>();
        ArrayList<String> validPackages = new ArrayList<String>(clientMap.keySet());
        for(String validPack :validPackages){
            if(!ServiceChecker.canResolveService(context, validPack)){
                packages.add(validPack);
            }
        }

        if(!packages.isEmpty()){
            for(String pack : packages){
                clientMap.remove(pack);
            }
            // Saves only when something was removed, so a registry whose packages are all still
            // valid causes no write.
            postSaveClientMap(context, clientMap);
        }
    }

    /**
     * 收集当前运行的进程中push服务的所属进程
     */
    private static void collectRunningProcesses(Context context,List<String> runningProcessesPackages) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        for (int i = 0; i < processInfos.size(); i++) {
            ActivityManager.RunningAppProcessInfo processInfo = processInfos.get(i);
            // Each process name is passed to ServiceChecker as if it were a package name.
            if(ServiceChecker.canResolveService(context, processInfo.processName)){
                runningProcessesPackages.add(processInfo.processName);
            }
        }
    }

    /**
     * Returns the registered, still-used client (callCount above 0) with the strictly highest
     * priority and sets its appname to its key. Ties keep the first one iterated, and priorities
     * of 0 or below never win, which gives null. Example: A at 5 and B at 9, both in use, picks B.
     */
    private static ClientRegInfo pickBestClient(Collection<String> processNames,Map<String,ClientRegInfo> clientRegInfos) {
        ClientRegInfo bestClient = null;
        int bestPriority = 0;
        for(String processItem : processNames){
            ClientRegInfo clientItemInfo = clientRegInfos.get(processItem);
            //已经注册过，并且仍在使用
            if(clientItemInfo != null && clientItemInfo.callCount > 0){
                if(clientItemInfo.clientPriority > bestPriority){
                    bestClient = clientItemInfo;
                    bestClient.appname = processItem;
                    bestClient.callCount = clientItemInfo.callCount;
                    bestPriority = bestClient.clientPriority;
                }
            }
        }
        return bestClient;
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Prints only when the first dump argument is SDKHelper, with V1 entries first and then
        // V2.
        if(args != null && args.length >= 1 && "SDKHelper".equals(args[0])){
            writer.println("Channel domain:" + SysUtil.getShareChannelDomain());
            writer.println("SDKHelper V1 Info:");
            Map<String,ClientRegInfo> legacyClients = loadLegacyClientMap(SysUtil.sApp);
            for(Map.Entry<String,ClientRegInfo> legacyClient : legacyClients.entrySet()){
                writer.println("  " + legacyClient.getKey());
                writer.println("    " + legacyClient.getValue().toString());
            }

            writer.println("SDKHelper V2 Info:");
            Map<String,ClientRegInfo> clients = loadClientMap(SysUtil.sApp);
            for(Map.Entry<String,ClientRegInfo> client : clients.entrySet()){
                writer.println("  " + client.getKey());
                writer.println("    " + client.getValue().toString());
            }
        }
    }
}
