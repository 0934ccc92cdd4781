/*
 * Handles the server's combined settings reply for one account. It first passes the raw JSON to
 * the wrapped callback and records when the fetch happened, then hands each top-level section to
 * its own parser. Common and extra values go to per-account preferences, keyed by the account lid
 * plus the setting key. Tribe, peer and plugin entries go into AccountCacheManager, and tribe and
 * peer entries also go into content-provider rows for tribes, contacts and conversations. The key
 * lists used by the common and custom parsers are fixed when the constructor runs, so custom keys
 * are limited to the set a previous custom fetch saved under lid + "customSettingsKeySet".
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
import com.alibaba.wxlib.util.IMPrefsTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取服务器端配置回调
 *
 */
public class AllSettingsCallback extends JsonResultCallback {
	/**
	 * Supplies the lid that prefixes every preference key and selects the cache, plus server time,
	 * the contact manager and the session used for at-message lookups.
	 */
	private Account account;
	final String AUTHORITY = "com.alibaba.mobileim.gingko.model.provider";
	final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	final String TABLE_NAME = "user";
	/**
	 * Every key here is read from the common section, and a key that is missing there stops that
	 * section's parsing.
	 */
	private List<String> commonKeys;
	/**
	 * Stays null when no key set was saved, and then the extra section is skipped entirely.
	 */
	private List<String> customKeys;

	public AllSettingsCallback(Account account,IWxCallback callback) {
		super(callback);
		this.account = account;
		// The fields have no initializers, so these checks always pass and each instance builds
		// its own lists.
		if (commonKeys == null) {
			commonKeys = new ArrayList<String>();
			commonKeys.add("receiveWwPcOL");
			commonKeys.add("keepOnline");
			commonKeys.add("pushWwPcOL");
			commonKeys.add("nonPushAtNight");
			commonKeys.add("msgRemindNoDisturb");
		}
		if(customKeys == null){
			// Reads the set that CustomSettingsCallback saves after parsing an extra section, so
			// only keys found in that earlier reply are copied here.
			Set<String> keyset = IMPrefsTools.getStringSetValue((IMChannel.getApplication()), account.getLid() + "customSettingsKeySet");
			if(keyset != null){
				customKeys = new ArrayList<String>(keyset);
			}
		}
	}

	@Override
	public void success(String result) {
		parseResult(result);
	}


	

	public void parseResult(String jsonResultStr) {
		parseSettings(jsonResultStr);
	}

	//			{"common":{"receiveWwPcOL":2,"keepOnline":3,"pushWwPcOL":4,"nonPushAtNight":5,"msgRemindNoDisturb":
	//					{"type":2,"start":"2222","end":"1424"}}}
    private void parseSettings(String result) {
        // An empty or null reply does nothing: no callback, no timestamp and no parsing.
        if (!TextUtils.isEmpty(result)) {
            if(callback != null){
           		// The wrapped callback gets the raw string before any section is parsed, so it
           		// hears of success even if a section below fails.
           		this.callback.onSuccess(result);
            }
            WxLog.d("allsetting", result);
            // Stamps the fetch with server time, not device time, under lid +
            // "lastGetAllSettingsTime".
            IMPrefsTools.setLongPrefs((IMChannel.getApplication()),account.getLid() + "lastGetAllSettingsTime", account.getServerTime());
            // Each parser catches its own errors. This catch only fires when the reply is not a
            // JSON object or a section has the wrong JSON type, and then every section after that
            // one is skipped.
            try {
            	JSONObject objectAllSettings = new JSONObject(result);
                if(objectAllSettings.has("common")) {
                    parseCommonSettings(objectAllSettings.getJSONObject("common"));
                }
                if(objectAllSettings.has("tribe")) {
                    parseTribeSettings(objectAllSettings.getJSONArray("tribe"));
                }
                if(objectAllSettings.has("peer")) {
                	parsePeerSettings(objectAllSettings.getJSONArray("peer"));
                }
                if(objectAllSettings.has("extra")) {//自定义设置项
                	parseCustomSettings(objectAllSettings.getJSONObject("extra"));
                }
                if(objectAllSettings.has("plugin")) {//角标解析
                	parsePluginSettings(objectAllSettings.getJSONArray("plugin"));
                }
            } catch (JSONException e) {
				WxLog.d("GetSettings", "parseSettings error!!!");
            }
        }
	}

