/*
 * Lazily creates the expression plugin factory by class name through
 * ClsInstanceCreator.createInstance and shares it through a singleton.
 */
package unnamed;

import com.alibaba.wxlib.di.ClsInstanceCreator;
import com.alibaba.wxlib.di.PluginNameEnum;

public class ExpressionPluginLoader extends ClsInstanceCreator {
    private static ExpressionPluginLoader instance = new ExpressionPluginLoader();
    private volatile ExpressionPluginFactory expressionPlugin;
    private boolean inited = false;

    public static ExpressionPluginLoader getInstance() {
        return instance;
    }

    /**
     * Only one creation attempt is ever made: inited becomes true even when createInstance yields
     * null, so later calls return null without retrying. After the first call the outer check
     * skips the lock.
     */
    public ExpressionPluginFactory getExpressionPlugin() {
        if (expressionPlugin == null && !inited) {
            synchronized (ExpressionPluginLoader.class) {
                if(expressionPlugin == null && !inited) {
                    expressionPlugin = (ExpressionPluginFactory) createInstance(PluginNameEnum.ExpressionPkgPluginFactory.getClsName());
                }
                inited = true;
            }
        }
        return expressionPlugin;
    }
}
