/*
 * Small preferences contract, implemented by AccountPreferences, for writing long values and
 * reading ints with or without a default.
 */
package unnamed;

import android.content.Context;

public interface PrefsStore {

    public void setLongPrefs(Context context, String key, long v);

    public int getIntPrefsOrDefault(Context context,String key,int defValue);

    int getIntPrefs(Context context, String key);
}