	/**
	 * Makes two passes over the array. The first fills the in-memory tribe cache, and the second
	 * builds one tribe row and one conversation update per entry, then writes both in bulk.
	 */
	private void parseTribeSettings(JSONArray tribeSettingArray) {
		try {
			if (tribeSettingArray.length() > 0) {
				//创建最精简的数据存入缓存
				int length = tribeSettingArray.length();
				// Entries with no tid, or a tid of 0, are left out of the cache.
				for(int i=0;i<length;i++){
					JSONObject o = tribeSettingArray.getJSONObject(i);
					long tribeId = 0;
					if (o.has("tid")) {
						tribeId = o.getLong("tid");
					}
					if(tribeId != 0) {
						int msgRecFlag = 0;
						int isReceiveMsgAlss = 0;
						if (o.has("flag")) {
							msgRecFlag = o.getInt("flag");
						}
						if (o.has("atFlag")) {
							isReceiveMsgAlss = o.getInt("atFlag");
						}
						// A non-zero receive flag forces the at flag to 1, whatever the server
						// sent as atFlag.
						if (msgRecFlag != 0) {
							isReceiveMsgAlss = 1;
						}
						TribeSettingsModel tribeInfo = new TribeSettingsModel(tribeId, msgRecFlag, isReceiveMsgAlss);
						AccountCacheManager.getInstance(account.getLid()).getTribeSettings().put(tribeId, tribeInfo);
					}
				}

				// Both arrays are sized to the whole tribe array and filled at index i, so they
				// stay aligned with argsList, including entries that have no tid.
				ContentValues[] cvsTribes = new ContentValues[tribeSettingArray.length()];
				ContentValues[] cvsConversations = new ContentValues[tribeSettingArray.length()];

		    	List<String[]> argsList = new ArrayList<String[]>(tribeSettingArray.length());
		    	for (int i = 0; i < length; i++) {
					JSONObject o = tribeSettingArray.getJSONObject(i);
					long tribeId = 0;
					String[] args = null;
                    if (o.has("tid")) {
                    	tribeId = o.getLong("tid");
                    	// Only entries with a tid get args; the null kept otherwise is what
                    	// updateTribeConversations skips.
                    	args = new String[1];
                    	args[0] = String.valueOf(tribeId);
                    }
                    int msgRecFlag = 0;
                    if (o.has("flag")) {
                    	msgRecFlag = o.getInt("flag");
                    }
                    int isReceiveMsgAlss = 0;
                    if (o.has("atFlag")) {
                    	isReceiveMsgAlss = o.getInt("atFlag");
                    }
                    if (msgRecFlag != 0) {
                    	isReceiveMsgAlss = 1;
                    }
                	cvsTribes[i] = new ContentValues();
                	argsList.add(args);

                    cvsConversations[i] = new ContentValues();
                    cvsConversations[i].put("msgReceiveFlag", msgRecFlag);

         
                    TribeAtService dao = getSettingsDao();
                    AtMessageRecord tike = null;
                    if(dao != null) {
                        tike = dao.getAtMessage(tribeId);
                    }
                    
                    // When an at-message record exists for the tribe, the row starts from that
                    // record's content values instead of an empty one.
                    if(tike != null) {
                    	cvsTribes[i] = tike.getContentValues();
                    	tike.setAtFlag(isReceiveMsgAlss);
                    	tike.setAtStatus(msgRecFlag);
                    }

                    // Puts the at flag above the low byte of the receive flag. Flag 2 gives at
                    // flag 1 and recType (1 << 8) | 2 = 258; flag 0 with atFlag 0 gives 0.
                    int recType = isReceiveMsgAlss << 8 | msgRecFlag;
                    cvsTribes[i].put("recType", recType);
                    cvsTribes[i].put("tribeid", tribeId);
				}
		    	// Tribe rows are written before the conversations are updated.
		    	ContentProviderHelper.insertValues(IMChannel.getApplication(), WwTribeContract.WwTribeColumns.CONTENT_URI, account.getLid(), cvsTribes);
		    	updateTribeConversations(cvsConversations, argsList);
			}
		} catch (JSONException e) {
			WxLog.d("GetSettings", "parseTribeSettings error!!!");
		}
	}

