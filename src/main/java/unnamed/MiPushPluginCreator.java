/*
 * Builds the MiPushPluginFactory from the class name in PluginNameEnum.MiPushPluginFactory on
 * first use, then returns that one object to all callers.
 */
package unnamed;

import com.alibaba.wxlib.di.ClsInstanceCreator;
import com.alibaba.wxlib.di.PluginNameEnum;

public class MiPushPluginCreator extends ClsInstanceCreator {
    private volatile MiPushPluginFactory miPushPlugin;

    private boolean initialized;

    private static MiPushPluginCreator instance = new MiPushPluginCreator();

    public static MiPushPluginCreator getInstance() {
        return instance;
    }

    public MiPushPluginFactory getMiPushPlugin() {
        if (miPushPlugin == null && !initialized) {
            synchronized (MiPushPluginCreator.class) {
                // Checked again under the class lock so that racing first callers create only one
                // instance.
                if (miPushPlugin == null && !initialized) {

                    miPushPlugin = (MiPushPluginFactory)createInstance(PluginNameEnum.MiPushPluginFactory.getClsName());
                }
                // Marked initialized even if creation yields null, so a null result is cached and
                // creation is not attempted again.
                initialized = true;
            }
        }
        return miPushPlugin;
    }
}
