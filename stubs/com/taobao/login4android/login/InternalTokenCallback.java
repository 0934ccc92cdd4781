// Stand-in for the sign-in SDK's token callback (com.taobao.login4android, not on Maven Central).
package com.taobao.login4android.login;

public interface InternalTokenCallback {

    void onSucess(String token);

    void onFail(String code, String info);
}
