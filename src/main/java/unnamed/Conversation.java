package unnamed;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.List;

/**
 * Sort conversations by getSortTime rather than the deprecated getCreateTime. Messages load
 * through the message source and are sent through the message sender.
 */
public interface Conversation {

    /**
     * 会话唯一识别码
     *
     * @return id
     */
    public abstract String getConversationId();

    /**
     * 返回会话类型
     *
     * @return 类型
     */
    public abstract YWConversationType getConversationType();

    /**
     * 返回未读数
     *
     * @return 未读数
     */
    public abstract int getUnreadCount();

    /**
     * 返回最后一条数据
     *
     * @return 消息
     */
    public abstract YWMessage getLastMessage();

    /**
     * 是否置顶
     *
     * @return 是否置顶
     */
    public abstract boolean isTop();

    /**
     * 创建时间
     *
     * @return 创建时间
     */
    @Deprecated
    public abstract long getCreateTime();

    /**
     * 加载消息
     *
     * @param list
     *            消息列表
     * @param callback
     *            回调
     */
    public abstract void setMessagesRead(final List<YWMessage> list,final IWxCallback callback);

    /**
     * 返回消息源
     *
     * @return 消息源
     */
    public abstract MessageSource getMessageLoader();

    /**
     * 返回消息发送器
     *
     * @return 消息发送器
     */
    public abstract MessageSender getMessageSender();

    /**
     * 可以判断会话排序的时间
     * @return 排序时间
     */
    public abstract long getSortTime();

    /**
     * 会话变化监听
     */
    interface ConversationChangeListener {
        void onConversationChanged(Conversation conversation);
    }
}
