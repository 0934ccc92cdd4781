/*
 * Interface exposing the table schema for the file transfer configuration.
 */
package unnamed;

import com.alibaba.util.IKeepClassForProguard;

public interface FileTransferPluginProvider extends IKeepClassForProguard {

    public ProviderSchema.TableSchema getTransferConfig();
}
