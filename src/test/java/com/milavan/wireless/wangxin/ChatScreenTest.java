package com.milavan.wireless.wangxin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.message.Message;
import com.milavan.wireless.wangxin.message.WXMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.MessageFactory;

/**
 * The chat screen with the server stand-in. Also the start of the app under Robolectric:
 * {@code mvn -B test -Dtest=ChatScreenTest} starts the server stand-in, creates the Application
 * from the manifest, signs Alice in through WangXinInitService.setup, opens WXMessageActivity for
 * her peer Bob, prints what the screen shows and saves it as target/chat-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatScreenTest extends ChatTestBase {

    static YWMessage typed(int subType, String content) {
        Message m = new Message();
        m.setMsgId(WXUtil.getUUID());
        m.setSubType(subType);
        m.setContent(content);
        return m;
    }

    static File picture(int width, int height, int color) throws Exception {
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
        File picture = picture(160, 120, Color.rgb(80, 160, 220));
        File clip = File.createTempFile("clip", ".amr");
        FileOutputStream out = new FileOutputStream(clip);
        out.write("#!AMR\n".getBytes("ASCII"));
        out.write(new byte[320]);
        out.close();
        bobSends(typed(-1, "The seller agreed to your return."),
                MessageFactory.createTextMessage("Hi Alice, your parcel left today."),
                MessageFactory.createImageMessage(picture.getPath(), picture.getPath(), 160, 120, (int) picture.length(),
                        "png", YWEnum.SendImageResolutionType.BIG_IMAGE),
                MessageFactory.createAudioMessage(clip.getPath(), 3, (int) clip.length(), "amr"),
                typed(9, "5001"),
                typed(52, "{\"userId\":\"cntaobaodave\",\"showName\":\"Dave\",\"avatar\":\"\",\"signature\":\"tea lover\"}"),
                typed(65, "{\"header\":{\"title\":\"Spring tea\",\"summary\":\"Spring tea\"},\"template\":{\"id\":20010,"
                        + "\"data\":{\"imageAlign\":\"left\",\"image\":{\"url\":\"\"},\"multitxt\":{\"title\":{\"label\":"
                        + "\"Spring tea\"},\"description\":{\"label\":\"The new green tea has arrived.\"}}}}}"),
                MessageFactory.createTextMessage("See https://item.taobao.com/item.htm?id=5002"));

        final WXMessageActivity activity = openChatWithBob(new Intent(), 8);
        // her own label row: the "退货" (return) label of the label bar sends its card
        ((ViewGroup) activity.findViewById(R.id.wx_msg_label_container)).getChildAt(0).performClick();
        await("label row", () -> list(activity).getAdapter().getItemCount() == 9);
        layout(activity);
        System.out.println("---- chat screen ----\n" + shown(activity.getWindow().getDecorView()));
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            View row = row(activity, i);
            System.out.println("---- row " + i + "\n" + (row == null ? "none" : shown(row)));
        }
        System.out.println("screenshot: " + screenshot(activity, "chat-screen.png").getAbsolutePath());
    }
}
