/*
 * Creates one shared tracker lazily: ThreadedTracker in the main process and TrackerAdapter
 * elsewhere, chosen by comparing the current and main process names. The instance is initialized
 * once and then kept; uninit does not clear it, so getInstance keeps returning the same object.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.wxlib.util.SysUtil;

public class TrackerManager {
	private static TrackerInterface instance = null;

	public synchronized static void init(Context context){
		String curPN = ProcessNames.getCurProcessName(context);
		String mainPN = ProcessNames.getMainProcessName(context);
		// An empty current process name counts as a non-main process.
		if (!TextUtils.isEmpty(curPN) && curPN.equals(mainPN)) {
			init(context,true);
		}else{
			init(context,false);
		}
	}


	private synchronized static void init(Context context, boolean isClient) {
		if (instance == null) {
			if(isClient){
				instance = new ThreadedTracker();
			}else{
				instance = new TrackerAdapter();
			}
			instance.init(context);
		}
	}

	public static void uninit(){
		if(instance != null){
			instance.uninit();
		}

	}

	public static TrackerInterface getInstance() {
		if(instance == null)init(SysUtil.sApp);
		return instance;
	}

}
