/*
 * Adapts the IM SDK's conversations and messages into the hybrid models of HybridWangXinApi.
 * getConversationList takes the conversations from IMManager's tribe service, keeps the chat ones
 * and keys each by a user id cut from its conversation id. It then asks for contact profiles
 * asynchronously and delivers the list through the callback once that request ends.
 * getRecentMessage sorts conversations by their latest message and returns the newest as a
 * HybridMessage, blocking briefly while a pool thread fills in the unread count. At most one
 * broadcast receiver is held, in mWXMsgReceiver.
 */
package com.milavan.wireless.wangxin;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.wireless.MilavanApplication;
import com.milavan.wireless.utils.DateUtils;
import com.milavan.wireless.wangxin.rn.HybridWangXinApi;
import com.milavan.wireless.wangxin.rn.WXConversationModel;
import com.milavan.wireless.wangxin.rn.WXMessageModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import unnamed.NamedRunnable;
import unnamed.IMManager;
import unnamed.ContactService;
import unnamed.Conversation;
import unnamed.ChatConversation;

public class HybridWangXinApiImpl implements HybridWangXinApi, Serializable {
    /**
     * A non-null value means a receiver is currently registered with LocalBroadcastManager.
     */
    private BroadcastReceiver mWXMsgReceiver;
    private MessageTimeComparator mComparator = new MessageTimeComparator();
    private ConversationTimeComparator messageComparator = new ConversationTimeComparator();

    @Override
    public void registerWXListener(BroadcastReceiver receiver) {
        // If a receiver is already registered, a second call is ignored and its receiver is never
        // registered.
        if (mWXMsgReceiver == null) {
            mWXMsgReceiver = receiver;
            IntentFilter filter = new IntentFilter();
            // Only in-process local broadcasts with this action reach the receiver.
            filter.addAction("com.milavan.wireless.wx.MESSAGE_NEW");
            LocalBroadcastManager.getInstance(MilavanApplication.getInstance()).registerReceiver(mWXMsgReceiver, filter);
        }
    }

    @Override
    public void unRegisterWXListener() {
        // The field is cleared, so a later registerWXListener call registers again.
        if (mWXMsgReceiver != null) {
            LocalBroadcastManager.getInstance(MilavanApplication.getInstance()).unregisterReceiver(mWXMsgReceiver);
            mWXMsgReceiver = null;
        }
    }

