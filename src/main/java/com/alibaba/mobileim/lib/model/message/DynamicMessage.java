/*
 * Abstract base for dynamic messages. It adds to Message the business fields that
 * IDynamicPackerMsg exposes (type, uuid, operation type, origin message id, title and business
 * account), kept in public fields behind plain getters and setters. Persisting them is left to
 * subclasses; AddDynamicMessage, for one, stores bizAccount inside its content JSON.
 */
package com.alibaba.mobileim.lib.model.message;

import android.database.Cursor;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.message.dynamic.IDynamicPackerMsg;

import java.io.Serializable;

public abstract class DynamicMessage extends Message implements IDynamicPackerMsg,Serializable  {

    /**
     * 业务类型
     */
    public String bizType;

    /**
     * 业务唯一id
     */
    public String bizUuid;

    /**
     * 操作类型
     */
    public String opType;

    /**
     * 初始消息id
     */
    public String originMsgId;

    /**
     * 消息标题
     */
    public String title;
    /**
     * 小旺的account
     */
    public String bizAccount = "111111";
    /**
     * Leaves the business fields null and bizAccount at its fixed non-empty default.
     */
    public DynamicMessage(){

    }

    /**
     * The cursor is read only by the base Message. None of the fields declared here are filled by
     * these constructors.
     */
    public DynamicMessage(Cursor cursor){
        super(cursor);
    }
    public DynamicMessage(Cursor cursor, EgoAccount egoAccount){
        super(cursor,egoAccount);
    }

    @Override
    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    @Override
    public void setBizUuid(String bizUuid) {
        this.bizUuid = bizUuid;
    }

    @Override
    public void setOpType(String opType) {
        this.opType = opType;
    }

    @Override
    public void setOriginMsgId(String originMsgId) {
        this.originMsgId = originMsgId;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getBizType() {
        return bizType;
    }

    @Override
    public String getBizUuid() {
        return bizUuid;
    }

    @Override
    public String getOpType() {
        return opType;
    }

    @Override
    public String getOriginMsgId() {
        return originMsgId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Non-null on a freshly built object. AddDynamicMessage's decoding may set it to an empty
     * string, which its inflate treats as having no account.
     */
    @Override
    public String getBizAccount() {
        return bizAccount;
    }

    @Override
    public void setBizAccount(String bizAccount) {
        this.bizAccount = bizAccount;
    }

    private void mockBizAccount(){
        double a = Math.random();
        if(a <= 0.5){
            bizAccount = "cnexampleuser1";
        }else{
            bizAccount = "cnexampleuser2";
        }
    }
}
