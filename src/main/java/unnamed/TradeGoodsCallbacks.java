/*
 * Holds the callback the goods presenter uses to deliver a queried goods list and its
 * seller-agreed flag, or to report that the query failed.
 */
package unnamed;

import com.milavan.wireless.wangxin.trade.data.TradeGoodInfo;

import java.util.ArrayList;

public class TradeGoodsCallbacks {

    public interface Callback {
        void updateDataSource(ArrayList<TradeGoodInfo> goodsInfo, boolean sellerAgreed);

        void queryGoodsInfoFailed();
    }

}
