/*
 * Adds a getter for the fixed "[文件]" label to FileTransferWxSdkProcesser.
 */
package unnamed;

import com.alibaba.util.FileTransferWxSdkProcesser;

public class ExtraMessageSummary extends FileTransferWxSdkProcesser {


    public static String getFileTag() {
        return "[文件]";
    }
}
