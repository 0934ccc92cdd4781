/*
 * Renders an image-and-text template message laid out horizontally, with the image on the left or
 * right. initView wires the stub's views, and bindModel acts only when the template is an
 * HImageTextMsg; other template types leave the views untouched. setImage chooses the side and
 * loads the URL. setTitle and setDescription then fill the text and restyle the title depending on
 * whether a description exists. Every branch sets visibility and text explicitly, because the
 * holder is reused across messages.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.graphics.Color;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.message.template.BaseTemplateMsg;
import com.alibaba.mobileim.gingko.model.message.template.HImageTextMsg;
import com.alibaba.mobileim.gingko.model.message.template.MultiTxt;
import com.alibaba.mobileim.gingko.model.message.template.SubItem;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.milavan.wireless.wangxin.R;

import unnamed.ImageLoader;
import unnamed.MessageSendContract;
import unnamed.SubItemStyleUtils;

public class TemplateHorizontalViewHolder extends StubViewHolder {

    private ImageView leftImage;
    private ImageView rightImage;
    private TextView titleTxt;
    private TextView descriptionTxt;

    public TemplateHorizontalViewHolder(View itemView, ViewDirection direction, MessageSendContract.Presenter sender) {
        super(itemView, direction, sender);
    }

    @Override
    void initView(View stubView) {
        leftImage = (ImageView) stubView.findViewById(R.id.share_left_img);
        rightImage = (ImageView) stubView.findViewById(R.id.share_right_img);
        titleTxt = (TextView) stubView.findViewById(R.id.title_text);
        descriptionTxt = (TextView) stubView.findViewById(R.id.description_text);
    }

    @Override
    int getStubLayoutId() {
        return R.layout.aliwx_template_horizontal_item;
    }

    @Override
    void bindModel(YWMessage message) {
        // The cast requires the message to be a TemplateMessage.
        BaseTemplateMsg baseMsg = ((TemplateMessage) message).getTemplateMsg();

        if (baseMsg instanceof HImageTextMsg) {
            HImageTextMsg msg = (HImageTextMsg) baseMsg;
            String imgAlign = msg.getImageAlign();
            setImage(msg.getImage(), imgAlign);
            setTitleAndDesc(msg.getMultitxt());
        }
    }

    private void setTitleAndDesc(MultiTxt multiText) {
        if (multiText != null) {
            SubItem titleItem = multiText.getTitle();
            SubItem descriptionItem = multiText.getDescription();

            // The description item is passed to setTitle too, because the title's styling depends
            // on whether a description exists.
            setTitle(titleItem, descriptionItem);
            setDescription(descriptionItem);
        } else {
            // With no multi-text, both lines are cleared and collapsed.
            titleTxt.setVisibility(View.GONE);
            titleTxt.setText("");
            descriptionTxt.setText("");
            descriptionTxt.setVisibility(View.GONE);
        }
    }

    private void setImage(SubItem imgItem, String imgAlign) {
        String imgUrl = null;

        if (imgItem != null) {
            imgUrl = imgItem.getUrl();
        }

        // Only the exact value "right" puts the image on the right; null or any other value uses
        // the left image.
        if ("right".equals(imgAlign)) {
            leftImage.setVisibility(View.GONE);
            rightImage.setVisibility(View.VISIBLE);
            // With a null URL, the chosen image view is still shown but nothing is loaded into it.
            if (imgUrl != null) {
                ImageLoader.getInstance().loadImage(rightImage, imgUrl);
            }
        } else {
            leftImage.setVisibility(View.VISIBLE);
            rightImage.setVisibility(View.GONE);
            if (imgUrl != null) {
                ImageLoader.getInstance().loadImage(leftImage, imgUrl);
            }
        }
    }

    private void setTitle(SubItem titleItem, SubItem descriptionItem) {
        if (titleItem != null) {
            titleTxt.setVisibility(View.VISIBLE);
            titleTxt.setText(titleItem.getLabel());
            SubItemStyleUtils.applySubItemStyle(titleItem, titleTxt);

            TextPaint paint = titleTxt.getPaint();

            // A title with no description is unbolded, allows up to 3 lines, uses 13 gray and
            // fills the height. With a description, it is bold, a single line, 15 black and wraps
            // its content. These calls come after applySubItemStyle, so they win for the
            // properties they set.
            if (descriptionItem == null) {
                paint.setFakeBoldText(false);
                titleTxt.setMaxLines(3);
                titleTxt.setTextColor(Color.parseColor("#666666"));
                // TextView.setTextSize(float) takes scaled pixels (sp), so 13 here means 13sp.
                titleTxt.setTextSize(13);
                titleTxt.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                paint.setFakeBoldText(true);
                titleTxt.setMaxLines(1);
                titleTxt.setTextColor(Color.BLACK);
                titleTxt.setTextSize(15);
                titleTxt.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        } else {
            // A missing title item leaves the title view visible but empty, whereas a missing
            // description is hidden.
            titleTxt.setVisibility(View.VISIBLE);
            titleTxt.setText("");
        }
    }

    private void setDescription(SubItem descriptionItem) {
        if (descriptionItem != null) {
            descriptionTxt.setVisibility(View.VISIBLE);
            descriptionTxt.setText(descriptionItem.getLabel());
            SubItemStyleUtils.applySubItemStyle(descriptionItem, descriptionTxt);
        } else {
            descriptionTxt.setText("");
            descriptionTxt.setVisibility(View.GONE);
        }
    }
}
