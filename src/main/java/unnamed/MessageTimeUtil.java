/*
 * Filters and classifies IM messages and decides which ones show a timestamp or raise a
 * notification. filterMessages splits a batch three ways: kept messages, custom transfer messages
 * held in a static list, and messages with an unknown behavior, which it removes from the input
 * list. getTransMessages later narrows that static list to forward messages, so it reflects only
 * the most recent filterMessages call. Classification reads JSON from the message content or its
 * ex-info, and malformed JSON is logged and treated as a non-match.
 */
package unnamed;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MsgFeatureUtil;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.model.message.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息工具，用于处理{@link IMsg}
 * 
 */
public class MessageTimeUtil {
	/**
	 * Shared by all callers and reset at the start of every filterMessages call.
	 */
	private static List<IMsg> transMessages = new ArrayList<IMsg>();

	public static List<IMsg> filterMessages(List<IMsg> msgs) {
		List<IMsg> newMessages = new ArrayList<IMsg>();
		List<IMsg> deleteMessages = new ArrayList<IMsg>();
		transMessages.clear();
		for (IMsg msg : msgs) {
			// Transfer messages go neither into the result nor out of msgs; private-image ones
			// follow the normal path.
			if (isCustomTransMessage(msg) && !isPrivateImageMessage(msg)) {
				transMessages.add(msg);
			} else if (hasUnknownBehavior(msg)) {
				deleteMessages.add(msg);
			} else {
				newMessages.add(msg);
			}
		}
		// Removal waits for a second loop because removing inside the for-each over msgs would
		// break that iteration.
		for (IMsg msg : deleteMessages) {
			msgs.remove(msg);
		}

		return newMessages;
	}

	public static List<IMsg> getTransMessages() {
		List<IMsg> msgs = new ArrayList<IMsg>();
		if (transMessages.size() > 0) {
			for (IMsg msg : transMessages) {
				if (isForwardMessage(msg))
					msgs.add(msg);
			}
		}
		return msgs;
	}

	/**
	 * 
	 * 更新显示的时间
	 * <p>
	 * 时间规则:<br/>
	 * 与上一条显示时间的间隔超过5分钟时显示, 否则不显示<br/>
	 * 第一条显示
	 * <p/>
	 */
	public static void updateTimeVisibility(List<Message> list, long currentTime) {
		// Starting from 0 makes the first message show its time unless its timestamp is 300 or
		// less.
		long lastVisibleTime = 0;
		for (Message message : list) {
			lastVisibleTime = updateMessageTime(message, lastVisibleTime, currentTime);
		}
	}

	public static long updateMessageTime(Message message, long lastVisibleTime, long currentTime) {
		long time = message.getTime();
		// Times are in seconds, scaled by 1000 for formatting, and are compared with the last
		// shown time rather than the previous message: 1000, 1200 and 1400 give show, hide, show,
		// since 1200-1000=200 but 1400-1000=400.
		if (time - lastVisibleTime > 5 * 60) {
			message.setMessageTimeVisable(ChatMessageUtils.formatCount(time * 1000, currentTime));
			lastVisibleTime = time;
		} else {
			message.setMessageTimeVisable(null);
		}
		return lastVisibleTime;
	}

