/*
 * Sends goods-info queries through the shared GoodsInfoRequester and turns each
 * QueryGoodsInfoEvent that comes back into one callback call. A successful event that carries data
 * delivers the goods list and the seller-agreed flag; any other event reports failure.
 */
package unnamed;

import com.milavan.wireless.wangxin.trade.data.QueryGoodsInfoResponseData;
import com.milavan.wireless.wangxin.trade.data.TradeGoodInfo;

import java.util.ArrayList;

public class GoodsInfoPresenter extends BasePresenter {

    private GoodsInfoRequester requester = null;


    public GoodsInfoPresenter() {
        super();
        requester = GoodsInfoRequester.getInstance();
    }

    private TradeGoodsCallbacks.Callback callback;

    public void setCallback(TradeGoodsCallbacks.Callback callback) {
        this.callback = callback;
    }

    public void queryGoodsInfo(long tradeId, String orderCode, String mailNo) {
        requester.queryGoodsInfo(tradeId, orderCode, mailNo);
    }

    /**
     * The callback is used without a null check, so setCallback must be called before any event
     * can arrive. A successful response whose goodsInfos list is null is passed on as null.
     */
    public void onEvent(QueryGoodsInfoEvent event) {
        if (event != null && event.isSuccess() && event.data != null) {
            QueryGoodsInfoResponseData data = event.data;
            boolean sellerAgreed = data.sellerAgreed;
            ArrayList<TradeGoodInfo> goodsInfo = data.goodsInfos;
            callback.updateDataSource(goodsInfo, sellerAgreed);
        } else {
            callback.queryGoodsInfoFailed();
        }
    }

}
