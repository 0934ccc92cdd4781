/*
 * Parsed payload: the list of goods plus whether the seller agreed.
 */
package com.milavan.wireless.wangxin.trade.data;

import java.util.ArrayList;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class QueryGoodsInfoResponseData implements IMTOPDataObject{
    public boolean sellerAgreed;
    public ArrayList<TradeGoodInfo> goodsInfos;
}
