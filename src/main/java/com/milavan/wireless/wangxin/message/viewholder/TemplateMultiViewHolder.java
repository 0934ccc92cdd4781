/*
 * Renders a template message whose content is a MultiTextImageMsg. The layout has a header block
 * with a title, image, image description, description and up to four buttons, followed by a list
 * of horizontal image-and-text rows built at bind time. initView looks up the fixed header views,
 * and bindModel casts the message and passes only MultiTextImageMsg content to showFlowView.
 * showFlowView empties itemRoot, releasing its image bitmaps before removing the children. It then
 * fills the header through handleVImageView and appends one row per info entry through
 * handleHImageView. The header is arranged by its imageAlign value using RelativeLayout rules, and
 * setButtonLayout maps the header's button SubItems onto the four fixed buttons.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.message.template.BaseTemplateMsg;
import com.alibaba.mobileim.gingko.model.message.template.HImageTextMsg;
import com.alibaba.mobileim.gingko.model.message.template.MultiTextImageMsg;
import com.alibaba.mobileim.gingko.model.message.template.MultiTxt;
import com.alibaba.mobileim.gingko.model.message.template.SubItem;
import com.alibaba.mobileim.gingko.model.message.template.VImageTextMsg;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.milavan.wireless.wangxin.R;

import unnamed.ImageLoader;
import unnamed.MessageSendContract;
import unnamed.SubItemStyleUtils;

/**
 * View holder for the flow-style template layout. The fields keep the fixed header views, and
 * itemRoot is the container whose children are rebuilt on every bind.
 */
public class TemplateMultiViewHolder extends StubViewHolder {

    private View rightSpacer;
    /**
     * Container of the four buttons; it is hidden entirely when the header's button list is null,
     * empty or longer than four.
     */
    private View btnLayout;
    private View leftSpacer;
    private TextView verticalTxt;

    /**
     * Block holding the header image; its RelativeLayout rules are replaced on each bind with
     * "top", "center", "down", null or empty alignment, to move it above or below the texts.
     */
    private RelativeLayout shareFirstLayout;
    private TextView shareTitleTxt;
    private TextView shareDescTxt;
    private ImageView shareImageView;

    //更多按钮区
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;

    /**
     * Receives a divider and a row view for each horizontal entry that has text and an image;
     * emptied at the start of every showFlowView.
     */
    private LinearLayout itemRoot;
    /**
     * Taken from the item view and used to inflate rows, create dividers and compute dip2px sizes.
     */
    private Context mContext;
    public TemplateMultiViewHolder(View itemView, ViewDirection direction, MessageSendContract.Presenter presenter) {
        super(itemView, direction, presenter);
        mContext = itemView.getContext();
    }

    /**
     * Resolves the header views by id from the item view; every bind path writes to these fields,
     * so this has to run before bindModel.
     */
    @Override
    void initView(View itemView) {
        shareTitleTxt = (TextView) itemView.findViewById(R.id.flow_share_title);
        shareFirstLayout = (RelativeLayout) itemView.findViewById(R.id.flow_share_first_layout);
        shareImageView = (ImageView) itemView.findViewById(R.id.flow_share_img);
        shareDescTxt = (TextView) itemView.findViewById(R.id.flow_share_description);
        verticalTxt = (TextView) itemView.findViewById(R.id.flow_vertical_text);
        btnLayout = itemView.findViewById(R.id.flow_btn_layout);
        leftSpacer = itemView.findViewById(R.id.flow_leftSpacer);
        button1 = (Button) itemView.findViewById(R.id.flow_button1);
        button2 = (Button) itemView.findViewById(R.id.flow_button2);
        button3 = (Button) itemView.findViewById(R.id.flow_button3);
        button4 = (Button) itemView.findViewById(R.id.flow_button4);
        rightSpacer = itemView.findViewById(R.id.flow_rightSpacer);
        itemRoot = (LinearLayout) itemView.findViewById(R.id.child_item_root);
    }

