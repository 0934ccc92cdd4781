/*
 * Sets EnvManager's environment to the TcmsEnvType constant whose name equals the given
 * YWEnvType's value; valueOf throws if no constant matches.
 */
package unnamed;

import android.content.Context;

import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.tcms.env.YWEnvType;

public class EnvSwitcher {

	private EnvSwitcher() {
	}

	public static void switchEnvironment(Context context, YWEnvType ywEnv) {
		TcmsEnvType type = TcmsEnvType.valueOf(ywEnv.getValue());
		EnvManager.getInstance().setEnv(type);
	}
}
