/*
 * Helpers that convert dip values to pixels and style a TextView from a SubItem's color string and
 * attribute string.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import com.alibaba.mobileim.gingko.model.message.template.SubItem;

public class SubItemStyleUtils {

    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
        // example, 10 dip at density 1.5 gives 15.0 + 0.5 = 15.5, which becomes 15.
        return (int) (dipValue * scale + 0.5f);
    }

    public static void applySubItemStyle(SubItem subItem, TextView tv) {
        if (subItem != null) {
            String color = subItem.getColor();
            if (!TextUtils.isEmpty(color)) {
                try {
                    // If the color string cannot be parsed, the exception is printed and the text
                    // keeps its current color.
                    int cl = Color.parseColor(color);
                    tv.setTextColor(cl);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            String attr = subItem.getAttr();
            if (!TextUtils.isEmpty(attr)) {
                // Any attribute string that contains an upper-case S turns on strike-through.
                // Paint.setFlags replaces the whole flag set with this single flag.
                if (attr.contains("S")) {
                    Paint paint = tv.getPaint();
                    paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
        }
    }
}
