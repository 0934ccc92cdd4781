/*
 * Checks that alice's chat screen shows one row of each message kind that bob sends, and that the
 * goods card's two buttons act. Bob's messages must all be sent before the screen opens, because
 * openChatWithBob waits for those nine rows to be in the list. The typed and picture helpers build
 * raw messages and image files. Everything else (the server, the sign-ins, the waiting, layout,
 * the text dump and the screenshot) comes from ChatTestBase.
 */
package com.milavan.wireless.wangxin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.message.Message;
import com.milavan.wireless.wangxin.message.WXMessageActivity;
import com.milavan.wireless.wangxin.message.viewholder.AudioViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.GoodsTradefocusViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.ImageViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.NavigateViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.ProductViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.ProfileCardViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.SystemViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.TemplateHorizontalViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.TextViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.MessageFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen with the server stand-in, and the start of the app under Robolectric:
 * {@code mvn -B test -Dtest=ChatScreenTest} starts the server stand-in, creates the Application
 * from the manifest; Bob sends Alice one message of each kind from his own session; then Alice is
 * signed in through WangXinInitService.setup, WXMessageActivity opens for her peer Bob, she taps a
 * label of the label bar, and the test prints what the screen shows and saves it as
 * target/chat-screen.png; then she taps the buttons of his goods card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1100dp-hdpi")
public class ChatScreenTest extends ChatTestBase {

    /**
     * The fill color of the generated picture; the later check on the image row looks for this
     * same color, so the two must change together.
     */
    static final int BLUE = Color.rgb(80, 160, 220);

    /** A message of the sub type, as a shop's system sends it. */
    static YWMessage typed(int subType, String content) {
        // A bare Message lets any sub type be set, which MessageFactory does not offer; each call
        // gets a fresh id, so the two sub type 9 messages with equal shape are still separate
        // messages.
        Message m = new Message();
        m.setMsgId(WXUtil.getUUID());
        m.setSubType(subType);
        m.setContent(content);
        return m;
    }