	// {"customize":{"msgType":"0","describe":"forward","msg":""}}
	private static boolean isForwardMessage(IMsg msg) {
		String jsonString = msg.getContent();
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				// All three fields of the shape above must exist, though the "msg" value is never
				// read; msgType 0 with describe "forward" matches.
				if (jsonObject.has("customize")) {
					jsonObject = jsonObject.getJSONObject("customize");
					if (jsonObject.has("msgType") && jsonObject.has("describe") && jsonObject.has("msg")) {
						int type = jsonObject.getInt("msgType");
						String desc = jsonObject.getString("describe");
						if (type == 0 && desc.equals("forward")) {
							return true;
						}
					}
				}
			} catch (JSONException ex) {
				WxLog.w("IMMessageUtil", ex.toString());
			}
		}
		return false;
	}

	public static boolean isCustomTransMessage(IMsg msg) {
		if (msg.getSubType() == 66 || msg.getSubType() == 17) {
			String content = msg.getContent();
			if (!TextUtils.isEmpty(content)) {
				try {
					JSONObject json = new JSONObject(content);
					if (json.has("header")) {
						json = json.getJSONObject("header");
						// cstmMsgTrans is read as a string and must parse to 1; non-numeric text
						// is caught below and yields false.
						if (json.has("cstmMsgTrans") && Integer.parseInt(json.getString("cstmMsgTrans")) == 1) {
							return true;
						}
					}
				} catch (JSONException ex) {
					WxLog.w("IMMessageUtil", ex.toString());
				} catch (NumberFormatException ex) {
					WxLog.w("IMMessageUtil", ex.toString());
				}
			}
		}

		return false;
	}

	public static boolean isPrivateImageMessage(IMsg msg) {
		if (msg.getSubType() == 66 || msg.getSubType() == 17) {
			String content = msg.getContent();
			if (!TextUtils.isEmpty(content)) {
				try {
					JSONObject json = new JSONObject(content);
					if (json.has("customize")) {
						// Here "customize" is read as a string and parsed again, whereas
						// isForwardMessage reads it as a nested object.
						String customize = json.getString("customize");
						json = new JSONObject(customize);
						if (json.has("customizeMessageType")) {
							String typeValue = (String) json.get("customizeMessageType");

							if (!TextUtils.isEmpty(typeValue) && typeValue.equals("PrivateImage")) {
								return true;
							}
						}
					}
				} catch (JSONException ex) {
					WxLog.w("IMMessageUtil", ex.toString());
				}
			}
		}

		return false;
	}

	/**
	 * 不支持的消息是否带有非 DEGRADE_DISP 的 behavior
	 */
	private static boolean hasUnknownBehavior(IMsg msg) {
		// Supported subtypes are never dropped, whatever their ex-info says.
		if (ChatMessageUtils.isSupportedSubType(msg.getSubType())) {
			return false;
		}
		String unknowmsg = msg.getMsgExInfo().get("unknown_msg");
		if (!TextUtils.isEmpty(unknowmsg)) {
			try {
				JSONObject json = new JSONObject(unknowmsg);
				// A missing "behavior" field throws, is logged, and leaves the message kept.
				String behavior = json.getString("behavior");
				if (!TextUtils.isEmpty(behavior)) {
					if (!behavior.equals("DEGRADE_DISP")) { // DEGRADE_DISP
															// 为不识别，可显示；
						return true;
					}
				}
			} catch (JSONException e) {
				WxLog.e("IMMessageUtil", "json error", e);
			}
		}

		return false;
	}

	/**
	 * 判断消息是否通知用户
	 */
	public static boolean shouldNotify(IMsg msg, long notifyTime, String userId) {
		//本人不通知
		if (AccountUtils.equalAccount(msg.getAuthorId(), userId)) {
			return false;
		}
		//不晚于通知时间的消息不通知
		if (msg.getTime() <= notifyTime) {
			return false;
		}
		// The remaining checks drop several fixed subtypes, @-acknowledgement messages and
		// messages MsgFeatureUtil marks as no-read; a message that passes all of them notifies.
		if (msg.getSubType() == 7) {
			return false;
		}
		
		if (msg.isAtMsgAck()) {
			return false;
		}
		
		if (msg.getSubType() == 9) {
			return false;
		}
		
		if (msg.getSubType() == WXType.WXTribeMsgType.updateMemberNick.getValue()) {
			return false;
		}
		
		if (msg.getSubType() == 65360)
		{
			return false;
		}
		if (MsgFeatureUtil.isNoRead(msg))
		{
			return false;
		}
		
		return true;
	}

}