    /**
     * Layout resource for this holder's stub content.
     */
    @Override
    int getStubLayoutId() {
        return R.layout.aliwx_template_flow_item;
    }
    /**
     * Casts to TemplateMessage without checking, so a message of another class throws
     * ClassCastException. Template content other than MultiTextImageMsg leaves every view as the
     * previous bind left it.
     */
    @Override
    void bindModel(YWMessage msg) {
        TemplateMessage templateMessage = (TemplateMessage) msg;
        BaseTemplateMsg baseTemplateMsg = templateMessage.getTemplateMsg();
        if (baseTemplateMsg instanceof MultiTextImageMsg){
            showFlowView((MultiTextImageMsg)baseTemplateMsg,msg);
        }
    }


    private void showFlowView(MultiTextImageMsg msg, YWMessage message) {
        // Bitmaps are cleared before removeAllViews because once the old rows are removed they can
        // no longer be reached through itemRoot.
        recycleImageView(itemRoot);
        itemRoot.removeAllViews();
        // The header goes into the fixed views rather than into itemRoot, so the clearing above
        // doesn't touch it.
        VImageTextMsg vImageTextMsg = msg.getHeader();
        handleVImageView(vImageTextMsg,message);
        HImageTextMsg[] hImageTextMsgs = msg.getInfo();
        // Rows are appended in array order. With three qualifying info entries, itemRoot ends up
        // with six children, a divider followed by its row each time.
        for (HImageTextMsg imageTextMsg : hImageTextMsgs) {
            handleHImageView(imageTextMsg,message);
        }
    }


    /**
     * Builds one row: a divider view and an inflated horizontal item, filled from the entry's
     * multitxt and image. The row is added only when both multitxt and image are non-null;
     * otherwise the inflated views are dropped and nothing appears for that entry.
     */
    private void handleHImageView(HImageTextMsg hImageTextMsg, YWMessage message) {
        View horizontalCursor = new View(mContext);
        horizontalCursor.setBackgroundColor(Color.parseColor("#dddddd"));
        // Inflated with itemRoot as the parent so layout params are resolved, but attachToRoot is
        // false, so it is attached later only if the image check passes.
        View horizonView = LayoutInflater.from(mContext).inflate(R.layout.aliwx_template_horizontal_item, itemRoot, false);
        TextView shareTitleTxt = (TextView) horizonView.findViewById(R.id.title_text);
        TextView shareDescTxt = (TextView) horizonView.findViewById(R.id.description_text);
        ImageView shareLeftImg = (ImageView) horizonView.findViewById(R.id.share_left_img);
        ImageView shareRightImg = (ImageView) horizonView.findViewById(R.id.share_right_img);
        MultiTxt multiTxt = hImageTextMsg.getMultitxt();
        if (multiTxt != null) {
            SubItem title = multiTxt.getTitle();
            SubItem description = multiTxt.getDescription();
            // Row title and description are shown whenever their SubItem exists, even with an
            // empty label; the header additionally requires a non-empty label.
            if (title != null){
                shareTitleTxt.setVisibility(View.VISIBLE);
                shareTitleTxt.setText(title.getLabel());
                SubItemStyleUtils.applySubItemStyle(title,shareTitleTxt);
            }else {
                shareTitleTxt.setVisibility(View.GONE);
            }
            if (description != null){
                shareDescTxt.setVisibility(View.VISIBLE);
                shareDescTxt.setText(description.getLabel());
                SubItemStyleUtils.applySubItemStyle(description,shareDescTxt);
            }else {
                shareDescTxt.setVisibility(View.GONE);
            }

            String imageAlign = hImageTextMsg.getImageAlign();
            SubItem image = hImageTextMsg.getImage();
            if (image != null) {
                String imgUrl = image.getUrl();
                // Only the exact lowercase "right" puts the image on the right. A null or empty
                // value, "Right", or any other value uses the left image view.
                if (!TextUtils.isEmpty(imageAlign) && "right".equals(imageAlign)) {
                    shareLeftImg.setVisibility(View.GONE);
                    shareRightImg.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().loadImage(shareRightImg, imgUrl);
                } else {
                    shareLeftImg.setVisibility(View.VISIBLE);
                    shareRightImg.setVisibility(View.GONE);
                    ImageLoader.getInstance().loadImage(shareLeftImg, imgUrl);
                }
                // The divider is MATCH_PARENT wide and 1 pixel tall and is added before its row,
                // so even the first row is separated from what is above it.
                itemRoot.addView(horizontalCursor, ViewGroup.LayoutParams.MATCH_PARENT,1);
                itemRoot.addView(horizonView);
            }
        }
    }

