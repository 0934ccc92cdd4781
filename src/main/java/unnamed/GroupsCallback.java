/*
 * Receives the asynchronous group-list response and later rebuilds the in-memory group list and
 * the group table from it. onSuccess accepts only a single response with retcode 0, records the
 * state and calls FinishCallback before logging the groups. dealWithGroupRsp needs that stored
 * response, so it may only follow a STATE_SUCCESS result. When the server timestamp differs from
 * the account's, it replaces the shared list and the account's rows, then stores the new
 * timestamp.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetWwGroup;
import com.alibaba.mobileim.channel.itf.mimsc.UserGroup;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.contact.callback.CONTACTS_STATE;

import java.util.ArrayList;
import java.util.List;

public class GroupsCallback implements IWxCallback {
	private static final String TAG = GroupsCallback.class.getSimpleName();
	private CONTACTS_STATE state = CONTACTS_STATE.STATE_INIT;
	private ImRspGetWwGroup groupRsp;
	private FinishCallback callback;

	public GroupsCallback(FinishCallback callback) {
		this.callback = callback;
	}

	public CONTACTS_STATE getState() {
		return state;
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onError(int errCode, String errorMessage) {
		// Calls onFinish without touching state, so getState still reports its earlier value after
		// an error.
		callback.onFinish();
		if (IMChannel.DEBUG) {
			WxLog.d(TAG, "onError code=" + errCode + " info=" + errorMessage);
		}
	}

	@Override
	public void onSuccess(Object... result) {

		if (result == null || result.length != 1) {
			state = CONTACTS_STATE.STATE_FAILED;
			callback.onFinish();
			if (IMChannel.DEBUG) {
				WxLog.d(TAG, "failed");
			}
			return;
		}
		ImRspGetWwGroup grpRes = (ImRspGetWwGroup) result[0];
		// Unlike the contact callback, only retcode 0 counts as success here.
		if (grpRes == null || grpRes.getRetcode() != 0) {
			state = CONTACTS_STATE.STATE_FAILED;
			callback.onFinish();
			if (IMChannel.DEBUG) {
				String msg = "getGroups failed ";
				if (grpRes != null) {
					msg = msg + " retCode =" + grpRes.getRetcode();
				}
				WxLog.e(TAG, msg);
			}

			return;
		}
		this.groupRsp = grpRes;
		state = CONTACTS_STATE.STATE_SUCCESS;
		// onFinish runs before the logging below, so the group names are logged after the finish
		// notification has already been sent.
		callback.onFinish();
		WxLog.d(TAG, "GetGroupsCallback, timeStamp = " + groupRsp.getTimestamp());
		ArrayList<UserGroup> groups = groupRsp.getGroupList();
		if (groups != null) {
			WxLog.d(TAG, "groupSize = " + groups.size());
			StringBuilder sb = new StringBuilder("groupName = ");
			for (UserGroup group : groups) {
				sb.append(group.getGroupName()).append(", ");
			}
			WxLog.d(TAG, sb.toString());
		} else {
			WxLog.d(TAG, "groups = null");
		}
	}

	/**
	 * Returns true when the response timestamp differs from account.getWwGroupTimeStamp(). Each
	 * step locks groupList, so other threads must lock the same object.
	 */
	public boolean dealWithGroupRsp(List<Object> groupList,Account account) {
		boolean needCallBack = false;
		Context context = IMChannel.getApplication();
		int timeStamp = groupRsp.getTimestamp();
		WxLog.d(TAG, "dealWithGroupRsp, timeStamp = " + timeStamp + ", localStamp = " + account.getWwGroupTimeStamp());
		if (timeStamp != account.getWwGroupTimeStamp()) {
			ArrayList<UserGroup> groups = groupRsp.getGroupList();
			// With a null group list, the list and table are left unchanged, but the timestamp is
			// still stored and true is returned.
			if (groups != null) {
				// Clearing and refilling happen inside one lock, so code that locks the same list
				// sees either the old contents or the new ones, never a partly built list; null
				// groups are dropped.
				synchronized (groupList) {
					groupList.clear();
					for (UserGroup group : groups) {
						if (group != null) {
							ContactGroup grp = new ContactGroup();
							grp.setId(group.getGroupId());
							grp.setName(group.getGroupName());
							grp.setParentId(group.getParentId());
							groupList.add(grp);
						}
					}
				}
				// All of the account's group rows are removed before insertion, so the table ends
				// up holding only this response's groups.
				ContentProviderHelper.deleteValue(context, ContactTables.WwGroupContract.CONTENT_URI, account.getChannelAccount().getID(), null,
						null);
				// 没有分组
				synchronized (groupList) {
					// For example, a response with an empty group list leaves the list empty, so a
					// placeholder with id 0 and parent 0 is added and one row is inserted.
					if (groupList.size() == 0) {
						ContactGroup noGroup = new ContactGroup();
						noGroup.setId(0L);
						noGroup.setName("未分组联系人");
						noGroup.setParentId(0L);
						groupList.add(noGroup);
					}
				}

				List<ContentValues> cvList = new ArrayList<ContentValues>();
				synchronized (groupList) {
					final int size = groupList.size();
					for (int i = 0; i < size; i++) {
						// The cast assumes groupList holds only ContactGroup objects; anything
						// else added by other code throws ClassCastException.
						ContactGroup group = (ContactGroup) groupList.get(i);
						if (group != null) {
							cvList.add(group.getContentValues());
						}
					}
				}
				// A list with three groups, one of them null, produces two ContactGroups and
				// inserts two rows.
				if (!cvList.isEmpty()) {
					ContentProviderHelper.insertValues(
							context,
							ContactTables.WwGroupContract.CONTENT_URI,
							account.getChannelAccount().getID(),
							cvList.toArray(new ContentValues[cvList.size()]));
				}

			}
			account.setWwGroupTimeStamp(timeStamp);
			needCallBack = true;
		}
		
		return needCallBack;
	}

}
