package com.milavan.wireless.wangxin;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.wireless.wangxin.message.WXMessageActivity;
import com.milavan.wireless.wangxin.message.viewholder.TextViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What Alice does on the chat screen, and what reaches Bob through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatActionsTest extends ChatTestBase {

    static EditText input(WXMessageActivity activity) {
        return (EditText) activity.findViewById(R.id.text_input);
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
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
        final WXMessageActivity activity = openChatWithBob(new Intent(), 0);
        input(activity).setText("Is my parcel on its way?");
        activity.findViewById(R.id.send_button).performClick();

        assertEquals("", input(activity).getText().toString());
        await("her row", () -> list(activity).getAdapter().getItemCount() == 1);
        View row = row(activity, 0);
        assertTrue(list(activity).getChildViewHolder(row) instanceof TextViewHolder);
        assertEquals("Is my parcel on its way?\n", shown(row).replaceAll("(?m)^\\[image .*\\]\n", ""));
        await("bob gets it", () -> bobs.size() == 1);
        assertEquals("Is my parcel on its way?", bobs.get(0).getContent());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        final List<YWMessage> bobs = bobWatches();
        final WXMessageActivity activity = openChatWithBob(new Intent(), 0);
        View send = activity.findViewById(R.id.send_button_container);
        input(activity).setText("x");
        assertEquals(View.VISIBLE, send.getVisibility());
        input(activity).setText("");
        // with an empty box the send button gives way to the "+" switch
        assertEquals(View.GONE, send.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feature_switch).getVisibility());

        input(activity).setText("ok");
        activity.findViewById(R.id.send_button).performClick();
        await("bob gets the one message", () -> bobs.size() == 1);
        assertEquals("ok", bobs.get(0).getContent());
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void anEmoticonPickedInThePanelGoesIntoTheText() throws Exception {
        WXMessageActivity activity = openChatWithBob(new Intent(), 0);
        input(activity).setText("Thanks ");
        input(activity).setSelection(7);
        activity.findViewById(R.id.emoticon_switch).performClick();
        layout(activity);
        View board = activity.findViewById(R.id.feature_board);
        assertEquals(View.VISIBLE, board.getVisibility());
        GridView page = find(board, GridView.class);
        page.performItemClick(page.getChildAt(0), 0, 0);

        Spanned text = input(activity).getText();
        assertEquals("Thanks /:smile", text.toString());
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(7, text.getSpanStart(spans[0]));
        assertEquals(14, text.getSpanEnd(spans[0]));
    }
}
