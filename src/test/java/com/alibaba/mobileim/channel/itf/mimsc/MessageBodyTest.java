/*
 * Packs MsgItem lists into a MessageBody and unpacks them again, checking that text, image and
 * audio items keep every field and that damaged bytes are rejected with distinct return codes.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;

public class MessageBodyTest {

    /**
     * Builds an item from the fields that differ by type; data is stored as the string's
     * default-charset bytes.
     */
    private static MsgItem item(int subType, String data, String url, int fileSize, int playTime, String cli) {
        MsgItem item = new MsgItem();
        item.setSubType((byte) subType);
        item.setData(data.getBytes());
        item.setUrl(url);
        item.setFileSize(fileSize);
        item.setPlayTime(playTime);
        item.setCliExtData(cli);
        return item;
    }

    @Test
    public void textImageAndAudioItemsPackAndUnpackToTheSameItems() {
        ArrayList<MsgItem> items = new ArrayList<MsgItem>();
        items.add(item(0, "hello 你好", null, 0, 0, "{\"from\":\"pc\"}"));
        items.add(item(1, "http://img.example/a.jpg", "http://img.example/a_160.jpg", 20480, 0, null));
        items.add(item(2, "http://audio.example/v.amr", null, 3000, 7, null));
        items.get(0).setSrvExtData("{\"security\":1}");
        // A server extra on the text item and receiver flag 3 on the audio item cover fields the
        // helper does not set.
        items.get(2).setReceiverFlag((byte) 3);
        MessageBody body = new MessageBody();
        body.setMessageList(items);

        byte[] bytes = body.packData();
        // The packed length is expected to be a multiple of 8.
        assertEquals(0, bytes.length % 8);

        MessageBody read = new MessageBody();
        assertEquals(0, read.unpackData(bytes));
        assertEquals(3, read.getMessageList().size());
        for (int i = 0; i < 3; i++) {
            MsgItem a = items.get(i);
            MsgItem b = read.getMessageList().get(i);
            assertEquals(a.getSubType(), b.getSubType());
            assertArrayEquals(a.getData(), b.getData());
            // A null url, client extra or server extra comes back as an empty string, so null is
            // compared as empty.
            assertEquals(a.getUrl() == null ? "" : a.getUrl(), b.getUrl());
            assertEquals(a.getFileSize(), b.getFileSize());
            assertEquals(a.getPlayTime(), b.getPlayTime());
            assertEquals(a.getCliExtData() == null ? "" : a.getCliExtData(), b.getCliExtData());
            assertEquals(a.getSrvExtData() == null ? "" : a.getSrvExtData(), b.getSrvExtData());
            assertEquals(a.getReceiverFlag(), b.getReceiverFlag());
        }
    }

    @Test
    public void cutOrMistypedBodiesAreRejected() {
        ArrayList<MsgItem> items = new ArrayList<MsgItem>();
        items.add(item(0, "hi", null, 0, 0, null));
        MessageBody body = new MessageBody();
        body.setMessageList(items);
        byte[] bytes = body.packData();

        // Keeping only the first 10 bytes must give return code 3.
        byte[] cut = new byte[10];
        System.arraycopy(bytes, 0, cut, 0, cut.length);
        assertEquals(3, new MessageBody().unpackData(cut));

        // Overwriting byte 1 must give code 5 and leave the message list null rather than partly
        // filled.
        bytes[1] = 6; // the list tag replaced by an int tag
        MessageBody read = new MessageBody();
        assertEquals(5, read.unpackData(bytes));
        assertNull(read.getMessageList());
    }
}
