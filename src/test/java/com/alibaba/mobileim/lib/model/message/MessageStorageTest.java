/*
 * Each test fills a Message or one of its subclasses, inserts its getContentValues into a fresh
 * message table, reads the row back through the class's Cursor constructor and compares the
 * fields. setUp creates the table from ImDatabaseTables' own SQL before every test, and tearDown
 * closes the database, so no row carries over between tests. The cases cover voice, image, video,
 * location and file, tribe system and dynamic card messages.
 */
package com.alibaba.mobileim.lib.model.message;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWMessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ImDatabaseTables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A message written to the message table with getContentValues and read back through the Cursor
 * constructor keeps its fields.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStorageTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // create(null) opens an in-memory database, so nothing touches disk and each test starts
        // from an empty table.
        db = SQLiteDatabase.create(null);
        db.execSQL(new ImDatabaseTables.MessageTable().getCreateSql());
    }

    @After
    public void tearDown() {
        db.close();
    }

    private Cursor store(Message message) {
        // insertOrThrow makes a failed insert fail the test instead of quietly returning -1.
        db.insertOrThrow("message", null, message.getContentValues());
        // The row is found again by its messageId column; moveToFirst must succeed, and the caller
        // closes the cursor after reading it.
        Cursor c = db.query("message", null, "messageId=?", new String[]{String.valueOf(message.getMsgId())},
                null, null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void voiceMessageKeepsItsFields() {
        Message m = new Message();
        m.setMsgId(9876543210L);
        m.setRealMsgId(1234L);
        m.setConversationId("cnhhupanbob");
        m.setAuthorId("cnhhupanalice");
        m.setAuthorName("Alice");
        m.setContent("http://example.com/a.amr");
        // The cast below works only if getMessageBody returns a YWAudioMessageBody, which the test
        // expects once subtype 2 is set.
        m.setSubType(2);
        m.setMimeType("amr");
        m.setBlob(new byte[]{1, 2, 3});
        // Seconds and milliseconds are stored separately; the extra 123 ms must survive through
        // getTimeInMillisecond.
        m.setTime(1500000000L);
        m.setMillisecondTime(1500000000123L);
        m.setFrom("local");
        m.addMsgExInfo("es_flag", "1");
        m.setShowType(YWEnum.MessageShowType.DIALOG);
        m.setMsgReadStatus(1);
        m.setHasSend(YWMessageType.SendState.sended);
        m.setHasRead(YWMessageType.ReadState.read);
        m.setIsLocal(true);
        m.setFileSize(2048);
        m.setPlayTime(12);
        ((YWAudioMessageBody) m.getMessageBody()).setAudioText("hello");
        m.setAtFlag(2);
        m.setCustomMsgSubType(1);

        Cursor c = store(m);
        // Message(Cursor) rebuilds the object from the row, the reverse of getContentValues.
        Message r = new Message(c);
        c.close();

        assertEquals(9876543210L, r.getMsgId());
        assertEquals(1234L, r.getRealMsgId());
        assertEquals("cnhhupanbob", r.getConversationId());
        assertEquals("cnhhupanalice", r.getAuthorId());
        assertEquals("Alice", r.getAuthorName());
        assertEquals("http://example.com/a.amr", r.getContent());
        assertEquals(2, r.getSubType());
        assertEquals("amr", r.getMimeType());
        assertArrayEquals(new byte[]{1, 2, 3}, r.getBlob());
        assertEquals(1500000000L, r.getTime());
        assertEquals(1500000000123L, r.getTimeInMillisecond());
        assertEquals("local", r.getFrom());
        assertEquals("1", r.getMsgExInfo().get("es_flag"));
        assertEquals(YWEnum.MessageShowType.DIALOG, r.getShowType());
        assertEquals(1, r.getMsgReadStatus());
        assertEquals(YWMessageType.SendState.sended, r.getHasSend());
        assertTrue(r.getIsLocal());
        assertEquals(2048, r.getFileSize());
        assertEquals(12, r.getPlayTime());
        // The read state set on the message is read back from the audio body, and the play time
        // appears on both.
        YWAudioMessageBody body = (YWAudioMessageBody) r.getMessageBody();
        assertEquals("hello", body.getAudioText());
        assertEquals(YWMessageType.ReadState.read, body.getHasRead());
        assertEquals(12, body.getPlayTime());
        assertEquals(2, r.getAtFlag());
        assertEquals(1, r.getCustomMsgSubType());
    }

    @Test
    public void imageAndVideoFieldsSurvive() {
        Message image = new Message();
        image.setMsgId(1L);
        image.setConversationId("c");
        image.setAuthorId("a");
        image.setSubType(1);
        image.setContent("http://example.com/big.jpg");
        image.setPreviewUrl("http://example.com/small.jpg");
        image.setWidth(640);
        image.setHeight(480);
        Cursor c = store(image);
        Message r = new Message(c);
        c.close();
        // The URL set with setPreviewUrl is read back through getImagePreUrl.
        assertEquals("http://example.com/small.jpg", r.getImagePreUrl());
        assertEquals(640, r.getWidth());
        assertEquals(480, r.getHeight());

        Message video = new Message();
        video.setMsgId(2L);
        video.setConversationId("c");
        video.setAuthorId("a");
        video.setSubType(3);
        // Video fields have their own setters; each must map to a column and back.
        video.setResource("http://example.com/v.mp4");
        video.setPic("http://example.com/v.jpg");
        video.setPicW(320);
        video.setPicH(240);
        video.setSize(99999);
        video.setDuration(30);
        video.setService("svc");
        video.setDegrade_text("[video]");
        c = store(video);
        r = new Message(c);
        c.close();
        assertEquals("http://example.com/v.mp4", r.getResource());
        assertEquals("http://example.com/v.jpg", r.getPic());
        assertEquals(320, r.getPicW());
        assertEquals(240, r.getPicH());
        assertEquals(99999, r.getSize());
        assertEquals(30, r.getDuration());
        assertEquals("svc", r.getService());
        assertEquals("[video]", r.getDegrade_text());
    }

    @Test
    public void locationAndFileMetaSurvive() {
        Message m = new Message();
        m.setMsgId(3L);
        m.setConversationId("c");
        m.setAuthorId("a");
        m.setSubType(8);
        m.setContent("Home");
        m.setLatitude(30.25);
        m.setLongitude(120.5);
        m.setExtraStr3("{\"name\":\"f.txt\"}");
        Cursor c = store(m);
        Message r = new Message(c);
        c.close();
        // A delta of 0 demands exact doubles; 30.25 and 120.5 are exact in binary, so no rounding
        // can creep in.
        assertEquals(30.25, r.getLatitude(), 0);
        assertEquals(120.5, r.getLongitude(), 0);
        // Text stored through setExtraStr3 is what getFileMeta returns.
        assertEquals("{\"name\":\"f.txt\"}", r.getFileMeta());
    }

    @Test
    public void systemMessageKeepsTribeFields() {
        SystemMessage m = new SystemMessage();
        m.setMsgId(4L);
        m.setConversationId("sysTribe");
        m.setAuthorId("cnhhupanowner");
        m.setSubType(-1);
        m.setContent("joined");
        m.setChangerId("cnhhupancarol");
        m.setTribeSysMsgType(3);
        m.setTribeInfo("{\"tid\":42}");
        m.setTribeExtraInfo("extra");
        m.setRecommender("cnhhupandave");
        Cursor c = store(m);
        // SystemMessage reads the tribe fields through its own Cursor constructor; its second
        // argument is null in this test.
        SystemMessage r = new SystemMessage(c, null);
        c.close();
        assertEquals("joined", r.getContent());
        assertEquals("cnhhupancarol", r.getChangerId());
        assertEquals(3, r.getTribeSysMsgType());
        assertEquals("{\"tid\":42}", r.getTribeInfo());
        assertEquals("extra", r.getTribeExtraInfo());
        assertEquals("cnhhupandave", r.getRecommender());
    }

    @Test
    public void dynamicCardWithoutExpandReadsWithDefaults() {
        Message m = new Message();
        m.setMsgId(5L);
        m.setConversationId("c");
        m.setAuthorId("a");
        // Subtype 112 with only content and no expand data, so the card must fall back to its
        // defaults.
        m.setSubType(112);
        m.setContent("{\"title\":\"t\"}");
        Cursor c = store(m);
        AddDynamicMessage r = new AddDynamicMessage(c);
        c.close();
        assertEquals(AddDynamicMessage.STATUS_INIT, r.status);
        assertEquals(AddDynamicMessage.defaultTemplate, r.templateContent);
    }
}
