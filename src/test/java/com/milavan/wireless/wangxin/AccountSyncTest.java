/*
 * Logs alice in with a cleared sync state and waits until the first sync has brought in her
 * contacts, groups, blocked list and settings. It then checks the values against the server's
 * seed. value reads her rows through ContentProviderHelper under LID. The account core outlives
 * earlier tests, so its contact and group timestamps are zeroed before login to force a full sync
 * into this test's empty database.
 */
package com.milavan.wireless.wangxin;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.alibaba.mobileim.lib.model.contact.Contact;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.wxlib.util.IMPrefsTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AccountCacheManager;
import unnamed.ContactTables;
import unnamed.ContentProviderHelper;
import unnamed.IMClient;
import unnamed.IMManager;

import static org.junit.Assert.assertEquals;

/** What the account syncs from the server's data (stubs/standin/seed.json) after login. */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest extends ServerTestBase {

    /**
     * Account id for the provider queries and prefix of the preference keys checked below.
     */
    private static final String LID = "cntaobaoalice";
    private final Application app = RuntimeEnvironment.getApplication();

    /** column of the first row of the account's table uri where where = arg, null when none. */
    private String value(Uri uri, String column, String where, String arg) {
        // The arg is bound to the "=?" placeholder, and the projection has the one column, so
        // getString(0) reads it.
        Cursor c = ContentProviderHelper.query(app, uri, LID, new String[]{column}, where + "=?", new String[]{arg}, null);
        try {
            // Null for no cursor or no row, which keeps the await below polling until the row is
            // written.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Test
    public void herContactsGroupsAndSettingsArrive() throws Exception {
        Account core = IMClient.getAccount("alice", IMManager.getInstance().getAppKey()).getCore();
        // the account object outlives earlier tests' Applications, this test's database starts empty: a first sync
        core.setWwContactTimeStamp(0);
        core.setWwGroupTimeStamp(0);
        // Login comes after the reset, so the sync starts from zero timestamps.
        host().setup(app, "alice", ALICE_TOKEN);
        AccountCacheManager settings = AccountCacheManager.getInstance(LID);
        // the settings caches may hold values from earlier tests; the preferences are fresh
        await("contacts, groups and settings", () -> core.getWwContactTimeStamp() == 1 && core.getWwGroupTimeStamp() == 1
                && !IMPrefsTools.getStringPrefs(app, LID + "msgRemindNoDisturb").isEmpty()
                && settings.getGroupSettings().containsKey(1L)
                && core.getContactManager().getContactStore().getBlockedContacts().containsKey("cnhhupanmallory")
                && "2".equals(value(ContactTables.UserContract.CONTENT_URI, "groupId", "userId", "cnhhupandave"))
                && value(ContactTables.WwGroupContract.CONTENT_URI, "groupId", "groupName", "Work") != null);

        // Two friends; the blocked contact awaited above is held apart from them.
        assertEquals(2, core.getContactManager().getContactStore().getFriendContacts().size());
        Contact bob = core.getContactManager().getContactStore().getContact("cnhhupanbob");
        assertEquals("Bob", bob.getUserName());
        assertEquals(1, bob.getType());
        // Bob's contact row points at group 1, the group named Friends checked next.
        assertEquals("1", value(ContactTables.UserContract.CONTENT_URI, "groupId", "userId", "cnhhupanbob"));
        assertEquals("1", value(ContactTables.WwGroupContract.CONTENT_URI, "groupId", "groupName", "Friends"));

        // Preference keys are LID followed by the setting name.
        assertEquals(1, IMPrefsTools.getIntPrefs(app, LID + "receiveWwPcOL"));
        assertEquals("{\"type\":1,\"start\":\"23:00\",\"end\":\"08:00\"}", IMPrefsTools.getStringPrefs(app, LID + "msgRemindNoDisturb"));
        assertEquals(1, settings.getTribeSettings().get(1001L).getFlag());
        assertEquals(2, settings.getPeerSettings().get("cnhhupandave").getFlag());
        assertEquals(1, settings.getGroupSettings().get(1L).getNode().getCount());
    }
}
