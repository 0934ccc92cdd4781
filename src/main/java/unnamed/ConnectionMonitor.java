/*
 * Keeps the current communication type, answers whether the device counts as offline, and calls
 * every registered listener on each type change. One lock guards the listener set for adding,
 * removing and notifying.
 */
package unnamed;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.wxlib.util.SysUtil;
import com.alibaba.wxlib.util.WXWeakHashSet;

/**
 * 记录当前通信类型，判断网络是否可用，并在通信类型变化时通知监听器
 */
public class ConnectionMonitor {

    private WXType.WXCommuType commuType = WXType.WXCommuType.commu_null;

    public static interface CommuTypeListener {
        void onCommuTypeChanged();
    }

    private WXWeakHashSet listeners = new WXWeakHashSet();
    private final Object lock = new Object();

    /**
     * The new type is stored first, then each listener is called on the caller's thread while the
     * lock is held, even when the type did not change; null entries are skipped.
     */
    public void setCommuType(WXType.WXCommuType commuType) {
        this.commuType = commuType;
        synchronized (lock) {
            for (Object obj : listeners) {
                if (null == obj) {
                    continue;
                }
                CommuTypeListener listener = (CommuTypeListener) obj;
                listener.onCommuTypeChanged();
            }
        }
    }

    /**
     * True only when the type is commu_null and SysUtil.sDataNetworkTypeOfTcp is 0; a non-null
     * type or a non-zero value gives false.
     */
    public boolean isOffline() {
        return WXType.WXCommuType.commu_null.equals(commuType) && (SysUtil.sDataNetworkTypeOfTcp == 0);
    }
    
    /**   
     *    
     * @Title: addListener   
     * @Description:添加监听器
     * @param listener 传进来的监听器
     */
    public void addListener(CommuTypeListener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    /**   
     *    
     * @Title: removeListener   
     * @Description:移除监听器
     * @param listener 清除传进来的监听器
     */
    public void removeListener(CommuTypeListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }
}
