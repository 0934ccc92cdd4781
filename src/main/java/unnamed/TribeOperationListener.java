package unnamed;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.service.WXContextDefault;

import java.util.List;

/**
 * Listener asked before and told after a tribe operation is applied to local state.
 */
public interface TribeOperationListener {

    /**
     * 验证群操作是否合法
     * 
     * @param context
     * @param curUid 当前用户的id
     * @param tribeId 群id
     * @return 操作是否被允许, 如果false则不允许执行该群操作
     */
    public boolean validateTribeOperation(WXContextDefault context, String curUid, String tribeId,
                    int operationType, int validateUidIndex, String withUid, boolean removing, long msgSeq);

    /**
     * 群操作回调
     * 
     * @param context
     * @param operation 群操作类型
     * @param tribeId 群id
     * @param addUids 与当前操作相关的添加的用户
     * @param quitUids 与当前操作相关的退出的用户
     * @param msgType
     * @param itemMessage
     */
    public void onTribeOperation(WXContextDefault context, WXType.WXTribeOperation operation, String tribeId,
                    List<MessageItem> addUids, List<MessageItem> quitUids, int msgType, MessageItem itemMessage);
}
