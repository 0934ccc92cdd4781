/*
 * Adds one to the "Click" counter of AppMonitorWrapper under the name given.
 */
package unnamed;

import com.alibaba.wxlib.util.AppMonitorWrapper;

/**
 * Click tracking of the chat pages: each control's click is counted under its statistic name.
 */
public class ClickTracker {

    public static void ctrlClick(String name) {
        AppMonitorWrapper.counterCommit("Click", name, 1.0);
    }
}
