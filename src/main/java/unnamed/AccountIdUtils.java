/*
 * Maps a user ID to its main account ID through AccountUtils only when Settings reports enabled;
 * otherwise returns it unchanged.
 */
package unnamed;

import com.alibaba.mobileim.channel.util.AccountUtils;

public class AccountIdUtils {
    public static boolean isAccountEnabled(){
        return Settings.isEnabled();
    }

    public static String toMainAccountId(String userId){
        if (Settings.isEnabled())
            return AccountUtils.getMainAccouintId(userId);
        else
            return userId;
    }
}
