package unnamed;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;

import java.util.HashMap;
import java.util.List;

/**
 * IM群资料管理API
 */
public interface TribeManagementApi
{
	/**
	 * 创建群
	 * 
	 * @param egoAccount 用户账号信息
	 * @param callback 回调
	 * @param tribeName 群名称(必填)
	 * @param intro 群简介
	 * @param initUsers 要加到群中的初始用户(不能包括当前用户)
	 * @param acceptStatus 用户加入时所需的审批方式
	 * @param categoryTags
	 * @param location
	 */
	public void createTribe(final EgoAccount egoAccount,
			final IWxCallback callback,
			final String tribeName, final String intro,
			final List<String> initUsers, final int acceptStatus,
			final int categoryTags, final String location);

	/**
	 * 加入群
	 * 
	 * @param egoAccount 用户账号信息
	 * @param callback 回调
	 * @param tribeId 群id
	 * @param verifyStatus 验证方式
	 * @param inputContent
	 */
	public void joinTribe(final EgoAccount egoAccount,
			final IWxCallback callback,
			final long tribeId, final int verifyStatus,
			final String inputContent);

	/**
	 * 退出群
	 * 
	 * @param egoAccount 用户账号信息
	 * @param callback 回调
	 * @param tribId 群ID
	 */
	public void quitTribe(final EgoAccount egoAccount,
			final IWxCallback callback,
			final long tribId);

	/**
	 * 解散群
	 * 
	 * @param egoAccount 用户账号信息
	 * @param callback 回调
	 * @param tribId 群ID
	 */
	public void closeTribe(final EgoAccount egoAccount,
			final IWxCallback callback,
			final long tribId);

	/**
	 * 将成员踢出群
	 * 
	 * @param egoAccount 用户账号信息
	 * @param callback 回调
	 * @param tribeId 群ID
	 * @param uid 用户ID
	 */
	public void expelTribeMember(final EgoAccount egoAccount,
			final IWxCallback callback,
			final long tribeId, final String uid);

	/**
	 * 添加群成员
	 * <ul>
	 * <b>返回值说明：
	 * <li>响应成功时，返回App层
	 * <li>int，表示增加了多少个用户 例：3 ，表示操作响应成功时，app层返回增加了3个用户到群的值
	 * <li>响应失败时，返回App层exception信息
	 * </ul>
	 * 
	 * @param egoAccount 用户账号信息
	 * @param callback 回调
	 * @param maxAdd 用户加人数
	 * @param tribeId 群ID
	 * @param userIds 要加入的用户uid集合
	 */
	public void inviteTribeUsers(final EgoAccount egoAccount,
			final IWxCallback callback,
			final int maxAdd,
			final long tribeId, final List<String> userIds);

	/**
	 * 获取群信息
	 * 
	 * @param egoAccount 用户账号信息
	 * @param callback 回调
	 * @param tribeId 群id
	 * @param extValue extra field
	 * @param operation
	 */
	public void getTribeInfo(final EgoAccount egoAccount,
			final IWxCallback callback,
			final long tribeId, final int extValue, final int operation);

	/**
	 * 获取群列表
	 * 
	 * @param egoAccount 用户账号信息
	 * @param callback 回调
	 * @param tagType
	 * @param tags
	 */
	public void getTribeList(final EgoAccount egoAccount,
			final IWxCallback callback,
			final int tagType, final int[] tags);

	/**
	 * 设置群资料
	 * 
	 * @param egoAccount 用户账号信息
	 * @param callback 回调
	 * @param tribeId 群id
	 * @param acceptStatusType 接受消息类型
	 * @param fold 折叠
	 * @param validationQuestion 问题提问
	 * @param validationAnswer 验证答案
	 */
	public void modifyTribeInfo(final EgoAccount egoAccount,
			final IWxCallback callback,
			final long tribeId, final String acceptStatusType,
			final String fold, final int validationQuestion,
			final String validationAnswer);

	/**
	 * 修改成员在群内的昵称
	 * 
	 * @param egoAccount 用户账号信息
	 * @param tribeId 群id
	 * @param uid 用户id
	 * @param shortNick 群内昵称
	 * @param callback 回调
	 */
	public void modifyTribeUserNick(final EgoAccount egoAccount,
			final long tribeId,
			final String uid, final String shortNick,
			final IWxCallback callback);

	/**
	 * 设置成员在群内的级别
	 * 
	 * @param egoAccount 用户账号信息
	 * @param tribeId 群id
	 * @param uid 用户ID
	 * @param level 成员级别
	 * @param callback 回调
	 */
	public void setMemberLevel(final EgoAccount egoAccount,
			final long tribeId, final String uid, final int level,
			final IWxCallback callback);