    /**
     * Fills the shared header views from the VImageTextMsg and then positions them by imageAlign.
     * Each text view is shown only when its SubItem exists and has a non-empty label, and is set
     * to GONE otherwise. The header block is made visible on every call.
     */
    private void handleVImageView(VImageTextMsg imageTextMsg, YWMessage message) {
        shareFirstLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams imgParams;
        RelativeLayout.LayoutParams titleParams;
        RelativeLayout.LayoutParams mutiParams;
        RelativeLayout.LayoutParams childParams;
        SubItem title = imageTextMsg.getTitle();
        if (title != null && !TextUtils.isEmpty(title.getLabel())) {
            shareTitleTxt.setVisibility(View.VISIBLE);
            shareTitleTxt.setText(title.getLabel());
            SubItemStyleUtils.applySubItemStyle(title,shareTitleTxt);
        } else {
            shareTitleTxt.setVisibility(View.GONE);
        }

        SubItem imageDescItem = imageTextMsg.getImageDescription();
        if (imageDescItem != null && !TextUtils.isEmpty(imageDescItem.getLabel())) {
            ViewGroup.LayoutParams shareDescParams;
            shareDescParams = shareDescTxt.getLayoutParams();
            // The image-description text gets a fixed size of dip2px(235) wide and dip2px(45)
            // tall, the same width as the header image below. White is set before
            // applySubItemStyle, so any colour the style applies takes precedence.
            shareDescParams.height = SubItemStyleUtils.dip2px(mContext, 45f);
            shareDescParams.width = SubItemStyleUtils.dip2px(mContext, 235f);
            shareDescTxt.setLayoutParams(shareDescParams);
            shareDescTxt.setTextColor(Color.WHITE);
            shareDescTxt.setVisibility(View.VISIBLE);
            shareDescTxt.setText(imageDescItem.getLabel());
            SubItemStyleUtils.applySubItemStyle(imageDescItem,shareDescTxt);
        } else {
            shareDescTxt.setVisibility(View.GONE);
        }

        SubItem desc = imageTextMsg.getDescription();
        if (desc != null && !TextUtils.isEmpty(desc.getLabel())) {
            verticalTxt.setVisibility(View.VISIBLE);
            verticalTxt.setText(desc.getLabel());
            SubItemStyleUtils.applySubItemStyle(desc,verticalTxt);
        } else {
            verticalTxt.setVisibility(View.GONE);
        }

        SubItem image = imageTextMsg.getImage();
        // An empty or null URL hides the image view. Otherwise the image view is sized to
        // dip2px(235) by dip2px(139) before the image is loaded.
        if (TextUtils.isEmpty(image.getUrl())) {
            shareImageView.setVisibility(View.GONE);
        } else {
            shareImageView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams imgLayoutParams = shareImageView.getLayoutParams();
            imgLayoutParams.height = SubItemStyleUtils.dip2px(mContext, 139f);
            imgLayoutParams.width = SubItemStyleUtils.dip2px(mContext, 235f);
            shareImageView.setLayoutParams(imgLayoutParams);
            ImageLoader.getInstance().loadImage(shareImageView, image.getUrl());
        }

        String imageAlign = imageTextMsg.getImageAlign();
        // Each branch builds fresh LayoutParams so that rules from an earlier bind with a
        // different alignment don't carry over. "top", in any letter case, stacks the image block,
        // then the title, the description and itemRoot, each with dip2px(10) margins on the top,
        // left and right.
        if (!TextUtils.isEmpty(imageAlign) && imageAlign.equalsIgnoreCase("top")) {
            imgParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imgParams.topMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            imgParams.rightMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            imgParams.leftMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            shareFirstLayout.setLayoutParams(imgParams);

            titleParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.BELOW, R.id.flow_share_first_layout);
            titleParams.topMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            titleParams.rightMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            titleParams.leftMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            shareTitleTxt.setLayoutParams(titleParams);

            mutiParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mutiParams.addRule(RelativeLayout.BELOW, R.id.flow_share_title);
            mutiParams.leftMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            mutiParams.rightMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            mutiParams.topMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            verticalTxt.setLayoutParams(mutiParams);

            childParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            childParams.addRule(RelativeLayout.BELOW, R.id.flow_vertical_text);
            itemRoot.setLayoutParams(childParams);
        } else if ((!TextUtils.isEmpty(imageAlign) && imageAlign.equalsIgnoreCase("center"))
                || TextUtils.isEmpty(imageAlign)) {//居中
            // Reached for "center" in any letter case, or for a null or empty imageAlign. The
            // order is the title at the parent top, then the image block, the description, and
            // itemRoot below the description.
            titleParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleParams.topMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            titleParams.leftMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            titleParams.rightMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            shareTitleTxt.setLayoutParams(titleParams);

            imgParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            imgParams.addRule(RelativeLayout.BELOW, R.id.flow_share_title);
            imgParams.topMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            imgParams.leftMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            imgParams.rightMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            shareFirstLayout.setLayoutParams(imgParams);

            mutiParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mutiParams.addRule(RelativeLayout.BELOW, R.id.flow_share_first_layout);
            mutiParams.leftMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            mutiParams.rightMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            mutiParams.topMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            verticalTxt.setLayoutParams(mutiParams);

            childParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            childParams.addRule(RelativeLayout.BELOW, R.id.flow_vertical_text);
            itemRoot.setLayoutParams(childParams);
        } else if (!TextUtils.isEmpty(imageAlign) && imageAlign.equalsIgnoreCase("down")){
            // "down" places the title first, then the description, then the image block, with
            // itemRoot below the image block instead of below the description. Here the image
            // block gets only a top margin. Any other imageAlign value matches no branch and keeps
            // the positions from the previous bind.
            titleParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleParams.topMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            titleParams.leftMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            titleParams.rightMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            shareTitleTxt.setLayoutParams(titleParams);

            mutiParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mutiParams.addRule(RelativeLayout.BELOW, R.id.flow_share_title);
            mutiParams.leftMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            mutiParams.rightMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            mutiParams.topMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            verticalTxt.setLayoutParams(mutiParams);

            imgParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            imgParams.addRule(RelativeLayout.BELOW, R.id.flow_vertical_text);
            imgParams.topMargin = SubItemStyleUtils.dip2px(mContext, 10f);
            shareFirstLayout.setLayoutParams(imgParams);

            childParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            childParams.addRule(RelativeLayout.BELOW, R.id.flow_share_first_layout);
            itemRoot.setLayoutParams(childParams);
        }
        //设置按钮
        SubItem[] buttons = imageTextMsg.getButtons();
        // Buttons are filled after positioning; this method never changes btnLayout's own layout
        // params.
        setButtonLayout(buttons);

    }


    /**
     * Maps up to four SubItems onto button1 to button4 in order. All four are hidden first so a
     * shorter list doesn't leave buttons showing from an earlier bind. With two items, button1 and
     * button2 are shown and the other two stay gone. A null list, an empty list, or one with five
     * or more items hides the whole bar.
     */
    private void setButtonLayout(SubItem[] sh) {
        Button[] buttons = new Button[]{button1, button2, button3, button4};
        if (sh != null && sh.length > 0 && sh.length <= buttons.length) {
            btnLayout.setVisibility(View.VISIBLE);
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
            button3.setVisibility(View.GONE);
            button4.setVisibility(View.GONE);
            for (int i = 0; i < sh.length; i++) {
                setButton(buttons[i], sh[i]);
            }
        } else {
            btnLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows one button with the item's label and a background chosen by the item's type.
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
        // Types outside 1 to 3, including 0, fall back to the grey background, the same as type 1.
        // Type 3 removes the background drawable entirely.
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
     * Walks the view tree depth-first, recursing into nested ViewGroups, and clears the bitmap of
     * each ImageView it finds. It doesn't remove or detach any view. Being static, it can be
     * called on any container.
     */
    public static void recycleImageView(ViewGroup rootView) {
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View childAt = rootView.getChildAt(i);
            if (childAt instanceof ViewGroup) {
                recycleImageView((ViewGroup) childAt);
            } else {
                if (childAt instanceof ImageView) {
                    ((ImageView) childAt).setImageBitmap(null);
                }
            }
        }
    }

}
