/*
 * Starts and stops the push channel indirectly: each method builds an Intent aimed at TCMSService,
 * puts a command URI in its "command" extra, and hands it to SysUtil.startServiceSafely.
 */
package unnamed;

import android.content.Intent;

import com.alibaba.tcms.service.TCMSService;
import com.alibaba.wxlib.util.SysUtil;

public class PushServiceController {
    /**
     * 启动 startPush
     */
    public static void startPush() {
        Intent intent = new Intent(SysUtil.sApp, TCMSService.class);
        intent.putExtra("command", "xpushnative://xpush/startPush");
        SysUtil.startServiceSafely(intent);
    }

    /**
     * 停止 stopPush
     */
    public static void stopPush() {
        Intent intent = new Intent(SysUtil.sApp, TCMSService.class);
        intent.putExtra("command", "xpushnative://xpush/stopPush");
        SysUtil.startServiceSafely(intent);
    }
}
