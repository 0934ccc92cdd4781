/*
 * Keeps one account's contact cache in step with the IM server and fans contact events out to
 * several listener sets. loadContacts sends a group-list request and a contact-list request
 * together. A background thread waits on a two-count latch, then onContactsLoaded applies both
 * results to the ContactsCache and posts success or error to the main looper. onContactOperate
 * handles server push commands: it branches on whether the app key's prefix marks a group account,
 * updates the cache and posts listener callbacks through mHandler. persistContact writes a contact
 * to the content provider and calls notifyContactChanged(4096), the only change type that prompts
 * sync listeners to resync.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.channel.event.IContactCallback;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.CascRspSiteApp;
import com.alibaba.mobileim.channel.itf.mimsc.FriendRecommendItem;
import com.alibaba.mobileim.channel.itf.mimsc.UserChggroup;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.gingko.presenter.contact.IWxContact;
import com.alibaba.mobileim.lib.model.contact.Contact;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.contact.callback.CONTACTS_STATE;
import com.alibaba.wxlib.util.IMPrefsTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the channel's contact-push callback (IContactCallback) and as the ContactService2
 * lookup and listener API.
 */
public class ContactManager implements IContactCallback, ContactService2 {
    /**
     * The WxContext given to the constructor, cast to Account; it supplies lid, sid, app key, sync
     * timestamps and settings.
     */
    private Account account;
    /**
     * Looked up by account lid in the constructor, and looked up again each time initContacts
     * runs.
     */
    private ContactsCache contactStore;
    private EgoAccount mWxContext;
    private Context mContext;
    /**
     * Both feedback prefs default to the empty string, and getContact skips its special naming
     * while the name is empty.
     */
    private String feedbackAccountName;
    private String feedbackAccount;
    private static final String TAG = ContactManager.class.getSimpleName();
    /**
     * Bound to the main looper, so posted runnables run on the main thread in the order they were
     * posted; onContactOperate relies on that order.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A plain ArrayList: adding the same listener twice makes it fire twice, and the notify
     * methods iterate it directly on the calling thread.
     */
    private List<ContactChangeListener> changeListeners = new ArrayList<>();
    /**
     * Copy-on-write sets iterate over a snapshot, so a listener may add or remove listeners during
     * a dispatch; adding a listener that is already in a set has no effect.
     */
    private Set<ContactStatusListener> verifyListeners = new CopyOnWriteArraySet<>();
    private Set<ContactListener> aliGroupListeners = new CopyOnWriteArraySet<>();
    private Set<EntryListener> syncListeners = new CopyOnWriteArraySet<>();
    private Map<String, Long> syncStamps = new HashMap<>();
    /**
     * Wall-clock milliseconds of the last change or delete notification; it stays 0 until the
     * first one.
     */
    public long lastChangeTime = 0;

    public ContactManager(final WxContext wxContext, final Context context) {
        account = (Account) wxContext;
        mWxContext = wxContext.getAccount();
        mContext = context;
        // The cache is shared per account lid, so every manager for the same lid sees the same
        // contacts.
        contactStore = ContactsCache.getInstance(account.getLid());
        feedbackAccountName = IMPrefsTools.getStringPrefs(context, "FeedbackAccountName", "");
        feedbackAccount = IMPrefsTools.getStringPrefs(context, "FeedbackAccount", "");
    }

    /**
     * Runs the callbacks synchronously on the caller's thread, unlike notifyContactsDeleted, which
     * posts to the main thread.
     */
    public void notifyContactsRefresh() {
        for (ContactChangeListener listener : changeListeners)
            listener.onContactsRefresh();
    }

    /**
     * Change listeners are called synchronously on the caller's thread; only changeType 4096 also
     * asks sync listeners to resync, so a call with 1 reaches the change listeners alone.
     */
    public void notifyContactChanged(final int changeType) {
        lastChangeTime = System.currentTimeMillis();
        if (IMChannel.DEBUG)
            WxLog.d(TAG + "@contact", " onChange, timestamp = " + lastChangeTime);
        for (ContactChangeListener listener : changeListeners) {
            listener.onContactChanged(changeType);
        }

        for (EntryListener syncListener : syncListeners) {
            if (changeType == 4096)
                syncListener.onSyncNeeded(account.getSid(), account.getAppkey());
        }
    }

