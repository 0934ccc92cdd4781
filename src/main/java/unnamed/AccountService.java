/*
 * Contract whose outcome reaches the caller only through the given IWxCallback, never through a
 * return value.
 */
package unnamed;

import com.alibaba.mobileim.channel.event.IWxCallback;

/**
 * Signs one IM account in and out. Login ends in callback.onSuccess() once the server accepted
 * the credential, or onError(code, info) (2: wrong token); logout ends in onSuccess().
 */
public interface AccountService {

    void login(LoginParams params, IWxCallback callback);

    void logout(IWxCallback callback);
}
