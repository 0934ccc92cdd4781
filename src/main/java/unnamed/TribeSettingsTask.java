/*
 * Turns a tribe-settings JSON response into TribeSettingsModel objects. It updates each tribe's
 * at-message record, the account's cached tribe settings, the tribe table's recType column and
 * each tribe conversation's msgReceiveFlag, and it passes the models to the wrapped IWxCallback.
 * When the response has a "tribe" array, each element supplies its own flag and atFlag. Otherwise,
 * fixed values of flag 2 and atFlag 1 are applied to every id given to the constructor. Nothing is
 * updated and no callback runs when the account has no session.
 */
package unnamed;

import android.content.ContentValues;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.presenter.account.Account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TribeSettingsTask extends JsonResultCallback {

	private Account	account;
	/**
	 * Tribe ids used when the response has no "tribe" array; each element is cast to Long.
	 */
	private List<Object>	ids;

	public TribeSettingsTask(final Account account, final List<Object> ids, IWxCallback cb) {
		super(cb);
		this.ids = ids;
		this.account = account;
	}

	@Override
	public void success(final String result) {
		parseResult(result);
	}

	public void parseResult(final String result) {
		try {
			TribeAtService tm = getTribeManager();
			// Without a session the method returns quietly: no updates are made and the callback
			// is not called.
			if (tm == null) {
				return;
			}
			final JSONObject o = new JSONObject(result);
			JSONArray array;


			if (o.has("tribe")) {

				array = o.getJSONArray("tribe");
				// An empty "tribe" array also leads to no updates and no callback.
				if (array.length() > 0) {
					JSONObject obj;

					ContentValues[] atis = new ContentValues[array.length()];

					ContentValues[] statusValues = new ContentValues[array.length()];
					ContentValues cv;
					List<String[]> where = new ArrayList<String[]>(array.length());
					List<TribeSettingsModel> models = new ArrayList<TribeSettingsModel>(array.length());
					for (int i = 0; i < array.length(); i++) {
						obj = array.getJSONObject(i);
						// Elements without a tid are skipped, which can leave trailing null slots
						// in the arrays; where.size() counts only the filled slots.
						if (obj.has("tid")) {
							long tid = obj.getLong("tid");
							String[] id = { String.valueOf(tid) };
							// A missing flag or atFlag counts as 0.
							int status = 0;
							int atFlag = 0;
							if (obj.has("flag")) {
								status = obj.getInt("flag");
							}
							if (obj.has("atFlag")) {
								atFlag = obj.getInt("atFlag");
							}
							AtMessageRecord aiv = tm.getAtMessage(tid);
							if (aiv != null) {
								aiv.setAtFlag(atFlag);
								aiv.setAtStatus(status);
							}

							TribeSettingsModel settings = createTribeSettings(tid, status, atFlag);
							AccountCacheManager.getInstance(this.account.getLid()).getTribeSettings().put(tid, settings);
							models.add(settings);

							cv = new ContentValues();
							// atFlag in the high byte, receive flag in the low byte
							int recType = atFlag << 8 | status;
							// For example, atFlag 1 and flag 2 give 1<<8 | 2 = 258, the same value
							// the fallback branch writes.
							cv.put("recType", recType);
							// The index is where.size() taken before the add, so both arrays stay
							// aligned with where even when elements are skipped.
							atis[where.size()] = cv;
							where.add(id);

							cv = new ContentValues();
							cv.put("msgReceiveFlag", status);
							// where.size() - 1 is the index that atis used just before.
							statusValues[where.size() - 1] = cv;
						}
					}
					// The callback receives the models before the database rows are updated.
					if (this.callback != null) {
						this.callback.onSuccess(models);
					}
					// Arrays.copyOf drops the unused slots left by skipped elements, so the values
					// and where have the same length.
					ContentProviderHelper.updateValues(IMChannel.getApplication(), WwTribeContract.WwTribeColumns.CONTENT_URI, this.account.getLid(),
							"tribeid=?", where, Arrays.copyOf(atis, where.size()));
					updateConversationSettings(statusValues, where);
				}
			} else {

				// When ids is null and the response has no "tribe" member, nothing is updated and
				// the callback is not called.
				if (this.ids != null) {
					List<String[]> where = new ArrayList<String[]>(this.ids.size());
					ContentValues[] atis = new ContentValues[this.ids.size()];
					ContentValues cv;
					ContentValues[] statusValues = new ContentValues[this.ids.size()];
					List<TribeSettingsModel> models = new ArrayList<TribeSettingsModel>(this.ids.size());
					int i = 0;
					for (Object item : this.ids) {
						// An element that is not a Long throws ClassCastException, which the
						// JSONException handler does not catch.
						long tid = (Long) item;
						AtMessageRecord aiv = tm.getAtMessage(tid);
						if (aiv != null) {
							aiv.setAtFlag(1);
							aiv.setAtStatus(2);
						}
						TribeSettingsModel settings = createTribeSettings(tid, 2, 1);
						AccountCacheManager.getInstance(this.account.getLid()).getTribeSettings().put(tid, settings);
						models.add(settings);

						cv = new ContentValues();
						// 258 is 1<<8 | 2, which packs the atFlag 1 and flag 2 set on the record
						// above.
						cv.put("recType", 258);
						atis[i] = cv;
						where.add(new String[] { String.valueOf(tid) });

						cv = new ContentValues();
						cv.put("msgReceiveFlag", 2);
						statusValues[i] = cv;
						i++;
					}
					if (this.callback != null) {
						this.callback.onSuccess(models);
					}

					// No trimming is needed here, because every id fills its slot.
					ContentProviderHelper.updateValues(IMChannel.getApplication(), WwTribeContract.WwTribeColumns.CONTENT_URI, this.account.getLid(),
							"tribeid=?", where, atis);
					updateConversationSettings(statusValues, where);
				}
			}
		} catch (JSONException e) {
			// A malformed response is logged and reported to the callback.
			WxLog.d("GetSettings", "parseTribeSettings error!!!");
			if (this.callback != null) {
				// Reports the failure with error code 0 and the parser's message.
				this.callback.onError(0, e.getMessage());
			}
		}
	}

	private TribeSettingsModel createTribeSettings(long id, int status, int atFlag) {
		TribeSettingsModel settings = null;
		settings = new TribeSettingsModel(id, status, atFlag);
		return settings;
	}

	/**
	 * Builds each conversation id by putting "tribe" before the tribe id, so 12345 becomes
	 * "tribe12345", then sets msgReceiveFlag on those rows. The values array is trimmed to the
	 * length of where.
	 */
	private void updateConversationSettings(final ContentValues[] conversationValues, final List<String[]> where) {
		List<String[]> args = new ArrayList<String[]>();
		for (int i = 0; i < where.size(); i++) {
			args.add(new String[] { "tribe" + where.get(i)[0] });
		}
		ContentProviderHelper.updateValues(IMChannel.getApplication(), ConversationContract.ConversationColumns.CONTENT_URI, this.account.getLid(),
				"conversationId=?", args, Arrays.copyOf(conversationValues, where.size()));
	}

	/**
	 * Uses the account's session as the TribeAtService; parseResult stops when this is null.
	 */
	private TribeAtService getTribeManager() {
		return account.getSession();
	}
}
