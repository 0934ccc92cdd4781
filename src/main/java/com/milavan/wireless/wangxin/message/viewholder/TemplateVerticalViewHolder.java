/*
 * Renders a template message whose content is a VImageTextMsg as a single vertical card: a title,
 * image, image description, description text and up to four buttons. bindModel fills each piece
 * through its own setter, then rearranges the title, image block, text and button bar with new
 * RelativeLayout rules according to imageAlign. initView has to resolve the views first, since
 * every setter writes to those fields. Content of any other template type leaves the views
 * unchanged.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.message.template.BaseTemplateMsg;
import com.alibaba.mobileim.gingko.model.message.template.SubItem;
import com.alibaba.mobileim.gingko.model.message.template.VImageTextMsg;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.milavan.wireless.wangxin.R;

import unnamed.ImageLoader;
import unnamed.MessageSendContract;
import unnamed.SubItemStyleUtils;

/**
 * Holder for the single-card template layout. Unlike the flow holder, it creates no child views at
 * bind time and only toggles and repositions the fixed ones.
 */
public class TemplateVerticalViewHolder extends StubViewHolder {
    private TextView shareTitleTxt;
    /**
     * Block holding the image; it is moved above or below the texts according to imageAlign.
     */
    private RelativeLayout shareFirstLayout;
    private ImageView shareImageView;
    private TextView shareImageDescTxt;
    private TextView shareTextTxt;
    //更多按钮区
    private View buttonLayout;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Context context;

    public TemplateVerticalViewHolder(View itemView, ViewDirection direction,MessageSendContract.Presenter presenter) {
        super(itemView, direction,presenter);
        context = itemView.getContext();
    }

    @Override
    int getStubLayoutId() {
        return R.layout.aliwx_template_vertical_item;
    }

    /**
     * Looks up every view by id from the item view; the setters and layout rules used in bindModel
     * depend on these fields.
     */
    @Override
    void initView(View itemView) {
        shareTitleTxt = (TextView) itemView.findViewById(R.id.share_title);
        shareFirstLayout = (RelativeLayout) itemView.findViewById(R.id.vertical_share_first_layout);
        shareImageView = (ImageView) itemView.findViewById(R.id.share_img);
        shareImageDescTxt = (TextView) itemView.findViewById(R.id.share_img_description);
        shareTextTxt = (TextView) itemView.findViewById(R.id.share_text);
        buttonLayout = itemView.findViewById(R.id.btn_layout);
        button1 = (Button) itemView.findViewById(R.id.button1);
        button2 = (Button) itemView.findViewById(R.id.button2);
        button3 = (Button) itemView.findViewById(R.id.button3);
        button4 = (Button) itemView.findViewById(R.id.button4);
    }

    /**
     * Casts to TemplateMessage without checking. The setters run before the alignment rules, and
     * each setter touches only its own views, so their order among themselves has no effect.
     */
    @Override
    void bindModel(YWMessage msg){
        TemplateMessage templateMessage = (TemplateMessage) msg;
        BaseTemplateMsg baseTemplateMsg = templateMessage.getTemplateMsg();
        if (baseTemplateMsg instanceof VImageTextMsg){
            VImageTextMsg vImageTextMsg = (VImageTextMsg)baseTemplateMsg;
            setTitle(vImageTextMsg.getTitle());
            setDesc(vImageTextMsg.getDescription());
            setImageDesc(vImageTextMsg.getImageDescription());
            setImage(vImageTextMsg.getImage());
            setButtonLayout(vImageTextMsg.getButtons());
            String imageAlign = vImageTextMsg.getImageAlign();
            RelativeLayout.LayoutParams imgParams;
            RelativeLayout.LayoutParams titleParams;
            RelativeLayout.LayoutParams mutiParams;
            RelativeLayout.LayoutParams childParams;
            // "top", in any letter case: the image block sits at the parent top, the title below
            // it, the text below the title, and the button bar below the text. Each has a
            // dip2px(10) top margin only, with no side margins, unlike the flow header.
            if (!TextUtils.isEmpty(imageAlign) && imageAlign.equalsIgnoreCase("top")) {
                imgParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                imgParams.topMargin = SubItemStyleUtils.dip2px(context, 10f);
                shareFirstLayout.setLayoutParams(imgParams);

                titleParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                titleParams.addRule(RelativeLayout.BELOW, R.id.vertical_share_first_layout);
                titleParams.topMargin = SubItemStyleUtils.dip2px(context, 10f);
                shareTitleTxt.setLayoutParams(titleParams);

                mutiParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mutiParams.addRule(RelativeLayout.BELOW, R.id.share_title);
                mutiParams.topMargin = SubItemStyleUtils.dip2px(context, 10f);
                shareTextTxt.setLayoutParams(mutiParams);

                childParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                childParams.addRule(RelativeLayout.BELOW, R.id.share_text);
                childParams.topMargin = SubItemStyleUtils.dip2px(context, 10f);
                buttonLayout.setLayoutParams(childParams);
            } else if (!TextUtils.isEmpty(imageAlign) && imageAlign.equalsIgnoreCase("down")) {
                // "down", in any letter case: the title comes first, then the text, then the image
                // block, with the button bar below the image block instead of below the text.
                titleParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                titleParams.topMargin = SubItemStyleUtils.dip2px(context, 10f);
                shareTitleTxt.setLayoutParams(titleParams);

                mutiParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mutiParams.addRule(RelativeLayout.BELOW, R.id.share_title);
                mutiParams.topMargin = SubItemStyleUtils.dip2px(context, 10f);
                shareTextTxt.setLayoutParams(mutiParams);

                imgParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                imgParams.addRule(RelativeLayout.BELOW, R.id.share_text);
                imgParams.topMargin = SubItemStyleUtils.dip2px(context, 10f);
                shareFirstLayout.setLayoutParams(imgParams);

                childParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                childParams.topMargin = SubItemStyleUtils.dip2px(context, 10f);
                childParams.addRule(RelativeLayout.BELOW, R.id.vertical_share_first_layout);
                buttonLayout.setLayoutParams(childParams);
            } else {//居中
                // Every other value lands here, including null, empty and "center": the title,
                // then the image block, the text, and the button bar below the text. So every bind
                // sets all four positions.
                titleParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                titleParams.topMargin = SubItemStyleUtils.dip2px(context, 10f);
                shareTitleTxt.setLayoutParams(titleParams);

                imgParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                imgParams.addRule(RelativeLayout.BELOW, R.id.share_title);
                imgParams.topMargin = SubItemStyleUtils.dip2px(context, 10f);
                shareFirstLayout.setLayoutParams(imgParams);

                mutiParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mutiParams.addRule(RelativeLayout.BELOW, R.id.vertical_share_first_layout);
                mutiParams.topMargin = SubItemStyleUtils.dip2px(context, 10f);
                shareTextTxt.setLayoutParams(mutiParams);

                childParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                childParams.addRule(RelativeLayout.BELOW, R.id.share_text);
                childParams.topMargin = SubItemStyleUtils.dip2px(context, 10f);
                buttonLayout.setLayoutParams(childParams);
            }

        }

    }


