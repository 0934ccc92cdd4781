/*
 * Registered in FeatureRegistry, this creator decodes the camera icon and returns a new
 * CameraFeature with id 2, which launch also uses as its request code.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.milavan.wireless.wangxin.R;

public class CameraFeatureCreator implements FeatureRegistry.FeatureCreator {
    @Override
    public FeatureItem createFeature(Activity activity) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.aliwx_reply_bar_camera);
        return new CameraFeature(2, bitmap, "拍 照");
    }
}
