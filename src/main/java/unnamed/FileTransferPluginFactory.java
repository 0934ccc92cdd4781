/*
 * Interface giving access to the file transfer plugin's FileTransferPluginProvider.
 */
package unnamed;

import com.alibaba.util.IKeepClassForProguard;

public interface FileTransferPluginFactory extends IKeepClassForProguard{

    public FileTransferPluginProvider getFileTransferApi();
}