	/**
	 * 修改群头像
	 * 
	 * @param egoAccount 用户账号信息
	 * @param tribeId 群id
	 * @param tribeHead 群头像名称
	 * @param callback 回调
	 */
	public void modifyTribeHead(EgoAccount egoAccount, long tribeId, String tribeHead,
			IWxCallback callback);

	/**
	 * 客户端服务端：同意加入群后发送信息
	 * 
	 * @param egoAccount 用户帐号信息
	 * @param callback 回调
	 * @param tribId 群ID
	 * @param aUId agreeterUid
	 * @param bUId agreeteeUid
	 * @param bizId 业务ID
	 * @param ailtPos
	 * @param roleFlag
	 */
	public void onInvite2JoinInTribe(EgoAccount egoAccount, IWxCallback callback, long tribId,
			String aUId, String bUId, String bizId, int ailtPos, int roleFlag);

	/**
	 * 客户端服务端：同意加入群后发送信息
	 * 
	 * @param egoAccount 用户账号信息
	 * @param tribeId 群id
	 * @param aUId
	 * @param bUId
	 * @param reason 原因
	 * @param callback 回调
	 */
	public void agreeTribeInvite(EgoAccount egoAccount, long tribeId, String aUId, String bUId,
			String reason, IWxCallback callback);

	/**
	 * 客户端服务端：内部自己回执给自己
	 * 
	 * @param egoAccount 用户账号信息
	 * @param tribeId 群id
	 * @param status 答案
	 * @param bType
	 * @param reason 原因
	 * @param callback 回调
	 */
	public void examAskJoinTribe(EgoAccount egoAccount, long tribeId, String status, int bType,
			String reason, IWxCallback callback);

	/**
	 * Asks the server for the in-tribe nicknames of the listed member uids; the result arrives
	 * through the callback.
	 */
	public void getTribeMemberNickFromServer(EgoAccount egoAccount, long tribeId,
			List<String> uidList, IWxCallback callback);

	/**
	 * Fetches one page of the member list; index and p select the page as the server reads them.
	 */
	public void getTribeMemberList(EgoAccount egoAccount, IWxCallback callback, long tribeId,
			int index, int p);

	/**
	 * Sends a plain tribe message; index is passed through to the request unchanged.
	 */
	public void sendTribeMessage(EgoAccount egoAccount, IWxCallback callback, long tribeId,
			IMsg message, int index);

	/**
	 * Sends the withdraw (recall) request for a message already sent to the tribe.
	 */
	public void sendTribeWithdrawMessage(EgoAccount egoAccount, IWxCallback callback, long tribeId,
			IMsg message, int index);

	/**
	 * 
	 * @param egoAccount
	 * @param callback
	 * @param tribeId
	 * @param message
	 * @param index
	 * @param atUserIds
	 * @param pMsgSequence
	 */
	public void sendTribeAtMessage(EgoAccount egoAccount, IWxCallback callback, long tribeId,
			IMsg message, int index, List<String> atUserIds, int pMsgSequence);

	/**
	 * 
	 * @param egoAccount
	 * @param callback
	 * @param tribeId
	 * @param message
	 * @param index
	 * @param atUserNicks
	 * @param pMsgSequence
	 */
	public void sendTribeAtMessageWithNick(EgoAccount egoAccount, IWxCallback callback,
			long tribeId, IMsg message, int index, List<HashMap<String, String>> atUserNicks,
			int pMsgSequence);

	/**
	 * 
	 * @param egoAccount
	 * @param callback
	 * @param tribeId
	 * @param unReadMessages
	 * @param index
	 */
	public void sendTribeAtAck(final EgoAccount egoAccount,
			final IWxCallback callback, final long tribeId,
			final List<IMsg> unReadMessages, final int index);

	/**
	 * 关闭群全员@功能
	 * 
	 * @param egoAccount
	 * @param tribeID
	 * @param mCallBack
	 */
	public void disableAtAllForAllTribeMember(EgoAccount egoAccount, final long tribeID,
			final IWxCallback mCallBack);

	/**
	 * 开启群全员@功能
	 * 
	 * @param egoAccount
	 * @param tribeID
	 * @param mCallBack
	 */
	public void enableAtAllForAllTribeMember(EgoAccount egoAccount, final long tribeID,
			final IWxCallback mCallBack);

	/**
	 * 获取群里我的信息
	 * 
	 * @param egoAccount
	 * @param tribeID
	 * @param mCallBack
	 */
	public void getMySelfInfoInTribe(EgoAccount egoAccount, final long tribeID,
			final IWxCallback mCallBack);

}
