/*
 * Offers a single-image picker as a feature item. launch opens ImageBucketActivity for one image,
 * using the feature id as the request code. handleResult turns the first returned path into an
 * image message, with width, height and MIME type taken from the Options that
 * ImageCompressor.readBounds fills.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.milavan.wireless.mvp.activities.ImageBucketActivity;

public class AlbumFeature extends FeatureItem implements ResultHandler {
    public AlbumFeature(Bitmap icon) {
        super(1, icon, "图 片");
    }

    @Override
    public void launch(Fragment fragment, View view) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("bucket_mode", false);
        bundle.putBoolean("show_camera", true);
        bundle.putInt("selection_limit_count", 1);
        bundle.putInt("photo_file_size_limit", 8);

        Intent intent = new Intent(fragment.getContext(), ImageBucketActivity.class);
        intent.putExtras(bundle);
        // getId() (1 for this feature) is also the request code, so the returned result can be
        // matched back to this item by its id.
        fragment.startActivityForResult(intent, getId());
    }

    @Override
    public void handleResult(Context context, Intent data, MessageSendContract.Presenter presenter) {
        if (data != null) {
            String[] paths = data.getStringArrayExtra("all_path");

            // A null or empty path array means nothing was picked, and no message is sent.
            if (paths == null || paths.length <= 0) {
                return;
            }

            // An exception from parsing the path or reading its bounds is caught below and only
            // logged, so a failed pick sends nothing.
            try {
                Uri uri = Uri.parse(paths[0]);
                BitmapFactory.Options opt = ImageCompressor.readBounds(context, uri);
                int width = opt.outWidth;
                int height = opt.outHeight;
                String type = opt.outMimeType;

                presenter.sendImageMessage(uri.getPath(), width, height, type);
            } catch (Exception ex) {
                Log.d("WangXin", "Failed to parse selected image path - " + paths[0]);
            }
        }
    }
}
