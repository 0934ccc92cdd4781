/*
 * Subclasses OriginalImageRelatedBasicProcesser, adding only a private log tag field.
 */
package unnamed;

import com.alibaba.util.OriginalImageRelatedBasicProcesser;

public class OriginalImageProcessor extends OriginalImageRelatedBasicProcesser {

    private static String TAG="OriginalImageRelatedProcesser";

}
