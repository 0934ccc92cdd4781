/*
 * Defines the three events a contact listener receives: operations chosen by cmdType, group change
 * lists stamped with a time, and lists of recommended friends.
 */
package com.alibaba.mobileim.channel.event;

import com.alibaba.mobileim.channel.itf.mimsc.FriendRecommendItem;
import com.alibaba.mobileim.channel.itf.mimsc.UserChggroup;

import java.util.List;

/**
 * Contact events from the channel: contact operations (1 add request, 2 accepted, 3 denied, 4 added,
 * 5 server add, 6 suggested add, 7 list needs a sync, ...), group changes and friend recommendations.
 */
public interface IContactCallback {

    void onContactOperate(byte cmdType, String userId, String accountNick, String groupNickname, boolean isRoam);

    void onGroupInfoChanged(int chgType, List<UserChggroup> groupInfos, long timeStamp);

    void onRecommendFriend(List<FriendRecommendItem> list, boolean b);
}
