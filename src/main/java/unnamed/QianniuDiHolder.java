/*
 * Lazily created singleton that, on first use, gets a dependency object for the QIANNIU_DI entry
 * and answers notification-content requests through it. getNotificationContent forwards to that
 * dependency when it implements NotificationContentProvider and otherwise returns null. Debug
 * builds log which path was taken.
 */
package unnamed;

import android.util.Log;

import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.wxlib.di.BaseDependency;
import com.alibaba.wxlib.di.DIEnum;
import com.alibaba.wxlib.di.DependencyObjectInitUtil;
import com.alibaba.wxlib.util.SysUtil;

public class QianniuDiHolder {
    private String TAG = "IMQianniuDiCoreHolder";
    public volatile static QianniuDiHolder instance = null;
    private BaseDependency baseDependency = null;

    private QianniuDiHolder() {
        baseDependency = DependencyObjectInitUtil.initDependency(DIEnum.QIANNIU_DI);
    }

    /**
     * Double-checked locking: the volatile field ensures that a thread passing the unsynchronized
     * first check sees a fully constructed instance.
     */
    public static QianniuDiHolder getInstance() {
        if (instance == null) {
            synchronized (QianniuDiHolder.class) {
                if (instance == null) {
                    instance = new QianniuDiHolder();
                }
            }
        }
        return instance;
    }

    public String getNotificationContent(YWMessage ywMessage, String summary, YWConversationType conversationType) {
        String content = null;
        // Also false when the dependency is null, since instanceof rejects null, so the method
        // then returns null.
        if (baseDependency instanceof NotificationContentProvider) {
            if (SysUtil.isDebug()) {
                Log.d(TAG + "@dv", "getShortVideoNotificationAndConversationContentString success ->> ");
            }
            content = ((NotificationContentProvider)baseDependency).getShortVideoNotificationAndConversationContentString(ywMessage, summary, conversationType);
        } else {
            if (SysUtil.isDebug()) {
                Log.d(TAG + "@dv", "getShortVideoNotificationAndConversationContentString fail ->> ");
            }
        }
        return content;
    }
}
