/*
 * Interface giving access to the expression plugin's ExpressionPluginProvider.
 */
package unnamed;

import com.alibaba.util.IKeepClassForProguard;

public interface ExpressionPluginFactory extends IKeepClassForProguard {

    public ExpressionPluginProvider getExpressionApi();
}
