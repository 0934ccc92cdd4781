/*
 * Converts dp and sp sizes to pixels for the current screen, and draws a row of page-indicator
 * dots into one bitmap.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class DisplayUtil {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel; for example,
        // 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * Page indicator: pageCount dots in a row, one dot's width apart, the dot of page (1-based)
     * drawn with the selected image and the others with the unselected one.
     */
    public static Bitmap drawNavigator(Context context, int pageCount, int page, int unselectedRes,
                                       int selectedRes) {
        Bitmap unselected = BitmapFactory.decodeResource(context.getResources(), unselectedRes);
        Bitmap selected = BitmapFactory.decodeResource(context.getResources(), selectedRes);
        int dotWidth = Math.max(unselected.getWidth(), selected.getWidth());
        int dotHeight = Math.max(unselected.getHeight(), selected.getHeight());
        // A pageCount of zero or less still draws one dot, so the bitmap never has zero width.
        int count = Math.max(pageCount, 1);
        // Dots sit in even slots with one-dot gaps; for example, 3 pages of 10 px dots give a
        // width of 50 with dots at x 0, 20 and 40. A smaller image is centred in its slot, and a
        // page outside 1..count leaves every dot unselected.
        Bitmap bitmap = Bitmap.createBitmap(dotWidth * (2 * count - 1), dotHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < count; i++) {
            Bitmap dot = (i == page - 1) ? selected : unselected;
            canvas.drawBitmap(dot, i * 2 * dotWidth + (dotWidth - dot.getWidth()) / 2f,
                    (dotHeight - dot.getHeight()) / 2f, null);
        }
        return bitmap;
    }
}
