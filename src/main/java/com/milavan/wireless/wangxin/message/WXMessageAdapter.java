/*
 * A RecyclerView adapter that renders a list of IM messages. A registry decides the view type for
 * each message from the message itself and from whether the current user wrote it, and it also
 * supplies the matching view holder factory. Own messages show the current user's avatar and
 * others show the target's icon URL. The list can be replaced in bulk or appended to, and each
 * change triggers a full refresh.
 */
package com.milavan.wireless.wangxin.message;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.wireless.utils.RuntimeUtils;
import com.milavan.wireless.wangxin.R;
import com.milavan.wireless.wangxin.message.viewholder.MessageViewHolder;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppLogger;
import unnamed.ViewTypeRegistry;

/**
 * 旺信消息记录的adapter
 * <p/>
 */
public class WXMessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    /**
     * The avatar shown for every message not written by the current user.
     */
    private String mTargetUserIconUrl;

    /**
     * Maps messages to view types and view types to holder creators, so the two must agree.
     */
    private ViewTypeRegistry viewHolderFactory;

    /**
     * Starts as an empty list; initDataSource may swap in the caller's list, which later add calls
     * then change.
     */
    private List<YWMessage> mDataSource;



    public WXMessageAdapter(String targetUserIconUrl, ViewTypeRegistry holderFactory) {
        this.mTargetUserIconUrl = targetUserIconUrl;
        this.mDataSource = new ArrayList<>();
        this.viewHolderFactory = holderFactory;
    }

    /**
     * 初始化消息信息
     *
     * @param dataSource 消息列表
     */
    public void initDataSource(List<YWMessage> dataSource) {

        // The caller's list reference is kept and no refresh is triggered, so the caller must
        // notify or add messages afterwards.
        mDataSource = dataSource;
    }

    /**
     * 用新的消息列表替换当前的旺信消息
     *
     * @param messages 消息列表
     */
    public void addWXMessages(List<YWMessage> messages) {
        // A null or empty list is ignored and does not clear the messages already shown.
        if (messages != null && messages.size() > 0) {
            mDataSource.clear();
            mDataSource.addAll(messages);
            notifyDataSetChanged();
        }
    }

    /**
     * 接收一条新的消息. message 接收或则发出的message.
     *
     * @param message
     */
    public void addWXMessage(YWMessage message) {
        if (message != null) {
            // New messages are appended at the end, and the whole list is refreshed rather than
            // one inserted item.
            mDataSource.add(message);

            notifyDataSetChanged();
        }
    }

    /**
     * 根据不同的消息数据类型，获取需要绘制的view type
     *
     * @param position 消息的角标
     * @return view类型
     */
    @Override
    public int getItemViewType(int position) {
        YWMessage message = mDataSource.get(position);
        // The author flag is computed per position, so the same message type can map to different
        // layouts for own and incoming messages.
        int type = viewHolderFactory.getViewType(isAuthor(message), message);

        return type;
    }

    /**
     * 根据消息的不同的type，创建相应的viewholder
     *
     * @param parent   父控件
     * @param viewType view type
     * @return mesage viewholder
     */
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Every view type starts from the same item layout; only the holder created for the type
        // differs.
        View itemView = inflater.inflate(R.layout.im_wx_chat_detail_item, parent, false);

        MessageViewHolder holder = viewHolderFactory.getViewCreator(viewType).createViewHolder(itemView);
        holder.init();
        return holder;
    }

    private boolean isAuthor(YWMessage message) {
        // A message counts as the current user's when its author id equals the current nick name.
        return message.getAuthorUserId().equals(RuntimeUtils.getInstance().getNickName());
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        YWMessage message = mDataSource.get(position);
        String iconUrl = mTargetUserIconUrl;
        if (isAuthor(message)) {
            // For the current user's messages, the avatar URL is built from the current user id
            // instead of the target icon.
            iconUrl = "https://wwc.alicdn.com/avatar/getAvatar.do?userId=" + RuntimeUtils.getInstance().getUserId();
        }
        // A binding error is logged and leaves the row as it was, so one bad message does not
        // break the list.
        try {
            holder.bindData(iconUrl, message);
        } catch (Throwable throwable) {
            AppLogger.e("WangXin", "on bind view holder error", throwable);
        }
    }

    @Override
    public int getItemCount() {
        // A null list, possible after initDataSource(null), reports zero items.
        return mDataSource == null ? 0 : mDataSource.size();
    }
}
