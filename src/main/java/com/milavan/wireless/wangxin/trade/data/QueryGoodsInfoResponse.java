/*
 * Response wrapper whose getData narrows the base type's result to QueryGoodsInfoResponseData,
 * which holds the parsed payload.
 */
package com.milavan.wireless.wangxin.trade.data;

import mtopsdk.mtop.domain.BaseOutDo;

public class QueryGoodsInfoResponse extends BaseOutDo {
    private QueryGoodsInfoResponseData data;
    
    @Override
    public QueryGoodsInfoResponseData getData() {
        return this.data;
    }

    public void setData(QueryGoodsInfoResponseData data) {
        this.data = data;
    }
}
