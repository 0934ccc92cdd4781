/*
 * Keeps an in-memory cache of user profiles, keyed by the full user id built from appkey and
 * userId, and serves them through two provider objects and getProfiles. Each read finds or creates
 * a CachedProfile. It returns the entry only once a fetch has succeeded with a nick, and it starts
 * a network fetch through ConversationService when the entry is stale, never fetched, failed, or
 * past its not-found hold-off. Fetch callbacks set each entry's fetchState and lastUpdateTime,
 * which later reads compare against the two TTLs. The lookup and request methods synchronize on
 * this instance.
 */
package unnamed;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProfileCacheUtil {

    private static final String TAG = "IMProfileCacheUtil";

    /**
     * Read once from the client when the class is initialized. An entry fetched longer ago than
     * this is still returned, but it triggers a refresh.
     */
    public static final long PROFILE_TTL_SECONDS = IMClient.getInstance().getProfileTtlSeconds();
    /**
     * In milliseconds so it can be compared with differences of System.currentTimeMillis(), e.g.
     * 600 s gives 600000 ms.
     */
    public static final long PROFILE_TTL_MS = PROFILE_TTL_SECONDS * 1000;
    public static final long EXPIRED_TTL_SECONDS = IMClient.getInstance().getProfileTtlSeconds();
    /**
     * How long a not-found result holds off another request for the same user.
     */
    public static final long EXPIRED_TTL_MS = EXPIRED_TTL_SECONDS * 1000;

    /**
     * When this is null, fetchProfile logs and returns null, and loadProfiles returns an empty
     * list, so no request is ever made.
     */
    private ConversationService contactService;
    private String mAppKey;

    /**
     * 资料缓存表
     */
    private Map<String, CachedProfile> profileCache = new HashMap<String, CachedProfile>();

    /**
     * 按userId读取缓存资料的提供者
     */
    private ContactProvider contactFetcher = new ContactProvider() {
        @Override
        public ContactInfo findContact(String userId) {
            // Uses the appkey given to the constructor. A null result means nothing usable is
            // cached yet, though a fetch may now be under way.
            YWProfileInfo info = fetchProfile(mAppKey, userId);
            if (info != null) {
                return new ProfileContact(userId, mAppKey, info.nick, info.icon);
            }
            return null;
        }
    };

    /**
     * 按userId和appKey读取缓存资料的提供者
     */
    private LegacyContactProvider crossAppFetcher = new LegacyContactProvider() {
        @Override
        public ContactInfo findLegacyContact(String userId, String appKey) {
            // Same as contactFetcher, but looks up the caller's appKey instead of the instance
            // one.
            YWProfileInfo info = fetchProfile(appKey, userId);
            if (info != null) {
                return new ProfileContact(userId, appKey, info.nick, info.icon);
            }
            return null;
        }
    };

    public ProfileCacheUtil(ConversationService conversationService, String appkey) {
        this.contactService = conversationService;
        mAppKey = appkey;
    }

    /**
     * 返回Profile(nick)，如果不存在，IM会调用网络请求
     * 当异步请求成功，进行查询联系人接口，更新缓存
     */
    private synchronized YWProfileInfo fetchProfile(String appkey,
                                                    final String userId) {
        if (contactService == null) {
            WxLog.w(TAG, "mContactService is null");
            return null;
        }
        YWProfileInfo info = null;
        // A user never seen before gets a new IDLE entry here, which falls to the else branch
        // below and is requested at once.
        final CachedProfile entry = getOrCreateEntry(appkey, userId);
        if (isFresh(entry)) {
            // Only an entry with a non-empty nick is returned. An icon-only entry yields null but
            // is still refreshed once PROFILE_TTL_MS has passed. A fetched entry with neither nick
            // nor icon is neither returned nor refreshed here.
            if (!TextUtils.isEmpty(entry.nick)) {
                info = entry;
                if (!isFreshWithinTtl(entry)) {
                    requestProfile(appkey, userId);
                }
            } else if (!TextUtils.isEmpty(entry.icon)) {
                if (!isFreshWithinTtl(entry)) {
                    requestProfile(appkey, userId);
                }
            }
        } else {
            // A NOTFOUND entry younger than EXPIRED_TTL_MS is skipped, and a FETCHING entry is
            // left to its pending request. IDLE, ERROR and older NOTFOUND entries are requested
            // again on this read.
            if (!isNotFoundRecently(entry)) {
                if (entry.fetchState != CachedProfile.FETCHSTATE_FETCHING) {
                    requestProfile(appkey, userId);
                }
            }
        }
        return info;
    }

    /**
     * 一组联系人返回Profiles
     */
    private synchronized List<YWProfileInfo> loadProfiles(final List<ContactInfo> contacts) {
        if (contactService == null) {
            WxLog.w(TAG, "mContactService is null");
            return new ArrayList<YWProfileInfo>();
        }
        final List<YWProfileInfo> result = new ArrayList<YWProfileInfo>();

        final List<ContactInfo> toFetch = new ArrayList<ContactInfo>();
        for (int i = 0, len = contacts.size(); i < len; i++) {
            ContactInfo lc = contacts.get(i);
            String userId = lc.getUserId();
            final CachedProfile entry = getOrCreateEntry(lc.getAppKey(), userId);
            if (isFresh(entry)) {
                if (!TextUtils.isEmpty(entry.nick)) {
                    if (!isFreshWithinTtl(entry)) {
                        addToFetchList(toFetch, entry);
                    }
                    // Stale entries are still returned while their refresh is queued.
                    result.add(entry);
                } else if (!TextUtils.isEmpty(entry.icon)) {
                    if (!isFreshWithinTtl(entry)) {
                        addToFetchList(toFetch, entry);
                    }
                } else {
                    // Unlike fetchProfile, an entry fetched with neither nick nor icon is queued
                    // again.
                    addToFetchList(toFetch, entry);
                }
            } else {
                if (!isNotFoundRecently(entry)) {
                    if (entry.fetchState != CachedProfile.FETCHSTATE_FETCHING) {
                        addToFetchList(toFetch, entry);
                    }
                }
            }
        }

        // All queued contacts go out in one batch. The result holds only what was already cached,
        // so newly fetched profiles appear on a later call.
        batchRequestProfiles(toFetch, null);
        return result;
    }

    private void addToFetchList(List<ContactInfo> ids, CachedProfile cachedEntry) {
        // Builds a plain contact from the entry's own ids so the batch request can address it.
        ContactInfo source = ContactFactory.createContact(cachedEntry.userId, cachedEntry.appkey);
        ids.add(source);
    }

    /**
     * 返回Profile(nick, icon)对象
     * 如果不存在，IM会调用网络请求，更新联系人表
     */
    public List<ContactInfo> getProfiles(List<ContactInfo> userIds) {
        // Each returned profile is copied into a ProfileContact carrying its userId, appkey, nick
        // and icon.
        final List<YWProfileInfo> infos = loadProfiles(userIds);
        List<ContactInfo> profileList = new ArrayList<ContactInfo>();
        for (YWProfileInfo yWProfileInfo : infos) {
            ContactInfo pL = new ProfileContact(yWProfileInfo);
            profileList.add(pL);
        }
        return profileList;
    }


    /**
     * 异步请求单个Profile信息，更新联系人表
     */
    private synchronized void requestProfile(final String appkey,
                                             final String userId) {
        final CachedProfile entry = getOrCreateEntry(appkey, userId);

        // Set before the call, so reads that check for FETCHING do not start a second request
        // while this one is out.
        entry.fetchState = CachedProfile.FETCHSTATE_FETCHING;

        List<String> userList = new ArrayList<String>();
        userList.add(userId);
        contactService.getContactProfilesByAppkey(userList, appkey, new IWxCallback() {

            @Override
            public void onSuccess(Object... result) {

                // The first callback argument holds the profile list.
                List<YWProfileInfo> infos = (List<YWProfileInfo>) result[0];
                // An empty answer is recorded as not found, which holds off new requests for
                // EXPIRED_TTL_MS.
                if (infos == null || infos.isEmpty()) {
                    // An empty answer marks the entry NOTFOUND. Reads then skip it until
                    // EXPIRED_TTL_MS has passed.
                    markNotFound(entry);
                } else {
                    // Only the first profile is used, since the request names a single user.
                    YWProfileInfo info = infos.get(0);

                    entry.updateValue(info);
                    markSuccess(entry);
                    new UserContact(new UserContact.Identity(userId, appkey)).setShowName(entry.nick);
                    // The fetched data is stored through the service first, and listeners are
                    // notified after that.
                    contactService.updateContactProfile(appkey, entry);
                    contactService.notifyContactProfileUpdate(userId, appkey);

                }
            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onError(int code, String info) {
                // ERROR is not held off by any TTL, so the next read requests the profile again.
                markError(entry);

            }
        });

    }


    /**
     * 进行查询联系人接口，更新缓存
     */
    private synchronized void batchRequestProfiles(final List<ContactInfo> contacts, final IWxCallback callback) {
        // An empty or null list sends error code -1 to the callback, if there is one, and nothing
        // is fetched.
        if (contacts == null || contacts.isEmpty()) {
            if (callback != null) {
                callback.onError(-1, "contacts is empty, pls check!");
            }
            return;
        }
        // If any contact fails the check, the method returns without fetching and without calling
        // the callback, and no entry is marked FETCHING.
        for (ContactInfo contactKey : contacts) {
            if (!ChatMessageUtils.checkContact(contactKey)) {
                return;
            }
        }
        for (int i = 0, len = contacts.size(); i < len; i++) {
            ContactInfo lc = contacts.get(i);
            String userId = lc.getUserId();
            final CachedProfile entry = getOrCreateEntry(lc.getAppKey(), userId);
            // Every requested entry is marked FETCHING before the request goes out, so single
            // reads leave these entries alone meanwhile.
            entry.fetchState = CachedProfile.FETCHSTATE_FETCHING;
        }
        // Holds userId+appkey for each profile in the answer, so the loop below can tell which
        // requested contacts were missing.
        final HashSet<String> containSet = new HashSet<String>();
        contactService.fetchContactProfiles(contacts, new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                @SuppressWarnings("unchecked")
                List<YWProfileInfo> correctInfos = (List<YWProfileInfo>) result[0];
                for (YWProfileInfo info : correctInfos) {
                    // Matched by the appkey and userId in the returned profile, so the order of
                    // the answer does not matter.
                    CachedProfile entry = getOrCreateEntry(info.appkey, info.userId);
                    entry.updateValue(info);
                    markSuccess(entry);
                    WxLog.d(TAG, "FetchCrossProfiles success notifyContactProfileUpdate");
                    contactService.updateContactProfile(info.appkey, entry);
                    contactService.notifyContactProfileUpdate(info.userId, info.appkey);
                    containSet.add(info.userId + info.appkey);
                }
                // A requested contact missing from the answer becomes NOTFOUND, unless another
                // path marked it FETCHED since the request went out. For example, if A and B are
                // requested and only A comes back, B is held off for EXPIRED_TTL_MS.
                for (int i = 0, len = contacts.size(); i < len; i++) {
                    ContactInfo lc = contacts.get(i);
                    String userId = lc.getUserId();
                    String appkey = lc.getAppKey();
                    if (!containSet.contains(userId + appkey)) {
                        final CachedProfile entry = getOrCreateEntry(appkey, userId);
                        if (entry.fetchState != CachedProfile.FETCHSTATE_FETCHED) {
                            markNotFound(entry);
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess(correctInfos);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onError(int code, String info) {
                // On failure, every requested entry not already FETCHED becomes ERROR and can be
                // retried on the next read.
                for (int i = 0, len = contacts.size(); i < len; i++) {
                    ContactInfo basicContact = contacts.get(i);
                    String userId = basicContact.getUserId();
                    String appkey = basicContact.getAppKey();
                    final CachedProfile entry = getOrCreateEntry(appkey, userId);
                    if (entry.fetchState != CachedProfile.FETCHSTATE_FETCHED) {
                        markError(entry);
                    }
                }
                if (callback != null) {
                    callback.onError(code, info);
                }
            }

        });
    }


    /**
     * 从缓存表中得到CachedProfile，不存在则创建
     */
    private synchronized CachedProfile getOrCreateEntry(String appkey, String userId) {
        // Both lookups and the two fetch paths go through this key, so one user in one appkey
        // always maps to one shared entry.
        String key = ContactNameUtils.makeFullUserId(appkey, userId);
        CachedProfile entry = profileCache.get(key);
        if (entry == null) {
            // New entries start IDLE with lastUpdateTime -1.
            entry = new CachedProfile(userId, appkey);
            profileCache.put(key, entry);
        }
        return entry;
    }

    /**
     * 表中存储CachedProfile对象
     */
    public CachedProfile storeProfile(YWProfileInfo info, String appKey) {
        // Stores a profile obtained elsewhere as freshly fetched and timestamped now, so reads
        // within PROFILE_TTL_MS return it without a request.
        CachedProfile entry = getOrCreateEntry(appKey, info.userId);

        entry.fetchState = CachedProfile.FETCHSTATE_FETCHING;
        entry.updateValue(info);
        markSuccess(entry);
        return entry;
    }

    public LegacyContactProvider getCrossAppFetcher() {
        return crossAppFetcher;
    }

    public ContactProvider getContactFetcher() {
        return contactFetcher;
    }


    private boolean isFresh(final CachedProfile entry) {
        return entry.fetchState == CachedProfile.FETCHSTATE_FETCHED;
    }

    /**
     * 最近查询联系人接口返回是否有此联系人
     */
    private boolean isFreshWithinTtl(final CachedProfile entry) {
        // With a TTL of 600 s, an entry fetched 700000 ms ago gives false, so it is returned but a
        // refresh is requested.
        return entry.fetchState == CachedProfile.FETCHSTATE_FETCHED &&
                (System.currentTimeMillis() - entry.lastUpdateTime) < PROFILE_TTL_MS;
    }

    /**
     * 被动加载:防止频繁重复网络刷新
     */
    private boolean isNotFoundRecently(final CachedProfile entry) {
        // With an EXPIRED_TTL_MS of 600000, a not-found result recorded 100000 ms ago gives true,
        // and the user is not asked for again.
        return entry.fetchState == CachedProfile.FETCHSTATE_NOTFOUND &&
                (System.currentTimeMillis() - entry.lastUpdateTime) < EXPIRED_TTL_MS;
    }

    /**
     * 记录查询联系人接口返回有此联系人
     */
    private void markSuccess(final CachedProfile entry) {
        entry.fetchState = CachedProfile.FETCHSTATE_FETCHED;
        // This timestamp is what isFreshWithinTtl measures against.
        entry.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * 记录查询联系人接口返回不含此联系人
     */
    private void markNotFound(final CachedProfile entry) {
        entry.fetchState = CachedProfile.FETCHSTATE_NOTFOUND;
        // Starts the not-found hold-off that isNotFoundRecently checks.
        entry.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * 记录查询联系人出错
     */
    private void markError(final CachedProfile entry) {
        entry.fetchState = CachedProfile.FETCHSTATE_ERROR;
        entry.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * CachedProfile的实体封装类
     */
    public static class CachedProfile extends YWProfileInfo {

        /* 避免并发同时拉取信息
         */
        public int fetchState = FETCHSTATE_IDLE;

        /**
         * An entry is IDLE when created and FETCHING while a request is out. The callbacks then
         * move it to FETCHED, ERROR or NOTFOUND.
         */
        static final int FETCHSTATE_IDLE = 1;

        static final int FETCHSTATE_FETCHING = 2;

        static final int FETCHSTATE_FETCHED = 3;

        static final int FETCHSTATE_ERROR = 4;

        static final int FETCHSTATE_NOTFOUND = 5;

        /**
         * lastUpdateTime记录的时间，用于判断是否在ttl时间内
         */
        public long lastUpdateTime = -1;


        /**
         * Only the ids are set. Nick and icon stay empty until updateValue copies a fetched
         * profile in.
         */
        public CachedProfile(String userId, String appKey) {
            super(userId, appKey);
        }

    }

    /**
     * 联系人的技术实现类
     */
    static public class ProfileContact implements ContactInfo {

        private String mUserId;

        private String mAppkey;

        private String mUserNick;

        private String avatarPath;

        /**
         * Plain value holder built from cached data. It does not read the cache again.
         */
        public ProfileContact(String userId, String appKey, String userNick, String path) {
            mUserId = userId;
            mAppkey = appKey;
            mUserNick = userNick;
            avatarPath = path;
        }

        public ProfileContact(YWProfileInfo info) {
            mUserId = info.userId;
            mUserNick = info.nick;
            avatarPath = info.icon;
            mAppkey = info.appkey;
        }

        @Override
        public String getUserId() {
            return mUserId;
        }

        @Override
        public String getAppKey() {
            return mAppkey;
        }

        @Override
        public String getAvatarPath() {
            return avatarPath;
        }

        /**
         * The show name is the profile nick, which may be empty for an icon-only profile.
         */
        @Override
        public String getShowName() {
            return mUserNick;
        }

    }
}
