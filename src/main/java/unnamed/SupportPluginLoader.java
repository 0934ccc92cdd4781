/*
 * Lazily creates the support plugin factory by class name and hands out that same object
 * afterwards.
 */
package unnamed;

import com.alibaba.wxlib.di.ClsInstanceCreator;
import com.alibaba.wxlib.di.PluginNameEnum;

public class SupportPluginLoader extends ClsInstanceCreator {
    private static SupportPluginLoader instance = new SupportPluginLoader();
    private SupportPluginFactory supportPlugin;
    private boolean pluginLoaded = false;

    public static SupportPluginLoader getInstance() {
        return instance;
    }

    /**
     * pluginLoaded is set right after the single createInstance call, whatever it returns, so a
     * null result is final and later calls skip the lock entirely.
     */
    public SupportPluginFactory getSupportPlugin() {
        if (supportPlugin == null && !pluginLoaded) {
            synchronized (SupportPluginLoader.class) {
                if(supportPlugin == null && !pluginLoaded) {
                    supportPlugin = (SupportPluginFactory) createInstance(PluginNameEnum.SupportPluginWxSdkFactory.getClsName());
                    pluginLoaded = true;
                }
            }
        }
        return supportPlugin;
    }
}
