/*
 * Receives the asynchronous result of a union-contact request and later merges it into the local
 * contact cache. Both onSuccess and onError end by calling the FinishCallback, and onSuccess
 * stores the response along with STATE_SUCCESS or STATE_FAILED. dealWithContactRsp reads that
 * stored response, so it may only follow an onSuccess that left STATE_SUCCESS. It compares the
 * server and account timestamps, refreshes the listed contacts in ContactsCache and stores the new
 * timestamp. It then passes the collected IDs to an UpdateContactsTask started on the main thread.
 */
package unnamed;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ContactInfo;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetUnionContact;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.model.contact.Contact;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.contact.callback.CONTACTS_STATE;
import com.alibaba.wxlib.util.SysUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactsCallback implements IWxCallback {
	public static final String TAG = ContactsCallback.class.getSimpleName();
	/**
	 * Changed only by onSuccess; after onError it keeps its previous value, so getState can still
	 * report STATE_INIT.
	 */
	private CONTACTS_STATE state = CONTACTS_STATE.STATE_INIT;
	private ImRspGetUnionContact unionContact;
	private FinishCallback callback;
	private ContactManager listener;

	public ContactsCallback(FinishCallback callback,ContactManager listener) {
		this.callback = callback;
		this.listener = listener;
	}

	public CONTACTS_STATE getState() {
		return state;
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onError(int errCode, String errorMessage) {
		callback.onFinish();
		if (IMChannel.DEBUG) {
			WxLog.d(TAG, "onError code=" + errCode + " info=" + errorMessage);
		}
	}

	@Override
	public void onSuccess(Object... result) {

		// The channel must deliver exactly one result object, the ImRspGetUnionContact; any other
		// count is treated as failure before casting.
		if (result == null || result.length != 1) {
			state = CONTACTS_STATE.STATE_FAILED;
			callback.onFinish();
			if (IMChannel.DEBUG) {
				WxLog.d(TAG, "failed");
			}
			return;
		}
		ImRspGetUnionContact contactRes = (ImRspGetUnionContact) result[0];
		// -2 is accepted as success as well
		if (contactRes == null
				|| (contactRes.getRetcode() != 0 && contactRes.getRetcode() != -2)) {
			String msg = "get contact err";
			if (contactRes != null) {
				msg = msg + " =" + contactRes.getRetcode();
			}
			WxLog.w(TAG, msg);
			state = CONTACTS_STATE.STATE_FAILED;
			callback.onFinish();
			return;
		}
		// Kept for dealWithContactRsp, which dereferences it without a null check.
		this.unionContact = contactRes;
		state = CONTACTS_STATE.STATE_SUCCESS;
		callback.onFinish();
	}

	/**
	 * Returns true only when the response timestamp differs from account.getWwContactTimeStamp().
	 * In that case it updates every listed contact in the cache and posts UpdateContactsTask.
	 */
	public boolean dealWithContactRsp(ContactsCache contactsCache,ContactManager contactManager,Account account) {
		boolean needCallBack = false;
		// Relies on unionContact having been set by a successful onSuccess; calling this first
		// throws a NullPointerException.
		int timeStamp = unionContact.getTimestamp();
		if(IMChannel.DEBUG){
			WxLog.d(TAG + "@contact",
					"timeStamp = " + timeStamp + "account.getWwContactTimeStamp() = " + account.getWwContactTimeStamp());
		}
		if (timeStamp != account.getWwContactTimeStamp()) {
			List<String> ids = new ArrayList<String>();
			StringBuilder contactsList = new StringBuilder();
			List<ContactInfo> cntList = unionContact.getContactList();
			if(SysUtil.isDebug()){
				for (ContactInfo contact : cntList) {
					WxLog.d(TAG + "@contact",
							"contact.lid=" + contact.getContactId() + ", contact.nick=" + contact.getNickName());
				}	
			}
			int len = cntList.size();
			ContentValues[] cvs = new ContentValues[len];

			for (int i = 0; i < len; ++i) {
				ContactInfo contact = cntList.get(i);
				if (contact == null || contact.getContactId() == null) {
					continue;
				}
				String cntId = contact.getContactId();
				//淘宝id规则全部转换成hupan开头
				if (AccountUtils.isCnTaobaoUserId(cntId)) {
					String index = AccountUtils.tbIdToHupanId(cntId);
					cntId = index;
				}
				// Writes the possibly converted ID back into the response object, so it, the cache
				// key and the ID list all use the same form.
				contact.setContactId(cntId);

				Contact contactPresenter = contactsCache.getOrCreateContact(cntId,contact.getNickName());
				// A non-empty server nickname that differs from the cached name replaces it and
				// regenerates the spelling; an empty nickname leaves the cached name alone.
				if (!TextUtils.isEmpty(contact.getNickName()) && !contact.getNickName().equals(contactPresenter.getUserName())) {
					contactPresenter.setUserName(contact.getNickName());
					contactPresenter.generateSpell();
				}
				// Covers contacts whose name did not change but whose pinyin was never generated,
				// for example ones just created by getOrCreateContact.
				if (contactPresenter.getShortPinyins() == null) {
					contactPresenter.generateSpell();
				}
				contactPresenter.setGroupId(contact.getGroupId());
				// Type 1 marks the contact as listed in this response; UpdateContactsTask later
				// sets listed-type contacts absent from the ID list to type 0.
				contactsCache.setContactType(contactPresenter, 1);
				if (TextUtils.isEmpty(contactPresenter.getAvatarPath())) {
					contactsList.append(cntId).append(",");
				}
				// Copies the message-receive flag keyed by lid only when the cache holds a flag
				// map containing that lid; otherwise the contact keeps its current flag.
				if(contactsCache.getMsgRecFlags() != null){
					if(contactsCache.getMsgRecFlags().containsKey(contactPresenter.getLid())){
						contactPresenter.setMsgRecFlag(contactsCache.getMsgRecFlags().get(contactPresenter.getLid()));
					}
				}
				cvs[i] = contactPresenter.getContentValues();
				// Only non-null entries with an ID reach this point, so skipped entries are
				// missing from the list handed to UpdateContactsTask.
				ids.add(cntId);
				if(IMChannel.DEBUG){
					WxLog.d(TAG + "@contact", "ids.add(cntId):" + cntId);
				}

			}
			
			//在UI线程中通知更新业务
			final List<String> contactIds = ids;
			// AsyncTask.execute must be called on the main thread, so the task is started through
			// a main-looper Handler instead of directly on the current thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					UpdateContactsTask task = new UpdateContactsTask(account,contactIds,contactsCache,contactManager);
					task.execute();
					
				}
			});
			// Set right after posting, before the task runs; a repeated response with the same
			// timestamp then returns false and posts nothing.
			account.setWwContactTimeStamp(timeStamp);
			needCallBack = true;
		} else {
			if(IMChannel.DEBUG){
				WxLog.d(TAG + "@contact", "timeStamp == account.getWwContactTimeStamp(),,return false!No UPDATE!");
			}
		}
		
		return needCallBack;
	}

}
