/*
 * In debug builds, throws an Error when the given version is not "201708"; otherwise it does
 * nothing.
 */
package unnamed;

import com.alibaba.wxlib.util.SysUtil;

public final class VersionChecker{

	public static final void doCheck(String version){
		if(SysUtil.isDebug() && !"201708".equals(version)){
			throw new Error("错误提示: IMCore.jar 版本不匹配,当前版本为:201708, 请获取目标版本:"+version);
		}
	}
}
