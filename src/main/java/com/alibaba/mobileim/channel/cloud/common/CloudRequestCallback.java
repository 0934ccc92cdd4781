/*
 * Each subclass object is both the request and the callback for its answer. internalRequest builds
 * the parameter JSON string and passes it to requestTcpChannel. That method wraps the string as
 * {"cmd": getCommonCmd(), "params": ...} and sends it through SocketChannel.reqCascSiteApp. The
 * inner callback unwraps the reply and routes it back into this object: the reply data string goes
 * to onSuccess, which subclasses implement, errors go to the caller's mCallback, and progress goes
 * to onProgress, which does nothing by default.
 */
package com.alibaba.mobileim.channel.cloud.common;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.CascRspSiteApp;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.wxlib.util.Base64Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cloud (roaming service) request of one account: the subclass builds the request in
 * internalRequest and hands its JSON to requestTcpChannel, which sends it as command getCommonCmd()
 * over the socket channel; the answer JSON string comes to onSuccess(String).
 */
public abstract class CloudRequestCallback implements IWxCallback {

    protected EgoAccount mEgoAccount;
    /** The cloud session (key and token) the request is signed with. */
    protected EgoAccount mSyncEnv;
    protected IWxCallback mCallback;
    protected int mAppId;

    public CloudRequestCallback(EgoAccount egoAccount, int appId, IWxCallback callback) {
        mEgoAccount = egoAccount;
        // Both fields start out as the same account object.
        mSyncEnv = egoAccount;
        mAppId = appId;
        mCallback = callback;
    }

    protected abstract void internalRequest();

    protected abstract int getCommonCmd();

    /** The account as cloud requests name it: the encoded long (taobao) id. */
    protected String getActor() {
        // The account id is converted with hupanIdToTbId first, and the encoded long id is built
        // from that result.
        return Base64Util.fetchEcodeLongUserId(AccountUtils.hupanIdToTbId(mEgoAccount.getID()));
    }

    protected void requestTcpChannel(String param) {
        JSONObject request = new JSONObject();
        try {
            request.put("cmd", getCommonCmd());
            // param must parse as a JSON object; otherwise the JSONException below reports code
            // 254 to the callback and nothing is sent.
            request.put("params", new JSONObject(param));
        } catch (JSONException e) {
            onError(254, "bad request");
            return;
        }
        SocketChannel.getInstance().reqCascSiteApp(mEgoAccount, new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                // result[0] is cast to CascRspSiteApp, and only its rspData string reaches the
                // subclass's onSuccess.
                CloudRequestCallback.this.onSuccess(((CascRspSiteApp) result[0]).getRspData());
            }

            @Override
            public void onError(int code, String info) {
                CloudRequestCallback.this.onError(code, info);
            }

            @Override
            public void onProgress(int progress) {
                CloudRequestCallback.this.onProgress(progress);
            }
        }, request.toString(), "application/json", "cloud", 10);
    }

    @Override
    public void onError(int code, String info) {
        if (mCallback != null) {
            mCallback.onError(code, info);
        }
    }

    @Override
    public void onProgress(int progress) {
    }
}
