/*
 * Interface giving a support plugin's message handler and its context parameters provider.
 */
package unnamed;

import com.alibaba.util.IKeepClassForProguard;

public interface SupportPluginFactory extends IKeepClassForProguard {

    public SupportMessageHandler getMessageHandler();

    public ContextParamsProvider getContextParamsProvider();

}
