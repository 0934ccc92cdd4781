// Stand-in for the speech recognition SDK (com.alibaba.idst.nls, not on Maven Central): the
// request's protocol fields.
package com.alibaba.idst.nls.internal.protocol;

public class NlsRequestProto {
    private String app_user_id;

    public void setApp_user_id(String appUserId) {
        this.app_user_id = appUserId;
    }

    public String getApp_user_id() {
        return app_user_id;
    }
}