    @Override
    public void getConversationList(HybridWangXinApi.IConversationCallback callback) {
        List<Conversation> items = IMManager.getInstance().getTribeService().getConversations();
        // For a null or empty list, onConversationNoData is the only callback made.
        if (items == null || items.size() <= 0) {
            callback.onConversationNoData();
            return;
        }

        // User ids in conversation order, used for the profile request.
        List<String> openIds0 = new ArrayList<String>(items.size());
        // don't change order
        Map<String, WXConversationModel.HybridConversation> conversationMap = new LinkedHashMap<String, WXConversationModel.HybridConversation>();
        // Two conversations with the same derived userId both add their id to openIds0, but the
        // later one replaces the earlier one in the map.
        for (Conversation iYWConversation : items) {
            // other conversation types are skipped
            if (iYWConversation instanceof ChatConversation) {
                ChatConversation messageRecord = (ChatConversation) iYWConversation;
                WXConversationModel.HybridConversation conversation = new WXConversationModel.HybridConversation();
                conversation.conversationId = messageRecord.getConversationId();
                if (TextUtils.isEmpty(conversation.conversationId)) {
                    continue;
                }
                conversation.conversationType = messageRecord.getConversationType().getValue();

                conversation.name = messageRecord.getTitle();
                // The user id is the conversation id minus its first 8 characters, e.g.
                // "abcdefghalice" gives "alice". A non-empty id shorter than 8 characters makes
                // substring throw StringIndexOutOfBoundsException.
                conversation.userId = conversation.conversationId.substring(8, conversation.conversationId.length());
                conversation.desc = messageRecord.getLastContent();
                // time is the formatted text for display; timeValue keeps the raw milliseconds
                // that ConversationTimeComparator sorts on.
                conversation.time = DateUtils.formatDate(new Date(messageRecord.getSortTime()));
                conversation.timeValue = messageRecord.getSortTime();
                conversation.unreadCount = messageRecord.getUnreadCount();
                openIds0.add(conversation.userId);
                conversationMap.put(conversation.userId, conversation);
            }
        }

        // If no chat conversation survives the filter, neither callback method is called.
        if (conversationMap.size() > 0) {
            // The profile request completes later. The callback then reads and mutates
            // conversationMap, which is captured by the anonymous class.
            IMManager.getInstance().getConversationService().getContactProfiles(openIds0, new IWxCallback() {

                @Override
                public void onSuccess(Object... result) {
                    Log.i("WangXin", "fetch user profiles successfully...");
                    // If the first result is not a List, no callback is delivered on this path.
                    if (result != null && result.length > 0 && result[0] instanceof List) {
                        List<YWProfileInfo> profiles = (List<YWProfileInfo>) result[0];
                        List<WXConversationModel.HybridConversation> data = new ArrayList<WXConversationModel.HybridConversation>();
                        for (YWProfileInfo profile : profiles) {
                            // Only conversations whose user comes back in the profile list are
                            // kept. A profile for an unknown user is ignored, and a conversation
                            // with no returned profile is left out of the data.
                            WXConversationModel.HybridConversation conversation = conversationMap.get(profile.userId);
                            if (conversation != null) {
                                conversation.iconUrl = profile.icon;
                                conversation.displayName = profile.nick;
                                data.add(conversation);
                            }
                        }
                        // Newest first, by timeValue.
                        Collections.sort(data, messageComparator);
                        callback.onConversationListReady(data);
                    }
                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onError(int code, String info) {
                    Log.i("WangXin", "fetch user profiles failed, " + info);
                    List<WXConversationModel.HybridConversation> data = new ArrayList<WXConversationModel.HybridConversation>();
                    // On failure every mapped conversation is delivered in the map's insertion
                    // order, unsorted. Each gets the same fixed avatar address, and its title as
                    // the display name.
                    for (Map.Entry<String, WXConversationModel.HybridConversation> entry : conversationMap.entrySet()) {
                        WXConversationModel.HybridConversation conversation = entry.getValue();
                        conversation.iconUrl = "https://wwc.alicdn.com/avatar/getAvatar.do?userId=";
                        conversation.displayName = conversation.name;
                        data.add(conversation);
                    }
                    callback.onConversationListReady(data);
                }
            });
        }
    }

    @Override
    public WXMessageModel.HybridMessage getRecentMessage() {
        final ContactService contactService = IMManager.getInstance().getTribeService();
        List<Conversation> items = contactService.getConversations();
        if (items == null || items.size() <= 0) {
            return null;
        }

        // Sorts the list returned by the service in place, so the conversation with the newest
        // last message sits at index 0. If index 0 has no last message, none of the others has one
        // either, and the method returns null.
        Collections.sort(items, mComparator);
        YWMessage message = items.get(0).getLastMessage();
        if (message != null) {
            final WXMessageModel.HybridMessage messageModel = getHybridMessage(message);
            if (messageModel != null) {
                // The unread count is written from a pool thread while this thread sleeps.
                WXThreadPoolMgr.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("WangXin", "get unreadMessageCount async.");
                        messageModel.unreadMessageCount = contactService.getCount();
                    }
                });
                try {
                    // give the background task time to fill in the unread count
                    Log.i("WangXin", "sleeping for getting unreadMessageCount async.");
                    // There is no join. The returned model carries whatever count was written
                    // within these 600 ms, and the task may still write it after the method
                    // returns.
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("WangXin", "unreadMessageCount " + messageModel.unreadMessageCount);
                return messageModel;
            }
        }
        return null;
    }

    @Override
    public void markConversationAsRead(final String conversationId) {
        // Runs on a pool thread and returns at once. An id with no matching conversation does
        // nothing.
        WXThreadPoolMgr.getInstance().execute(new NamedRunnable("markConversationAsRead") {
            @Override
            public void run() {
                ContactService contactService = IMManager.getInstance().getTribeService();
                Conversation conversation = contactService.findConversation(conversationId);
                if (conversation != null) {
                    contactService.markAsRead(conversation);
                }
            }
        });
    }

    @Override
    public void deleteConversation(String conversationId) {
        // Unlike markConversationAsRead, this lookup and removal run on the caller's thread.
        ContactService contactService = IMManager.getInstance().getTribeService();
        Conversation conversation = contactService.findConversation(conversationId);
        contactService.removeConversation(conversation);
    }

    @Override
    public List<WXMessageModel.HybridMessage> getHybridMessages(Serializable data) {
        // Unchecked cast: the argument must be a List of YWMessage, or a ClassCastException
        // appears when elements are read.
        List<YWMessage> ywMessages = (List<YWMessage>) data;
        List<WXMessageModel.HybridMessage> messages = null;
        // A null or empty list yields null, not an empty list.
        if (ywMessages != null && ywMessages.size() > 0) {
            messages = new ArrayList<WXMessageModel.HybridMessage>(ywMessages.size());
            for (YWMessage ywMessage : ywMessages) {
                // A null element becomes a null entry in the result, because getHybridMessage
                // returns null for it.
                messages.add(getHybridMessage(ywMessage));
            }
        }
        return messages;
    }

    @Override
    public WXMessageModel.HybridMessage getHybridMessage(Serializable data) {
        // Any non-null argument that is not a YWMessage throws ClassCastException here.
        YWMessage ywMessage = (YWMessage) data;
        if (ywMessage == null) {
            return null;
        }
        WXMessageModel.HybridMessage message = new WXMessageModel.HybridMessage();
        message.senderName = ywMessage.getAuthorUserId();
        message.time = ywMessage.getTimeInMillisecond();
        // Subtypes other than 0, 1 and 2 leave content null.
        switch (ywMessage.getSubType()) {
            case 0: // text
                message.content = ywMessage.getContent();
                break;
            case 1: // image
                message.content = "[Image]";
                break;
            case 2: // audio
                message.content = "[Audio]";
                break;
        }
        return message;
    }

    class MessageTimeComparator implements Comparator {
        private MessageTimeComparator() {
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareRecords((Conversation) lhs, (Conversation) rhs);
        }

        /**
         * Example: lhs last message at 2000 ms and rhs at 1000 ms gives -1, so lhs sorts first. If
         * rhs has no last message, the result is -1 and rhs goes after lhs.
         */
        public int compareRecords(Conversation lhs, Conversation rhs) {
            // Null entries or missing latest messages sort last and compare equal to each other.
            boolean lhsMissing = lhs == null || lhs.getLastMessage() == null;
            boolean rhsMissing = rhs == null || rhs.getLastMessage() == null;
            if (lhsMissing || rhsMissing) {
                return lhsMissing == rhsMissing ? 0 : (lhsMissing ? 1 : -1);
            }
            // Sorts newest first; equal times compare as equal.
            long lhsTime = lhs.getLastMessage().getTimeInMillisecond();
            long rhsTime = rhs.getLastMessage().getTimeInMillisecond();
            return lhsTime > rhsTime ? -1 : (lhsTime < rhsTime ? 1 : 0);
        }
    }

    class ConversationTimeComparator implements Comparator {
        private ConversationTimeComparator() {
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareConversations((WXConversationModel.HybridConversation) lhs, (WXConversationModel.HybridConversation) rhs);
        }

        public int compareConversations(WXConversationModel.HybridConversation lhs, WXConversationModel.HybridConversation rhs) {
            // Sorts newest first; null entries sort last, and equal timeValue compares as equal.
            if (lhs == null || rhs == null) {
                return lhs == rhs ? 0 : (lhs == null ? 1 : -1);
            }
            // Example: timeValue 5000 against 3000 gives -1, so the 5000 conversation comes first.
            return lhs.timeValue > rhs.timeValue ? -1 : (lhs.timeValue < rhs.timeValue ? 1 : 0);
        }
    }
}
