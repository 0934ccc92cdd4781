/*
 * Loads every image path and byte size from the media store during onCreate, builds the grid in
 * code, and sends each tap through onCellClick. That method maps grid positions to list indexes by
 * skipping the optional camera cell. The paths, sizes and selected lists share those indexes and
 * feed the adapter, which the click listener refreshes after each tap. Thumbnails are decoded on
 * one background thread and posted back through a main-looper handler, and the view's tag guards
 * against recycled cells. The camera's media URI is kept across recreation through the saved
 * state.
 */
package com.milavan.wireless.mvp.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milavan.wireless.mvp.activities.base.BaseFragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ImageCompressor;
import unnamed.Presenter;

/**
 * Picks images from the device's media store, newest first, shown as one flat grid. Extras:
 * show_camera (a first cell that takes a photo), selection_limit_count (with 1 a tap returns at
 * once, else taps toggle and a button returns), photo_file_size_limit (in MB; larger images
 * cannot be picked). Returns RESULT_OK with the chosen file paths as the String[] "all_path".
 */
public class ImageBucketActivity extends BaseFragmentActivity {
    private static final int REQUEST_CAMERA = 1;

    /**
     * Parallel to sizes: sizes.get(i) is the byte size of paths.get(i), newest first.
     */
    private final List<String> paths = new ArrayList<String>();
    private final List<Long> sizes = new ArrayList<Long>();
    /**
     * Chosen paths in tap order, which is also the order of the returned array.
     */
    private final ArrayList<String> selected = new ArrayList<String>();
    /**
     * A single worker, so thumbnails decode one at a time in request order; it is shut down in
     * onDestroy.
     */
    private final ExecutorService thumbnailExecutor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean showCamera;
    private int selectionLimit;
    private long sizeLimitBytes;
    private Button doneButton;
    /**
     * Media-store row created for the camera shot; it is saved in onSaveInstanceState so it
     * survives the activity being recreated while the camera is open.
     */
    private Uri photoUri;
    /**
     * A quarter of the screen width, matching the four grid columns; used for both cell layout and
     * thumbnail sampling.
     */
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored first, so a camera result delivered after recreation still finds its URI.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }
        showCamera = getIntent().getBooleanExtra("show_camera", false);
        // Values below 1 are raised to 1, so 0 or a negative count acts as single selection.
        selectionLimit = Math.max(1, getIntent().getIntExtra("selection_limit_count", 1));
        int sizeLimitMb = getIntent().getIntExtra("photo_file_size_limit", 0);
        // Multiplying as long avoids int overflow; e.g. 5 MB becomes 5,242,880 bytes, and 0 or
        // less means no limit.
        sizeLimitBytes = sizeLimitMb > 0 ? sizeLimitMb * 1024L * 1024L : Long.MAX_VALUE;
        cellSize = getResources().getDisplayMetrics().widthPixels / 4;
        // Fills paths and sizes before the adapter is created, since getCount reads them.
        loadImages();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final GridView grid = new GridView(this);
        grid.setNumColumns(4);
        final ImageAdapter adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCellClick(position);
                // Refreshes every cell so the dimming of selected images follows the change.
                adapter.notifyDataSetChanged();
            }
        });
        // Height 0 with weight 1 lets the grid fill the space above the done button.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The done button exists only in multi-select, so updateDoneButton checks it for null.
        if (selectionLimit > 1) {
            doneButton = new Button(this);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWith(selected);
                }
            });
            root.addView(doneButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            updateDoneButton();
        }
        setContentView(root);
    }

    private void loadImages() {
        // Asks only for the file path and size, newest first by DATE_ADDED.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows whose file is missing are skipped, so paths and sizes stay aligned with
                // each other but not with the cursor rows.
                if (path != null && new File(path).exists()) {
                    paths.add(path);
                    sizes.add(cursor.getLong(1));
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void onCellClick(int position) {
        if (showCamera && position == 0) {
            // An empty row is inserted first, so the camera app writes into a URI the media store
            // already knows; onActivityResult deletes it if the shot is cancelled.
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, REQUEST_CAMERA);
            return;
        }
        // With the camera cell present, grid position 1 is index 0 in paths.
        int index = showCamera ? position - 1 : position;
        String path = paths.get(index);
        // Tapping a chosen image deselects it; this runs before the size and count checks.
        if (selected.remove(path)) {
            updateDoneButton();
            return;
        }
        // The size limit applies only when selecting; e.g. with a 5 MB limit, a 6,000,000-byte
        // image is refused.
        if (sizes.get(index) > sizeLimitBytes) {
            // The message shows the limit in whole MB; with no limit this branch is never reached,
            // since no size exceeds Long.MAX_VALUE.
            Toast.makeText(this, "图片不能超过" + (sizeLimitBytes / 1024 / 1024) + "M", Toast.LENGTH_SHORT).show();
            return;
        }
        // Single selection returns at once with that one path.
        if (selectionLimit == 1) {
            selected.add(path);
            finishWith(selected);
            return;
        }
        // At the limit a new tap is refused; e.g. with limit 9 and 9 chosen, the toast shows and
        // nothing is added.
        if (selected.size() >= selectionLimit) {
            Toast.makeText(this, "最多选择" + selectionLimit + "张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        selected.add(path);
        updateDoneButton();
    }

    private void updateDoneButton() {
        if (doneButton != null) {
            // Shows the count over the limit, e.g. 完成(2/9); the button is disabled while nothing
            // is chosen, so it cannot return an empty result.
            doneButton.setText("完成(" + selected.size() + "/" + selectionLimit + ")");
            doneButton.setEnabled(!selected.isEmpty());
        }
    }

    private void finishWith(List<String> result) {
        Intent data = new Intent();
        data.putExtra("all_path", result.toArray(new String[result.size()]));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed shot removes the empty row inserted before the camera started.
        if (requestCode == REQUEST_CAMERA && resultCode != RESULT_OK && photoUri != null) {
            getContentResolver().delete(photoUri, null, null);
            photoUri = null;
        }
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && photoUri != null) {
            // The URI is turned into a file path; if that gives null, the activity stays open and
            // returns nothing.
            String path = ImageCompressor.getRealPathFromURI(this, photoUri);
            if (path != null) {
                ArrayList<String> result = new ArrayList<String>();
                result.add(path);
                finishWith(result);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the running decode and drops the queued ones.
        thumbnailExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public Presenter getPresenter() {
        // Returns null because this screen uses no presenter.
        return null;
    }

    /** Decodes a thumbnail of about one cell in size off the main thread. */
    private void loadThumbnail(final ImageView view, final String path) {
        // The tag records which path this view shows now; an older pending decode for a recycled
        // view finds a different tag and is dropped.
        view.setTag(path);
        // Clears the old image, so a recycled cell does not show the previous picture while
        // decoding.
        view.setImageDrawable(null);
        thumbnailExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = 1;
                // Doubles the sample size while both halved dimensions stay at least one cell.
                // E.g. 4000x3000 with a 270-pixel cell stops at 8 and decodes to 500x375; an
                // unreadable file leaves the size at 1.
                while (options.outWidth / (options.inSampleSize * 2) >= cellSize
                        && options.outHeight / (options.inSampleSize * 2) >= cellSize) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                // Null when the file cannot be decoded, which leaves the view empty.
                final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set only if the view still shows this path, since it may have been
                        // reused for another cell in the meantime.
                        if (path.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Grid adapter over paths, with the camera cell at position 0 when it is enabled.
     */
    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // e.g. 10 images with the camera cell give 11 cells.
            return paths.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return showCamera ? (position == 0 ? null : paths.get(position - 1)) : paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(cellSize, cellSize);
            if (showCamera && position == 0) {
                TextView camera = new TextView(ImageBucketActivity.this);
                camera.setText("拍照");
                camera.setGravity(Gravity.CENTER);
                camera.setLayoutParams(params);
                return camera;
            }
            // A recycled camera TextView is not an ImageView, so a new view is made in its place.
            ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ImageBucketActivity.this);
            image.setLayoutParams(params);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String path = (String) getItem(position);
            // Skips the reload when the recycled view already shows this path, e.g. on the
            // notifyDataSetChanged after a tap.
            if (!path.equals(image.getTag())) {
                loadThumbnail(image, path);
            }
            // Selected images are drawn at half opacity.
            image.setAlpha(selected.contains(path) ? 0.5f : 1f);
            return image;
        }
    }
}
