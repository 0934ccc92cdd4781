/*
 * Keeps the current user's contacts in memory. addContact splits them into four buckets: blocked,
 * type 1 (friends), idTag 1, and everyone else in a 100-entry LRU. Before any lookup, ids that
 * AccountUtils.isCnTaobaoUserId accepts are converted with tbIdToHupanId. The buckets are then
 * searched in a fixed order. loadContacts fills the buckets page by page from the contact content
 * provider, and loadGroups fills the group list once. getInstance shares one instance per user id
 * and replaces it whenever a different id is asked for.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.model.contact.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactsCache {

    public static volatile ContactsCache instance = null;

    /**
     * Message-receive flags keyed by contact lid. Callers fill it through getMsgRecFlags, and on
     * the non-2 app id path loadContacts copies a matching flag onto each contact it reads.
     */
    private Map<String, Integer> msgRecFlags = new ConcurrentHashMap<String, Integer>();


    /**
     * The outer test skips locking when the instance already matches uid, and the inner test
     * repeats it under the class lock. Example: getInstance("a") followed by getInstance("b")
     * returns a new, empty cache for b, which drops every bucket held for a.
     */
    public static ContactsCache getInstance(String uid) {
        if (instance == null || !TextUtils.equals(uid, mUserId)) {
            synchronized (ContactsCache.class) {
                if (instance == null || !TextUtils.equals(uid, mUserId)) {
                    instance = new ContactsCache(uid);
                    WxLog.d("ContactsCache@contact@cache", "ContactsCache.getInstance singlton, id = " + uid);
                }
            }
        }
        return instance;
    }

    /**
     * Static, so it follows the most recently constructed instance. getInstance compares against
     * it, and getOrCreateContactAndSave uses it as the account key when saving.
     */
    private static volatile String mUserId;
    private ContactsCache(String userId) {
        mUserId = userId;
    }

    //好友联系人列表
    private Map<String, Contact> friendContacts = new ConcurrentHashMap<String, Contact>();

    //临时联系人
    private LruCache<String, Contact> lruContacts = new LruCache<String, Contact>(100);

    //idTag为1的联系人
    private Map<String, Contact> idTagContacts = new LinkedHashMap<String, Contact>();

    //黑名单联系人
    private Map<String, Contact> blockedContacts = new ConcurrentHashMap<String, Contact>();

    /**
     * Holds the ContactGroup objects read by loadGroups, typed as Object, so readers cast each
     * element.
     */
    private List<Object> groups = new ArrayList<Object>();//ContactGroup


    /**
     * Searches friends, then blocked, then the LRU, then the idTag map, and returns the first hit
     * or null. An empty lid returns null. A hit in the LRU marks that entry most recently used.
     */
    public Contact getContact(String lid) {
        if (TextUtils.isEmpty(lid))
            return null;
        // converted as addContact files it
        if (AccountUtils.isCnTaobaoUserId(lid)) {
            lid = AccountUtils.tbIdToHupanId(lid);
        }

        Contact contact = friendContacts.get(lid);
        if (contact == null)
            contact = blockedContacts.get(lid);

        if (contact == null)
            contact = lruContacts.get(lid);

        if (contact == null)
            contact = idTagContacts.get(lid);
        return contact;
    }

    /**
     * Searches friends, blocked and the LRU, in that order. On a miss it builds a contact named
     * displayName, computes its spell and files it through addContact. Holding the instance lock
     * keeps two concurrent calls here from both creating the same contact.
     */
    public synchronized Contact getOrCreateContact(String lid, String displayName) {
        if (TextUtils.isEmpty(lid))
            return null;
        // converted as addContact files it
        if (AccountUtils.isCnTaobaoUserId(lid)) {
            lid = AccountUtils.tbIdToHupanId(lid);
        }

        Contact contact = friendContacts.get(lid);
        if (contact == null) {
            contact = blockedContacts.get(lid);
        }
        if (contact == null) {
            contact = lruContacts.get(lid);
        }
        if (contact == null) {
            // Built with the converted lid, because lid was reassigned above.
            contact = new Contact(lid);
            contact.setUserName(displayName);
            contact.generateSpell();
            addContact(contact);
        }
        return contact;
    }


    /**
     * Counts friends only. Blocked, idTag and LRU contacts are excluded, and loadContacts uses
     * this count for its result.
     */
    public int size() {
        return friendContacts.size();
    }

    /**
     * LruCache.snapshot returns a copy ordered from least to most recently used, so iterating it
     * does not change eviction order.
     */
    public Map<String, Contact> getLruSnapshot() {
        return lruContacts.snapshot();
    }

    /**
     * Reads the account's contacts in pages of 100 and files each one through addContact, stopping
     * after a page with fewer than 100 rows. Returns true only if at least one friend ends up
     * cached. Example: 230 rows are read at offsets 0, 100 and 200, giving 100, 100 and 30 rows,
     * and the third page ends the loop.
     */
    public synchronized boolean loadContacts(Context context, EgoAccount egoAccount) {
        boolean result = false;
        int size;
        // App id 2 takes the second branch, which picks the account key with a fallback, skips
        // type 4 rows and orders by _id. Any other app id orders by lastUpdateProfile descending
        // and applies msgRecFlags.
        if (IMChannel.getAppId() != 2) {
            String sort;
            int pageSize = 100; //每次读取100条
            int limitStart = 0;
            do {
                // Paging rides in the sort argument as a LIMIT offset,count clause appended after
                // the ORDER BY term.
                sort = "lastUpdateProfile desc limit " + limitStart + "," + pageSize; //按lastUpdateProfile降序
                size = 0;
                Cursor cursor = null;
                try {
                    cursor = ContentProviderHelper.query(context, ContactTables.UserContract.CONTENT_URI, egoAccount.getID(), null, null, null, sort);
                    if (null != cursor) {
                        while (cursor.moveToNext()) {
                            int indexLid = cursor.getColumnIndex("userId");
                            String lid = cursor.getString(indexLid);
                            if (!TextUtils.isEmpty(lid)) {
                                Contact contact = new Contact(lid);
                                contact.setUserinfo(egoAccount.getID(), cursor);

                                if (msgRecFlags != null) {
                                    if (msgRecFlags.containsKey(contact.getLid())) {
                                        //设置消息接受策略
                                        contact.setMsgRecFlag(msgRecFlags.get(contact.getLid()));
                                    }
                                }
                                addContact(contact);
                            }
                        }
                        // getCount includes rows skipped for an empty userId, so a page with such
                        // rows still counts as full for the paging test.
                        size = cursor.getCount();
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                limitStart += pageSize;
            } while (size >= pageSize);

            if (size() <= 0) {
                result = false;
            } else {
                result = true;
            }
        } else {
            // Prefers the account id and falls back to getAccount when the id is empty. If both
            // are empty, nothing is loaded and false is returned.
            String accountId = null;
            if (TextUtils.isEmpty(egoAccount.getID())) {
                if (egoAccount.getAccount() != null) {
                    accountId = egoAccount.getAccount();
                }
            } else {
                accountId = egoAccount.getID();
            }
            if (!TextUtils.isEmpty(accountId)) {
                String sort;
                int pageSize = 100; //每次读取100条
                int limitStart = 0;
                do {
                    sort = "_id asc limit " + limitStart + "," + pageSize;
                    size = 0;
                    Cursor cursor = null;
                    try {
                        // The selection type!=? with argument 4 leaves out rows whose type column
                        // is 4.
                        cursor = ContentProviderHelper.query(context, ContactTables.UserContract.CONTENT_URI, accountId, null, "type!=?", new String[]{"4"}, sort);
                        if (null != cursor) {
                            while (cursor.moveToNext()) {
                                String lid = cursor.getString(cursor.getColumnIndex("userId"));
                                if (!TextUtils.isEmpty(lid)) {
                                    Contact contact = new Contact(lid);
                                    contact.setUserinfo(egoAccount.getID(), cursor);
                                    // This fixed lid is dropped before addContact, which refuses
                                    // the same lid anyway.
                                    if ("cnhhupan\u65fa\u4fe1\u56e2\u961f".equals(contact.getLid()))
                                        continue;
                                    addContact(contact);
                                }
                            }
                            size = cursor.getCount();
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                    limitStart += pageSize;
                } while (size >= pageSize);
                result = size() > 0;
            }
        }
        return result;
    }


    /**
     * Returns the live map, so flags that callers put here are applied by the next loadContacts.
     */
    public Map<String, Integer> getMsgRecFlags() {
        return msgRecFlags;
    }


    /**
     * Calls setUserId with the converted id when the lid matches, then files the contact under
     * getLid in exactly one bucket. Blocked wins over type 1, type 1 wins over idTag 1, and
     * anything else goes to the LRU, which evicts its least recently used entry beyond 100.
     * Re-adding a lid replaces it only in the chosen bucket. The fixed excluded lid is never
     * stored.
     */
    public void addContact(Contact contact) {
            if (AccountUtils.isCnTaobaoUserId(contact.getLid())) {
                contact.setUserId(AccountUtils.tbIdToHupanId(contact.getLid()));
            }
            if (!contact.getLid().equals("cnhhupan\u65fa\u4fe1\u56e2\u961f")) {
                if (contact.isBlocked())
                    blockedContacts.put(contact.getLid(), contact);
                else if (contact.getType() == 1)
                    friendContacts.put(contact.getLid(), contact);
                else if (contact.getIdTag() == 1)
                    idTagContacts.put(contact.getLid(), contact);
                else
                    lruContacts.put(contact.getLid(), contact);
            }

    }

    /**
     * 按lid从缓存中删除联系人
     *
     * @param eid 联系人lid
     */
    public Contact removeContact(String eid) {
        // Removes the id from the first bucket that holds it, in the order friends, blocked,
        // idTag, LRU, and returns that contact or null. Later buckets are left untouched.
        if (AccountUtils.isCnTaobaoUserId(eid)) {
            eid = AccountUtils.tbIdToHupanId(eid);
        }

        Contact contact = friendContacts.remove(eid);
        if (contact == null)
            contact = blockedContacts.remove(eid);
        if (contact == null) {
            contact = idTagContacts.remove(eid);
        }
        if (contact == null) {
            contact = lruContacts.remove(eid);
        }

        return contact;
    }

    /**
     * The lookup key is converted, but a new contact keeps the lid as given. An empty displayName
     * falls back to AccountUtils.getShortUserID(lid). With isSave true, a new contact is written
     * to the user table under mUserId before it is cached. An existing contact is returned without
     * saving.
     */
    public synchronized Contact getOrCreateContactAndSave(String lid, String displayName,boolean isSave) {
        if (TextUtils.isEmpty(lid))
            return null;
        // converted as addContact files it
        String key = lid;
        if (AccountUtils.isCnTaobaoUserId(lid)) {
            key = AccountUtils.tbIdToHupanId(lid);
        }

        Contact contact = friendContacts.get(key);
        if (contact == null) {
            contact = blockedContacts.get(key);
        }
        if (contact == null) {
            contact = lruContacts.get(key);
        }
        if (contact == null) {
            contact = idTagContacts.get(key);
        }
        if (contact == null) {
            contact = new Contact(lid);
            if (TextUtils.isEmpty(displayName)) {
                contact.setUserName(AccountUtils.getShortUserID(lid));
            } else {
                contact.setUserName(displayName);
            }
            contact.generateSpell();
            if(isSave){
                ContentProviderHelper.replaceValue(IMChannel.getApplication(), ContactTables.UserContract.CONTENT_URI, mUserId, contact.getContentValues());
            }
            addContact(contact);
        }
        return contact;
    }

    /**
     * Removes and then re-adds the contact so it moves to the bucket its new type selects.
     * Example: setting type 1 on a non-blocked LRU contact moves it to friends.
     */
    public void setContactType(Contact contact, int type){
        removeContact(contact.getLid());
        contact.setType(type);
        addContact(contact);
    }

    /**
     * 将好友、黑名单和临时联系人的lastUpdateProfile置为0
     */
    public void resetLastUpdateProfiles() {
        for (Map.Entry<String, Contact> entry : friendContacts.entrySet()) {
            if (entry != null) {
                Contact contact = entry.getValue();
                if (contact != null)
                    contact.setLastUpdateProfile(0);
            }
        }
        for (Map.Entry<String, Contact> entry : blockedContacts.entrySet()) {
            if (entry != null) {
                Contact contact = entry.getValue();
                if (contact != null)
                    contact.setLastUpdateProfile(0);
            }
        }
        // Walks a snapshot copy, so these reads do not reorder LRU eviction.
        for (Map.Entry<String, Contact> entry : lruContacts.snapshot().entrySet()) {
            if (entry != null) {
                Contact contact = entry.getValue();
                if (contact != null)
                    contact.setLastUpdateProfile(0);
            }
        }

    }

    /**
     * Returns the live map, so puts made through it bypass addContact's bucket rules.
     */
    public Map<String, Contact> getBlockedContacts() {
        return blockedContacts;
    }

    public Map<String, Contact> getFriendContacts() {
        return friendContacts;
    }

    /**
     * The contacts filed by idTag 1; ContactManager.getContacts(1) lists these.
     */
    public Map<String, Contact> getGroupContacts() {
        return idTagContacts;
    }

    public List<Object> getGroups() {
        return groups;
    }


    /**
     * Queries only while the list is empty, and otherwise returns true at once. Rows come from the
     * group table URI with the account id appended, each one parsed by
     * ContactGroup.readFromCursor. A failure is logged with device brand, model and SDK level and
     * keeps any rows read before it. The result says whether any group is cached.
     */
    public boolean loadGroups(Context context, EgoAccount egoAccount) {
        if (groups.size() > 0) {
            return !groups.isEmpty();
        }

        groups.clear();

        synchronized (groups) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactTables.WwGroupContract.CONTENT_URI, egoAccount.getID()), null, null,
                        null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        ContactGroup group = new ContactGroup();
                        group.readFromCursor(cursor);
                        groups.add(group);
                    }
                }
            } catch (Exception e) {
                StringBuilder builder = new StringBuilder();
                builder.append("phoneBrand:")
                        .append(Build.BRAND)
                        .append(Build.MODEL)
                        .append(", OSVer:")
                        .append(Build.VERSION.SDK_INT)
                        .append("\n")
                        .append(e.getMessage());
                WxLog.e("ContactsCache", builder.toString());
            } finally {
                if (cursor != null)
                    cursor.close();
            }

        }

        return !groups.isEmpty();
    }

}
