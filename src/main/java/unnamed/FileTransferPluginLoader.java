/*
 * Lazily creates the file transfer plugin factory by class name through
 * ClsInstanceCreator.createInstance and hands out one shared instance.
 */
package unnamed;

import com.alibaba.wxlib.di.ClsInstanceCreator;
import com.alibaba.wxlib.di.PluginNameEnum;

public class FileTransferPluginLoader extends ClsInstanceCreator {
    private static FileTransferPluginLoader instance = new FileTransferPluginLoader();
    private volatile FileTransferPluginFactory fileTransferPlugin;
    private boolean inited = false;

    public static FileTransferPluginLoader getInstance() {
        return instance;
    }

    /**
     * A single attempt is made: inited turns true under the lock whatever createInstance returns,
     * so a null plugin stays null and the lock is skipped afterwards.
     */
    public FileTransferPluginFactory getFileTransferPlugin() {
        if (fileTransferPlugin == null && !inited) {
            synchronized (FileTransferPluginLoader.class) {
                if(fileTransferPlugin == null && !inited) {
                    fileTransferPlugin = (FileTransferPluginFactory) createInstance(PluginNameEnum.FileTransferPluginFactory.getClsName());
                }
                inited = true;
            }
        }
        return fileTransferPlugin;
    }
}
