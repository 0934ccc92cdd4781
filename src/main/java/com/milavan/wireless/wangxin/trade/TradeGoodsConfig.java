/*
 * Serializable holder for an item's id, URL, name and description.
 */
package com.milavan.wireless.wangxin.trade;

import java.io.Serializable;

public class TradeGoodsConfig implements Serializable {
    public int itemId;
    public String url;
    public String itemName;
    public String itemDesc;

}
