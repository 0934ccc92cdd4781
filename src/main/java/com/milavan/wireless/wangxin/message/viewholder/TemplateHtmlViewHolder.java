/*
 * Renders a template message whose tmp field holds JSON with a "text" key containing HTML. The
 * HTML becomes a Spanned through Html.fromHtml. For each image, the ImageGetter returns an empty
 * LevelListDrawable at once and loads the real bitmap in the background. When a bitmap arrives, it
 * is added as level 1 at half its pixel size, and the text is set again so the TextView lays out
 * with the image. An empty tmp, an empty text or an exception while building the span shows an
 * error string with the template id.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.milavan.wireless.adapter.img.ILoadCallback;
import com.milavan.wireless.wangxin.R;

import unnamed.AppLogger;
import unnamed.ImageLoader;
import unnamed.MessageSendContract;

public class TemplateHtmlViewHolder extends StubViewHolder {

    private ProgressBar progressBar;
    private TextView content;
    /**
     * Cached in the constructor so the image callback can reach resources to wrap loaded bitmaps.
     */
    private Context context;

    public TemplateHtmlViewHolder(View itemView, ViewDirection direction, MessageSendContract.Presenter sender) {
        super(itemView, direction, sender);
        this.context = itemView.getContext();
    }

    @Override
    void initView(View stubView) {
        progressBar = (ProgressBar) stubView.findViewById(R.id.plugin_msg_loading);
        content = (TextView) stubView.findViewById(R.id.txt_content);
        // LinkMovementMethod makes links in the rendered HTML clickable.
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    int getStubLayoutId() {
        return R.layout.aliwx_template_html_item;
    }

    @Override
    void bindModel(YWMessage message) {
        TemplateMessage tMsg = (TemplateMessage) message;
        String tmparam = tMsg.getTmp();
        if (TextUtils.isEmpty(tmparam)) {
            error(tMsg);
        } else {

            JSONObject obj = JSON.parseObject(tmparam);
            // Only the "text" key of the tmp JSON is used.
            String text = obj.getString("text");

            if (TextUtils.isEmpty(text)) {
                error(tMsg);
            } else {
                try {
                    Spanned span = Html.fromHtml(text, new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String s) {
                            // This placeholder is returned at once; it has nothing at level 0, so
                            // it draws nothing until a bitmap is added.
                            final LevelListDrawable drawable = new LevelListDrawable();

                            ImageLoader.getInstance().loadImage(s, new ILoadCallback() {
                                @Override
                                public void onCompleted(Bitmap bitmap, String url) {
                                    BitmapDrawable source = new BitmapDrawable(context.getResources(), bitmap);
                                    drawable.addLevel(1, 1, source);
                                    // Bounds are half the bitmap's pixel size, e.g. a 400x300
                                    // bitmap is drawn at 200x150.
                                    drawable.setBounds(0, 0, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                                    drawable.setLevel(1);
                                    // Setting the same text again makes the TextView lay out with
                                    // the new drawable bounds.
                                    content.setText(content.getText());
                                }

                                @Override
                                public void onFailed(Throwable throwable) {

                                }
                            });
                            return drawable;
                        }
                    }, null);
                    content.setText(span);
                } catch (Throwable th) {
                    AppLogger.e("WangXin", "bind html view holder error", th);
                    error(tMsg);
                }
            }
        }
    }

    private void error(TemplateMessage tMsg) {
        // The template id is formatted into the error resource string.
        String errorMsg = String.format(content.getResources().getString(R.string.aliwx_template_error), tMsg.getTmpid());
        content.setText(errorMsg);
    }
}