    /**
     * A deletion always triggers onSyncNeeded, whatever the type, and both listener sets are
     * called later on the main thread rather than inside this call.
     */
    public void notifyContactsDeleted(final String[] ids) {
        lastChangeTime = System.currentTimeMillis();
        if (IMChannel.DEBUG)
            WxLog.d(TAG + "@contact", " onDeleteContactNotify, timestamp = " + lastChangeTime);
        // The same ids array is handed to every change listener, so a listener that changes it
        // affects the listeners called after it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ContactChangeListener listener : changeListeners) {
                    listener.onContactsDeleted(ids);
                }

                for (EntryListener syncListener : syncListeners) {
                    syncListener.onSyncNeeded(account.getSid(), account.getAppkey());
                }
            }
        });
    }

    /**
     * Sends both requests and returns at once; the result reaches callback later on the main
     * thread through onContactsLoaded. Only a missing account is reported right away, with
     * onError(-1, "").
     */
    public void loadContacts(int changeType, final IWxCallback callback) {
        if (account == null) {
            if (callback != null) {
                callback.onError(-1, "");
            }
            return;
        }
        contactStore.resetLastUpdateProfiles();
        // One count per request; the onFinish of each wrapped callback counts it down once.
        final CountDownLatch countDownLatch = new CountDownLatch(2);
        final GroupsCallback groupResult = new GroupsCallback(new FinishCallback() {
            @Override
            public void onFinish() {
                countDownLatch.countDown();
            }
        });
        final ContactsCallback result = new ContactsCallback(new FinishCallback() {
            @Override
            public void onFinish() {
                countDownLatch.countDown();
            }
        }, this);
        // Both requests start before the waiting thread exists, and a countDown that arrives early
        // is kept by the latch, so a fast reply is not lost.
        SocketChannel.getInstance().getGroupList(mWxContext, groupResult, account.getWwGroupTimeStamp(), 10);
        SocketChannel.getInstance().getAllDomainContactList(mWxContext, result, account.getWwContactTimeStamp(), contactStore.size(), 10);
        // waits for both the group list and the contact list before applying them
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // await returns false after 20 seconds if a count is still missing, and that
                    // return is ignored, so onContactsLoaded runs anyway and reads whatever state
                    // the two results hold. If the thread is interrupted, onContactsLoaded is
                    // skipped and callback gets neither success nor error.
                    countDownLatch.await(20, TimeUnit.SECONDS);
                    onContactsLoaded(groupResult, result, callback);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * changeType is checked as a bit mask in a fixed priority: 0x1000 gives friends, then bit 1
     * gives groups, then 0x100 gives the LRU snapshot. For example, 0x1001 returns friends only,
     * and 0 returns an empty list.
     */
    @Override
    public List<Contact> getContacts(int changeType) {
        List<Contact> contactList = new ArrayList<>();
        if ((changeType & 0x1000) == 4096) {
            for (Map.Entry<String, Contact> entry : contactStore.getFriendContacts().entrySet()) {
                Contact c = entry.getValue();
                // Leaves out the logged-in user's own entry by comparing each contact's lid with
                // the channel account ID.
                if (!c.getLid().equals(mWxContext.getID())) {
                    // Spellings are generated the first time the list is read, for contacts that
                    // have no short pinyin yet.
                    if (c.getShortPinyins() == null) {
                        c.generateSpell();
                    }
                    contactList.add(c);
                }
            }
        } else if ((changeType & 1) == 1) {
            for (Map.Entry<String, Contact> entry : contactStore.getGroupContacts().entrySet()) {
                contactList.add(entry.getValue());
            }
        } else if ((changeType & 0x100) == 256) {
            for (Map.Entry<String, Contact> entry : contactStore.getLruSnapshot().entrySet()) {
                contactList.add(entry.getValue());
            }
        }
        return contactList;
    }

    /**
     * Runs on the waiting thread. A failed contact result posts onError(0, "error"). A successful
     * one posts onSuccess, and also notifyContactChanged(4096) when dealWithContactRsp returns
     * true. A failed group result is only logged and does not fail the load.
     */
    private void onContactsLoaded(GroupsCallback groupResult, ContactsCallback result, final IWxCallback callback) {
        if (result.getState() == CONTACTS_STATE.STATE_SUCCESS) {
            // With no account this returns without calling callback at all.
            if (null == account) {
                return;
            }
            // The fetch time is saved before the group and contact results are applied.
            account.getSettings().setLongPrefs(mContext, "get_contact_stamp", System.currentTimeMillis());
            if (groupResult.getState() == CONTACTS_STATE.STATE_SUCCESS) {
                groupResult.dealWithGroupRsp(contactStore.getGroups(), account);
            } else {
                if (IMChannel.DEBUG) {
                    WxLog.d(TAG + "@contact", "groupBack failed");
                }
            }
            if (result.dealWithContactRsp(contactStore, this, account)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        // Runs after callback.onSuccess in the same runnable, so the caller sees
                        // success before change and sync listeners fire.
                        notifyContactChanged(4096);
                    }
                });
            } else if (callback != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }
        } else if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(0, "error");
                }
            });
        }
    }

    /**
     * An empty or null id list fails at once with onError(0, ""). Otherwise it sends one
     * "getprofile" request and reports a list of YWProfileInfo, or an error, through
     * resultCallback.
     */
    @Override
    public void fetchProfiles(List<String> userIds, List<String> keys, final IWxCallback resultCallback) {
        if (userIds == null || userIds.size() == 0) {
            if (resultCallback != null) {
                resultCallback.onError(0, "");
            }
            return;
        }

        // Turns the raw server reply into YWProfileInfo objects before passing them on to
        // resultCallback.
        final IWxCallback callback = new IWxCallback() {
            @Override
            public void onSuccess(Object... results) {
                // Only a first result of type CascRspSiteApp is parsed.
                if (results != null && results.length > 0 && results[0] instanceof CascRspSiteApp) {
                    String rspData = ((CascRspSiteApp) results[0]).getRspData();
                    WxLog.d(TAG, "getCasContact onSuccess rspData=" + rspData);
                    if (!TextUtils.isEmpty(rspData)) {
                        try {
                            JSONObject json = new JSONObject(rspData);
                            // optInt returns 0 when "code" is missing, which sends a reply without
                            // a code down the error path.
                            int code = json.optInt("code");
                            if (code == 200) {
                                // getJSONArray throws when "users" is missing; the catch below
                                // then falls through to onError(0, "").
                                JSONArray userArray = json.getJSONArray("users");
                                List<YWProfileInfo> profileInfos = new ArrayList<>();
                                for (int i = 0; i < userArray.length(); i++) {
                                    JSONObject user = userArray.getJSONObject(i);
                                    // The id is shortened with getShortUserID, and the second
                                    // constructor argument comes from resolvePrefixByUserId of the
                                    // full id. optString gives an empty string for any missing
                                    // key.
                                    String userId = AccountUtils.getShortUserID(user.optString("userid"));
                                    String nick = ContactNameUtils.resolvePrefixByUserId(user.optString("userid"));
                                    YWProfileInfo info = new YWProfileInfo(userId, nick);
                                    // Overwrites the nick that was set by the constructor with the
                                    // reply's "nickname" value.
                                    info.nick = user.optString("nickname");
                                    info.email = user.optString("email");
                                    info.mobile = user.optString("phone");
                                    info.extra = user.optString("extra");
                                    info.icon = user.optString("avatar");
                                    profileInfos.add(info);
                                }
                                if (resultCallback != null) {
                                    resultCallback.onSuccess(profileInfos);
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached for empty data, a code other than 200, and malformed JSON; all three
                    // report (0, "").
                    onError(0, "");
                }
            }

            @Override
            public void onError(int errCode, String description) {
                WxLog.d(TAG, "getCasContact onError code=" + errCode + " info=" + description);
                if (resultCallback != null) {
                    resultCallback.onError(errCode, description);
                }
            }

            @Override
            public void onProgress(int progress) {

            }
        };

        // For userIds ["a","b"] and keys ["nick"], the content sent is
        // {"method":"getprofile","request":{"userids":["a","b"],"fields":["nick"]}}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "getprofile");
            JSONObject requestObject = new JSONObject();
            JSONArray userIdArray = new JSONArray();
            for (String id : userIds) {
                userIdArray.put(id);
            }
            requestObject.put("userids", userIdArray);
            JSONArray fieldArray = new JSONArray();
            // Null keys leave "fields" out entirely, while an empty list sends an empty array.
            if (keys != null) {
                for (String key : keys) {
                    fieldArray.put(key);
                }
                requestObject.put("fields", fieldArray);
            }
            jsonObject.put("request", requestObject);

            String content = jsonObject.toString();
            SocketChannel.getInstance().reqCascSiteApp(mWxContext, callback, content, "openim", "openim", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only for an empty id. A cache miss creates a placeholder contact and caches it,
     * so later calls return the same object.
     */
    @Override
    public IWxContact getContact(String userId) {
        Contact contact = null;
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        contact = contactStore.getContact(userId);
        if (contact == null) {
            contact = new Contact(userId);
            String shortUserId = AccountUtils.getShortUserID(userId);
            // The full userId must equal the stored feedback account and the stored name must be
            // set. In that case the feedback name is used; otherwise the short id becomes the user
            // name.
            if (!TextUtils.isEmpty(shortUserId)
                    && !TextUtils.isEmpty(feedbackAccountName)
                    && userId.equals(feedbackAccount)) {
                contact.setUserName(feedbackAccountName);
            } else {
                contact.setUserName(shortUserId);
            }
            contactStore.addContact(contact);
        }
        return contact;
    }

    /**
     * Fetches the cache for the account lid again and fills it with contacts first and groups
     * second, through the channel account and context.
     */
    public void initContacts() {
        contactStore = ContactsCache.getInstance(account.getLid());
        contactStore.loadContacts(mContext, mWxContext);
        contactStore.loadGroups(mContext, mWxContext);
        WxLog.d(TAG, "initContacts finished");
    }

    @Override
    public ContactsCache getContactStore() {
        return contactStore;
    }


    @Override
    public void addChangeListener(ContactChangeListener listener) {
        // There is no matching remove method, and listeners fire on whichever thread calls the
        // notify methods.
        changeListeners.add(listener);
    }

    @Override
    public void onRecommendFriend(List<FriendRecommendItem> list, boolean b) {

    }

    /**
     * Command codes that neither switch handles fall through with no effect. The same code can
     * mean different work in the personal branch and in the group-account branch.
     */
    @Override
    public void onContactOperate(byte cmdType, final String userId, final String accountNick, final String groupNickname, boolean isRoam) {
        if (IMChannel.DEBUG) {
            WxLog.d(TAG + "@contact@onContactOperate", "onContactOperate excuted, @thread: " + Thread.currentThread().toString());
        }
        // The two checks are negations of the same app-key test, so one branch runs on each call.
        if (isPersonalAccount()) {
            switch (cmdType) {
                case 1: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "VERIFY_ADD_REQUEST excuted");
                    }
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "好友添加备注 =  " + groupNickname);
                    }
                    // Listeners get a new Contact that holds only the id, not the cached instance,
                    // together with the groupNickname text.
                    final Contact contact = new Contact(userId);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactStatusListener listener : verifyListeners) {
                                listener.onVerifyRequest(contact, groupNickname);
                            }
                        }
                    });
                    break;
                }
                case 2: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "ACCEPT_VERIFY_REQUEST excuted");
                    }
                    // The persistContact post is queued before the listener post, so on the main
                    // thread the contact is moved to type 1, stored, and
                    // notifyContactChanged(4096) fires before onVerifyAccepted. If the lookup
                    // returns null, nothing is stored, but listeners still receive null.
                    final Contact contact = contactStore.getOrCreateContact(userId, accountNick);
                    if (contact != null) {
                        if (account != null) {
                            persistContact(contact, account, null);
                        } else {
                            WxLog.e(TAG, "ACCEPT_VERIFY_REQUEST account is null");
                        }
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactStatusListener listener : verifyListeners) {
                                listener.onVerifyAccepted(contact);
                            }
                        }
                    });
                    break;
                }
                case 3: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "DENY_VERIFY_REQUEST excuted");
                    }
                    final Contact contact = contactStore.getOrCreateContact(userId, accountNick);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactStatusListener listener : verifyListeners) {
                                listener.onVerifyDenied(contact);
                            }
                        }
                    });
                    break;
                }
                case 4: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_ADD_OK excuted");
                    }
                    // A cached entry is created, but onFriendAdded receives a separate new Contact
                    // that holds only the id.
                    contactStore.getOrCreateContact(userId, accountNick);
                    final Contact contact = new Contact(userId);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactStatusListener listener : verifyListeners) {
                                listener.onFriendAdded(contact);
                            }
                        }
                    });
                    break;
                }
                // In the personal branch, codes 5, 6 and 10 only log.
                case 5: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_SERVER_ADD excuted");
                    }
                    break;
                }
                case 6: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_SUGGEST_ADD excuted");
                    }
                    break;
                }
                case 7:
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_CONTACT_NEED_SYNC excuted");
                    }
                    // Starts a full reload with no callback; its result and the 4096 notification
                    // come later through onContactsLoaded.
                    loadContacts(4096, null);
                    break;
                case 10:
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_ACCEPT_OK excuted");
                    }
                    break;
                case 12: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_SYNC_ADD_OK excuted");
                    }
                    final Contact contact = contactStore.getOrCreateContact(userId, accountNick);
                    if (contact != null) {
                        if (account != null) {
                            persistContact(contact, account, null);
                        } else {
                            WxLog.e(TAG, "NOTIFY_SYNC_ADD_OK account is null");
                        }
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactStatusListener listener : verifyListeners) {
                                listener.onSyncAdded(contact);
                            }
                        }
                    });
                    break;
                }
                case 13: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_DEL_OK excuted");
                    }
                    final Contact contact = contactStore.getOrCreateContact(userId, accountNick);
                    // move the deleted friend to the stranger group
                    contactStore.setContactType(contact, 256);
                    // The deletion runnable is posted first, so change and sync listeners run
                    // before onContactDeleted.
                    notifyContactsDeleted(new String[]{userId});
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactStatusListener listener : verifyListeners) {
                                listener.onContactDeleted(contact);
                            }
                        }
                    });
                    break;
                }
            }
        } else if (isAliGroupAccount()) {
            // The group-account branch creates contacts with getOrCreateContactAndSave: codes 1
            // and 4 pass true, codes 2 and 12 pass false.
            switch (cmdType) {
                case 1: {
                    contactStore.getOrCreateContactAndSave(userId, accountNick, true);
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "VERIFY_ADD_REQUEST excuted");
                    }
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "好友添加备注 =  " + groupNickname);
                    }
                    final Contact contact = new Contact(userId);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactStatusListener listener : verifyListeners) {
                                listener.onVerifyRequest(contact, groupNickname);
                            }
                        }
                    });
                    break;
                }
                case 2: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "ACCEPT_VERIFY_REQUEST excuted");
                    }
                    final Contact contact = contactStore.getOrCreateContactAndSave(userId, accountNick, false);
                    if (contact != null) {
                        if (account != null) {
                            persistContact(contact, account, null);
                        } else {
                            WxLog.e(TAG, "ACCEPT_VERIFY_REQUEST account is null");
                        }
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactStatusListener listener : verifyListeners) {
                                listener.onVerifyAccepted(contact);
                            }
                        }
                    });
                    break;
                }
                case 3: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "DENY_VERIFY_REQUEST excuted");
                    }
                    final Contact contact = contactStore.getOrCreateContact(userId, accountNick);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactStatusListener listener : verifyListeners) {
                                listener.onVerifyDenied(contact);
                            }
                        }
                    });
                    break;
                }
                case 4: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_ADD_OK excuted");
                    }
                    contactStore.getOrCreateContactAndSave(userId, accountNick, true);
                    final Contact contact = new Contact(userId);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactStatusListener listener : verifyListeners) {
                                listener.onFriendAdded(contact);
                            }
                        }
                    });
                    break;
                }
                case 5: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_SERVER_ADD excuted");
                    }
                    // Codes 5, 6, 7, 10 and 11 notify aliGroupListeners instead of the verify
                    // listeners.
                    final Contact contact = contactStore.getOrCreateContact(userId, accountNick);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactListener listener : aliGroupListeners) {
                                listener.onServerAdd(contact);
                            }
                        }
                    });
                    break;
                }
                case 6: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_SUGGEST_ADD excuted");
                    }
                    final Contact contact = contactStore.getOrCreateContact(userId, accountNick);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactListener listener : aliGroupListeners) {
                                listener.onSuggestAdd(contact);
                            }
                        }
                    });
                    break;
                }
                case 7:
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_CONTACT_NEED_SYNC excuted");
                    }
                    loadContacts(4096, null);
                    // onNeedSync is posted right away and does not wait for the reload started
                    // just above.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactListener listener : aliGroupListeners) {
                                listener.onNeedSync();
                            }
                        }
                    });
                    break;
                case 10: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_ACCEPT_OK excuted");
                    }
                    final Contact contact = contactStore.getOrCreateContact(userId, accountNick);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactListener listener : aliGroupListeners) {
                                listener.onAcceptOk(contact);
                            }
                        }
                    });
                    break;
                }
                case 11: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_ACCEPT_OK excuted");
                    }
                    final Contact contact = contactStore.getOrCreateContact(userId, accountNick);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactListener listener : aliGroupListeners) {
                                listener.onRelationChanged(contact);
                            }
                        }
                    });
                    break;
                }
                case 12: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_SYNC_ADD_OK excuted");
                    }
                    // Same order as code 2: the contact is persisted before onSyncAdded is posted
                    // to the verify listeners.
                    final Contact contact = contactStore.getOrCreateContactAndSave(userId, accountNick, false);
                    if (contact != null) {
                        if (account != null) {
                            persistContact(contact, account, null);
                        } else {
                            WxLog.e(TAG, "NOTIFY_SYNC_ADD_OK account is null");
                        }
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ContactStatusListener listener : verifyListeners) {
                                listener.onSyncAdded(contact);
                            }
                        }
                    });
                    break;
                }
                // Unlike the personal branch, a deletion here only logs and leaves the cache
                // unchanged.
                case 13: {
                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG + "@contact@onContactOperate", "NOTIFY_DEL_OK excuted");
                    }
                    break;
                }
            }
        }
    }

    /**
     * Removing first and then adding moves a listener that is already registered to the end of the
     * set's insertion order, so it is called last.
     */
    @Override
    public void addVerifyListener(ContactStatusListener listener) {
        verifyListeners.remove(listener);
        verifyListeners.add(listener);
    }

    @Override
    public void removeVerifyListener(ContactStatusListener listener) {
        verifyListeners.remove(listener);
    }

    /**
     * Same remove-then-add step as addVerifyListener, so a listener registered again moves to the
     * end of the dispatch order.
     */
    @Override
    public void addSyncListener(EntryListener listener) {
        syncListeners.remove(listener);
        syncListeners.add(listener);
    }

    @Override
    public void removeSyncListener(EntryListener listener) {
        syncListeners.remove(listener);
    }

    @Override
    public void onGroupInfoChanged(int chgType, List<UserChggroup> groupInfos, long timeStamp) {
    }

    /**
     * Reads the app key's prefix again on every call rather than caching it.
     */
    private boolean isPersonalAccount() {
        return !AccountUtils.isAliGroupAccount(ContactNameUtils.getPrefix(IMManager.getInstance().getAppKey()));
    }

    private boolean isAliGroupAccount() {
        return AccountUtils.isAliGroupAccount(ContactNameUtils.getPrefix(IMManager.getInstance().getAppKey()));
    }

    /**
     * A null contact does nothing, and result is not called. Every caller in this class passes
     * null for result.
     */
    private void persistContact(final Contact contact, final Account account, final IWxCallback result) {
        if (contact != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(contact.getNameSpell())) {
                        contact.generateSpell();
                    }
                    // move the contact to the friend group
                    contactStore.setContactType(contact, 1);
                    // Writes the contact's values to the user table under the channel account ID,
                    // after its type has been set to 1 so the stored row carries the new type.
                    ContentProviderHelper.replaceValue(mContext, ContactTables.UserContract.CONTENT_URI, account.getChannelAccount().getID(), contact.getContentValues());
                    // Sends type 4096, so sync listeners are told to resync after every persisted
                    // contact.
                    notifyContactChanged(4096);
                    if (result != null) {
                        result.onSuccess();
                    }
                }
            });
        }
    }
}
