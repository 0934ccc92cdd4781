/*
 * Request body for the goods-info query, keyed by waybill number, order code and trade id. Besides
 * those three parameters it carries the API name and version. It also holds flags saying whether
 * the call needs an ecode and a session, each exposed through a getter and setter.
 */
package com.milavan.wireless.wangxin.trade.data;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class QueryGoodsInfoRequest implements IMTOPDataObject {

    /**
     * These defaults name the query endpoint and its version; both can be replaced through the
     * setters.
     */
    private String API_NAME = "mtop.nbpickup.packagelinkupservice.querygoodsinfos";

    private String VERSION = "1.0";

    private boolean NEED_ECODE = true;

    private boolean NEED_SESSION = true;

    // 运单ID
    private String mailNo = null;
    // 订单ID
    private String orderCode = null;
    // 交易ID
    private long tradeId = 0;

    public String getAPI_NAME(){ 
        return API_NAME; 
    }

    public void setAPI_NAME(String aPI_NAME) {
        this.API_NAME = aPI_NAME;
    }
     
    public String getVERSION(){ 
        return VERSION; 
    }

    public void setVERSION(String vERSION) {
        this.VERSION = vERSION;
    }
     
    public boolean isNEED_ECODE(){ 
        return NEED_ECODE; 
    }

    public void setNEED_ECODE(boolean nEED_ECODE) {
        this.NEED_ECODE = nEED_ECODE;
    }
     
    public boolean isNEED_SESSION(){ 
        return NEED_SESSION; 
    }

    public void setNEED_SESSION(boolean nEED_SESSION) {
        this.NEED_SESSION = nEED_SESSION;
    }

    public String getMailNo() {
        return mailNo;
    }

    public void setMailNo(String mailNo) {
        this.mailNo = mailNo;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public long getTradeId() {
        return tradeId;
    }

    public void setTradeId(long tradeId) {
        this.tradeId = tradeId;
    }
}
