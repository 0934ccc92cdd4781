/*
 * Interface exposing four tribe APIs, typed TribeMessageSync, TribeOperationListener,
 * TribeManagementApi and TribeMessageSender.
 */
package unnamed;

import com.alibaba.util.IKeepClassForProguard;

public interface TribePluginProvider extends IKeepClassForProguard {

    public TribeMessageSync getTribeMessageApi();
    public TribeOperationListener getTribeGroupApi();
    public TribeManagementApi getTribeUserApi();

    public TribeMessageSender getTribeConfigApi();
}
