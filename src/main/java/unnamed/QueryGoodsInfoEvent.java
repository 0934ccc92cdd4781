/*
 * Event that carries a success flag and, on success, the goods-info response data.
 */
package unnamed;

import com.milavan.wireless.wangxin.trade.data.QueryGoodsInfoResponseData;

public class QueryGoodsInfoEvent extends BaseEvent {
    public QueryGoodsInfoResponseData data;

    public QueryGoodsInfoEvent(boolean success) {
        super(success);
    }
}