    static File picture(int width, int height, int color) throws Exception {
        // A solid ARGB bitmap written losslessly as PNG to a temp file; the caller passes its
        // path, size and length into the image message.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        File file = File.createTempFile("picture", ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void opensForAPeerAndShowsHisMessages() throws Exception {
        File photo = picture(160, 120, BLUE);
        // The clip is the AMR header line followed by 320 zero bytes; the row's "3''" comes from
        // the duration 3 given to createAudioMessage, not from the file.
        File clip = File.createTempFile("clip", ".amr");
        FileOutputStream out = new FileOutputStream(clip);
        out.write("#!AMR\n".getBytes("ASCII"));
        out.write(new byte[320]);
        out.close();
        // The order of these nine messages fixes the row offsets 0 to 8 used by kinds and texts
        // below; the last one, with an unknown item id, is expected to render as a sold-out goods
        // card.
        bobSends(typed(-1, "The seller agreed to your return."),
                MessageFactory.createTextMessage("Hi Alice, your parcel left today."),
                MessageFactory.createImageMessage(photo.getPath(), photo.getPath(), 160, 120, (int) photo.length(),
                        "png", YWEnum.SendImageResolutionType.BIG_IMAGE),
                MessageFactory.createAudioMessage(clip.getPath(), 3, (int) clip.length(), "amr"),
                typed(9, "5001"),
                typed(52, "{\"userId\":\"cntaobaodave\",\"showName\":\"Dave\",\"avatar\":\"\",\"signature\":\"tea lover\"}"),
                typed(65, "{\"header\":{\"title\":\"Spring tea\",\"summary\":\"Spring tea\"},\"template\":{\"id\":20010,"
                        + "\"data\":{\"imageAlign\":\"left\",\"image\":{\"url\":\"\"},\"multitxt\":{\"title\":{\"label\":"
                        + "\"Spring tea\"},\"description\":{\"label\":\"The new green tea has arrived.\"}}}}}"),
                MessageFactory.createTextMessage("See https://item.taobao.com/item.htm?id=5002"),
                typed(9, "5999")); // an item the item-info page does not know

        // Rows are counted from the end, so any earlier history does not shift the offsets: with
        // 12 rows in the adapter, first is 3 and bob's first message is row 3.
        final WXMessageActivity activity = openChatWithBob(new Intent(), 9);
        final int first = rows(activity) - 9;
        // her own label row: the "退货" (return) label of the label bar sends its card
        ((ViewGroup) activity.findViewById(R.id.wx_msg_label_container)).getChildAt(0).performClick();
        // Her label row is appended after bob's nine, at offset 9, so the count becomes first +
        // 10.
        await("label row", () -> rows(activity) == first + 10);
        // the cards load their goods from the item-info page
        await("goods cards", () -> shown(row(activity, first + 4)).contains("Green tea 250 g")
                && shown(row(activity, first + 7)).contains("Ceramic tea cup"));
        // Offset 2 is bob's image message; the check waits until the picture has loaded and shows
        // BLUE.
        final ImageView picture = ChatActionsTest.find(row(activity, first + 2), ImageView.class, R.id.left_user_icon);
        await("his picture", () -> ChatActionsTest.shows(picture, BLUE));

        StringBuilder screen = new StringBuilder();
        // kinds and texts are read in step with the row offset i; entries 4 and 8 are both goods
        // cards for the two sub type 9 messages, and entry 9 is her own label row.
        Class<?>[] kinds = {SystemViewHolder.class, TextViewHolder.class, ImageViewHolder.class, AudioViewHolder.class,
                GoodsTradefocusViewHolder.class, ProfileCardViewHolder.class, TemplateHorizontalViewHolder.class,
                ProductViewHolder.class, GoodsTradefocusViewHolder.class, NavigateViewHolder.class};
        String[] texts = {"The seller agreed to your return.", "Hi Alice, your parcel left today.",
                "[image left_user_icon]\n[image]\n", "3''",
                "Green tea 250 g\n¥39.00\n¥0.00\n立即购买\n发送链接", "Dave\n账号：dave",
                "Spring tea\nThe new green tea has arrived.", "Ceramic tea cup\n价格\n18.50",
                "宝贝已下架", "我想退货\n第一步"};
        // row() scrolls each row into view and lays the screen out, so every row has a holder even
        // if it starts off screen; the assertion message carries the index and the text actually
        // shown.
        for (int i = 0; i < kinds.length; i++) {
            View row = row(activity, first + i);
            String shown = shown(row);
            screen.append("---- row ").append(i).append(" (").append(kinds[i].getSimpleName()).append(")\n").append(shown);
            assertEquals(kinds[i], list(activity).getChildViewHolder(row).getClass());
            assertTrue(i + ": " + shown, shown.contains(texts[i]));
        }
        // The loop left the list scrolled to the last row, so the screen is laid out again before
        // the dump and the screenshot are taken.
        layout(activity);
        System.out.println("---- the chat screen\n" + shown(activity.getWindow().getDecorView()) + screen
                + "---- saved as " + screenshot(activity, "chat-screen.png").getAbsolutePath());

        // his goods card: 立即购买 opens the item, 发送链接 sends Bob its link
        View goods = row(activity, first + 4);
        // The buy button starts an activity whose data is the item page address built from the id
        // 5001 that the card carries.
        goods.findViewById(R.id.focus_goods_detail_buy).performClick();
        assertEquals("https://item.taobao.com/item.htm?id=5001",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Sending the link adds a new row from alice at offset 10, so the count becomes first + 11
        // and that row shows the goods title.
        goods.findViewById(R.id.focus_goods_send_url).performClick();
        await("her link row", () -> rows(activity) == first + 11
                && shown(row(activity, first + 10)).contains("Green tea 250 g"));
    }
}
