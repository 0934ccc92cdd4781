/*
 * Supplies the group messaging bridge and the @-message service.
 */
package unnamed;

import com.alibaba.util.IKeepClassForProguard;

public interface TribeServiceProvider extends IKeepClassForProguard
{
    public TribeMessageBridge getTribeApi();

    public TribeAtService getAtApi();
}
