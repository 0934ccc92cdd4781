/*
 * Checks how the client applies what the server sends after login: the contact and group lists,
 * personal settings, and looked-up profiles. Results are read back from ContactsCache,
 * AccountCacheManager, ProfileManager and the rows ContentProviderHelper queries. Each test writes
 * SEED to a temp file, points ImServer at it through a system property, and starts the server;
 * login then signs one seeded user in through the core Account and waits for success. Some tests
 * first store rows as an earlier session would. await with rowsAre then polls the tables until the
 * writes the login caused have landed, since those run on other threads and on the main looper.
 */
package unnamed;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.HandlerInstance;
import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.contact.callback.YWProfileCallbackParam;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.lib.model.contact.Contact;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.login.YWPwdType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the server answers after a login is applied to the account: the contact and group lists to
 * the contact cache and the user / wwGroup rows (replacing what an earlier session stored), the
 * personal settings to the contact, tribe and conversation rows and the settings caches; profiles go
 * through the profile cache, which serves them within its TTL and refreshes them after. The IM server stand-in runs on a seed of this test's own users.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileSettingsTest {

    /**
     * The seed JSON holds a user id prefix, server config, and users. Each user has an id, nick
     * and token, plus, as needed, contact and group stamps, groups, contacts with their group ids,
     * settings in common, tribe, peer and plugin parts, and a profile. Users with token - only
     * appear as contacts or looked-up peers. msgRemindNoDisturb is itself a JSON string, hence the
     * double escaping.
     */
    private static final String SEED = "{\"prefix\":\"cntaobao\",\"config\":{\"RevokeMessageTime\":120},\"users\":["
            // h56a: contacts and groups (stamps 7); h56s: settings; h56q: looks up profiles
            + "{\"id\":\"h56a\",\"nick\":\"Ann\",\"token\":\"h56a-token\",\"contactStamp\":7,\"groupStamp\":7,"
            + " \"groups\":[{\"id\":1,\"name\":\"Friends\"},{\"id\":2,\"name\":\"Work\"}],"
            + " \"contacts\":[{\"id\":\"h56b\",\"groupId\":2},{\"id\":\"h56c\",\"groupId\":1}]},"
            + "{\"id\":\"h56s\",\"nick\":\"Sam\",\"token\":\"h56s-token\","
            + " \"contacts\":[{\"id\":\"h56b\",\"groupId\":0}],"
            + " \"settings\":{\"common\":{\"receiveWwPcOL\":0,\"keepOnline\":1,\"pushWwPcOL\":0,\"nonPushAtNight\":1,"
            + "   \"msgRemindNoDisturb\":\"{\\\"type\\\":2,\\\"start\\\":\\\"22:00\\\",\\\"end\\\":\\\"07:00\\\"}\"},"
            + "  \"tribe\":[{\"tid\":77,\"flag\":0,\"atFlag\":1}],\"peer\":[{\"nick\":\"cntaobaoh56b\",\"flag\":1}],"
            + "  \"plugin\":[{\"id\":5,\"items\":{\"push\":3}}]}},"
            // h56k: a friend whose request answer names her by her taobao id
            + "{\"id\":\"h56k\",\"nick\":\"Kim\",\"token\":\"h56k-token\",\"groups\":[{\"id\":2,\"name\":\"Work\"}],"
            + " \"contacts\":[{\"id\":\"h56b\",\"groupId\":2}]},"
            // h56t: a tribe entry without a tid before the rest of the settings
            + "{\"id\":\"h56t\",\"nick\":\"Tia\",\"token\":\"h56t-token\",\"settings\":{\"tribe\":[{\"flag\":1},{\"tid\":78,\"flag\":2}],"
            + "  \"plugin\":[{\"id\":6,\"items\":{\"push\":2}}]}},"
            + "{\"id\":\"h56q\",\"nick\":\"Quinn\",\"token\":\"h56q-token\"},"
            + "{\"id\":\"h56b\",\"nick\":\"Bea\",\"token\":\"-\"},{\"id\":\"h56c\",\"nick\":\"Cid\",\"token\":\"-\"},"
            + "{\"id\":\"h56p\",\"nick\":\"Pat\",\"token\":\"-\",\"profile\":{\"avatar\":\"http://127.0.0.1/p.jpg\"}}]}";

    /**
     * These are per-instance fields, and appKey is read at construction from the client the test's
     * application started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final String appKey = IMManager.getInstance().getAppKey();
    private ImServer server;
    private File seed;
    /**
     * Set by login and logged out in stopServer. It stays null when a test fails before logging
     * in.
     */
    private Account account;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own temp file, so no test reads a seed that another test left behind
        // or changed.
        seed = File.createTempFile("h56seed", ".json");
        FileOutputStream out = new FileOutputStream(seed);
        out.write(SEED.getBytes("UTF-8"));
        out.close();
        // Set before ImServer.start and cleared in stopServer, so it does not stay set for tests
        // of other classes in the same JVM.
        System.setProperty("imstandin.seed", seed.getPath());
        server = ImServer.start();
    }

    @After
    public void stopServer() {
        // The logout comes before the server stops, so the logout can still reach it.
        if (account != null) {
            account.logout(null);
        }
        server.stop();
        System.clearProperty("imstandin.seed");
        seed.delete();
    }

    /** Runs the main looper until done is true, at most 20 s. */
    private static void await(String what, Callable<Boolean> done) throws Exception {
        // Idling between checks runs callbacks posted to the main looper. The final call decides,
        // so a condition met right at the deadline still passes.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, done.call());
    }

    /** Signs nick in the way IMManager.login does and waits for the answer. */
    private void login(String nick, String token) throws Exception {
        // The core Account of IMClient's account for nick, kept in the field so the tests and
        // stopServer can reach it.
        account = IMClient.getAccount(nick, appKey).getCore();
        LoginParams params = LoginParams.create(nick, token);
        params.setPwdType(YWPwdType.havana_token);
        // A 30 s login timeout, longer than await's 20 s, so the wait below gives up before the
        // login itself would time out.
        params.setTimeout(30000);
        account.login(params, null);
        await("login of " + nick, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return account.getLoginState() == YWLoginState.success;
            }
        });
    }

    /** The given columns of the rows of table uri matching where, one "a|b|c" string a row. */
    private List<String> rows(String lid, android.net.Uri uri, String where, String[] args, String... columns) {
        List<String> rows = new ArrayList<String>();
        // columns[0] is passed as the last argument, and the tests' expected strings list rows in
        // ascending order of that column.
        Cursor c = ContentProviderHelper.query(app, uri, lid, columns, where, args, columns[0]);
        while (c.moveToNext()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                // A null column value is appended as the text null. For columns userId and
                // nickName, a row reads like cnhhupanh56b|Bea.
                sb.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            rows.add(sb.toString());
        }
        // Closed after reading, so await can poll this helper many times without leaving cursors
        // open.
        c.close();
        return rows;
    }

    private Callable<Boolean> rowsAre(final String lid, final android.net.Uri uri, final String where, final String[] args,
                                      final String expected, final String... columns) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list's toString joins rows with a comma and a space inside brackets, e.g.
                // [1|Friends, 2|Work], which is the form expected takes.
                return rows(lid, uri, where, args, columns).toString().equals(expected);
            }
        };
    }

    @Test
    public void contactListReplacesStoredFriendsAndGroups() throws Exception {
        // left from an earlier session: friend h56d (no longer listed), h56b under an old nick, a removed group
        final String lid = ContactNameUtils.makeFullUserId(appKey, "h56a");
        ContentValues d = new ContentValues();
        d.put("userId", "cnhhupanh56d");
        d.put("nickName", "Dee");
        d.put("type", 1);
        ContentValues b = new ContentValues();
        b.put("userId", "cnhhupanh56b");
        b.put("nickName", "OldBea");
        b.put("type", 1);
        b.put("groupId", 9);
        // Two friend rows of type 1: h56d, whom the server no longer lists, and h56b with an old
        // nick and group 9.
        ContentProviderHelper.insertValues(app, ContactTables.UserContract.CONTENT_URI, lid, new ContentValues[]{d, b}, true);
        ContentValues g = new ContentValues();
        g.put("groupId", 9);
        g.put("groupName", "Gone");
        g.put("parentId", 0);
        // Group 9 exists only here, not among the groups the server sends.
        ContentProviderHelper.insertValues(app, ContactTables.WwGroupContract.CONTENT_URI, lid, new ContentValues[]{g}, true);

        login("h56a", "h56a-token");
        final ContactsCache cache = account.getContactManager().getContactStore();
        await("stranger demoted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Contact dee = cache.getContact("cnhhupanh56d");
                // Waits until the cache holds two entries and Dee is kept with type 0 rather than
                // dropped.
                return cache.size() == 2 && dee != null && dee.getType() == 0;
            }
        });
        // The server's nick replaces the stored OldBea.
        assertEquals("Bea", cache.getContact("cnhhupanh56b").getShowName());
        assertEquals(1, cache.getContact("cnhhupanh56c").getType());
        // After login, h56b sits in group 2 as the seed puts her and h56c in group 1, while h56d
        // is kept with its type and group reset to 0.
        await("user rows", rowsAre(lid, ContactTables.UserContract.CONTENT_URI, null, null,
                "[cnhhupanh56b|Bea|1|2, cnhhupanh56c|Cid|1|1, cnhhupanh56d|Dee|0|0]",
                "userId", "nickName", "type", "groupId"));
        // Gone is removed, and the two seeded groups are stored.
        await("group rows", rowsAre(lid, ContactTables.WwGroupContract.CONTENT_URI, null, null,
                "[1|Friends, 2|Work]", "groupId", "groupName"));
        // Both stamps come from the seed's contactStamp and groupStamp, which are 7.
        assertEquals(7, account.getWwContactTimeStamp());
        assertEquals(7, account.getWwGroupTimeStamp());
    }

    @Test
    public void acceptedRequestUnderTheTaobaoIdKeepsTheCachedFriend() throws Exception {
        login("h56k", "h56k-token");
        // Taken after login, unlike the other tests, which build the lid before logging in so they
        // can store rows first.
        final String lid = account.getLid();
        await("user row", rowsAre(lid, ContactTables.UserContract.CONTENT_URI, "userId=?", new String[]{"cnhhupanh56b"},
                "[Bea|1|2]", "nickName", "type", "groupId"));
        // The contact object from before the operation, used below to check that the same object
        // stays filed.
        Contact bea = account.getContactManager().getContactStore().getContact("cnhhupanh56b");
        account.getContactManager().onContactOperate((byte) 2, "cntaobaoh56b", "Bea", "", false); // she accepted a request
        // The operation's work is posted, so idling the main looper and then HandlerInstance's
        // looper runs it before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(HandlerInstance.getInstance().getLooper()).idle();
        // The operation names cntaobaoh56b, while the cache files her as cnhhupanh56b. The friend
        // entry must still be the object cached before.
        assertSame(bea, account.getContactManager().getContactStore().getFriendContacts().get("cnhhupanh56b"));
        // The stored row must not change either: same nick, type 1 and group 2 as before.
        assertEquals("[Bea|1|2]", rows(lid, ContactTables.UserContract.CONTENT_URI, "userId=?",
                new String[]{"cnhhupanh56b"}, "nickName", "type", "groupId").toString());
    }

    @Test
    public void aTribeSettingWithoutTidLeavesTheOtherSettingsApplied() throws Exception {
        final String lid = ContactNameUtils.makeFullUserId(appKey, "h56t");
        // A tribe conversation with receive flag 0, for the settings to change.
        storeChat(lid, "tribe78", YWConversationType.Tribe, 0);

        login("h56t", "h56t-token");
        await("plugin settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Plugin 6 comes last in h56t's settings, so its arrival shows the settings were
                // applied past the tribe entry with no tid.
                return AccountCacheManager.getInstance(lid).getGroupSettings().containsKey(6L);
            }
        });
        // The seed's flag 2 for tribe 78 reached the stored row, even though the entry before it
        // had no tid.
        await("conversation row", rowsAre(lid, ConversationContract.ConversationColumns.CONTENT_URI,
                "conversationId=?", new String[]{"tribe78"}, "[2]", "msgReceiveFlag"));
    }

    @Test
    public void settingsReachTheRowsOfContactsTribesAndChats() throws Exception {
        // the chat with h56b exists before the settings arrive
        final String lid = ContactNameUtils.makeFullUserId(appKey, "h56s");
        // Stored with receive flag 2, so the peer setting's flag 1 can be seen replacing it.
        storeChat(lid, "cnhhupanh56b", YWConversationType.P2P, 2);

        login("h56s", "h56s-token");
        final AccountCacheManager caches = AccountCacheManager.getInstance(lid);
        await("settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Plugin 5 from the seed marks that the settings reached the caches.
                return caches.getGroupSettings().containsKey(5L);
            }
        });
        // Tribe 77 from the seed, with flag 0 and atFlag 1, must be stored with recType 256.
        await("tribe row", rowsAre(lid, WwTribeContract.WwTribeColumns.CONTENT_URI, null, null,
                "[77|256]", "tribeid", "recType"));
        // The peer setting names cntaobaoh56b, yet it must land on the chat filed under
        // cnhhupanh56b, changing its flag from 2 to 1.
        await("conversation row", rowsAre(lid, ConversationContract.ConversationColumns.CONTENT_URI,
                "conversationId=?", new String[]{"cnhhupanh56b"}, "[1]", "msgReceiveFlag"));
        // the contact list and the settings race; the peer's flag ends in the contact and its row either way
        await("contact row", rowsAre(lid, ContactTables.UserContract.CONTENT_URI,
                "userId=?", new String[]{"cnhhupanh56b"}, "[1|1]", "type", "receiveFlag"));
        // The in-memory contact must carry the same receive flag as its row.
        assertEquals(Integer.valueOf(1), ((Contact) account.getContactManager().getContact("cnhhupanh56b"))
                .getContentValues().getAsInteger("receiveFlag"));

        // the common settings asked for alone: from the server once, then from the cache
        final List<Object> answers = new ArrayList<Object>();
        IWxCallback callback = new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                answers.add(result[0]);
            }

            @Override
            public void onError(int code, String info) {
                answers.add("error " + code);
            }

            @Override
            public void onProgress(int progress) {
            }
        };
        // The first request goes to the server, so its answer comes later and is awaited.
        caches.fetchCommonSettings(account, 0, callback);
        await("common settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !answers.isEmpty();
            }
        });
        // The first answer is the model itself. Removing it empties answers, so the next count
        // shows whether the second call answered at once.
        CommonSettingsModel model = (CommonSettingsModel) answers.remove(0);
        // Each field comes from the seed's common settings, with the no-disturb type and times
        // parsed out of the JSON string in msgRemindNoDisturb.
        assertEquals("YWCommonSettingsModel{keepOnline=1, receiveWwPcOL=0, pushWwPcOL=0, nonPushAtNight=1, "
                + "msgRemindNoDisturbType=2, msgRemindNoDisturbTimeStart='22:00', msgRemindNoDisturbTimeEnd='07:00'}",
                model.toString());
        caches.fetchCommonSettings(account, 0, callback); // answered at once
        // Checked without await, so the cached answer must have come back within the call.
        assertEquals(1, answers.size());
        // From the cache, the answer is a list whose first element equals the model from the
        // server.
        assertEquals(model, ((List<?>) answers.get(0)).get(0));
    }

    @Test
    public void profilesAreFetchedCachedAndRefreshedAfterTheirTtl() throws Exception {
        login("h56q", "h56q-token");
        final IMAccount imAccount = IMClient.getAccount("h56q", appKey);
        final YWProfileCallbackParam param = new YWProfileCallbackParam("h56p", appKey);
        // unknown so far: the user id stands in while the profile is fetched
        assertEquals("h56p", ProfileManager.resolveProfile(imAccount, param).getShowName());
        // The fetch runs in the background, so resolveProfile is called again on each poll until
        // the seed profile's name and avatar show.
        await("profile fetched", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ContactInfo info = ProfileManager.resolveProfile(imAccount, param);
                return "Pat".equals(info.getShowName()) && "http://127.0.0.1/p.jpg".equals(info.getAvatarPath());
            }
        });
        // merged into the contact cache and the user row
        String pid = ContactNameUtils.makeFullUserId(appKey, "h56p"); // the cache files it as cnhhupanh56p
        // The fetched profile also reached the contact cache under the full user id.
        assertEquals("Pat", account.getContactManager().getContactStore().getContact(pid).getShowName());
        // It also reached the user row, with the name in pcwwProfileName and the avatar in
        // headPath.
        await("profile row", rowsAre(account.getLid(), ContactTables.UserContract.CONTENT_URI, "userId=?",
                new String[]{"cnhhupanh56p"}, "[Pat|http://127.0.0.1/p.jpg]", "pcwwProfileName", "headPath"));

        // a cache as the profile service builds one, holding an answer received before
        ProfileCacheUtil cache = new ProfileCacheUtil(account.getProfileService(), appKey);
        YWProfileInfo earlier = new YWProfileInfo("h56p", appKey);
        earlier.nick = "Patty";
        // storeProfile returns the entry the cache keeps, so the test can read and backdate its
        // fields below.
        final ProfileCacheUtil.CachedProfile entry = cache.storeProfile(earlier, appKey);
        ContactProvider fetcher = cache.getContactFetcher();
        // Served from the stored entry.
        assertEquals("Patty", fetcher.findContact("h56p").getShowName());
        assertEquals(ProfileCacheUtil.CachedProfile.FETCHSTATE_FETCHED, entry.fetchState); // fresh: no request
        long stored = entry.lastUpdateTime;
        // Backdating by the TTL plus 1000 ms makes the entry one second older than the TTL allows.
        entry.lastUpdateTime = stored - ProfileCacheUtil.PROFILE_TTL_MS - 1000;
        assertEquals("Patty", fetcher.findContact("h56p").getShowName()); // stale: still served, refreshed
        // The refresh has finished once the entry is back in the fetched state, at which point its
        // nick and icon hold the server's profile.
        await("refreshed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return entry.fetchState == ProfileCacheUtil.CachedProfile.FETCHSTATE_FETCHED;
            }
        });
        assertEquals("Pat", entry.nick);
        assertEquals("http://127.0.0.1/p.jpg", entry.icon);
        // The refresh wrote a new update time no earlier than the original store, so not the
        // backdated one.
        assertTrue(entry.lastUpdateTime >= stored);
        // Later lookups serve the refreshed name.
        assertEquals("Pat", fetcher.findContact("h56p").getShowName());
    }

    /** A chat of lid's, stored a minute ago with the given receive flag, as before a login. */
    private void storeChat(String lid, String conversationId, YWConversationType type, int receiveFlag) {
        // The columns a conversation row needs here. type holds the enum's stored value.
        ContentValues cvs = new ContentValues();
        cvs.put("conversationId", conversationId);
        cvs.put("type", type.getValue());
        // messageTime is in seconds: the current time in ms divided by 1000, minus 60, which is
        // one minute ago.
        cvs.put("messageTime", System.currentTimeMillis() / 1000 - 60);
        cvs.put("unReadCount", 0);
        cvs.put("msgReceiveFlag", receiveFlag);
        ContentProviderHelper.insertValues(app, ConversationContract.ConversationColumns.CONTENT_URI, lid, new ContentValues[]{cvs}, true);
    }
}