    /**
     * Same mapping as the flow holder: hide all four buttons, then show the first sh.length in
     * order. For example, three items show button1 to button3. A null list, an empty list, or more
     * than four items hides the whole bar.
     */
    private void setButtonLayout(SubItem[] sh) {
        Button[] buttons = new Button[]{button1, button2, button3, button4};
        if (sh != null && sh.length > 0 && sh.length <= buttons.length) {
            buttonLayout.setVisibility(View.VISIBLE);
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
            button3.setVisibility(View.GONE);
            button4.setVisibility(View.GONE);
            for (int i = 0; i < sh.length; i++) {
                setButton(buttons[i], sh[i]);
            }
        } else {
            buttonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the button with the item's label, then picks its background from the item's type.
     */
    private void setButton(Button button, SubItem item) {
        button.setVisibility(View.VISIBLE);
        button.setText(item.getLabel());
        setButtonBackground(button, item.getType());
    }

    /**
     * 设置按钮背景
     *
     * @param type 2，蓝色样式，１灰色样式,3 无背景
     */
    private void setButtonBackground(Button button, int type) {
        // Any type other than 1, 2 or 3 falls back to the grey style, the same as type 1; type 3
        // clears the background drawable.
        if (type == 1) {
            button.setBackgroundResource(R.drawable.aliwx_common_grey_btn_bg);
        } else if (type == 2) {
            button.setBackgroundResource(R.drawable.aliwx_common_blue_btn_bg);
        } else if (type == 3) {
            button.setBackgroundDrawable(null);
        } else {
            button.setBackgroundResource(R.drawable.aliwx_common_grey_btn_bg);
        }
    }

    /**
     * A null or empty URL hides the image view. Otherwise the image view is sized to dip2px(235)
     * by dip2px(139) and the URL is handed to ImageLoader.
     */
    private void setImage(SubItem image) {
        if (TextUtils.isEmpty(image.getUrl())) {
            shareImageView.setVisibility(View.GONE);
        } else {
            shareImageView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams shareImgParams = shareImageView.getLayoutParams();
            shareImgParams.height = SubItemStyleUtils.dip2px(context, 139f);
            shareImgParams.width = SubItemStyleUtils.dip2px(context, 235f);
            shareImageView.setLayoutParams(shareImgParams);
            ImageLoader.getInstance().loadImage(shareImageView, image.getUrl());
        }
    }

    /**
     * Shows the image description only when it has a non-empty label, sized dip2px(235) by
     * dip2px(45). No SubItem style or colour is applied to it, unlike the title and text.
     */
    private void setImageDesc(SubItem imageDescItem) {
        if (imageDescItem != null && !TextUtils.isEmpty(imageDescItem.getLabel())) {
            String imageDesc = imageDescItem.getLabel();
            shareImageDescTxt.setText(imageDesc);
            shareImageDescTxt.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams shareDescParams = shareImageDescTxt.getLayoutParams();
            shareDescParams.height = SubItemStyleUtils.dip2px(context, 45f);
            shareDescParams.width = SubItemStyleUtils.dip2px(context, 235f);
            shareImageDescTxt.setLayoutParams(shareDescParams);
        } else {
            shareImageDescTxt.setVisibility(View.GONE);
        }
    }

    /**
     * The title is shown only for a non-null SubItem with a non-empty label, and is styled after
     * its text is set.
     */
    private void setTitle(SubItem title) {
        if (title != null && !TextUtils.isEmpty(title.getLabel())) {
            shareTitleTxt.setVisibility(View.VISIBLE);
            shareTitleTxt.setText(title.getLabel());
            SubItemStyleUtils.applySubItemStyle(title, shareTitleTxt);
        } else {
            shareTitleTxt.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the description into shareTextTxt, which the alignment rules place through
     * R.id.share_text; a null or blank description hides it.
     */
    private void setDesc(SubItem desc) {
        if (desc != null && !TextUtils.isEmpty(desc.getLabel())) {
            shareTextTxt.setVisibility(View.VISIBLE);
            shareTextTxt.setText(desc.getLabel());
            SubItemStyleUtils.applySubItemStyle(desc, shareTextTxt);
        } else {
            shareTextTxt.setVisibility(View.GONE);
        }
    }
}
