/*
 * Shows one image full-screen from the "image_url" intent extra, closing at once when that extra
 * is empty or missing. The image loader delivers the bitmap through a callback. The view is only
 * updated when the callback's URL hash matches the tag stored before loading.
 */
package com.milavan.wireless.wangxin.message;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.milavan.wireless.adapter.img.ILoadCallback;
import com.milavan.wireless.mvp.activities.base.BaseFragmentActivity;
import com.milavan.wireless.wangxin.R;

import unnamed.ImageLoader;
import unnamed.Presenter;

/**
 * 图片展现类
 * <p/>
 */
public class IMImageGalleryActivity extends BaseFragmentActivity {

    private ImageView imageView;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guoguo_wangxin_activity_image_gallery);
        imageView = (ImageView) findViewById(R.id.imageView);
        // The activity reads this extra once; it has no other source for the image.
        url = getIntent().getStringExtra("image_url");
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            bindData(url);
        }
    }

    private void bindData(final String url) {
        // The URL's hash is stored as a tag so the callback can confirm that the delivered bitmap
        // belongs to the URL this view asked for.
        imageView.setTag(url.hashCode());
        ImageLoader.getInstance().loadImage(url, new ILoadCallback() {
            @Override
            public void onCompleted(final Bitmap bitmap, String url) {
                // A hash mismatch means the result is for another URL, so the bitmap is dropped.
                if (url.hashCode() == ((Integer) imageView.getTag())) {
                    // The callback may arrive off the main thread, so setting the bitmap is posted
                    // to the view's thread.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }

            @Override
            public void onFailed(Throwable throwable) {

            }
        });
    }

    @Override
    public Presenter getPresenter() {
        return null;
    }
}
