/*
 * Static shortcuts that fetch the support plugin from SupportPluginLoader and return one of its
 * parts, or null when no plugin was created.
 */
package unnamed;

public class SupportPluginHelper {

    public static SupportMessageHandler getMessageHandler() {
        SupportPluginFactory plugin = SupportPluginLoader.getInstance().getSupportPlugin();
        return plugin != null ? plugin.getMessageHandler() : null;
    }

    public static ContextParamsProvider getContextParams() {
        SupportPluginFactory plugin = SupportPluginLoader.getInstance().getSupportPlugin();
        return plugin != null ? plugin.getContextParamsProvider() : null;
    }
}
