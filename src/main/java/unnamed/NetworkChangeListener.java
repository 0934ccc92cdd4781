/*
 * Callback that receives the new CommuType when the network connection type changes.
 */
package unnamed;

import com.alibaba.tcms.network.CommuType;

/**
 * 
 * @description 网络状态改变监听器
 */
public interface NetworkChangeListener {
	public void changeNetwork(CommuType commuType);
}
