/*
 * Shows an image chat message as a fixed-size thumbnail, a third of the screen wide, that opens
 * the full image in a gallery route when tapped. The side-specific init methods inflate the stub,
 * drop the bubble background and size the view. bindModel then resets the view, shows a
 * placeholder and loads the thumbnail asynchronously through ImageLoader. The view's tag carries
 * the hash of the requested URL, so a load that finishes after the row was rebound is discarded.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.commonlibrary.router.Router;
import com.milavan.wireless.adapter.img.ILoadCallback;
import com.milavan.wireless.wangxin.R;

import unnamed.AppLogger;
import unnamed.ImageLoader;
import unnamed.MessageSendContract;

public class ImageViewHolder extends UserViewHolder {
    private ImageView imageView;
    private View layout;
    private final ViewDirection currentDirection;
    private final WidthHeightRatio ratio;
    private int viewWidth;

    public ImageViewHolder(View itemView, ViewDirection direction, WidthHeightRatio ratio, MessageSendContract.Presenter sender) {
        super(itemView, direction, sender);
        this.currentDirection = direction;
        // Width is fixed once per holder: a 1080 px wide screen gives 360 px.
        this.viewWidth = itemView.getResources().getDisplayMetrics().widthPixels / 3;
        // A null ratio falls back to equal width and height.
        this.ratio = ratio == null ? WidthHeightRatio.WIDTH_EQUALITY_HEIGHT : ratio;
    }

    @Override
    void initLeftView(View v) {
        layout = v.findViewById(R.id.left_content_layout);
        ViewStub viewStub = v.findViewById(R.id.left_image_stub);
        imageView = (ImageView) viewStub.inflate();
        // Left rows align the picture to the start edge; right rows align it to the end edge.
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        layout.setBackground(null);
        setImageViewLayout();
    }

    @Override
    void initRightView(View v) {
        layout = v.findViewById(R.id.right_content_layout);
        ViewStub viewStub = v.findViewById(R.id.right_image_stub);
        imageView = (ImageView) viewStub.inflate();
        imageView.setScaleType(ImageView.ScaleType.FIT_END);
        layout.setBackground(null);
        setImageViewLayout();

    }

    private void setImageViewLayout() {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = viewWidth;
        // Height is the width divided by the ratio value, truncated; a value of 1.5 would turn 360
        // px wide into 240 px high.
        layoutParams.height = (int) (viewWidth / ratio.getValue());
        imageView.setLayoutParams(layoutParams);
    }

    private void setDefaultImage(){
        setResourceImage(currentDirection == ViewDirection.Left ? R.drawable.aliwx_default_photo : R.drawable.aliwx_default_photo_right);
    }

    private void setFailImage(){
        setResourceImage(currentDirection == ViewDirection.Left ? R.drawable.aliwx_fail_photo_left : R.drawable.aliwx_fail_photo_right);
    }

    private void setResourceImage(int resId) {
        imageView.setImageResource(resId);
    }

    @Override
    void bindModel(YWMessage message) {
        // The previous message's tap action is cleared first, so the early returns leave the image
        // untappable.
        imageView.setOnClickListener(null);
        if (!(message.getMessageBody() instanceof YWImageMessageBody)){
            setFailImage();
            return;
        }
        setDefaultImage();
        final YWImageMessageBody messageBody = (YWImageMessageBody) message.getMessageBody();
        String content = messageBody.getContent(YWEnum.ShowImageResolutionType.THUMNAIL_IMAGE);
        AppLogger.d("IMAGE_SIZE", message.getMsgId() + " width:" + messageBody.getWidth() + " height:" + messageBody.getHeight());
        // Without a thumbnail location there is nothing to load, so the failure picture replaces
        // the placeholder.
        if (TextUtils.isEmpty(content)){
            setFailImage();
            return;
        }
        // Absolute local paths are turned into file URIs so the image loader and the gallery can
        // read them.
        if (content.startsWith("/")) {
            content = "file://" + content;
        }

        String originalUrl = messageBody.getContent(YWEnum.ShowImageResolutionType.ORIGINAL_IMAGE);
        if(originalUrl.startsWith("/")){
            originalUrl = "file://" + originalUrl;
        }

        final String finalOrigin = originalUrl;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The gallery receives the original-resolution location under the image_url extra,
                // not the thumbnail.
                Bundle extras = new Bundle();
                extras.putString("image_url", finalOrigin);
                Router.from(v.getContext()).withExtras(extras).toUri("guoguo://go/im_gallery");
            }
        });
        // The tag is set before the load starts, so even a callback that runs immediately finds
        // the expected hash.
        final int expectedTag = content.hashCode();
        imageView.setTag(expectedTag);
        ImageLoader.getInstance().loadImage(content, new ILoadCallback() {
            @Override
            public void onCompleted(final Bitmap bitmap, String url) {
                if(url.hashCode() == (Integer)imageView.getTag()){//防止快速滑动的过程中出现串图
                    // The bitmap is applied through post, which runs it on the view's UI thread.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }

            @Override
            public void onFailed(Throwable e) {
                // Failure is checked against the tag, like the success path.
                if (expectedTag == (Integer) imageView.getTag()) {
                    setFailImage();
                }
            }
        });
    }

}
