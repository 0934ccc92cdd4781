/*
 * Registered in FeatureRegistry, this creator decodes the album icon from resources and wraps it
 * in a new AlbumFeature on every call.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.milavan.wireless.wangxin.R;

public class AlbumFeatureCreator implements FeatureRegistry.FeatureCreator {
    @Override
    public FeatureItem createFeature(Activity activity) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.aliwx_reply_bar_album);
        return new AlbumFeature(bitmap);
    }
}
