/*
 * Fetches bitmaps off the main thread and hands them back on it. The ImageView overload records
 * the URL last requested per view. When a load finishes, it applies the bitmap only if that view
 * still wants that URL, so a reused view is not overwritten by a stale load. The callback overload
 * checks BitmapCache first and answers synchronously on a hit. On a miss, a pool thread decodes
 * the image, caches a success, and posts the bitmap or the error through the main-thread handler.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.milavan.wireless.adapter.img.ILoadCallback;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads images by URL (http(s), file:// or a plain file path) on worker threads, keeps the last
 * 40 in BitmapCache, and delivers them on the main thread: into an ImageView (the view shows the
 * URL it was last asked for) or to an ILoadCallback.
 */
public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();
    /**
     * At most three loads run at once, and further ones wait in the pool's queue; two requests for
     * the same uncached URL each decode it.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient httpClient = new OkHttpClient();
    /** The URL each view was last asked to show; touched on the main thread only. */
    private final Map<ImageView, String> requested = new WeakHashMap<ImageView, String>();

    public static ImageLoader getInstance() {
        return instance;
    }

    /**
     * An empty URL leaves the view as it is; a failed load too.
     */
    public void loadImage(final ImageView imageView, final String url) {
        // Recorded before the empty check, so an empty URL still cancels any earlier pending load
        // for this view.
        requested.put(imageView, url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        loadImage(url, new ILoadCallback() {
            @Override
            public void onCompleted(Bitmap bitmap, String loadedUrl) {
                // Compares against the view's latest request: if the view was rebound to another
                // URL in the meantime, this bitmap is dropped.
                if (loadedUrl.equals(requested.get(imageView))) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                AppLogger.w("ImageLoader", "load " + url + " failed: " + throwable);
            }
        });
    }

    public void loadImage(final String url, final ILoadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onFailed(new IOException("empty image url"));
            return;
        }
        // A cache hit calls back on the caller's own thread without posting, so the callback is
        // not always asynchronous.
        Bitmap cached = BitmapCache.getInstance().getBitmap(url);
        if (cached != null) {
            callback.onCompleted(cached, url);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                // Catching Throwable means even an OutOfMemoryError while decoding reaches
                // onFailed instead of ending the task silently.
                try {
                    bitmap = decode(url);
                } catch (Throwable t) {
                    error = t;
                }
                final Bitmap result = bitmap;
                // A null bitmap with no exception, meaning data that does not decode, becomes an
                // IOException, so onFailed always receives a non-null cause.
                final Throwable failure = result == null && error == null ? new IOException("cannot decode " + url) : error;
                if (result != null) {
                    // Cached on the worker thread before posting, so a request that arrives
                    // meanwhile can already hit the cache.
                    BitmapCache.getInstance().putBitmap(url, result);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onCompleted(result, url);
                        } else {
                            callback.onFailed(failure);
                        }
                    }
                });
            }
        });
    }

    private Bitmap decode(String url) throws IOException {
        if (url.startsWith("file://")) {
            return BitmapFactory.decodeFile(url.substring("file://".length()));
        }
        if (url.startsWith("/")) {
            return BitmapFactory.decodeFile(url);
        }
        // Anything that is not a file is fetched with OkHttp; execute blocks this pool thread
        // until the response arrives.
        Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("download " + url + " failed: " + response);
        }
        // bytes() reads the whole body into memory before decoding.
        byte[] body = response.body().bytes();
        return BitmapFactory.decodeByteArray(body, 0, body.length);
    }
}
