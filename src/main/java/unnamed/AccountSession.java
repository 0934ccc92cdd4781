/*
 * Holds one eager instance only for its Config. Every other accessor is static and reads from
 * IMChannel or from the Application that SysUtil returns, so those accessors work without
 * getInstance.
 */
package unnamed;

import android.app.Application;
import android.content.res.Resources;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.wxlib.util.SysUtil;

/**
 * The IM client's process-wide context: the Application and the app id it was started with
 * (IMClient.init), the debug switch, the app's resources and the client config.
 */
public class AccountSession {

    private static final AccountSession INSTANCE = new AccountSession();

    private final Config config = new Config();

    /**
     * Private, so INSTANCE stays the only object.
     */
    private AccountSession() {
    }

    public static AccountSession getInstance() {
        return INSTANCE;
    }

    public Config getConfig() {
        return config;
    }

    /** Turns the channel's debug logging and checks on or off. */
    public static void setDebugEnabled(boolean enabled) {
        // The flag is static, so the change applies across the whole process at once.
        IMChannel.DEBUG = enabled;
    }

    public static Application getApplication() {
        return SysUtil.getApplication();
    }

    /** The app id given to IMClient.init. */
    public static int getAppId() {
        return IMChannel.getAppId();
    }

    public static Resources getResources() {
        return getApplication().getResources();
    }

    /** Id of the app resource of the given type ("string", "drawable" ...) and name; 0 when absent. */
    public static int getResourceId(String type, String name) {
        Application app = getApplication();
        // getIdentifier looks the name up in the app's own package, e.g. type "string" and name
        // "app_name" finds R.string.app_name.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /**
     * Switches of the client: whether chat history comes from the local database only (no roaming
     * sync with the server) and whether audio messages are turned into text.
     */
    public static class Config {
        /**
         * Nothing in this class writes either field, so both stay false as initialized.
         */
        private boolean localMessagesOnly = false;
        private boolean audioToText = false;

        public boolean useLocalMessages() {
            return localMessagesOnly;
        }

        public boolean isAudioToTextOn() {
            return audioToText;
        }
    }
}
