package unnamed;

import android.content.Context;

import com.alibaba.wxlib.util.SysUtil;

public class ProcessNames {

    /**
     * Delegates to SysUtil and adds no caching or logic of its own.
     */
    public static String getCurProcessName(Context context) {
        return SysUtil.getCurProcessName(context);
    }

    public static String getMainProcessName(Context context) {
        return SysUtil.getMainProcessName(context);
    }

}
