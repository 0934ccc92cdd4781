/*
 * Renders a cloud auto-reply template message as a stack of text lines, one per sub-item, inside a
 * bubble inflated from a stub layout. bindModel clears the container and rebuilds its children on
 * every bind, and setItemDetail styles each line by whether the item carries actions.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.message.template.BaseTemplateMsg;
import com.alibaba.mobileim.gingko.model.message.template.CloudAutoReplyTemplateMsg;
import com.alibaba.mobileim.gingko.model.message.template.SubItem;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.milavan.wireless.wangxin.R;

import java.util.ArrayList;

import unnamed.EmoticonParser;
import unnamed.MessageSendContract;
import unnamed.SubItemStyleUtils;

public class AutoReplyViewHolder extends StubViewHolder {
    private LinearLayout contentLayout;

    private Context context;

    public AutoReplyViewHolder(final View itemView, ViewDirection viewDirection, MessageSendContract.Presenter sender) {
        super(itemView, viewDirection, sender);
        context = itemView.getContext();
    }

    @Override
    void initView(View v) {
        contentLayout = v.findViewById(R.id.content_layout);
    }

    @Override
    int getStubLayoutId() {
        return R.layout.aliwx_template_cloud_auto_reply_item;
    }

    @Override
    void bindModel(YWMessage message) {
        // The casts assume a template message with an auto-reply body; any other type throws
        // ClassCastException here.
        TemplateMessage templateMessage = (TemplateMessage) message;
        BaseTemplateMsg templateBody = templateMessage.getTemplateMsg();
        contentLayout.setBackgroundResource(R.drawable.aliwx_weitao_msg_bg);
        ArrayList<SubItem> items = ((CloudAutoReplyTemplateMsg) templateBody).getItems();
        // A recycled row still holds the previous message's lines, so they are removed before new
        // ones are added; padding is zeroed so the item margins alone set the spacing.
        contentLayout.removeAllViews();
        contentLayout.setPadding(0, 0, 0, 0);
        for (SubItem item : items) {
            TextView item_view = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are converted from dp: 10 on each side and 15 below every line, including
            // the last.
            params.leftMargin = SubItemStyleUtils.dip2px(context, 10);
            params.rightMargin = SubItemStyleUtils.dip2px(context, 10);
            params.bottomMargin = SubItemStyleUtils.dip2px(context, 15);
            setItemDetail(item, item_view);
            contentLayout.addView(item_view, params);
        }
    }

    private void setItemDetail(final SubItem item, TextView item_view) {
        // A null item or a label that parses to empty text leaves the TextView blank, but it is
        // still added to the layout.
        if (item != null) {
            int singleLineDefaultSize = (int) context.getResources().getDimension(
                    R.dimen.aliwx_smily_column_width);
            // Emoticon codes in the label are turned into displayable text before the emptiness
            // check.
            CharSequence result = EmoticonParser.parser(context, item.getLabel());

            if (!TextUtils.isEmpty(result)) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(result);

                item_view.setTextSize(15);
                // Items with no action array, or an empty one, read as plain black text; any
                // action switches the line to the fixed link color.
                if (item.getAction() == null || item.getAction().length <= 0) {
                    item_view.setTextColor(Color.BLACK);
                } else {
                    item_view.setTextColor(Color.parseColor("#0F93FF"));
                }


                item_view.setText(ssb);

                item_view.setVisibility(View.VISIBLE);
            }
        }
    }
}
