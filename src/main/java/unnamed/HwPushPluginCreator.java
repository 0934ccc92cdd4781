/*
 * On first request, creates the HwPushPluginFactory from the class name held by
 * PluginNameEnum.HWPushPluginFactory and then hands that same object to every caller.
 */
package unnamed;

import com.alibaba.wxlib.di.ClsInstanceCreator;
import com.alibaba.wxlib.di.PluginNameEnum;

public class HwPushPluginCreator extends ClsInstanceCreator {
    private volatile HwPushPluginFactory hwPushPlugin;

    private boolean initialized;

    private static HwPushPluginCreator instance = new HwPushPluginCreator();

    public static HwPushPluginCreator getInstance() {
        return instance;
    }

    public HwPushPluginFactory getHwPushPlugin() {
        if (hwPushPlugin == null && !initialized) {
            synchronized (HwPushPluginCreator.class) {
                // The second check inside the lock stops two threads that both passed the outer
                // test from creating the plugin twice.
                if (hwPushPlugin == null && !initialized) {

                    hwPushPlugin = (HwPushPluginFactory)createInstance(PluginNameEnum.HWPushPluginFactory.getClsName());
                }
                // initialized is set even when creation returned null, so a missing plugin is
                // never retried and later calls keep returning null.
                initialized = true;
            }
        }
        return hwPushPlugin;
    }
}
