/*
 * Holds the process-wide push environment and builds the matching PushServerConfig. The choice is
 * stored as the enum ordinal under TCMS_ENV in the default preferences. It is read back once,
 * lazily, on the first getEnv or getEnvConfig call that passes a non-null context.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.wxlib.log.BaseLog;
import com.alibaba.wxlib.util.SysUtil;

public class EnvManager {
    public static final EnvManager INSTANCE = new EnvManager();
    private boolean init = false;
    private TcmsEnvType env = TcmsEnvType.ONLINE;

    private EnvManager() {
    }

    public static EnvManager getInstance() {
        return INSTANCE;
    }

    public void setEnv(TcmsEnvType env) {
        this.env = env;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SysUtil.sApp);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("TCMS_ENV", env.ordinal());
        // commit writes synchronously, so a later first initEnv reads back this value rather than
        // an older one.
        edit.commit();
    }

    public TcmsEnvType getEnv(Context context) {
        this.initEnv(context);
        return this.env;
    }

    public PushServerConfig getEnvConfig(Context context) {
        this.initEnv(context);
        BaseLog.d("EnvManager", "getEnv:" + this.env);
        // Builds a new config object on each call; an environment with no branch here falls back
        // to EnvDaily.
        return this.env == TcmsEnvType.ONLINE?new OnlineEnv():(this.env == TcmsEnvType.TEST?new TestServerConfig():(this.env == TcmsEnvType.PRE?new PreEnv():(this.env == TcmsEnvType.DAILY?new EnvDaily():(this.env == TcmsEnvType.SANDBOX?new SandboxServerConfig():new EnvDaily()))));
    }

    private void initEnv(Context context) {
        // A null context leaves init false, so env keeps its current value and the read is tried
        // again on the next call.
        if(context != null && !this.init) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SysUtil.sApp);
            this.env = TcmsEnvType.valueOf(pref.getInt("TCMS_ENV", 0));
            this.init = true;
        }

    }
}