	/**
	 * Drops entries whose args are null and turns each remaining tribe id into a conversation id,
	 * for example tid 123 into "tribe123". conversationIds and cvList stay the same length and
	 * order for the bulk update.
	 */
	private void updateTribeConversations(ContentValues[] cvs, List<String[]> argsList) {
		List<String[]> conversationIds = new ArrayList<String[]>();
		List<ContentValues> cvList = new ArrayList<ContentValues>();
		for(int i = 0;i<cvs.length;i++) {
            if (argsList.get(i) == null) {
                continue;
            }
            conversationIds.add(new String[] {"tribe" + argsList.get(i)[0]});
            cvList.add(cvs[i]);
        }
		ContentProviderHelper.updateValues(IMChannel.getApplication(), ConversationContract.ConversationColumns.CONTENT_URI, account.getLid(), "conversationId=?", conversationIds, cvList.toArray(new ContentValues[cvList.size()]));
	}
	/**
	 * For each entry with a nick, converts the nick with AccountUtils.tbIdToHupanId. The converted
	 * id is then used everywhere: the contact store's flag map, the loaded Contact if there is
	 * one, the peer cache, and the contact and conversation rows.
	 */
	private void parsePeerSettings(JSONArray peerSettingArray) {
		try {
			if(peerSettingArray.length()>0){
                // Set in both branches for each entry, so a missing flag means 0 rather than the
                // previous entry's value.
                int recvFlag = 0;
                ContentValues[] cvs = new ContentValues[peerSettingArray.length()];
                List<String[]> argsList = new ArrayList<String[]>(peerSettingArray.length());
				for(int i=0;i<peerSettingArray.length();i++){
					JSONObject o = peerSettingArray.getJSONObject(i);
                    if(o.has("nick")) {
                        String peer = o.getString("nick");
                        peer = AccountUtils.tbIdToHupanId(peer);
                        String[] args = new String[1];
                        args[0] = peer;

                        if (o.has("flag")) {
                            recvFlag = o.getInt("flag");
                        } else {
                            recvFlag = 0;
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("receiveFlag", recvFlag);
                        cvs[argsList.size()] = cv;
                        argsList.add(args);
                        account.getContactManager().getContactStore().getMsgRecFlags().put(peer, recvFlag);
                        Contact contact = (Contact) account.getContactManager().getContact(peer);
                        if(contact != null){
                            contact.setMsgRecFlag(recvFlag);
                        }
                        String displayName = ContactNameUtils.resolvePrefixByUserId(peer);
                        String shortUserId = AccountUtils.getShortUserID(peer);
                        // The cache is keyed by the full converted id, while the model holds the
                        // short id from AccountUtils.getShortUserID.
                        AccountCacheManager.getInstance(account.getLid()).getPeerSettings().put(peer, new PeerSettingsModel(shortUserId, displayName, recvFlag));
                    }
				}
				// argsList and cvs are matched by index in the bulk update, with one "userId=?"
				// argument per row; entries without a nick leave no row.
				cvs = java.util.Arrays.copyOf(cvs, argsList.size());
				ContentProviderHelper.updateValues(IMChannel.getApplication(), ContactTables.UserContract.CONTENT_URI, account.getLid(), "userId=?", argsList, cvs);

				// Runs after the contact update and reuses the same trimmed rows and args.
				updatePeerConversations(cvs, argsList);
			}

		} catch (JSONException e) {
			WxLog.d("GetSettings", "parsePeerSetting error!!!");
		}
	}

    /**
     * Copies each row's receiveFlag into msgReceiveFlag and matches conversations by the same peer
     * id as conversationId, without the "tribe" prefix that tribe ids get.
     */
    private void updatePeerConversations(ContentValues[] cvs, List<String[]> argsList) {
        ContentValues[] cvsConversations = new ContentValues[cvs.length];
        for(int i=0; i<cvs.length;i++) {
            ContentValues cvConversations = new ContentValues();
            cvConversations.put("msgReceiveFlag", cvs[i].getAsInteger("receiveFlag"));
            cvsConversations[i] = cvConversations;
        }
        ContentProviderHelper.updateValues(IMChannel.getApplication(), ConversationContract.ConversationColumns.CONTENT_URI, account.getLid(), "conversationId=?", argsList, cvsConversations);
    }


    /**
     * Every key is read with getString, so a key missing from the section throws and ends the
     * loop: keys before it are stored and later ones are left as they were.
     */
    private void parseCommonSettings(JSONObject commonSettings) {
		try {
            if (commonKeys != null) {
				for (String key : commonKeys) {
					String value = commonSettings.getString(key);
					// Digit-only values are stored as int prefs and anything else as string prefs,
					// so the msgRemindNoDisturb object's text, or a negative value such as -1, is
					// kept as a string.
					if(TextUtils.isDigitsOnly(value)) {
						int v = Integer.parseInt(value);
							IMPrefsTools.setIntPrefs((IMChannel.getApplication()), account
									.getLid() + key, v);						
					} else {
						IMPrefsTools.setStringPrefs((IMChannel.getApplication()), account
								.getLid() + key, value);
					}
				}
			}
		} catch (JSONException e) {
			WxLog.d("GetSettings", "parseCommonSettings error!!!");
		}
	}

	/**
	 * Stores each saved custom key as a string pref; as in the common section, one missing key
	 * stops the keys after it.
	 */
	private void parseCustomSettings(JSONObject customSettings) {
		try {
			if (customKeys != null) {
				for (String key : customKeys) {
					String value = customSettings.getString(key);
					IMPrefsTools.setStringPrefs((IMChannel.getApplication()), account
							.getLid() + key, value);
				}
			}
		} catch (JSONException e) {
			WxLog.d("GetSettings", "parseCustomSettings error!!!");
		}
	}

	/**
	 * 插件角标数提前解析到模型层
	 */
	public void parsePluginSettings(JSONArray plugin){
		// Each entry becomes a Counter whose count is items.push, defaulting to 1, wrapped in a
		// NodeHolder and cached in the group settings under its id; optInt yields 0 for a missing
		// id.
		try {
			for(int i=0; i < plugin.length(); i++){
				JSONObject json = plugin.optJSONObject(i);
				long id = json.optInt("id");
				int push = json.optJSONObject("items").optInt("push", 1);

				Counter counter = new Counter();
				counter.setCount(push);
       			NodeHolder node = new NodeHolder();
       			node.setId(id);
				node.setNode(counter);
				AccountCacheManager.getInstance(account.getLid()).getGroupSettings().put(id, node);
			}

			// After the plugin section the wrapped callback is called again, this time with no
			// arguments.
			if(callback != null){
				callback.onSuccess();
			}
		} catch (Exception e) {
			// The broad catch also covers a null element or a missing items object, which ends the
			// loop at that entry; entries cached before it stay cached.
			WxLog.w("AllQueryCallback", "parseResult: ", e);
		}
	}

	/**
	 * The account session serves as the at-message DAO.
	 */
	private TribeAtService getSettingsDao(){
		return account.getSession();
	}
}
