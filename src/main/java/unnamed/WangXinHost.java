/*
 * Declares the calls the host makes through the binder: setup takes the application, a nick and a
 * token, and the other two take no arguments.
 */
package unnamed;

import android.app.Application;

import com.milavan.wireless.wangxin.rn.HybridWangXinApi;

/**
 * What WangXinInitService's binder offers the host app: set up and log in an account, hand out an
 * API object for the host's hybrid pages, and tell whether the same account is online on a PC.
 */
public interface WangXinHost {
    void setup(Application application, String userNick, String token);

    HybridWangXinApi newHybridWangXinApi();

    boolean isPCOnline();
}
