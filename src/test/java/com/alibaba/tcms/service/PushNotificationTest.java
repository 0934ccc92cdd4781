/*
 * Drives the push path end to end: pushToAlias binds an alias through VConnManager, has the server
 * push a notice to it and returns the Notification, using app, appKey, await and pushedNotice from
 * PushTestSupport. The tests check the notification's title and text, what tapping it starts, and
 * the arrival counts in the statistics content provider.
 */
package com.alibaba.tcms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;

import com.alibaba.tcms.PushMessageReceiver;
import com.alibaba.tcms.VConnManager;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.FutureTask;

import unnamed.PushRequest;
import unnamed.ServerResponse;
import unnamed.XPushMsgContract;

public class PushNotificationTest extends PushTestSupport {

    @Test
    public void pushToAnAliasBecomesANotification() throws Exception {
        Notification n = pushToAlias("alice");
        assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tea is ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void clickingTheNotificationOpensTheLauncherIntent() throws Exception {
        // Sending the content intent stands in for a tap; the test then waits for an activity
        // start, which arrives later.
        pushToAlias("alice").contentIntent.send();
        await("the launcher intent", () -> shadowOf(app).peekNextStartedActivity() != null);
        boolean clickReachedReceiver = false;
        // The click must also have been broadcast with the notification_click action, addressed
        // explicitly to PushMessageReceiver.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            clickReachedReceiver |= "com.alibaba.xpush.notification_click".equals(sent.getAction())
                    && PushMessageReceiver.class.getName().equals(sent.getComponent().getClassName());
        }
        assertTrue(clickReachedReceiver);
        // The started activity must be the app's own launcher entry: ACTION_MAIN, the launcher
        // category and this package.
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launcher.getAction());
        assertTrue(launcher.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(app.getPackageName(), launcher.getPackage());
    }

    @Test
    public void arrivalIsCountedInTheStatisticsRow() throws Exception {
        pushToAlias("alice");
        // one arrival at the channel (native) and one handed to the app
        await("the counted arrival", () -> "1/1".equals(counts(appKey)));
    }

    /** Binds alias to the app's client id, has the server push a notice to it; returns the notification. */
    private Notification pushToAlias(String alias) throws Exception {
        PushRequest request = new PushRequest(appKey);
        request.tag = alias;
        // The bind call runs on its own thread while await polls isDone, so bind.get() below
        // returns without waiting.
        FutureTask<ServerResponse> bind = new FutureTask<>(
                () -> VConnManager.getInstance().requestService(request.toString(), "xpushnative://xpush/bindAlias"));
        new Thread(bind).start();
        await("the alias binding", bind::isDone);
        // The server's JSON reply must carry code 0 before anything is pushed.
        assertEquals(0, new JSONObject(bind.get().getResult()).getInt("code"));
        return pushedNotice("alias", alias);
    }

    /** "native arrivals/app arrivals" of the appKey's XPushMsgData row, or null without a row. */
    private String counts(String appKey) {
        Cursor c = app.getContentResolver().query(XPushMsgContract.XPushMsgColumns.CONTENT_URI,
                new String[]{"msgTotalCountIncPowerOnOff", "msgToAppCountIncPowerOnOff"}, "appKey=?",
                new String[]{appKey}, null);
        try {
            // Null covers both a null cursor and an empty result, so await keeps polling until the
            // row exists; the cursor is closed either way.
            return c != null && c.moveToFirst() ? c.getInt(0) + "/" + c.getInt(1) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
