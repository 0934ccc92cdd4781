/*
 * Lazily creates the tribe core service provider by class name through
 * ClsInstanceCreator.createInstance and shares it through a singleton.
 */
package unnamed;

import com.alibaba.wxlib.di.ClsInstanceCreator;
import com.alibaba.wxlib.di.PluginNameEnum;

public class TribePluginCoreLoader extends ClsInstanceCreator {
    private static TribePluginCoreLoader instance = new TribePluginCoreLoader();
    private volatile TribeServiceProvider tribeCore;
    private boolean inited = false;

    public static TribePluginCoreLoader getInstance() {
        return instance;
    }

    /**
     * inited turns true after the first locked attempt, even if createInstance returned null, so a
     * missing plugin is never retried and later calls take no lock.
     */
    public TribeServiceProvider getTribeCore() {
        if (tribeCore == null && !inited) {
            synchronized (TribePluginCoreLoader.class) {
                if(tribeCore == null && !inited) {
                    tribeCore = (TribeServiceProvider) createInstance(PluginNameEnum.TribePluginCoreFactory.getClsName());
                }
                inited = true;
            }
        }
        return tribeCore;
    }
}
