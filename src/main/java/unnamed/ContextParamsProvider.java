/*
 * Interface that supplies extra string key-value parameters for a given Android Context.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

public interface ContextParamsProvider {

    public Map<String, String> getExtraParams(Context context);
}
