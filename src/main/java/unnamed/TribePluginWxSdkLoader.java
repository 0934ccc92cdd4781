/*
 * Lazily creates the tribe plugin provider by class name through ClsInstanceCreator.createInstance
 * and returns the same object on later calls.
 */
package unnamed;

import com.alibaba.wxlib.di.ClsInstanceCreator;
import com.alibaba.wxlib.di.PluginNameEnum;

public class TribePluginWxSdkLoader extends ClsInstanceCreator {
    private static TribePluginWxSdkLoader instance = new TribePluginWxSdkLoader();
    private TribePluginProvider tribeWxSdk;
    private boolean pluginLoaded = false;

    public static TribePluginWxSdkLoader getInstance() {
        return instance;
    }

    /**
     * pluginLoaded is set right after the one createInstance call, whatever it returns, so a null
     * provider is final and every later call returns it without locking.
     */
    public TribePluginProvider getTribeWxSdk() {
        if (tribeWxSdk == null && !pluginLoaded) {
            synchronized (TribePluginWxSdkLoader.class) {
                if(tribeWxSdk == null && !pluginLoaded) {
                    tribeWxSdk = (TribePluginProvider) createInstance(PluginNameEnum.TribePluginWxSdkFactory.getClsName());
                    pluginLoaded = true;
                }
            }
        }
        return tribeWxSdk;
    }
}
