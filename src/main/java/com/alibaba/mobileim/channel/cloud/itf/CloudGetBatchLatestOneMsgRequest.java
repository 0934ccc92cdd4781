/*
 * Builds a cloud request whose cids field lists the given ids, each mapped through
 * AccountUtils.hupanIdToTbId and then Base64Util.fetchEcodeLongUserId.
 */
package com.alibaba.mobileim.channel.cloud.itf;

import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wxlib.util.Base64Util;

import java.util.List;

import org.json.JSONArray;

/**
 * 批量获取指定cid列表的最新一条消息
 */
public class CloudGetBatchLatestOneMsgRequest extends CloudBaseRequest {
    
    public void addCids(List<String> cids){
        // Null or empty input leaves the request without a cids field.
        if(cids==null || cids.isEmpty()){
            return ;
        }
        try {            
            JSONArray cidsEncode = new JSONArray();
            for(String cid : cids){
                cidsEncode.put(Base64Util.fetchEcodeLongUserId(AccountUtils.hupanIdToTbId(cid)));
            }
            // The array goes into params as its JSON string and into jsonObject as the array
            // itself; a failure while encoding any id is only logged, and then neither is set.
            params.put("cids", cidsEncode.toString());
            jsonObject.put("cids", cidsEncode);
        } catch (Exception e) {
            WxLog.e("WxSdk", e.getMessage(),e);
        }
    }

}
