/*
 * Shows a goods card for a message whose body content is an item id: picture, title, prices,
 * freight, and either buy and share controls or an off-shelf notice. bindModel shows cached item
 * info at once. Otherwise it paints an empty placeholder and asks the shared ItemInfoLoader to
 * fetch the info, applying the result only if the row still shows the same message id. showProduct
 * writes the item id into view tags, and the two click listeners read those tags back to open the
 * item page or send its link as a text message.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.commonlibrary.router.Router;
import com.milavan.wireless.wangxin.R;

import unnamed.ContactInfo2;
import unnamed.ImageLoader;
import unnamed.ItemInfoLoader;
import unnamed.MessageSendContract;

public class GoodsTradefocusViewHolder extends StubViewHolder {
    /**
     * Single shared placeholder shown while info loads or after a fetch fails; showProduct only
     * reads it.
     */
    private static final ContactInfo2 EMPTY_GOODS = new ContactInfo2();
    /**
     * 左侧的商品图片
     */
    public ImageView leftHeadPic;
    /**
     * 商品信息的整个view
     */
    public RelativeLayout focusGoodsItemLayout;
    /**
     * 商品标题
     */
    public TextView goodsDetailItemTitle;
    /**
     * 商品现在的价格
     */
    public TextView goodsDetailNowPrice;
    /**
     * 商品之前的价格
     */
    public TextView goodsDetailOriginPrice;

    public View goodsDetailOriginPriceLabel;

    public TextView goodsDetailFreight;
    /**
     * 购买按钮
     */
    public TextView goodsBuy;

    public TextView goodsSendUrl;
    /**
     * 宝贝已经下架
     */
    public TextView goodsOffView;
    /**
     * 立即购买和宝贝已下架整个view
     */
    public LinearLayout operationLayout;
    private Context context;

    private MessageSendContract.Presenter sender;

    /**
     * Id of the message currently bound; the async callbacks compare against it to drop results
     * for a row that has since been rebound.
     */
    private long boundMsgId;

    public GoodsTradefocusViewHolder(final View itemView, ViewDirection viewDirection, MessageSendContract.Presenter sender) {
        super(itemView, viewDirection, sender);
        context = itemView.getContext();
        this.sender = sender;
    }

    @Override
    void initView(View v) {
        findViews(v);
    }

    @Override
    int getStubLayoutId() {
        return R.layout.aliwx_chatting_detail_item_focus_item;
    }

    private void findViews(final View itemView) {
        focusGoodsItemLayout = itemView.findViewById(R.id.focus_goods_item_layout);
        leftHeadPic = itemView.findViewById(R.id.focus_goods_detail_item_pic);
        goodsDetailItemTitle = itemView.findViewById(R.id.focus_goods_detail_item_title);
        goodsDetailNowPrice = itemView.findViewById(R.id.focus_goods_detail_now_price);
        goodsDetailOriginPrice = itemView.findViewById(R.id.focus_goods_origin_price);
        goodsDetailOriginPriceLabel = itemView.findViewById(R.id.focus_goods_origin_price_label);
        goodsDetailFreight = itemView.findViewById(R.id.focus_goods_freight);
        operationLayout = itemView.findViewById(R.id.operation_layout);
        goodsBuy = itemView.findViewById(R.id.focus_goods_detail_buy);
        goodsSendUrl = itemView.findViewById(R.id.focus_goods_send_url);
        goodsOffView = itemView.findViewById(R.id.focus_goods_detail_off);
        // Card and buy button share one listener, which reads the item id stored under the
        // focus_goods_item_layout tag key; the buy button's "buy" tag sits under a different key
        // and is not read by that listener.
        focusGoodsItemLayout.setOnClickListener(goodsTradeClickListener);
        goodsBuy
                .setOnClickListener(goodsTradeClickListener);
        goodsBuy.setTag(R.id.focus_goods_detail_buy, "buy");
        goodsSendUrl.setOnClickListener(sendUrlClickListener);
    }


    @Override
    void bindModel(YWMessage message) {
        long msgId = message.getMsgId();
        boundMsgId = msgId;
        final String itemId = message.getMessageBody().getContent();
        final String itemUrl = ItemInfoLoader.getInstance().buildItemUrl(itemId);
        // The cache is keyed by message id, while the fetch also needs the item id to query.
        if (ItemInfoLoader.getInstance().hasInfo(msgId)) {
            showProduct(ItemInfoLoader.getInstance().getInfo(message.getMsgId()), itemUrl);
        } else {
            showProduct(EMPTY_GOODS, itemUrl);
            ItemInfoLoader.getInstance().fetchInfo(msgId, itemId,
                    new ItemInfoLoader.ItemInfoCallback() {
                        @Override
                        public void onInfoLoaded(long msgId, ContactInfo2 info) {
                            // Ignores info that arrives after the holder was rebound to another
                            // message.
                            if (msgId == boundMsgId) {
                                showProduct(info, itemUrl);
                            }
                        }

                        @Override
                        public void onInfoFailed(long msgId) {
                            // Failure is checked against the message id, so a late failure
                            // leaves a rebound row untouched.
                            if (msgId == boundMsgId) {
                                showProduct(EMPTY_GOODS, itemUrl);
                            }
                        }
                    });
        }
    }

    View.OnClickListener sendUrlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The plain tag holds the item id that showProduct sets when the item is online. An
            // empty or missing id sends nothing; otherwise the id is appended to a fixed item-page
            // address and sent through the presenter.
            String url = (String) v.getTag();
            if (!TextUtils.isEmpty(url)) {
                String itemUrl = "https://item.taobao.com/item.htm?id=" + url;
                sender.sendTextMessage(itemUrl);
            }
        }
    };

    View.OnClickListener goodsTradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null or non-String tag makes the click do nothing; otherwise the loader turns the
            // id into a URL and the router opens it.
            Object tag = v.getTag(R.id.focus_goods_item_layout);
            if (tag != null && tag instanceof String) {
                String itemUrl = ItemInfoLoader.getInstance().buildItemUrl((String) tag);
                Router.from(v.getContext()).toUri(itemUrl);
            }
        }
    };


    private void showProduct(ContactInfo2 goodInfo, String url) {
        focusGoodsItemLayout.setTag(R.id.focus_goods_item_layout, goodInfo.getItemId());
        // Online 1 shows buy and share and stores the id they read; 0 shows the off-shelf notice;
        // any other value leaves these three views as the previous bind left them.
        if (goodInfo.getOnline() == 1) {
            goodsSendUrl.setVisibility(View.VISIBLE);
            goodsBuy.setVisibility(View.VISIBLE);
            goodsOffView.setVisibility(View.GONE);
            goodsBuy.setTag(R.id.focus_goods_item_layout, goodInfo.getItemId());
            goodsSendUrl.setTag(goodInfo.getItemId());
            goodsSendUrl.setTag(R.id.focus_goods_send_url, true);
        } else if (goodInfo.getOnline() == 0) {
            goodsBuy.setVisibility(View.GONE);
            goodsSendUrl.setVisibility(View.GONE);
            goodsOffView.setVisibility(View.VISIBLE);
        }
        goodsDetailItemTitle.setText(goodInfo.getName());
        goodsDetailOriginPrice.setText(formatRMB(goodInfo.getPricing()));
        goodsDetailOriginPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG |
                Paint.ANTI_ALIAS_FLAG);
        // The original price and its label are hidden on every bind, so only the current price and
        // freight are visible.
        goodsDetailOriginPrice.setVisibility(View.GONE);
        goodsDetailOriginPriceLabel.setVisibility(View.GONE);
        goodsDetailNowPrice.setText(formatRMB(goodInfo.getFormattedPrice()));
        goodsDetailFreight.setText(formatRMB(goodInfo.getPostFee()));
        // With no thumbnail URL the picture is not reloaded, so a recycled row keeps its previous
        // image.
        if (!TextUtils.isEmpty(goodInfo.getThumbnailUrl())) {
            ImageLoader.getInstance().loadImage(leftHeadPic, goodInfo.getThumbnailUrl());
        }
    }

    private String formatRMB(String rmb) {
        // Inserts the value into the currency format string taken from resources.
        return String.format(context.getResources().getString(R.string.aliwx_rmb_character), rmb);
    }
}
