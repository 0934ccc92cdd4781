/*
 * Captures a photo with the camera. launch reserves an empty image entry in MediaStore and asks
 * the camera to write to its URI. handleResult sends that image with its dimensions and MIME type,
 * and discardPhoto removes the entry. photoUri carries the state between these calls, so the other
 * two methods act only after launch has set it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;

public class CameraFeature extends FeatureItem implements ResultHandler {
    /**
     * Set by launch and cleared only by discardPhoto.
     */
    private Uri photoUri;

    public CameraFeature(int id, Bitmap icon, String label, int order) {
        super(id, icon, label, order);
    }

    public CameraFeature(int id, Bitmap icon, String label) {
        super(id, icon, label);
    }

    @Override
    public void launch(Fragment fragment, View anchorView) {
        ContentValues values = new ContentValues();

        // An empty ContentValues yields an entry with default columns. Because its URI is passed
        // as EXTRA_OUTPUT, the camera writes the photo there.
        photoUri = fragment.getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        fragment.startActivityForResult(cameraIntent, getId());
    }

    @Override
    public void handleResult(Context context, Intent data, MessageSendContract.Presenter presenter) {
        // The result Intent is not read, because the image is taken from photoUri.
        if (photoUri != null) {
            BitmapFactory.Options opt = ImageCompressor.readBounds(context, photoUri);
            int width = opt.outWidth;
            int height = opt.outHeight;
            String type = opt.outMimeType;

            // The content URI is turned into a file path before the message is sent.
            presenter.sendImageMessage(ImageCompressor.getRealPathFromURI(context, photoUri), width, height, type);
        }
    }

    /** Deletes the empty MediaStore entry made at launch when no photo was taken. */
    public void discardPhoto(Context context) {
        if (photoUri != null) {
            context.getContentResolver().delete(photoUri, null, null);
            photoUri = null;
        }
    }
}
