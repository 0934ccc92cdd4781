/*
 * Renders a message whose body is a JSON label config as a card with a time, title, description,
 * optional note and a row of action buttons. The constructor looks up the card's views once, and
 * bindData refills them for each message. The body is parsed with fastjson into LabelConfig, and
 * each action becomes a button. A button either routes to an in-app page with refund extras or
 * opens an order URL through an ACTION_VIEW intent. An empty body, or any exception while parsing
 * or building buttons, hides the whole card.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.commonlibrary.router.Router;
import com.milavan.wireless.utils.AppUtils;
import com.milavan.wireless.utils.DateUtils;
import com.milavan.wireless.wangxin.R;
import com.milavan.wireless.wangxin.message.config.LabelConfig;

import java.util.Date;
import java.util.List;

import unnamed.ClickTracker;

public class NavigateViewHolder extends MessageViewHolder {

    private TextView messageTime;
    private ViewGroup navRootView;
    private TextView refundTitleView;
    private TextView refundDescView;
    private TextView refundNoteView;
    private LinearLayout actionRootView;

    /**
     * The refund views are searched inside the navigator container, not the whole item, so the
     * casts assume the layout nests them there. The title and note get bold from the paint's
     * fake-bold flag rather than from a bold typeface.
     */
    public NavigateViewHolder(View itemView) {
        super(itemView);

        messageTime = (TextView) itemView.findViewById(R.id.time_text);
        messageTime.setVisibility(View.VISIBLE);

        navRootView = (ViewGroup) itemView.findViewById(R.id.sys_navigator);
        refundTitleView = (TextView) navRootView.findViewById(R.id.wx_refund_title);
        refundTitleView.getPaint().setFakeBoldText(true);
        refundDescView = (TextView) navRootView.findViewById(R.id.wx_refund_desc);
        refundNoteView = (TextView) navRootView.findViewById(R.id.wx_refund_note);
        refundNoteView.getPaint().setFakeBoldText(true);
        actionRootView = (LinearLayout) navRootView.findViewById(R.id.wx_refund_actions);
        navRootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void init() {

    }

    @Override
    public void bindData(String msg, YWMessage ywMessage) {
        // The time is set before the body is read, so it still shows when the card ends up hidden.
        messageTime.setText(DateUtils.formatMonthDayTime(new Date(ywMessage.getTimeInMillisecond())));
        String configJson = ywMessage.getMessageBody().getContent();

        if (!TextUtils.isEmpty(configJson)) {
            try {
                final LabelConfig configData = JSON.parseObject(configJson, LabelConfig.class);
                // Visibility is set back here because an earlier bind of this holder may have
                // hidden the card.
                navRootView.setVisibility(View.VISIBLE);
                final String title = configData.title;
                refundTitleView.setText(title);
                String desc = configData.content;
                refundDescView.setText(desc);
                String note = configData.note;

                // A null or empty note is hidden rather than left blank, so a note from an earlier
                // bind can't stay on screen.
                if (TextUtils.isEmpty(note)) {
                    refundNoteView.setVisibility(View.GONE);
                } else {
                    refundNoteView.setVisibility(View.VISIBLE);
                    refundNoteView.setText(note);
                }

                List<LabelConfig.Action> actions = configData.actions;
                // Clears buttons from an earlier bind; without this they would pile up on each
                // call.
                actionRootView.removeAllViews();

                if (actions != null && actions.size() > 0) {

                    for (final LabelConfig.Action action : actions) {
                        // an invalid action stops adding the remaining buttons
                        if (action == null || TextUtils.isEmpty(action.actionId)) return;

                        // The button is inflated against the container without being attached, so
                        // it gets the container's layout params. It is added only by a case that
                        // accepts it, so an unrecognised actionId leaves it unused.
                        Button btn = (Button) LayoutInflater.from(navRootView.getContext())
                                .inflate(R.layout.wx_msg_label_item_button, actionRootView, false);
                        btn.setText(action.button);

                        switch (action.actionId) {
                            case "postOrder":

                                // The bundle is built at bind time and captured by the listener.
                                // All three keys are always put; when param is null, each one
                                // holds null.
                                final Bundle extras = new Bundle();

                                String refundId = null;
                                String sellerId = null;
                                String refundSource = null;

                                if (configData.param != null) {
                                    refundId = configData.param.get("refundId");
                                    sellerId = configData.param.get("sellerId");
                                    refundSource = configData.param.get("refundSource");
                                }
                                extras.putString("refundId", refundId);
                                extras.putString("sellerId", sellerId);
                                extras.putString("refundSource", refundSource);

                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!TextUtils.isEmpty(action.statistic)) {
                                            ClickTracker.ctrlClick(action.statistic);
                                        }

                                        // Opens action.url through the router with request code 1
                                        // and the refund extras.
                                        Router.from(navRootView.getContext())
                                                .forResult(1)
                                                .withExtras(extras)
                                                .toUri(action.url);
                                    }
                                });

                                actionRootView.addView(btn);
                                break;
                            case "applyRefund":

                                // With no param, or an empty tradeId, this action adds no button,
                                // but the loop moves on to the next action.
                                if (configData.param == null) break;

                                final String tradeId = configData.param.get("tradeId");

                                if (TextUtils.isEmpty(tradeId)) break;

                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!TextUtils.isEmpty(action.statistic)) {
                                            ClickTracker.ctrlClick(action.statistic);
                                        }

                                        // For a tradeId of 123, the link is action.url followed by
                                        // ?orderId=123.
                                        String url = action.url + "?orderId=" + tradeId;
                                        // If that app package isn't installed, a fixed web
                                        // order-detail page with the same orderId is opened
                                        // instead.
                                        if (!AppUtils.isAppAvilible(v.getContext(), "com.taobao.taobao")) {
                                            url = "http://h5.m.taobao.com/awp/mtb/odetail.htm?orderId=" + tradeId;
                                        }
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        i.putExtra("sellerId", tradeId);
                                        v.getContext().startActivity(i);
                                    }
                                });

                                // A gray background and gray text set this button apart from the
                                // default button style used by postOrder.
                                btn.setBackgroundResource(R.drawable.wx_msg_label_btn_gray_bg);
                                btn.setTextColor(Color.parseColor("#999999"));

                                actionRootView.addView(btn);
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                // Buttons added before the exception stay in the container, but they aren't seen
                // because the whole card is hidden.
                Log.e("WangXin", "Invalid config data.");
                navRootView.setVisibility(View.GONE);
            }

        } else {
            navRootView.setVisibility(View.GONE);
        }
    }
}
