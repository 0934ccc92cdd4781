/*
 * Static helpers for an EditText's soft keyboard: tell whether it is up, show or hide it, and
 * switch how the window reacts to it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

    /**
     * The keyboard is taken as shown when it covers more than a quarter of the screen below the
     * edit's window.
     */
    public static boolean isKeyBoardShow(Context context, EditText editText) {
        Rect visible = new Rect();
        // The visible display frame excludes the area the keyboard covers, so its bottom marks
        // where the covered part begins.
        editText.getRootView().getWindowVisibleDisplayFrame(visible);
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // Example: on a 2000 px screen, a frame bottom of 1200 leaves 800 px covered, which is
        // more than 500, so the keyboard counts as shown; a 100 px bar alone stays under the
        // threshold.
        return screenHeight - visible.bottom > screenHeight / 4;
    }

    public static void showKeyBoard(EditText editText) {
        // Focus comes first because showSoftInput acts on the view that currently has input focus.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyBoard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the edit's window token, so it has no effect while the edit is not attached to a
        // window.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * freeze: the window stops resizing for the keyboard (while a panel takes its place);
     * otherwise the window resizes with it again.
     */
    public static void setSoftInputAdjust(Activity activity, boolean freeze) {
        activity.getWindow().setSoftInputMode(freeze ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
