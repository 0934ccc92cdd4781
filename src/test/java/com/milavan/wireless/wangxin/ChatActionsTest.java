/*
 * Robolectric tests of the chat screen, driven the way a user would drive it. Each test opens a
 * chat with Bob and types, taps, records or picks something. It then waits for one new list row
 * and for one more message in the list Bob watches, and checks both. The count of Bob's messages
 * is taken before each action, because his list keeps messages from earlier tests; every check
 * indexes from that count. Static helpers walk view trees (find, all, clickable), build media (a
 * 440 Hz PCM tone, an AMR encoder added to the shadow codec list, a Gallery provider under the
 * media-store authority), download uploaded files and read image bounds.
 */
package com.milavan.wireless.wangxin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.wxlib.config.StorageConstant;
import com.milavan.wireless.mvp.activities.ImageBucketActivity;
import com.milavan.wireless.utils.DateUtils;
import com.milavan.wireless.wangxin.message.IMImageGalleryActivity;
import com.milavan.wireless.wangxin.message.WXMessageActivity;
import com.milavan.wireless.wangxin.message.viewholder.AudioViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.ImageViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.MessageViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.NavigateViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.ProductViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.TextViewHolder;
import com.milavan.wireless.wangxin.trade.TradeGoodsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import unnamed.MessageFactory;
import unnamed.TradeGoodsLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What Alice does on the chat screen, and what reaches Bob through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatActionsTest extends ChatTestBase {

    static EditText input(WXMessageActivity activity) {
        return (EditText) activity.findViewById(R.id.text_input);
    }

    static <T extends View> T find(View root, Class<T> type) {
        // This is the search with no excluded id, since View.NO_ID switches the exclusion test off
        // in the three-argument form.
        return find(root, type, View.NO_ID);
    }

    /** The first shown view of the type in the tree, other than the one of id but. */
    static <T extends View> T find(View root, Class<T> type, int but) {
        // A view that is not visible is skipped together with its whole subtree, so a view inside
        // an invisible parent is never returned, even if it is visible itself.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The search is depth-first with the parent before its children, so the first match in
        // layout order wins. A match that carries the excluded id is passed over, but its children
        // are still searched.
        if (type.isInstance(root) && (but == View.NO_ID || root.getId() != but)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, but);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void typedTextIsSentToTheScreenAndTheServer() throws Exception {
        final List<YWMessage> bobs = bobWatches();
        // (his session object, and so his open chat, outlives earlier tests of this run)
        final int before = bobs.size();
        final WXMessageActivity activity = openChatWithBob(new Intent(), 0);
        final int rows = rows(activity);
        input(activity).setText("Is my parcel on its way?");
        activity.findViewById(R.id.send_button).performClick();

        // The box is checked right after the click, before any waiting, so this tests the
        // synchronous part of sending.
        assertEquals("", input(activity).getText().toString());
        await("her row", () -> rows(activity) == rows + 1);
        View row = row(activity, rows);
        assertTrue(list(activity).getChildViewHolder(row) instanceof TextViewHolder);
        // Lines that begin with [image are removed from the row's text first, leaving only the
        // message and its trailing newline.
        assertEquals("Is my parcel on its way?\n", shown(row).replaceAll("(?m)^\\[image.*\\]\n", ""));
        await("bob gets it", () -> bobs.size() == before + 1);
        // Bob's copy has no trailing newline, and index before is his first new message.
        assertEquals("Is my parcel on its way?", bobs.get(before).getContent());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        final List<YWMessage> bobs = bobWatches();
        final int before = bobs.size();
        final WXMessageActivity activity = openChatWithBob(new Intent(), 0);
        int rows = rows(activity);
        // The container is checked rather than the button, because its visibility follows whether
        // the box holds text.
        View send = activity.findViewById(R.id.send_button_container);
        input(activity).setText("x");
        assertEquals(View.VISIBLE, send.getVisibility());
        input(activity).setText("");
        // with an empty box the send button gives way to the "+" switch
        assertEquals(View.GONE, send.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feature_switch).getVisibility());

        input(activity).setText("ok");
        // After the box was emptied, one real message is sent. Bob getting exactly one and the
        // list growing by exactly one row shows nothing was sent while it was empty.
        activity.findViewById(R.id.send_button).performClick();
        await("bob gets the one message", () -> bobs.size() == before + 1);
        assertEquals("ok", bobs.get(before).getContent());
        assertEquals(rows + 1, rows(activity));
    }

    @Test
    public void anEmoticonPickedInThePanelGoesIntoTheText() throws Exception {
        WXMessageActivity activity = openChatWithBob(new Intent(), 0);
        input(activity).setText("Thanks ");
        // The cursor at 7 sits after the space, so the emoticon goes in at the end.
        input(activity).setSelection(7);
        activity.findViewById(R.id.emoticon_switch).performClick();
        layout(activity);
        View board = activity.findViewById(R.id.feature_board);
        assertEquals(View.VISIBLE, board.getVisibility());
        GridView page = find(board, GridView.class);
        // Cell 0 of the first page inserts /:smile, 7 characters, at the cursor.
        page.performItemClick(page.getChildAt(0), 0, 0);

        Spanned text = input(activity).getText();
        assertEquals("Thanks /:smile", text.toString());
        // The code stays plain text under one ImageSpan, from 7 to 7 + 7 = 14.
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(7, text.getSpanStart(spans[0]));
        assertEquals(14, text.getSpanEnd(spans[0]));

        // the DEL key just before the emoticon deletes the space; the panel's delete cell deletes
        // the emoticon, then one character
        input(activity).setSelection(7);
        // With the cursor at 7, DEL removes the space at index 6, leaving 13 characters.
        input(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("Thanks/:smile", input(activity).getText().toString());
        input(activity).setSelection(13);
        // The last cell of the page is the delete cell. From the end at 13, the first tap removes
        // the whole 7-character emoticon (leaving Thanks, 6 characters), and the second removes
        // the s.
        int del = page.getAdapter().getCount() - 1;
        page.performItemClick(page.getChildAt(del), del, del);
        page.performItemClick(page.getChildAt(del), del, del);
        assertEquals("Thank", input(activity).getText().toString());
    }

    /** One second and a half of a 440 Hz tone, 16 kHz mono 16-bit, as the microphone gives it. */
    static byte[] tone() {
        // 16000 samples per second × 1.5 s × 2 bytes = 48000 bytes, so the loop writes 24000
        // samples. Each sample is stored low byte first (little-endian), and an amplitude of 8000
        // stays well inside the range of a short.
        byte[] pcm = new byte[16000 * 3];
        for (int i = 0; i < pcm.length / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /**
     * The phone's AMR-NB encoder, which the framework's AmrInputStream runs through MediaCodec and
     * which Robolectric has not got: this one makes each 20 ms block of 8 kHz PCM one 32-byte frame
     * of the 12.2 kbit/s mode (frame header 0x3C) whose speech bits are all zero.
     */
    static void installAmrEncoder() {
        // The codec is announced for AMR-NB at 8 kHz mono and 12.2 kbit/s, so a lookup by that
        // format finds it.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
        String name = "test.amrnb.encoder";
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).build()).build());
        // 320 input bytes are 160 16-bit samples, or 20 ms at 8 kHz. Each becomes 32 output bytes:
        // the header byte followed by 31 zero bytes.
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(320, 32, (in, out) -> {
            out.put((byte) 0x3C).put(new byte[31]);
        }));
    }

    static byte[] download(String url) throws Exception {
        // The whole response is read into memory until the stream reports its end, and the stream
        // is closed afterwards.
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toByteArray();
    }

    @Test
    public void aRecordedVoiceClipIsSentAsAmrAudio() throws Exception {
        installAmrEncoder();
        final byte[] pcm = tone();
        final int[] read = {0};
        // The shadow microphone hands out the tone in pieces no bigger than requested and returns
        // 0 once the clip is used up. read is a one-element array so the callback can advance it.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.max(0, Math.min(size, pcm.length - read[0]));
                System.arraycopy(pcm, read[0], data, offset, n);
                read[0] += n;
                return n;
            }
        });
        // Storage statistics are registered for the external storage directory, so queries of its
        // space during recording get values.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        final List<YWMessage> bobs = bobWatches();
        final int before = bobs.size();
        final WXMessageActivity activity = openChatWithBob(new Intent(), 0);
        final int rows = rows(activity);
        // The input switch swaps the text box for the hold-to-record button.
        activity.findViewById(R.id.input_switch).performClick();
        View button = activity.findViewById(R.id.audio_input);
        layout(activity);
        // hold the record button (a long press) for 1.5 s of the app's clock, until the microphone
        // has given the whole clip, then let go
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // 30 steps of 50 ms move the app's clock by 1500 ms, the length of the clip. The short
        // real sleep lets the recording thread pull from the microphone between steps.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // The button is released only after all 48000 bytes were read, so the clip has its full
        // length.
        await("clip recorded", () -> read[0] == pcm.length);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        await("her audio row", () -> rows(activity) == rows + 1);
        View row = row(activity, rows);
        assertTrue(list(activity).getChildViewHolder(row) instanceof AudioViewHolder);
        await("bob gets it", () -> bobs.size() == before + 1);
        YWMessage got = bobs.get(before);
        assertEquals(2, got.getSubType());
        int seconds = ((YWAudioMessageBody) got.getMessageBody()).getPlayTime();
        // The play time is in whole seconds, and 1.5 s may round either way, hence 1 to 2. The row
        // shows it followed by two apostrophes.
        assertTrue(seconds + " s", seconds >= 1 && seconds <= 2);
        assertTrue(shown(row).contains(seconds + "''"));
        // the uploaded file: the AMR header, then one 32-byte frame each 20 ms of the 1.5 s clip
        byte[] amr = download(got.getContent());
        assertEquals("#!AMR\n", new String(amr, 0, 6, "ASCII"));
        assertEquals(0, (amr.length - 6) % 32);
        // 1500 ms / 20 ms = 75 frames, with a tolerance of 2 frames for where recording starts and
        // stops. The first frame must begin with the encoder's header byte.
        assertEquals(75, (amr.length - 6) / 32, 2);
        assertEquals(0x3C, amr[6]);
    }

    @Test
    public void aReceivedVoiceClipPlays() throws Exception {
        // The clip is built the way the test encoder writes it: the 6-byte header, then 50 frames
        // of 20 ms, which is one second.
        File clip = File.createTempFile("clip", ".amr");
        FileOutputStream out = new FileOutputStream(clip);
        out.write("#!AMR\n".getBytes("ASCII"));
        for (int i = 0; i < 50; i++) {
            out.write(0x3C);
            out.write(new byte[31]);
        }
        out.close();
        byte[] sent = Files.readAllBytes(clip.toPath());
        // Bob sends the clip, so the chat opens with it as its last row.
        bobSends(MessageFactory.createAudioMessage(clip.getPath(), 1, (int) clip.length(), "amr"));
        // Robolectric's player decodes nothing: it is told the clip's length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final WXMessageActivity activity = openChatWithBob(new Intent(), 1);
        View row = row(activity, rows(activity) - 1);
        final View playing = row.findViewById(R.id.left_audio);
        View bubble = row.findViewById(R.id.audio_left_time);
        // The click listener sits on an ancestor of the time label, so the loop climbs parents
        // until it finds one.
        while (!bubble.hasOnClickListeners()) {
            bubble = (View) bubble.getParent();
        }
        bubble.performClick();

        await("playing", () -> playing.getVisibility() == View.VISIBLE);
        // it was downloaded into the app's file folder first
        boolean downloaded = false;
        // The clip counts as downloaded if any file in the app's file folder holds exactly the
        // sent bytes.
        for (File f : new File(StorageConstant.getFilePath()).listFiles()) {
            downloaded |= Arrays.equals(sent, Files.readAllBytes(f.toPath()));
        }
        assertTrue(downloaded);
        // The player reports 1000 ms, so once the app's clock passes that, the playing mark hides
        // again and the not-playing mark shows.
        await("played to its end", () -> playing.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row.findViewById(R.id.left_audio_notplaying).getVisibility());
        // tapped again twice, the second time while it prepares, with a player that throws when
        // used in a state it does not allow, as the phone's does: it plays
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        bubble.performClick();
        System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        bubble.performClick();
        await("playing again", () -> playing.getVisibility() == View.VISIBLE);
    }

    /** The phone's media store, with the pictures of its gallery. */
    public static class Gallery extends ContentProvider {
        /**
         * The list is static and outlives a test, so each test clears it before adding its own
         * pictures.
         */
        static final List<File> pictures = new ArrayList<File>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Every query returns all pictures with their path and size, whatever its URI,
            // selection or order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE});
            for (File f : pictures) {
                cursor.addRow(new Object[]{f.getPath(), f.length()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: type and insert return null, and delete and update report 0
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static final int ORANGE = Color.rgb(230, 120, 40);

    /** Whether the view shows a picture whose middle has (about) the color. */
    static boolean shows(ImageView view, int color) {
        // A view with no drawable, or one not backed by a bitmap, counts as not showing the color.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Only the centre pixel is compared, by the summed channel difference, which must stay
        // under 12. For example, (232, 118, 40) against ORANGE gives 2 + 2 + 0 = 4 and passes.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
                + Math.abs(Color.blue(c) - Color.blue(color)) < 12;
    }

    static BitmapFactory.Options bounds(byte[] image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth, outHeight and outMimeType without allocating the
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        return options;
    }

    @Test
    public void anImagePickedInTheAlbumIsCompressedSentAndOpensInTheGallery() throws Exception {
        // A 2000 × 1500 photo, wider than the 1280 px limit, is the only picture in the gallery.
        File photo = ChatScreenTest.picture(2000, 1500, ORANGE);
        Gallery.pictures.clear();
        Gallery.pictures.add(photo);
        // The provider is attached under the media-store authority, so the album's queries reach
        // it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        final List<YWMessage> bobs = bobWatches();
        final int before = bobs.size();
        final WXMessageActivity activity = openChatWithBob(new Intent(), 0);
        final int rows = rows(activity);

        // "+" and then the album ("图 片") of the panel
        activity.findViewById(R.id.feature_switch).performClick();
        layout(activity);
        GridView features = find(activity.findViewById(R.id.feature_board), GridView.class);
        features.performItemClick(features.getChildAt(0), 0, 0);
        // The album is started for a result. The test builds that activity from the captured
        // intent and later hands its result back to the chat itself.
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageBucketActivity.class.getName(), album.intent.getComponent().getClassName());
        ImageBucketActivity bucket = Robolectric.buildActivity(ImageBucketActivity.class, album.intent).setup().get();
        GridView cells = find(bucket.getWindow().getDecorView(), GridView.class);
        cells.performItemClick(cells.getChildAt(1), 1, 1); // cell 0 is the camera
        assertTrue(bucket.isFinishing());
        // The bucket's result code and intent are passed to the chat as the result of the album
        // request.
        shadowOf(activity).receiveResult(album.intent, shadowOf(bucket).getResultCode(), shadowOf(bucket).getResultIntent());

        await("her image row", () -> rows(activity) == rows + 1);
        await("bob gets it", () -> bobs.size() == before + 1);
        YWImageMessageBody got = (YWImageMessageBody) bobs.get(before).getMessageBody();
        // sent as a JPEG of at most 1280 px
        BitmapFactory.Options big = bounds(download(got.getContent(YWEnum.ShowImageResolutionType.ORIGINAL_IMAGE)));
        assertEquals("image/jpeg", big.outMimeType);
        // Scaling 2000 × 1500 to a width of 1280 keeps the 4:3 ratio: 1500 × 1280 / 2000 = 960.
        assertEquals(1280, big.outWidth);
        assertEquals(960, big.outHeight);

        View row = row(activity, rows);
        assertTrue(list(activity).getChildViewHolder(row) instanceof ImageViewHolder);
        // The row also holds the view with the right_user_icon id, so the search skips it to reach
        // the picture.
        final ImageView picture = find(row, ImageView.class, R.id.right_user_icon);
        await("her picture shown", () -> shows(picture, ORANGE));
        picture.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(IMImageGalleryActivity.class.getName(), opened.getComponent().getClassName());
        IMImageGalleryActivity gallery = Robolectric.buildActivity(IMImageGalleryActivity.class, opened).setup().get();
        final ImageView full = (ImageView) gallery.findViewById(R.id.imageView);
        await("gallery shows it", () -> shows(full, ORANGE));
        // The gallery must show the image at the full 1280 px width that was sent.
        assertEquals(1280, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
    }

    /** The view showing the text, or the nearest of its parents that takes clicks. */
    static View clickable(View root, String text) {
        // If several TextViews carry the text, the last in tree order is kept. The walk then
        // climbs to the first ancestor with a click listener and returns null if there is no such
        // label or ancestor.
        TextView label = null;
        for (View v : all(root)) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                label = (TextView) v;
            }
        }
        View v = label;
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    /**
     * Lists the root and all its descendants in pre-order, including hidden ones, unlike find.
     */
    static List<View> all(View root) {
        List<View> views = new ArrayList<View>();
        views.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }

    @Test
    public void theTradeGoodsPickedComeBackAsLinksThatLoadTheirCards() throws Exception {
        final List<YWMessage> bobs = bobWatches();
        final int before = bobs.size();
        Intent chat = new Intent().putExtra("tradeId", "7001").putExtra("mailNo", "SF7001");
        final WXMessageActivity activity = openChatWithBob(chat, 0);
        final int rows = rows(activity);

        clickable(activity.getWindow().getDecorView(), "选择宝贝").performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The goods picker is started for a result with request code 10001, and its result is
        // handed back below.
        assertEquals(10001, started.requestCode);
        final TradeGoodsActivity goods = Robolectric.buildActivity(TradeGoodsActivity.class, started.intent).setup().get();
        await("the trade's goods", () -> find(goods.getWindow().getDecorView(), ListView.class) != null);
        ListView list = find(goods.getWindow().getDecorView(), ListView.class);
        // populateItems creates the ListView's child rows, so getChildAt returns them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertEquals("Green tea 250 g", ((TextView) list.getChildAt(0).findViewById(R.id.wx_trade_good_item_desc)).getText());
        assertEquals("Ceramic tea cup", ((TextView) list.getChildAt(1).findViewById(R.id.wx_trade_good_item_desc)).getText());
        // Item 1, the ceramic cup, is picked, so its link with id 5002 is what Bob must receive.
        shadowOf(list).performItemClick(1);
        goods.findViewById(R.id.wx_trade_goods_send).performClick();
        assertTrue(goods.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(goods).getResultCode(), shadowOf(goods).getResultIntent());

        await("her link row", () -> rows(activity) == rows + 1);
        await("bob gets the link", () -> bobs.size() == before + 1);
        assertEquals("https://item.taobao.com/item.htm?id=5002", bobs.get(before).getContent());
        // the row loads its card from the item-info page
        final View row = row(activity, rows);
        assertTrue(list(activity).getChildViewHolder(row) instanceof ProductViewHolder);
        await("its card", () -> shown(row).contains("Ceramic tea cup"));
        assertTrue(shown(row).contains("18.50"));
        // bound to another link, then back to its own before that link's answer comes: the answer
        // is not drawn on it
        MessageViewHolder holder = (MessageViewHolder) list(activity).getChildViewHolder(row);
        final YWMessage other = MessageFactory.createTextMessage("https://item.taobao.com/item.htm?id=5001");
        // The holder is bound to another link whose card has not been loaded yet.
        holder.bindData(null, other);
        // tapped before that answer comes, the card opens nothing, not the item it showed before
        shadowOf(activity).clearNextStartedActivities();
        ((View) row.findViewById(R.id.product_image).getParent()).performClick();
        // A null here means the card started no activity while bound to the unloaded link.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Rebinding at position rows puts the holder back on its own message before the other
        // link's answer comes.
        list(activity).getAdapter().onBindViewHolder(holder, rows);
        await("the other link's answer", () -> TradeGoodsLoader.getInstance().hasInfo(other.getMsgId()));
        // The sleep and layout give the late answer time to reach the row, if it would, before the
        // title is read.
        Thread.sleep(200);
        layout(activity);
        TextView title = (TextView) row.findViewById(R.id.product_title);
        clickable(row, title.getText().toString()).performClick();
        // Both the title and the opened link must still belong to the cup, so the other link's
        // answer was not applied.
        assertEquals("Ceramic tea cup https://item.taobao.com/item.htm?id=5002",
                title.getText() + " " + shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aChatOpenedForARefundSendsItsCardOnceWhosePostButtonCarriesTheRefund() throws Exception {
        Intent chat = new Intent().putExtra("sourceType", "refund").putExtra("refundId", "R7001")
                .putExtra("refundSource", "taobao");
        final WXMessageActivity activity = openChatWithBob(chat, 1);
        View row = row(activity, 0);
        assertTrue(list(activity).getChildViewHolder(row) instanceof NavigateViewHolder);
        // One row means the refund card was sent only once.
        assertEquals(1, rows(activity));
        clickable(row, "去寄件").performClick();
        Intent post = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("guoguo://go/postman_order", post.getDataString());
        // The post button's intent carries the refund id, the seller bob and the refund source
        // from the chat intent.
        assertEquals("R7001 bob taobao", post.getStringExtra("refundId") + " " + post.getStringExtra("sellerId")
                + " " + post.getStringExtra("refundSource"));
        // bound to an earlier navigator message, the row shows that message's time
        Message earlier = (Message) ChatScreenTest.typed(-1, "");
        // setTime takes seconds here: 1700000000 s matches the expected Date built from
        // 1700000000000 ms.
        earlier.setTime(1700000000L);
        ((MessageViewHolder) list(activity).getChildViewHolder(row)).bindData(null, earlier);
        assertEquals(DateUtils.formatMonthDayTime(new Date(1700000000000L)),
                ((TextView) row.findViewById(R.id.time_text)).getText().toString());
    }
}
