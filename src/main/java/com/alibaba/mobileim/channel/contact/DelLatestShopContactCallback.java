/*
 * Asks the server, with command 4103 over the TCP channel, to delete one shop contact from the
 * recent list, then reports the string reply to the caller's IWxCallback. internalRequest fills
 * the request with the actor, the server time in seconds, the sync key and token, and the encoded
 * user id. onSuccess checks the shape of the reply, and parseResult reads its code.
 */
package com.alibaba.mobileim.channel.contact;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.cloud.common.CloudRequestCallback;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wxlib.util.Base64Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除最近店铺联系人的请求回调。
 */
public class DelLatestShopContactCallback extends CloudRequestCallback {

    /**
     * User id as passed in; it is converted to the encoded long id only when the request is built.
     */
    private String mUserId;

    public DelLatestShopContactCallback(EgoAccount egoAccount, String userId, int appId,
            IWxCallback callback) {
        super(egoAccount, appId, callback);
        mUserId = userId;
    }

    @Override
    protected void internalRequest() {
        CloudDelRecentShopContactRequest request = new CloudDelRecentShopContactRequest();
        String actor = getActor();
        request.addActor(actor);
        // getServerTime is divided by 1000, so a value of 5000 becomes 5.
        request.addNow(mEgoAccount.getServerTime() / 1000);

        // A failure getting the key or token is only logged, and the request is still sent,
        // possibly without them.
        try {
            request.addKey(mSyncEnv.getCloudUniqKey());
            request.addToken(mSyncEnv.getCloudToken(), mEgoAccount.getServerTime() / 1000,
                    actor);
        } catch (Exception e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        // The same encoded id is sent twice: once as the single uid and once as a one-element uids
        // array.
        request.addUid(Base64Util.fetchEcodeLongUserId(AccountUtils.hupanIdToTbId(mUserId)));
        JSONArray uids = new JSONArray();
        uids.put(Base64Util.fetchEcodeLongUserId(AccountUtils.hupanIdToTbId(mUserId)));
        request.addUids(uids);

        requestTcpChannel(request.getRequestParamForTcpChannel());
    }

    @Override
    protected int getCommonCmd() {
        return 4103;
    }

    @Override
    public void onSuccess(Object... objects) {
        // Anything other than exactly one reply object is reported as error 11. A single null
        // reply gets the same error.
        if (objects == null || objects.length != 1) {
            if (mCallback != null)
                mCallback.onError(11, "");
            return;
        }

        String response = (String) objects[0];
        if (response == null) {
            if (mCallback != null)
                mCallback.onError(11, "");
            return;
        }

        parseResult(response);
    }

    protected void parseResult(String s) {
        try {
            if (IMChannel.DEBUG) {
                WxLog.d("CloudRequestCallback", "DelLatestContactCallback:" + s);
            }
            JSONObject response = new JSONObject(s);
            // Only code 0 counts as success; any other code, or JSON that fails to parse, falls
            // through to onError with 254.
            int code = response.getInt("code");
            if (code == 0) {
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
                return;
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        onError(254, "");
    }
}
