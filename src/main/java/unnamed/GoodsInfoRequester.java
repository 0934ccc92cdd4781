/*
 * A single shared instance that builds a goods-info request from the trade id, order code and mail
 * number and sends it through mMtopUtil under this class's request type. Replies come back as
 * event-bus events and are posted again as QueryGoodsInfoEvent: a success event carrying the
 * response data, or a failure event for errors of this request type.
 */
package unnamed;

import com.milavan.wireless.mvp.model.impl.mtop.common.ECNMtopRequestType;
import com.milavan.wireless.wangxin.trade.data.QueryGoodsInfoRequest;
import com.milavan.wireless.wangxin.trade.data.QueryGoodsInfoResponse;

public class GoodsInfoRequester extends BaseRequester {

    private static GoodsInfoRequester instance = null;

    private GoodsInfoRequester() {
        super();
    }

    /**
     * Synchronized lazy creation, so callers on different threads get the same instance.
     */
    public static synchronized GoodsInfoRequester getInstance() {
        if (instance == null) {
            instance = new GoodsInfoRequester();
        }
        return instance;
    }

    @Override
    protected int getRequestType() {
        // The enum ordinal is used both to tag the outgoing request and to pick out this
        // requester's errors in onEvent(MtopErrorEvent), so the two uses must stay the same.
        return ECNMtopRequestType.API_TRADE_GOODS_INFO.ordinal();
    }

    public void queryGoodsInfo(long tradeId, String orderCode, String mailNo) {
        QueryGoodsInfoRequest request = new QueryGoodsInfoRequest();
        request.setTradeId(tradeId);
        request.setOrderCode(orderCode);
        request.setMailNo(mailNo);
        mMtopUtil.request(request, getRequestType(), QueryGoodsInfoResponse.class);
    }

    /***************EventBus Receiver 处理mtop返回*************************/
    public void onEvent(QueryGoodsInfoResponse event) {
        // Every response that arrives is marked as a success; the presenter then checks that the
        // data is non-null.
        QueryGoodsInfoEvent event1 = new QueryGoodsInfoEvent(true);
        event1.data = event.getData();
        mEventBus.post(event1);
    }

    public void onEvent(MtopErrorEvent event) {
        // Errors that belong to other request types are ignored, so each requester only answers
        // for its own calls.
        if (event.getRequestType() == getRequestType()) {
            QueryGoodsInfoEvent event1 = new QueryGoodsInfoEvent(false);
            mEventBus.post(event1);
        }
    }

}
