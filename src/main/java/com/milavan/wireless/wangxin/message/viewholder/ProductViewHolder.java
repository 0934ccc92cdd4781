/*
 * Shows a message that carries a product link either as a product card (image, title, price) or as
 * plain link text. The side-specific init methods inflate the card layout into container, so they
 * must run before any bind. bindModel stores the message id, shows cached info from
 * TradeGoodsLoader at once, or shows the raw link and starts a fetch keyed by the message id. The
 * fetch callbacks compare that id with boundMsgId, so results for a message no longer bound to
 * this recycled holder are dropped. showProduct and showProductUrl each set every card view's
 * visibility, so either one fully overrides the other.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.anyimageview.AnyImageView;
import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.commonlibrary.router.Router;
import com.milavan.wireless.utils.DensityUtil;
import com.milavan.wireless.wangxin.R;
import com.milavan.wireless.wangxin.trade.data.TradeGoodInfo;

import unnamed.ImageLoader;
import unnamed.MessageSendContract;
import unnamed.TaobaoItemUrlMatcher;
import unnamed.TradeGoodsLoader;

public class ProductViewHolder extends TextViewHolder {

    private AnyImageView productImageView;

    private TextView productTitle;

    private TextView productPrice;

    private View productPriceLabel;

    private View container;

    /**
     * Id of the message currently bound; the async loader callbacks check it before touching
     * views.
     */
    private long boundMsgId;

    public ProductViewHolder(View itemView, ViewDirection direction, MessageSendContract.Presenter sender) {
        super(itemView, direction, sender);
    }


    private void initView(View itemView, int viewStubId) {
        // A ViewStub can be inflated only once, so this runs once per holder, from one of the side
        // init methods.
        container = ((ViewStub) itemView.findViewById(viewStubId)).inflate();
        container.setClickable(true);
        productImageView = (AnyImageView) container.findViewById(R.id.product_image);
        productTitle = (TextView) container.findViewById(R.id.product_title);
        productPrice = (TextView) container.findViewById(R.id.product_price);
        productPriceLabel = container.findViewById(R.id.product_price_label);
    }

    @Override
    void initLeftView(View itemView) {
        super.initLeftView(itemView);
        initView(itemView, R.id.left_product_stub);
    }

    @Override
    void initRightView(View itemView) {
        super.initRightView(itemView);
        initView(itemView, R.id.right_product_stub);
        container.setBackgroundResource(R.drawable.product_view_right);
        // The cast requires the card's parent layout to be a RelativeLayout.
        RelativeLayout.LayoutParams originParams = (RelativeLayout.LayoutParams) container.getLayoutParams();

        // Converts 5dp to pixels, e.g. 10px at density 2.0, and applies it to all four margins of
        // the right-side card.
        int offset = DensityUtil.dp2px(itemView.getContext(), 5);
        originParams.topMargin = offset;
        originParams.bottomMargin = offset;
        originParams.rightMargin = offset;
        originParams.leftMargin = offset;

        container.setLayoutParams(originParams);
    }

    @Override
    void bindModel(final YWMessage message) {
        super.bindModel(message);
        boundMsgId = message.getMsgId();
        // Cached info is shown immediately with no fetch.
        if (TradeGoodsLoader.getInstance().hasInfo(message.getMsgId())) {
            showProduct(TradeGoodsLoader.getInstance().getInfo(message.getMsgId()), message.getContent());
        } else {
            // The link text is shown while the fetch runs, so the bubble is never blank.
            showProductUrl(message.getContent());
            // The item id extracted from the link is sent along with the message id, which keys
            // the result.
            String itemId = TaobaoItemUrlMatcher.getInstance().extractItemId(message.getContent());
            TradeGoodsLoader.getInstance().fetchInfo(message.getMsgId(), itemId, new TradeGoodsLoader.TradeGoodsCallback() {
                @Override
                public void onInfoLoaded(long id, TradeGoodInfo info) {
                    // Example: the holder is bound to message 7, then rebound to 9 before 7's
                    // fetch returns; the callback's id 7 is not 9, so it is ignored.
                    if (id == boundMsgId) {
                        showProduct(info, message.getContent());
                    }
                }

                @Override
                public void onInfoFailed(long id) {
                    if (id == boundMsgId) {
                        showProductUrl(message.getContent());
                    }
                }
            });
        }
    }

    private void showProduct(TradeGoodInfo info, final String url) {
        mMsgContent.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);

        productImageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(productImageView, info.goodUrl);

        productTitle.setVisibility(View.VISIBLE);
        productTitle.setText(info.goodName);

        productPrice.setVisibility(View.VISIBLE);
        productPrice.setText(info.goodPrice);

        productPriceLabel.setVisibility(View.VISIBLE);

        // A click opens the original message content through Router, not any URL from the loaded
        // info.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Router.from(v.getContext()).toUri(url);
            }
        });
    }

    private void showProductUrl(String url) {
        mMsgContent.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        mMsgContent.setText(url);

        // INVISIBLE keeps the image's space in the layout, while title and price collapse with
        // GONE.
        productImageView.setVisibility(View.INVISIBLE);

        productTitle.setVisibility(View.GONE);
        productPrice.setVisibility(View.GONE);
        productPriceLabel.setVisibility(View.GONE);
        // Removes a listener left by an earlier showProduct, so tapping the plain link does
        // nothing.
        container.setOnClickListener(null);

    }
}
