/*
 * Serves contact profiles and a blacklist for the currently attached account. attachAccount must
 * run first: it stores the account, hooks the registered listener sets onto the account's contact
 * manager and creates the profile cache that the lookup methods fall back to. Profile requests are
 * split by appkey prefix: group-account ids go over HTTP and come back through
 * ProfileListCallback, while the rest go to the contact manager's fetchProfiles and return through
 * ProfileUpdateCallback. That callback stores each profile, writes it into the contact store and
 * notifies listeners on the main thread. Synchronous lookups try providers set on the superclass
 * before the cache-backed ones.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.channel.contact.IProfileContact;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.CntRspGetblack;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.contact.callback.YWProfileCallbackParam;
import com.alibaba.mobileim.lib.model.contact.Contact;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.wxlib.util.SysUtil;
import com.alibaba.wxlib.util.WXWeakHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ContactManagerImpl extends ProfileService{

    private static final String TAG = "YWContactManagerImpl";
    private ProfileCacheUtil profileCache;
    private Account account;
    /**
     * Prefixed ids of blocked users, replaced wholesale on the main thread each time
     * BlackListCallback succeeds; isInBlackList reads it without copying.
     */
    private List<String> blackList = new ArrayList<String>();
    /**
     * Bound to the main looper, so blacklist updates and profile-update notifications always run
     * on the UI thread, in the order they were posted.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write so the sets can be iterated in attachAccount and detachAccount while other
     * code adds or removes listeners.
     */
    private Set<EntryListener> contactListeners = new CopyOnWriteArraySet<EntryListener>();
    private Set<ContactStatusListener> profileListeners = new CopyOnWriteArraySet<ContactStatusListener>();
    /**
     * Listeners told about profile changes by notifyContactProfileUpdate; the loop there tolerates
     * null entries from this set.
     */
    private Set<PairCallback> profileUpdateListeners = new WXWeakHashSet();

    public ContactManagerImpl() {
    }

    /**
     * Listeners already in the two sets are registered on the new account's contact manager. The
     * profile cache is created only on the first attach, with that account's appkey, and is kept
     * on later attaches.
     */
    public void attachAccount(Account account) {
        WxLog.d(TAG, this.toString());
        this.account = account;
        if (this.account != null) {
            ContactService2 contactService = this.account.getContactManager();
            for (EntryListener listener : contactListeners) {
                contactService.addSyncListener(listener);
            }
            for (ContactStatusListener listener : profileListeners) {
                contactService.addVerifyListener(listener);
            }
        }
        //profile缓存
        if (profileCache == null) {
            profileCache = new ProfileCacheUtil(this, account.getAppkey());
        }
        //注册profile更新的listener
        ServiceManager.getInstance().init(this,account.getAppkey());
    }

    /**
     * Reverses the listener registration done in attachAccount. The account field and the profile
     * cache stay in place.
     */
    public void detachAccount() {
        if (this.account != null) {
            ContactService2 contactService = account.getContactManager();
            for (EntryListener listener : contactListeners) {
                contactService.removeSyncListener(listener);
            }
            for (ContactStatusListener listener : profileListeners) {
                contactService.removeVerifyListener(listener);
            }
        }
    }

    /**
     * 获取缓存的联系人信息
     *
     * @param appKey 用户所属appkey
     * @param userId  用户ID
     */
    public ContactInfo getCachedProfile(String appKey, String userId) {
        // The lookup key is the appkey prefix followed by the userId exactly as given, with no
        // lowercasing; null means no account is attached or no contact is stored under that key.
        if (account != null) {
            ContactService2 contactService = account.getContactManager();
            ContactInfo contactInfo = contactService.getContact(ContactNameUtils
                    .getPrefix(appKey) + userId);
            return contactInfo;
        } else {
            return null;
        }
    }

    /**
     * 更新联系人的profile信息
     */
    @Override
    public void updateContactProfile(String appKey, YWProfileInfo profileInfo) {
        // Nothing is written unless there is an appkey, a profile and at least a nick or an icon.
        if (TextUtils.isEmpty(appKey) || profileInfo == null) {
            return;
        }
        if (TextUtils.isEmpty(profileInfo.nick) && TextUtils.isEmpty(profileInfo.icon)) {
            return;
        }
        // Missing nick or icon becomes an empty string so the comparison below treats "absent" and
        // "" the same. For example, nick "Tom" with icon null stores icon "".
        if (TextUtils.isEmpty(profileInfo.nick)) {
            profileInfo.nick = "";
        }
        if (TextUtils.isEmpty(profileInfo.icon)) {
            profileInfo.icon = "";
        }
        // The contact store is keyed by prefix plus userId; an unknown user gets a new Contact
        // added to the store before its fields are set.
        ContactsCache contactCache = account.getContactManager().getContactStore();
        StringBuilder sb = new StringBuilder(ContactNameUtils.getPrefix(appKey));
        String xxUid = sb.append(profileInfo.userId).toString();
        Contact contact = contactCache.getContact(xxUid);
        if (contact == null) {
            contact = new Contact(xxUid);
            contactCache.addContact(contact);
        }

        // Writes happen only when nick, icon or extra differ from what is stored, which avoids a
        // provider write for repeated identical profiles.
        if (!TextUtils.equals(profileInfo.nick, contact.getShowName())
                || !TextUtils.equals(profileInfo.icon, contact.getAvatarPath())
                || !TextUtils.equals(profileInfo.extra, contact.getRawExtraValue())) {
            contact.setIconUrl(profileInfo.icon);
            contact.setRawExtraValue(profileInfo.extra);
            contact.setUserProfileName(profileInfo.nick);
            // The spelling is regenerated after the name changes so that it matches the new show
            // name.
            contact.generateSpell();

            //更新Account中的nick
            if (account.getLid().equals(xxUid)) {
                // Keeps the account's own display name in step when the updated profile belongs to
                // the logged-in user.
                account.setUserName(profileInfo.nick);
            }
            // Persists the contact's values through the content provider under the account's lid.
            ContentProviderHelper.replaceValue(IMChannel.getApplication(), ContactTables.UserContract.CONTENT_URI, account.getLid(), contact.getContentValues());

        }

    }

    /**
     * 加载黑名单
     * 网络接口
     */
    @Override
    public void loadBlackList(IWxCallback callback) {
        if (account != null) {
            EgoAccount egoAccount = account.getChannelAccount();
            // Without an attached account nothing is requested and the callback is never called.
            SocketChannel.getInstance().getBlackList(egoAccount,
                    new BlackListCallback(callback),
                    1, 20, 20, 10);
        }

    }

    /**
     * @param userId  用户ID
     * @param appKey 用户所属appkey
     * @return true:  在黑名单中
     * false:不在黑名单中
     */
    @Override
    public boolean isInBlackList(String userId, String appKey) {
        boolean result = false;
        // Returns false when the feature is disabled or an id is missing, so callers cannot tell
        // "not blocked" from "not checked".
        if (!ConversationService.isEnabled()) {
            WxLog.e(TAG, "黑名单功能未开启，请先开启黑名单功能");
            return result;
        }
        if(TextUtils.isEmpty(userId) ||TextUtils.isEmpty(appKey)){
            WxLog.e(TAG, "userId or appkey is empty userId="+userId+" appkey="+appKey);
            return result;
        }
        // Entries are stored as prefix plus lowercased id, so the query is normalized the same
        // way: userId "Bob" under an appkey with prefix P is looked up as P + "bob".
        String lower = userId.toLowerCase();
        String prefix = ContactNameUtils.getPrefix(appKey);
        if(TextUtils.isEmpty(appKey)){
            prefix = account.getPrefix();
        }
       lower = prefix + lower;
        List<String> current = blackList;
        result = current != null && current.contains(lower);
        return result;
    }

    /**
     * 获取联系人的FullProfile
     */
    @Override
    public void getContactProfiles(List<String> uids, IWxCallback callback) {
        // Uses the attached account's own appkey; the account must already be attached.
        this.getContactProfilesByAppkey(uids, account.getAppkey(), callback);
    }

    /**
     * 获取联系人的FullProfile
     */
    @Override
    public void getContactProfilesByAppkey(List<String> uids, String appKey, IWxCallback callback) {
        // Empty ids or appkey fail fast through onError(-1, ...) without any network call.
        if (uids == null || uids.isEmpty()) {
            if (callback != null) {
                callback.onError(-1, "uids is empty, pls check!");
            }
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            if (callback != null) {
                callback.onError(-1, "appkey is empty, pls check!");
            }
            return;
        }
        String prefix = ContactNameUtils.getPrefix(appKey);
        if (TextUtils.isEmpty(prefix) && callback != null) {
            callback.onError(-1, "appkey is not valid.");
            return;
        }
        EgoAccount accout = account.getChannelAccount();
        // Group-account prefixes are fetched over HTTP with fully prefixed, lowercased ids; their
        // results are converted to YWProfileInfo lists by ProfileListCallback.
        if (AccountUtils.isAliGroupAccount(prefix)) {
            //阿里系
            //uid转化为小写
            List<String> list = new ArrayList<String>();
            if (uids != null && !uids.isEmpty()) {
                for (String user : uids) {
                    if (user != null) {
                        user = user.toLowerCase(Locale.US);
                    }
                    list.add(prefix + user);
                }
            }
            ProfileListCallback profileListCallback = new ProfileListCallback(callback);
            HttpChannel.getInstance().asyncGetContactProfileList(accout, list, profileListCallback);
        } else {
            // Other appkeys go through requestProfiles; null ids are dropped here, and when every
            // id is null no request is made and the callback is not called.
            List<ContactInfo> contactInfoList = new ArrayList<ContactInfo>();
            if (uids != null && !uids.isEmpty()) {
                for (String str : uids) {
                    if (str != null) {
                        str = str.toLowerCase(Locale.US);
                        contactInfoList.add(ContactFactory.createContact(str, appKey));
                    }
                }
            }
            if (!contactInfoList.isEmpty()) {
                requestProfiles(contactInfoList, callback);
            }
        }
    }

    /**
     * Each contact goes to one of two channels according to its own appkey prefix. When the input
     * mixes both kinds, both requests run and the same callback receives two separate results.
     */
    @Override
    public void fetchContactProfiles(List<ContactInfo> contactInfos, IWxCallback callback) {
        if (contactInfos == null || contactInfos.isEmpty()) {
            if (callback != null) {
                callback.onError(-1, "contacts is empty, pls check!");
            }
            return;
        }
        // Stops the whole request at the first contact that fails the check, and the callback is
        // not called in that case.
        for (ContactInfo contactInfo : contactInfos) {
            //检查参数是否合法
            if (!ChatMessageUtils.checkContact(contactInfo)) {
                return;
            }
        }

        EgoAccount accout = account.getChannelAccount();
        List<ContactInfo> rapidProfileList = new ArrayList<ContactInfo>();
        List<String> httpProfileList = new ArrayList<String>();
        if (contactInfos != null && !contactInfos.isEmpty()) {
            for (int i = 0, j = contactInfos.size(); i < j; i++) {
                ContactInfo contactInfo = contactInfos.get(i);
                String userId = contactInfo.getUserId();
                String appKey = contactInfo.getAppKey();
                if (userId != null) {
                    userId = userId.toLowerCase(Locale.US);
                }
                //根据appkey拼接前缀
                String prefix = ContactNameUtils.getPrefix(appKey);
                // Ids are lowercased with Locale.US before either path, matching the normalization
                // in getContactProfilesByAppkey.
                if (AccountUtils.isAliGroupAccount(prefix)) {
                    httpProfileList.add(prefix + userId);
                } else {
                    rapidProfileList.add(ContactFactory.createContact(userId, appKey));
                }
            }
        }
        if (!rapidProfileList.isEmpty()) {
            requestProfiles(rapidProfileList, callback);
        }
        //走http获取阿里系profile
        if (!httpProfileList.isEmpty()) {
            ProfileListCallback profileListCallback = new ProfileListCallback(callback);
            HttpChannel.getInstance().asyncGetContactProfileList(accout, httpProfileList, profileListCallback);
        }
        return;
    }

    /**
     * Builds prefixed ids, using the account's appkey for contacts that have none, and asks the
     * contact manager for the fields from getProfileFields; results arrive in
     * ProfileUpdateCallback, which updates caches before calling the caller.
     */
    private void requestProfiles(List<ContactInfo> contactInfos, IWxCallback callback) {
        if (contactInfos == null || contactInfos.isEmpty()) {
            if (callback != null) {
                // The error code here is 0, unlike the -1 used by the public entry points.
                callback.onError(0, "illegalArgument error");
            }
            return;
        }
        if (account == null || account.getContactManager() == null) {
            if (callback != null) {
                callback.onError(0, "mWxAccount or mWxAccount.getContactManager() is null");
            }
            return;
        }
        //根据appkey拼接前缀
        List<String> profileList = new ArrayList<String>();
        for (ContactInfo contactInfo : contactInfos) {
            String userId = contactInfo.getUserId();
            String appKey = contactInfo.getAppKey();
            if (TextUtils.isEmpty(appKey)) {
                profileList.add(ContactNameUtils.getPrefix(account.getAppkey()) + userId);
            } else {
                profileList.add(ContactNameUtils.getPrefix(contactInfo.getAppKey()) + userId);
            }

        }
        account.getContactManager().fetchProfiles(profileList, getProfileFields(), new ProfileUpdateCallback(callback));
    }

    /**
     * A new list is built on every call, so callers may change it freely.
     */
    private List<String> getProfileFields() {
        List<String> fields = new ArrayList<String>();
        fields.add("userid");
        fields.add("nickname");
        fields.add("email");
        fields.add("phone");
        fields.add("extra");
        fields.add("avatar");
        return fields;
    }

    /**
     * A provider set on the superclass takes precedence; otherwise the cache's fetcher is
     * returned, which needs attachAccount to have created the cache.
     */
    @Override
    public ContactProvider getContactProvider() {
        ContactProvider temp = super.getContactProvider();
        WxLog.i(TAG, "getContactProfileCallback, temp = " + temp);
        if (temp == null) {
            return profileCache.getContactFetcher();
        }
        return temp;

    }

    /**
     * Same precedence as getContactProvider, for the cross-app provider.
     */
    @Override
    public LegacyContactProvider getLegacyProvider() {
        LegacyContactProvider temp = super.getLegacyProvider();
        WxLog.i(TAG, "getCrossContactProfileCallback, temp = " + temp);
        if (temp == null) {
            return profileCache.getCrossAppFetcher();
        }
        return temp;
    }


    /**
     * Null before any account is attached.
     */
    public ContactsCache getContactCache() {
        return account != null ? account.getContactManager().getContactStore() : null;
    }

    @Override
    public List<ExtendedContact> getContactList() {
        WxLog.d(TAG, this.toString());
        List<ExtendedContact> emptyList = new ArrayList<ExtendedContact>();
        // Returns a new empty list when no account is attached. The raw List cast reinterprets the
        // contact manager's list without copying it.
        return this.account != null ? (List<ExtendedContact>) (List) this.account.getContactManager().getContacts(4096) : emptyList;
    }

    /**
     * Notifications are posted to the main thread, so listeners run after this method returns and
     * never on the caller's thread.
     */
    @Override
    public void notifyContactProfileUpdate(final String userid, final String appkey) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PairCallback listener : profileUpdateListeners) {
                    WxLog.v(TAG, "notifyContactProfileUpdate = " +listener+" userid="+userid+" appkey ="+ appkey);
                    // Null entries are skipped and logged only in debug builds.
                    if (listener != null) {
                        listener.onPair(userid, appkey);
                    } else {
                        if(SysUtil.isDebug()){
                            WxLog.d(TAG + "@profile", "notifyContactProfileUpdate:" +"listener=null ");
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取联系人资料信息
     */
    public ContactInfo getContactProfileInfo(YWProfileCallbackParam param) {
        ContactInfo contactInfo = null;
        if (param == null) {
            // A null param throws in debug builds so the mistake surfaces early; release builds
            // log it and return null.
            if (IMChannel.DEBUG) {
                throw new IllegalArgumentException("param is null");
            } else {
                WxLog.d(TAG, "getContactProfileInfo, param is null");
                return contactInfo;
            }
        }

        if (TextUtils.isEmpty(param.userid) || TextUtils.isEmpty(param.appkey)) {
            return contactInfo;
        }
        // Before attachAccount creates the cache, no lookup is done at all, not even through the
        // superclass providers.
        if (profileCache == null) {
            WxLog.d(TAG, "getContactProfileInfo, profileCacheUtil is null");
            return contactInfo;
        }
        ContactProvider thirdProfileCallback = profileCache.getContactFetcher();
        LegacyContactProvider thirdCrossProfileCallback = profileCache.getCrossAppFetcher();

        ProfileResolver profileResolver = super.getProfileResolver();
        ContactProvider superProfileCallback = super.getContactProvider();
        LegacyContactProvider superCrossProfileCallback = super.getLegacyProvider();
        // Lookup order: the profile resolver, then the single-app callback, then the cross-app
        // callback set on the superclass, then the cache-backed callbacks. The first non-null
        // result wins.
        String appkey;
        if (profileResolver != null) {
            contactInfo = profileResolver.resolve(param);
            if (contactInfo != null) {
                return contactInfo;
            }
        }
        if (superProfileCallback != null) {
            contactInfo = superProfileCallback.findContact(param.userid);
            if (contactInfo != null) {
                return contactInfo;
            }
        }
        if (superCrossProfileCallback != null) {
            contactInfo = superCrossProfileCallback.findLegacyContact(param.userid, param.appkey);
            if (contactInfo != null) {
                return contactInfo;
            }
        }

        // The cache-backed single-app fetcher is used only when the requested appkey equals the
        // attached account's appkey. Its result, even null, goes through mergeProfile and is
        // returned, so the cross-app fetcher below is not tried for the account's own appkey.
        if (account != null) {
            appkey = account.getAppkey();
            if (thirdProfileCallback != null
                    && param.appkey != null
                    && TextUtils.equals(param.appkey, appkey)) {
                contactInfo = thirdProfileCallback.findContact(param.userid);
                return mergeProfile(param.userid, param.appkey, contactInfo);
            }
        }
        // Any other appkey falls through to the cross-app cache fetcher, also merged with the
        // stored contact.
        if (thirdCrossProfileCallback != null) {
            contactInfo = thirdCrossProfileCallback.findLegacyContact(param.userid, param.appkey);
            return mergeProfile(param.userid, param.appkey, contactInfo);
        }
        // Reached only when every configured source returned null or the cache fetchers are
        // absent.
        return contactInfo;
    }

    /**
     * 通过用户id和appkey获取联系人信息
     *
     * @param userid  用户id
     * @param appkey 用户所属appkey
     */
    @Override
    public ContactInfo getContactProfile(String userid, String appkey) {
        // Empty ids short-circuit to null before a param object is built.
        if (TextUtils.isEmpty(userid) || TextUtils.isEmpty(appkey)) {
            return null;
        }
        YWProfileCallbackParam param = new YWProfileCallbackParam(userid, appkey);
        return getContactProfileInfo(param);
    }

    /**
     * @param contactInfo 通过接口等获取到的用户信息
     * @return 进行过缓存信息处理后的用户信息
     */
    private ContactInfo mergeProfile(String userId, String appKey, ContactInfo contactInfo) {
        ContactInfo result = null;
        final String appkey = appKey;
        final String pareUserId = userId;
        // Overlays the stored contact on the fetched info. The stored contact is used only when it
        // exists and has a non-empty user name; otherwise the fetched info is returned unchanged,
        // null included.
        Contact cacheContact = (Contact) this.getCachedProfile(appkey, pareUserId);
        Contact contact = null;
        if (cacheContact != null && !TextUtils.isEmpty(cacheContact.getUserName())){
                contact = cacheContact;
                String iconPath;
                String nickName;
                // With no fetched info the nick starts as the userId and the icon as null, so both
                // fall back to stored data below.
                if (contactInfo != null) {
                    iconPath = contactInfo.getAvatarPath();
                    nickName = contactInfo.getShowName();
                } else {
                    iconPath = null;
                    nickName = pareUserId;
                }
                // An empty fetched avatar is replaced by the stored one.
                if (TextUtils.isEmpty(iconPath)) {
                    iconPath = contact.getAvatarPath();
                }
                String contactShowName = contact.getShowName();
                // True when the stored show name is null or equals the userId. Otherwise the
                // stored name wins: for userId "alice", fetched nick "Al" and stored name "Alice"
                // the result is "Alice"; with stored name "alice" the fetched "Al" is kept.
                boolean showNameIsUserId = !(userId != null && contactShowName != null && !TextUtils.equals(userId, contactShowName));
                if (!showNameIsUserId) {
                    nickName = contactShowName;
                }
                // The merged result is always a new ProfileContact, never the stored Contact
                // itself.
                result = new ProfileCacheUtil.ProfileContact(userId, appkey, nickName, iconPath);
        } else {
            result = contactInfo;
        }
        return result;

    }

    /**
     * Each contact is first offered to the superclass providers, the single-app one and then the
     * cross-app one. Those not resolved are passed in one batch to the profile cache.
     */
    @Override
    public List<ContactInfo> fillProfiles(List<ContactInfo> contactList) {
        ArrayList returnList = new ArrayList();
        ArrayList noFillList = new ArrayList();
        int listSize = contactList.size();
        for (int i = 0; i < listSize; ++i) {
            ContactInfo contactInfo = contactList.get(i);
            String userId = contactInfo.getUserId();
            String appKey = contactInfo.getAppKey();
            ContactProvider profile11 = super.getContactProvider();
            LegacyContactProvider crossProfileCallback = super.getLegacyProvider();
            if(profile11 != null) {
                contactInfo = profile11.findContact(userId);
                if(contactInfo != null) {
                    returnList.add(contactInfo);
                    continue;
                }
            }

            if(crossProfileCallback != null) {
                contactInfo = crossProfileCallback.findLegacyContact(userId, appKey);
                if(contactInfo != null) {
                    returnList.add(contactInfo);
                    continue;
                }
            }

            // The original entry is kept, because contactInfo may have been overwritten with null
            // by the provider calls above.
            noFillList.add(contactList.get(i));
        }

        // Cache results are appended after all provider hits, so the returned list is not in input
        // order when the two sources mix.
        List left = this.profileCache.getProfiles(noFillList);
        returnList.addAll(left);
        return returnList;
    }

    /**
     * Adapts the HTTP profile-list response for the caller: a map of IProfileContact values
     * becomes a list of YWProfileInfo. Unlike ProfileUpdateCallback, it does not touch the cache
     * or the contact store.
     */
    public class ProfileListCallback implements IWxCallback {
        private IWxCallback callback;

        public ProfileListCallback(IWxCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onSuccess(Object... obj) {
            // Anything other than exactly one Map argument is reported as error 11 with an empty
            // message.
            if (obj == null || obj.length != 1 || !(obj[0] instanceof Map)) {
                onError(11, "");
                return;
            }
            Map userProfileInfos = (Map) obj[0];
            if (userProfileInfos != null) {
                ArrayList<YWProfileInfo> profileInfos = new ArrayList<YWProfileInfo>();
                // Iteration holds the map's monitor so that code locking the same map cannot
                // change it during the copy; the map keys are not used.
                synchronized (userProfileInfos) {
                    for (Map.Entry<String, IProfileContact> entry : ((Map<String, IProfileContact>)
                            userProfileInfos).entrySet()) {
                        IProfileContact info = entry.getValue();
                        // The lid is split into its short user id and the appkey resolved from its
                        // prefix.
                        String userId = AccountUtils.getShortUserID(info
                                .getLid());
                        String appKey = ContactNameUtils.resolvePrefixByUserId(info.getLid());
                        YWProfileInfo profileInfo = new YWProfileInfo(userId, appKey);
                        profileInfo.nick = info.getProfileName();
                        if (info.getAvatarUrl() != null && info.getAvatarUrl().contains("_120x120.jpg")) {
                            //120*120的头像替换为250*250的头像
                            profileInfo.icon = info.getAvatarUrl().replace("_120x120.jpg", "_250x250.jpg");
                        } else {
                            profileInfo.icon = info.getAvatarUrl();
                        }
                        profileInfos.add(profileInfo);
                    }
                }
                // The converted list is delivered even when the map was empty.
                if (callback != null) {
                    callback.onSuccess(profileInfos);
                }
            } else {
                onError(11, "");
            }
        }

        @Override
        public void onError(int code, String info) {
            if (callback != null) {
                callback.onError(code, info);
            }
        }
    }


    /**
     * Applies a blacklist response on the main thread: contacts blocked before are reset to type
     * 0, then every listed id is marked type 5. The caller receives ContactInfo objects built from
     * the listed ids.
     */
    class BlackListCallback implements IWxCallback {
        IWxCallback callback;

        BlackListCallback(IWxCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object... obj) {
            // A first argument of any other type is ignored and the caller's callback is not
            // called.
            if (obj[0] instanceof CntRspGetblack) {
                final CntRspGetblack blackListResponse = (CntRspGetblack) obj[0];
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The new list replaces the old field reference, so isInBlackList sees the
                        // update as one step.
                        blackList = blackListResponse.getBlackList();
                        ContactsCache contactCache = getContactCache();
                        // The previous blocked set is reset before the new list is applied, so
                        // users removed from the blacklist return to type 0.
                        Map<String, Contact> allContacts = contactCache.getBlockedContacts();
                        if (allContacts.size() > 0) {
                            for (Map.Entry<String, Contact> entry : allContacts.entrySet()) {
                                entry.getValue().setType(0);
                                contactCache.addContact(entry.getValue());
                            }
                        }
                        // Cleared after the reset so the blocked map is empty before the new
                        // entries are marked.
                        allContacts.clear();
                        List<ContactInfo> list = new ArrayList<ContactInfo>();
                        if (blackList != null && blackList.size() > 0) {
                            for (String id : blackList) {
                                String appKey = ContactNameUtils.resolvePrefixByUserId(id);
                                list.add(ContactFactory.createContact(AccountUtils.getShortUserID(id), appKey));
                                Contact contact = contactCache.getContact(id);
                                // Blocked ids without a stored contact get a new type-5 contact;
                                // existing ones are re-typed through the cache so it can update
                                // its own tracking.
                                if (contact == null) {
                                    contact = new Contact(id);
                                    contact.setType(5);
                                    contactCache.addContact(contact);
                                } else {
                                    contactCache.setContactType(contact, 5);
                                }
                            }
                        }
                        // Runs inside the posted runnable, so the caller is notified on the main
                        // thread after the store is updated.
                        if (callback != null) {
                            callback.onSuccess(list);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(int code, String info) {
            if (callback != null) {
                callback.onError(code, info);
            }
        }

        @Override
        public void onProgress(int progress) {
        }
    }


    /**
     * Wraps the caller's callback for fetchProfiles so that every returned profile is cached and
     * written into the contact store before the caller hears about it; progress and errors pass
     * straight through.
     */
    class ProfileUpdateCallback implements IWxCallback {
        IWxCallback callback;

        ProfileUpdateCallback(IWxCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object... result) {
            // A null or empty result calls neither the cache nor the caller's callback.
            if (result != null && result.length > 0) {
                List<YWProfileInfo> profiles = (List<YWProfileInfo>) result[0];
                if (profiles != null && profiles.size() > 0) {
                    for (YWProfileInfo profile : profiles) {
                        if (profileCache != null) {
                            //只是更新缓存数据源，后续再通知更新
                            ProfileCacheUtil.CachedProfile portraitCache = profileCache.storeProfile(profile, profile.appkey);
                            // The cached copy returned by storeProfile is what
                            // updateContactProfile writes into the contact store.
                            updateContactProfile(profile.appkey, portraitCache);
                        }
                        // Listeners are notified for each profile even when there is no profile
                        // cache; the notification runs later on the main thread.
                        notifyContactProfileUpdate(profile.userId, profile.appkey);
                    }
                }
                // The caller receives the original result array, not the cached copies.
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        }

        @Override
        public void onError(int errCode, String description) {
            if (callback != null) {
                callback.onError(errCode, description);
            }
        }

        @Override
        public void onProgress(int progress) {
            if (callback != null) {
                callback.onProgress(progress);
            }
        }
    }

}
