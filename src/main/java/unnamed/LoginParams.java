/*
 * Carries the inputs of one login, built through create with a fixed user id and password. The
 * credential kind defaults to YWPwdType.password and the timeout to 30 s; both can be changed
 * before the login reads them.
 */
package unnamed;

import com.alibaba.mobileim.login.YWPwdType;

/**
 * What one login takes: the user id (nick), the credential and its kind, and the time the server
 * has to answer.
 */
public class LoginParams {

    private final String userId;
    private final String password;
    /**
     * Must be changed whenever the password field holds a credential of another kind, since the
     * default says it is a plain password.
     */
    private YWPwdType pwdType = YWPwdType.password;
    /** Milliseconds. */
    private int timeout = 30000;

    private LoginParams(String userId, String password) {
        this.userId = userId;
        this.password = password;
    }

    public static LoginParams create(String userId, String password) {
        return new LoginParams(userId, password);
    }

    public String getPassword() {
        return password;
    }

    public YWPwdType getPwdType() {
        return pwdType;
    }

    public void setPwdType(YWPwdType pwdType) {
        this.pwdType = pwdType;
    }

    public int getTimeout() {
        return timeout;
    }

    /** @param timeout milliseconds */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
