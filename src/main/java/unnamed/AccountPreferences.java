/*
 * Stores per-account and shared settings and refreshes remote configuration. The account-scoped
 * setters and getStringPrefs append the bound account's ID to each key. The Raw variants and the
 * int getters use the key as given. Every accessor first checks IMPrefsTools.isAsync: when it is
 * set, the call goes to IMPrefsTools; otherwise it reads from, or commits to, the private
 * preferences file ywPrefsTools, which is opened once and cached. init seeds defaults until a
 * config download has succeeded and primes the image domain cache from stored values. At most once
 * a day, or on every call in debug, it fetches a JSON config on a pool thread and writes each key
 * it finds through the Raw setters.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.cloud.message.CloudChatSyncUtil;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wxlib.config.StorageConstant;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.alibaba.wxlib.util.WXFileTools;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

 /**
  * Bound to one EgoAccount whose getID() supplies the key suffix, so two instances for different
  * accounts keep separate values under the same logical key.
  */
 public class AccountPreferences implements PrefsStore {

    private static final String TAG = AccountPreferences.class.getSimpleName();
    /**
     * Supplies the key suffix through getID(). During a config refresh it also gives the server
     * time and the account used to download splash files.
     */
    private EgoAccount mWxContext;

    public AccountPreferences(EgoAccount wxContext) {
        mWxContext = wxContext;
    }

    /**
     * Writes under key plus account ID. For key "foo" and ID "u1" the stored key is "foou1", so a
     * raw getter must be given the suffixed key to read it back.
     */
    @Override
    public void setLongPrefs(Context context, String key, long v) {
        if (IMPrefsTools.isAsync)
            IMPrefsTools.setLongPrefs(context, key + mWxContext.getID(), v);
        else {
            // commit() writes synchronously and blocks the calling thread until the preferences
            // file is written.
            SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
            editor.putLong(key + mWxContext.getID(), v);
            editor.commit();
        }
    }

    /**
     * Account-scoped like setLongPrefs. init uses it for the IfHintcnplugin1 flag, so that flag is
     * kept separately for each account.
     */
    public void setBooleanPrefs(Context context, String key, boolean v) {
        if (IMPrefsTools.isAsync)
            IMPrefsTools.setBooleanPrefs(context, key + mWxContext.getID(), v);
        else {
            SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
            editor.putBoolean(key + mWxContext.getID(), v);
            editor.commit();
        }
    }

    /**
     * Account-scoped counterpart of setRawStringPrefs. Values written here can be read back
     * through getStringPrefs, which appends the same suffix.
     */
    public void setStringPrefs(Context context, String key, String v) {
        if (IMPrefsTools.isAsync)
            IMPrefsTools.setStringPrefs(context, key + mWxContext.getID(), v);
        else {
            SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
            editor.putString(key + mWxContext.getID(), v);
            editor.commit();
        }
    }

    /**
     * Filled lazily by getDefaultPreferences and reused afterwards, so on the synchronous path
     * only the Context passed on the first call is used to open the file.
     */
    private SharedPreferences mPreferences;

    private SharedPreferences getDefaultPreferences(Context context) {
        if (mPreferences != null)
            return mPreferences;
        mPreferences = context.getSharedPreferences("ywPrefsTools", Context.MODE_PRIVATE);
        return mPreferences;
    }

    /**
     * Reads the account-suffixed key and returns defValue when it is absent. init reads the stored
     * Hintcnplugin1 text with "" as the default, so the first non-empty hint always counts as new.
     */
    public String getStringPrefs(Context context, String key, String defValue) {
        if (IMPrefsTools.isAsync)
            return IMPrefsTools.getStringPrefs(context, key + mWxContext.getID(), defValue);
        SharedPreferences preferences = getDefaultPreferences(context);
        return preferences.getString(key + mWxContext.getID(), defValue);
    }

    /**
     * Raw setters use the key unchanged, so these values are shared by every account writing to
     * the same preferences file. init writes all remote config through them.
     */
    public void setRawIntPrefs(Context context, String key, int v) {
        if (IMPrefsTools.isAsync) {
            IMPrefsTools.setIntPrefs(context, key, v);
        } else {
            SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
            editor.putInt(key, v);
            editor.commit();
        }
    }

    public void setRawLongPrefs(Context context, String key, long v) {
        if (IMPrefsTools.isAsync) {
            IMPrefsTools.setLongPrefs(context, key, v);
        } else {
            SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
            editor.putLong(key, v);
            editor.commit();
        }
    }

    public void setRawBooleanPrefs(Context context, String key, boolean v) {
        if (IMPrefsTools.isAsync) {
            IMPrefsTools.setBooleanPrefs(context, key, v);
        } else {
            SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
            editor.putBoolean(key, v);
            editor.commit();
        }
    }

    public void setRawStringPrefs(Context context, String key, String v) {
        if (IMPrefsTools.isAsync) {
            IMPrefsTools.setStringPrefs(context, key, v);
        } else {
            SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
            editor.putString(key, v);
            editor.commit();
        }
    }

    /**
     * Shorthand for getIntPrefsOrDefault with 0 as the default. The key is used without the
     * account suffix.
     */
    @Override
    public int getIntPrefs(Context context, String key) {
        return getIntPrefsOrDefault(context, key, 0);
    }

    /**
     * Reads an unsuffixed int, so it pairs with setRawIntPrefs rather than with an account-scoped
     * setter. defValue is returned when the key is absent.
     */
    @Override
    public int getIntPrefsOrDefault(Context context, String key,int defValue) {
        if (IMPrefsTools.isAsync)
            return IMPrefsTools.getIntPrefs(context, key, defValue);
        else {
            SharedPreferences preferences = getDefaultPreferences(context);
            return preferences.getInt(key, defValue);
        }

    }

    /**
     * Returns 0 for an absent key on the synchronous path. init relies on that 0 to detect that no
     * config timestamp has been stored yet.
     */
    public long getRawLongPrefs(Context context, String key) {
        if (IMPrefsTools.isAsync)
            return IMPrefsTools.getLongPrefs(context, key);
        else {
            SharedPreferences preferences = getDefaultPreferences(context);
            return preferences.getLong(key, 0);
        }

    }

    /**
     * Returns "" for an absent key on the synchronous path. That is what init passes to
     * initDomainCache before any regex has been stored.
     */
    public String getRawStringPrefs(Context context, String key) {
        if (IMPrefsTools.isAsync)
            return IMPrefsTools.getStringPrefs(context, key);
        else {
            SharedPreferences preferences = getDefaultPreferences(context);
            return preferences.getString(key, "");
        }
    }

    /**
     * 判断是否需要更新配置，如果需要启动线程进行更新。
     */
    public void init(final Context context) {
        // Time of the last download that returned data, written by the background task below. 0
        // means none has been stored yet.
        long currTime = getRawLongPrefs(context, "internal_config_timestamp");
        // Runs on every init until a download stores the timestamp. After that these defaults are
        // never written again, and values that came from the server stay.
        if (currTime == 0) {
            setRawIntPrefs(context, "BroadcastReceiverMaxLimite", 30);
            setRawIntPrefs(context, "PublicFeedsRequestPageSize", 10);
            setRawIntPrefs(context, "PublicFeedsRequestTimeInterval", 1800);
            setRawBooleanPrefs(context, "PublicAudioMsgEnable", false);
            setRawBooleanPrefs(context, "PublicLocationMsgEnable", false);

            setRawStringPrefs(context, "qrHost", "qr.messenger.example");
            setRawStringPrefs(context, "qrPublicAccountHost",
                    "http://m.messenger.example/channel/rgn/pub_account/");
            setRawIntPrefs(context, "AutoGetRecentContactInterval", 86400);
            setRawIntPrefs(context, "DisableBindPhone", 0);
            setRawIntPrefs(context, "StatusInMsgListInterval", 3600);
            setRawIntPrefs(context, "StatusInChattingDlgInterval", 300);
            setRawIntPrefs(context, "netCheckWhenLoginTimeOut", 1);
            // Comma-separated default. A ShareSignatureWhitelist value in the config replaces the
            // whole string, not single entries.
            setRawStringPrefs(context, "ShareSignatureWhitelist",
                    "9efc7d05b932f5f7dabe8ba243f45495,e24a952a4aff18c86f3c8b05ad04961f,3fc3f78fa2e0e99655f3a13e2bee7fe9,8ca618c94b2c45ea8e7a6424976d36aa");
            setRawIntPrefs(context, "RevokeMessageTime", 120);
        }
        // Primes the domain cache from previously stored regexes, or empty strings, before any
        // network call. The cache is therefore set even when the refresh below is skipped or its
        // download returns nothing.
        CloudChatSyncUtil.initDomainCache(getRawStringPrefs(context, "CdnImageUrlRegex"),
                getRawStringPrefs(context, "TribeImageUrlRegex"),
                getRawStringPrefs(context, "MobileImImageUrlRegex"));
        // Refreshes in debug, or when more than 86,400,000 ms (24 hours) have passed since
        // currTime. When currTime is 0 the difference is the whole current epoch time, so the
        // refresh runs.
        if (IMChannel.DEBUG || (System.currentTimeMillis() - currTime) > 24 * 3600 * 1000) {
            // Only app IDs 1 and 2 download the config. Any other ID returns from init here, so
            // "init finished" is not logged for it.
            if (IMChannel.getAppId() == 2
                    || IMChannel.getAppId() == 1) {
                // The download and all writes happen on a pool thread, so init returns before new
                // values are stored and readers see old or default values meanwhile.
                WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = HttpChannel.getInstance().syncRequestResource(
                                HttpChannel.getWxConfigURL());
                        // A null response leaves every stored value and the timestamp unchanged,
                        // so the next init tries again.
                        if (data != null) {
                            // The timestamp is stored before parsing. A response that is not valid
                            // JSON therefore still counts as a refresh and delays the next attempt
                            // by 24 hours outside debug.
                            setRawLongPrefs(
                                    context,
                                    "internal_config_timestamp",
                                    System.currentTimeMillis());
                            // Decodes the bytes with the platform default charset.
                            String json = new String(data);
                            if (IMChannel.DEBUG) {
                                WxLog.d(TAG, "asyncUpdateConfig:" + json);
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                // Each key is copied only when present; otherwise the stored or
                                // default value stays. A present key of the wrong type throws
                                // JSONException, which stops the remaining keys, while writes
                                // already made by this run stay.
                                if (jsonObject
                                        .has("BroadcastReceiverMaxLimite"))
                                    setRawIntPrefs(context, "BroadcastReceiverMaxLimite",
                                            jsonObject.getInt("BroadcastReceiverMaxLimite"));
                                if (jsonObject
                                        .has("PublicFeedsRequestPageSize"))
                                    setRawIntPrefs(context, "PublicFeedsRequestPageSize",
                                            jsonObject.getInt("PublicFeedsRequestPageSize"));
                                if (jsonObject
                                        .has("PublicFeedsRequestTimeInterval"))
                                    setRawIntPrefs(context, "PublicFeedsRequestTimeInterval",
                                            jsonObject.getInt("PublicFeedsRequestTimeInterval"));
                                if (jsonObject
                                        .has("PublicAudioMsgEnable"))
                                    setRawBooleanPrefs(context, "PublicAudioMsgEnable",
                                            jsonObject.getBoolean("PublicAudioMsgEnable"));
                                if (jsonObject
                                        .has("PublicLocationMsgEnable"))
                                    setRawBooleanPrefs(
                                            context,
                                            "PublicLocationMsgEnable",
                                            jsonObject
                                                    .getBoolean("PublicLocationMsgEnable"));
                                if (jsonObject
                                        .has("qrHost"))
                                    setRawStringPrefs(context, "qrHost", jsonObject.getString("qrHost"));
                                if (jsonObject.has(
                                        "qrPublicAccountHost"))
                                    setRawStringPrefs(
                                            context,
                                            "qrPublicAccountHost",
                                            jsonObject
                                                    .getString("qrPublicAccountHost"));
                                if (jsonObject
                                        .has("AutoGetRecentContactInterval"))
                                    setRawIntPrefs(
                                            context,
                                            "AutoGetRecentContactInterval",
                                            jsonObject
                                                    .getInt("AutoGetRecentContactInterval"));
                                if (jsonObject
                                        .has("DisableBindPhone"))
                                    setRawIntPrefs(context, "DisableBindPhone", jsonObject
                                            .getInt("DisableBindPhone"));
                                if (jsonObject
                                        .has("StatusInMsgListInterval"))
                                    setRawIntPrefs(context, "StatusInMsgListInterval", jsonObject
                                            .getInt("StatusInMsgListInterval"));
                                if (jsonObject
                                        .has("StatusInChattingDlgInterval"))
                                    setRawIntPrefs(
                                            context,
                                            "StatusInChattingDlgInterval",
                                            jsonObject
                                                    .getInt("StatusInChattingDlgInterval"));
                                if (jsonObject
                                        .has("netCheckWhenLoginTimeOut"))
                                    setRawIntPrefs(
                                            context,
                                            "netCheckWhenLoginTimeOut",
                                            jsonObject
                                                    .getInt("netCheckWhenLoginTimeOut"));
                                if (jsonObject
                                        .has("ShareSignatureWhitelist"))
                                    setRawStringPrefs(
                                            context,
                                            "ShareSignatureWhitelist",
                                            jsonObject
                                                    .getString("ShareSignatureWhitelist"));
                                // This key, the activity and cloud-message keys and
                                // ShortcutPhraseTimestamp have no value in the defaults block.
                                // Until the server sends them, readers get whatever default they
                                // pass.
                                if (jsonObject
                                        .has("EnableChatHeadForAndroid"))
                                    setRawIntPrefs(
                                            context,
                                            "EnableChatHeadForAndroid",
                                            jsonObject
                                                    .getInt("EnableChatHeadForAndroid"));

                                if (jsonObject
                                        .has("ActivityStartTime"))
                                    setRawLongPrefs(context, "ActivityStartTime", jsonObject
                                            .getLong("ActivityStartTime"));
                                if (jsonObject
                                        .has("ActivityEndTime"))
                                    setRawLongPrefs(context, "ActivityEndTime", jsonObject
                                            .getLong("ActivityEndTime"));
                                if (jsonObject
                                        .has("EnableReloadCloudMessage"))
                                    setRawIntPrefs(
                                            context,
                                            "EnableReloadCloudMessage",
                                            jsonObject
                                                    .getInt("EnableReloadCloudMessage"));
                                if (jsonObject
                                        .has("EnableAutoSyncCloudMessage"))
                                    setRawIntPrefs(
                                            context,
                                            "EnableAutoSyncCloudMessage",
                                            jsonObject
                                                    .getInt("EnableAutoSyncCloudMessage"));
                                // The splash URL is handled only when ActivityEndTime is also
                                // present, and it is checked against the account's server time.
                                // With end 1000 and server time 900, the URL is stored and its
                                // file cached. At server time 1000 or later, the stored URL is
                                // cleared to "".
                                if (jsonObject
                                        .has("ActivityEndTime")
                                        && jsonObject
                                        .has("ActivitySplashForAndroid")) {
                                    long current = mWxContext.getServerTime();
                                    if (current < jsonObject
                                            .getLong("ActivityEndTime")) {
                                        setRawStringPrefs(
                                                context,
                                                "ActivitySplashForAndroid",
                                                jsonObject
                                                        .getString("ActivitySplashForAndroid"));
                                        cacheRemoteFile(jsonObject
                                                .getString("ActivitySplashForAndroid"));
                                    } else {
                                        setRawStringPrefs(
                                                context,
                                                "ActivitySplashForAndroid", "");
                                    }
                                }

                                // Regexes absent from the response stay "" here and are passed as
                                // "" to initDomainCache, while their stored values are left
                                // unchanged.
                                String tribeImageUrl = "";
                                String cdnImageUrl = "";
                                String mobileImImageUrl = "";
                                if (jsonObject
                                        .has("CdnImageUrlRegex")) {
                                    cdnImageUrl = jsonObject
                                            .getString("CdnImageUrlRegex");
                                    setRawStringPrefs(context, "CdnImageUrlRegex", cdnImageUrl);
                                }
                                if (jsonObject
                                        .has("TribeImageUrlRegex")) {
                                    tribeImageUrl = jsonObject
                                            .getString("TribeImageUrlRegex");
                                    setRawStringPrefs(context, "TribeImageUrlRegex", tribeImageUrl);
                                }
                                if (jsonObject
                                        .has("MobileImImageUrlRegex")) {
                                    mobileImImageUrl = jsonObject
                                            .getString("MobileImImageUrlRegex");
                                    setRawStringPrefs(context, "MobileImImageUrlRegex", mobileImImageUrl);
                                }
                                // Same argument order as the startup call at the top of init:
                                // cdn, tribe, mobile.
                                CloudChatSyncUtil.initDomainCache(
                                        cdnImageUrl, tribeImageUrl,
                                        mobileImImageUrl);

                                if (jsonObject
                                        .has("ShortcutPhraseTimestamp")) {
                                    setRawIntPrefs(context, "ShortcutPhraseTimestamp",
                                            jsonObject.getInt("ShortcutPhraseTimestamp"));
                                }

                                // Stores a new hint for this account and sets IfHintcnplugin1 true
                                // only when the text is non-empty and differs from the last stored
                                // one. For example, with "a" stored, an incoming "b" is stored and
                                // sets the flag true. A later repeat of "b", or an empty string,
                                // sets the flag false and keeps "b".
                                if (jsonObject
                                        .has("Hintcnplugin1")) {
                                    String lastData = getStringPrefs(context, "Hintcnplugin1", "");
                                    String hint = jsonObject.getString("Hintcnplugin1");
                                    if (lastData.equals(hint) || TextUtils.isEmpty(hint))
                                    {
                                        setBooleanPrefs(context, "IfHintcnplugin1", false);
                                    } else {
                                        setStringPrefs(context, "Hintcnplugin1", hint);
                                        setBooleanPrefs(context, "IfHintcnplugin1", true);
                                    }
                                } else {
                                    // A response without the key also clears the flag, so the flag
                                    // stays true only until the next successful download.
                                    setBooleanPrefs(context, "IfHintcnplugin1", false);
                                }

                                 if (jsonObject
                                        .has("RevokeMessageTime")) {
                                    setRawIntPrefs(context, "RevokeMessageTime", jsonObject
                                            .getInt("RevokeMessageTime"));
                                }

                            } catch (JSONException e) {
                                // Parse errors are only printed, and values already written by
                                // this run are kept.
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                WxLog.d(TAG, "appid not WANGXIN, dont getWXConfig");
                return;
            }
        }
        WxLog.d(TAG, "init finished");
    }

    /**
     * 缓存远端文件,通过url做哈希
     */
    private void cacheRemoteFile(final String url) {
        // URLs that fail URLUtil.isValidUrl are skipped without notice. The URL is the only input
        // to the file name, so a URL whose file is already on disk is not fetched again.
        if(URLUtil.isValidUrl(url)) {
            final String fileName = WXUtil.getMD5FileName(url);

            // Nothing is downloaded when external storage is unavailable or a file of that name
            // already exists under StorageConstant.getFilePath().
            if (!WXFileTools.isSdCardAvailable()
                    || new File(StorageConstant.getFilePath(), fileName).exists())
                return;
            // The download runs on a pool thread. Null or zero-length data writes nothing, so a
            // later refresh carrying the same URL tries again.
            WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
                public void run() {
                    byte[] data = HttpChannel.getInstance().downloadFile(mWxContext, url, null);
                    if (data != null && data.length > 0)
                        WXFileTools.writeFile(StorageConstant.getFilePath(), fileName,
                                data);
                }
            });
        }
    }
}
