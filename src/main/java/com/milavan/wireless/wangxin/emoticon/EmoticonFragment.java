/*
 * Turns taps on an emoticon panel into edits of an EditText that the caller hands over through
 * setInputView. onCreateView inflates the layout and adds one EmoticonPanel to it. A tapped
 * emoticon has its key text inserted at the cursor, and EmoticonParser then sets a span over it.
 * The delete cell sends a DEL key-down to the EditText, which the key listener passes to
 * deleteEmoticon. setInputView must run before any cell is tapped, because both handlers use
 * editText directly.
 */
package com.milavan.wireless.wangxin.emoticon;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.milavan.wireless.wangxin.R;
import com.milavan.wireless.wangxin.emoticon.view.EmoticonPanel;

import unnamed.EmoticonItem;
import unnamed.EmoticonParser;

public class EmoticonFragment extends Fragment {

    private EditText editText;

    /**
     * Sets the only OnKeyListener of the view, so any listener set on it earlier is replaced.
     */
    public void setInputView(EditText inputView) {
        this.editText = inputView;

        this.editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled. Returning true consumes the event, so the default
                // handler does not also delete a character.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return deleteEmoticon();
                }
                return false;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.im_emoticon_layout, container, false);

        addBasicDefaultEmotionPanel((ViewGroup) rootView);
        return rootView;
    }

    private void addBasicDefaultEmotionPanel(ViewGroup rootView) {
        // Uses 21 cells per page, and one of them is the delete cell, so each page shows 20
        // emoticons in 3 rows of 7.
        EmoticonPanel basicEmoticonPanel = new EmoticonPanel(rootView.getContext(), 21);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        basicEmoticonPanel.setOnEmotionItemClickListener(new EmoticonPanel.OnEmoticonClickListener() {
            @Override
            public void onEmoticonClick(EmoticonItem emotionItem, boolean isDeleteText) {
                // The synthetic DEL event goes through the EditText's dispatch and reaches the
                // listener from setInputView, so the delete cell and the hardware key take the
                // same path.
                if (isDeleteText) {
                    //发送一个退格的事件
                    editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                } else {
                    //其他事件
                    markTextToEmoticonInput(emotionItem);
                }
            }
        });

        basicEmoticonPanel.showCurrentPage();
        rootView.addView(basicEmoticonPanel, layoutParams);
    }

    private void markTextToEmoticonInput(EmoticonItem emotionItem) {
        int curPos = editText.getSelectionStart();
        Editable editable = editText.getEditableText();
        // For example, a key of length 4 inserted at cursor 5 gives resultPos 9, which is just
        // past the inserted text.
        int resultPos = curPos + emotionItem.getKey().length();

        // A cursor at the very end, or a -1 start when there is no selection, goes to append. At
        // the end this has the same effect as an insert.
        if (curPos >= 0 && curPos < editable.length()) {
            editable.insert(curPos, emotionItem.getKey());
        } else {
            editable.append(emotionItem.getKey());
        }

        EmoticonParser.setEmoticonSpan(getContext(), editText, emotionItem, curPos, resultPos);

        // Keeps setSelection from getting an offset past the end of the text.
        if (resultPos <= editText.getEditableText().length()) {
            editText.setSelection(resultPos);
        }
    }

    private boolean deleteEmoticon() {
        Editable editable = editText.getText();
        if (editable == null || editable.length() <= 0) {
            return false;
        }
        String s = editable.toString();
        int index = editText.getSelectionStart();
        // Deletes from the start of the emoticon the text ends in up to a cursor past its start.
        // Returns false otherwise, so the key event (the delete cell sends one too) goes on to the
        // default handler, which deletes one character.
        final int lastOne = EmoticonParser.lastEmoticonIndex(s);
        if (lastOne >= 0 && lastOne >= 0 && lastOne < index) {
            editable.delete(lastOne, index);
            return true;
        }
        return false;
    }

}
