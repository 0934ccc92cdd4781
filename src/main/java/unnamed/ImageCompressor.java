package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and shrinks images given by a file path, file:// or content:// URI.
 */
public class ImageCompressor {

    /**
     * Size and MIME type of the image, without decoding its pixels; outWidth is 0 or less when the
     * image cannot be read.
     */
    public static BitmapFactory.Options readBounds(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decode only fills outWidth, outHeight and outMimeType and
        // returns no bitmap; on a read failure the fields keep their defaults.
        decode(context, uri, options);
        return options;
    }

    /**
     * The file path behind the URI: the path of a file URI, else the media store's DATA column.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty result gives null; the finally closes the cursor on every path, including
            // an exception from getString.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes the image scaled down to fit maxWidth x maxHeight (never up) as a JPEG file in the
     * cache directory; null when it cannot be read or written.
     */
    public static File compress(Context context, Uri uri, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = readBounds(context, uri);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving would still reach the target in both
        // dimensions. Example: 4000x3000 to 1000x1000: at 2 the sizes are 2000x1500, which still
        // fit; at 4 they would be 1000x750, and 750 < 1000. So inSampleSize stays 2 and the decode
        // comes out near 2000x1500.
        while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth
                && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) {
            return null;
        }
        // Continuing the example, min(1000/2000, 1000/1500) = 0.5, giving 1000x750; a bitmap
        // already inside the box gets scale 1 and is kept as decoded.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            // Math.max(1, ...) keeps a very thin image from rounding to a zero side, which
            // createScaledBitmap rejects.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        FileOutputStream out = null;
        try {
            File dir = new File(context.getCacheDir(), "image_compress");
            // The result of mkdirs is not checked; if the directory cannot be made, createTempFile
            // throws and the IOException branch returns null.
            dir.mkdirs();
            // createTempFile always makes a new, uniquely named file, so repeated calls do not
            // overwrite each other's output.
            File file = File.createTempFile("img_" + maxWidth + "_", ".jpg", dir);
            out = new FileOutputStream(file);
            // JPEG at quality 90; null when Bitmap.compress reports failure.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? file : null;
        } catch (IOException e) {
            AppLogger.e("ImageCompressor", "compress " + uri + " failed", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    ? context.getContentResolver().openInputStream(uri)
                    : new FileInputStream(uri.getPath());
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            AppLogger.e("ImageCompressor", "read " + uri + " failed", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
