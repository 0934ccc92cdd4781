/*
 * Runs on an AsyncTask to reconcile cached contacts with the ID list from the latest contact
 * response. doInBackground calls syncContacts off the main thread, demoting type-1 contacts the
 * server no longer lists to type 0 and writing every type-1 contact to the user table.
 * onPostExecute then runs onSyncComplete on the main thread to notify the ContactManager.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.model.contact.Contact;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.wxlib.util.SysUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpdateContactsTask extends AsyncTask{

	private List<String> contactIds;
	private String TAG = "AsyncUpdateUserTask";
	private Account account;
	private ContactsCache contactManager;
	private ContactManager listener;
	
	
	public UpdateContactsTask(Account account, List<String> contactIds,
			ContactsCache contactManager,ContactManager listener) {
		super();
		this.account = account;
		this.contactIds = contactIds;
		this.contactManager = contactManager;
		this.listener = listener;
	}

	protected Boolean syncContacts(Object... params) {

		Boolean needUpdate = true;
		
		// With no ID list, nothing is demoted or written, and true is returned, so a change
		// notification is still sent.
		if(contactIds == null){
			needUpdate = true;
		}else {
			/*
			 * 设置联系人的类型
			 */
			int contactCount  = contactManager.size();
			account.getConversationManager();

			Context context = IMChannel.getApplication();
			Map<String,Contact> friendsMap = contactManager.getFriendContacts();
			List<ContentValues> values = new ArrayList<ContentValues>();
			for(Map.Entry<String,Contact> entry : friendsMap.entrySet()){
				
				if(entry == null){
					continue;
				}
				Contact c = entry.getValue();
				String cntId = entry.getKey();
				if (c != null && c.getType() == 1
						&& cntId != null) {
					// Type-1 contacts missing from the server list become type 0, except IDs
					// recognised by isCnBotbotUserId, which keep type 1.
					if(!contactIds.contains(cntId) && 
							//百纳运营账号不需要设置成陌生人
							(!AccountUtils.isCnBotbotUserId(cntId))){
						contactManager.setContactType(c,0);
						if(SysUtil.isDebug()){
							WxLog.d(TAG +"@contact","contact.lid=" + c.getLid() + " become stranger");
						}
						 
					}
					// Added whether or not the contact was demoted, so the replace below writes
					// its current type.
					values.add(c.getContentValues());
				}
				
			}
			ContentValues[] arr = new ContentValues[values.size()];
			ContentProviderHelper.replaceValues(context, ContactTables.UserContract.CONTENT_URI, account.getChannelAccount().getID(), values.toArray(arr));
			// For example, a cache of 10 contacts that still holds 10 afterwards returns false, so
			// only notifyContactsRefresh is sent.
			if(contactCount == contactManager.size()){
				//数量没有发生改变
				needUpdate = false;
			}
		}
		
		return needUpdate;
	}

	protected void onSyncComplete(Boolean result) {
		if (IMChannel.DEBUG) {
			WxLog.e(TAG, "onSyncContactsComplete");
		}
		// 通知联系人列表刷新
		listener.notifyContactsRefresh();
		// The null check comes before unboxing, so a null result skips notifyContactChanged
		// instead of throwing.
		if(result != null && result == true){
			listener.notifyContactChanged(1);
		}
		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(Object... params) {
		
		return syncContacts(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		
		onSyncComplete((Boolean)result);
	}
	
	

}
