/*
 * Builds the list of config file names for an app id: "im.common" first, then at most one name for
 * that app.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ConfigKeys {

    public static List<String> getPrefixes(final int appId) {
        List<String> prefix_table = new ArrayList<String>(10);

        prefix_table.add("im.common");
        // App ids 3, 1 and 2 add "tb.common", "qn.common" and "wx.common"; any other id returns
        // only "im.common".
        switch (appId) {
            case 3:
                prefix_table.add("tb.common");
                break;
            case 1:
                prefix_table.add("qn.common");
                break;
            case 2:
                prefix_table.add("wx.common");
                break;
            default:
                break;
        }
        return prefix_table;
    }

}
