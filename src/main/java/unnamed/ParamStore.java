/*
 * Owns a HashMap from string keys to any object, created empty for each instance.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 参数存储类。
 */

public class ParamStore {
    private Map<String, Object> values;

    public ParamStore() {
        values = new HashMap<String, Object>();
    }

}
