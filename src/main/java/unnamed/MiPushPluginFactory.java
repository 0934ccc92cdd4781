/*
 * Factory type produced by MiPushPluginCreator that yields a MiPushPlugin through getPlugin.
 */
package unnamed;

import com.alibaba.util.IKeepClassForProguard;

public interface MiPushPluginFactory extends IKeepClassForProguard {
    MiPushPlugin getPlugin();
}
