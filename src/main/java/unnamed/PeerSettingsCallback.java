/*
 * Handles a reply that holds only the peer section. Each entry with a non-empty nick updates the
 * peer cache, the loaded Contact, the contact store's flag map, and, in bulk, the contact and
 * conversation rows. Here the nick is used exactly as given, with no id conversion. The list of
 * models built here goes to the wrapped callback before the database writes.
 */
package unnamed;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.model.contact.Contact;
import com.alibaba.mobileim.lib.presenter.account.Account;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeerSettingsCallback extends JsonResultCallback {
	private Account account;
	final String AUTHORITY = "com.alibaba.mobileim.gingko.model.provider";
	final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	public PeerSettingsCallback(Account account, IWxCallback callback) {
		super(callback);
		this.account = account;
	}

	public void parseResult(String jsonResultStr) {
		try {
			JSONObject o = new JSONObject(jsonResultStr);
			// getJSONArray throws if peer is missing; the catch then reports the exception
			// message.
			JSONArray peerSettingArray = o.getJSONArray("peer");
			if (peerSettingArray.length() > 0) {
				String peer;
				int recvFlag = 0;
				ContentValues[] cvs = new ContentValues[peerSettingArray.length()];
                List<String[]> argsList = new ArrayList<String[]>(peerSettingArray.length());
                List<PeerSettingsModel> peerList = new ArrayList<PeerSettingsModel>(peerSettingArray.length());
				for(int i=0;i<peerSettingArray.length();i++){
					JSONObject o1 = peerSettingArray.getJSONObject(i);
					if(o1.has("nick")){
						peer = o1.getString("nick");
						// Empty nicks are skipped before any cache entry or row is touched.
						if(TextUtils.isEmpty(peer)) {
							continue;
						}
						String[] args = new String[1];
	                	args[0] = peer;
	                	// recvFlag is set in both branches, so no value carries over from one
	                	// entry to the next.
	                	if(o1.has("flag")){
	                		recvFlag = o1.getInt("flag");
	                	}else{
	                		recvFlag = 0;
	                	}
						
						// The model holds the short id, while the cache key is the full nick.
						PeerSettingsModel model = createPeerInfo(peer,recvFlag);
						AccountCacheManager.getInstance(account.getLid()).getPeerSettings().put(peer, model);
						peerList.add(model);
						Contact peerContact = (Contact) account.getContactManager().getContact(peer);
						if(peerContact != null) {
							peerContact.setMsgRecFlag(recvFlag);
						}
                		ContentValues cv = new ContentValues();
                		cv.put("receiveFlag", recvFlag);
                		cvs[argsList.size()] = cv;
                		argsList.add(args);
                		account.getContactManager().getContactStore().getMsgRecFlags().put(peer, recvFlag);
					}
				}
				// Skipped entries leave no row, so cvs is cut to the rows argsList names.
				cvs = java.util.Arrays.copyOf(cvs, argsList.size());
				// The callback receives the models before the contact and conversation rows are
				// updated.
				if(callback!=null){
					callback.onSuccess(peerList);
				}
		    	ContentProviderHelper.updateValues(IMChannel.getApplication(), ContactTables.UserContract.CONTENT_URI, account.getLid(), "userId=?", argsList, cvs);

				// Each conversation update copies receiveFlag into msgReceiveFlag and matches on
				// the nick as conversationId. An empty peer array writes nothing and calls no
				// callback.
				ContentValues[] cvsConversations = new ContentValues[cvs.length];
				for(int i=0; i<cvs.length;i++) {
					ContentValues cvConversations = new ContentValues();
					cvConversations.put("msgReceiveFlag", cvs[i].getAsInteger("receiveFlag"));

					cvsConversations[i] = cvConversations;
				}
				ContentProviderHelper.updateValues(IMChannel.getApplication(), ConversationContract.ConversationColumns.CONTENT_URI, account.getLid(), "conversationId=?", argsList, cvsConversations);
			}
		} catch (JSONException e) {
			WxLog.d("GetSettings", "parseTribeSettings error!!!");
			if(callback!=null){
				callback.onError(0, e.getMessage());
			}
		}
	}

	@Override
	public void success(String result) {
		parseResult(result);
	}
	
	/**
	 * Resolves the display name from the full id before shortening it, because peer is then
	 * reassigned to the short id.
	 */
	private PeerSettingsModel createPeerInfo(String peer, int recvFlag){
		String displayName = ContactNameUtils.resolvePrefixByUserId(peer);
		peer = AccountUtils.getShortUserID(peer);
		return new PeerSettingsModel(peer, displayName, recvFlag);
		
	}

}
