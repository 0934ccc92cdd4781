/*
 * Builds short text summaries of chat messages for conversation lists and notifications, and also
 * holds helpers for thread and process checks, SD card space, contact validation and a blocking
 * lookup of account prefixes per app key. getMessageSummary branches on the message sub type. It
 * pulls fixed labels from lazily cached string resources, decodes card, share and coupon payloads,
 * or resolves the author's display name for recall notices, and then lets a notification hook
 * override the result. Date formats and label strings live in static fields that are filled on
 * first use, with hard-coded fallbacks when a resource is missing or the app is flagged special.
 */
package unnamed;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.message.profilecard.ProfileCardMessagePacker;
import com.alibaba.mobileim.channel.message.share.ShareMsgPacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.contact.callback.YWProfileCallbackParam;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.message.AddDynamicMessage;
import com.alibaba.mobileim.lib.model.message.ProfileCardMessage;
import com.alibaba.mobileim.lib.model.message.ShareMessage;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.alibaba.mobileim.utility.QUIString;
import com.alibaba.mobileim.xplugin.tcms.TcmsOperWrapper;
import com.alibaba.util.IMUtilConfig;
import com.alibaba.wxlib.util.SysUtil;
import com.alibaba.wxlib.util.WXFileTools;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageUtils {
	/**
	 * Filled once by initDateFormats from the static block, so every field holds a usable
	 * formatter before any method of this class runs.
	 */
	private static SimpleDateFormat shortDateFormat;
	private static SimpleDateFormat yearDateFormat;
	private static SimpleDateFormat hourMinuteFormat;
	private static SimpleDateFormat hourMinuteSecondFormat;
	private static SimpleDateFormat monthDayHourMinuteFormat;
	private static SimpleDateFormat monthDayTimeFormat;

	/**
	 * Pattern strings cached by getDateFormat and getYearFormat; an empty value means not yet
	 * resolved, and once the fallback is stored the resource is not looked up again.
	 */
	private static String DATE_FORMAT;
	private static String YEAR_FORMAT;
	/**
	 * Cached summary labels; each getter below fills its field from resources on first call, or
	 * stores a fixed bracketed label, so later calls skip the resource lookup.
	 */
	private static String picMsgSummary;
	private static String audioMsgSummary;
	private static String geoMsgSummary;
	private static String goodsMsgSummary;
	private static String orderMsgSummary;
	private static String cardMsgSummary;


	private static Handler handler = new Handler(Looper.getMainLooper());
	private static final Pattern pattern = Pattern.compile("(?<!\\d)(?:(?:1[358]\\d{9})|(?:861[358]\\d{9}))(?!\\d)");
	/*
	 * 初始化日期格式，将格式提到这里进行统一管理，防止因为格式字符串非法导致的异常
	 */
	static{
		initDateFormats();
	}
	
	/**
	 * Each formatter is built in its own try block, so one bad pattern (for example a malformed
	 * localized resource) drops only that formatter back to the default SimpleDateFormat and
	 * leaves the others intact.
	 */
	private static void initDateFormats() {
		try {
			shortDateFormat = new SimpleDateFormat(getDateFormat(),Locale.getDefault());
		} catch (Exception e) {
			shortDateFormat = new SimpleDateFormat();
		}
		try {
			yearDateFormat = new SimpleDateFormat(getYearFormat(),Locale.getDefault());
		} catch (Exception e) {
			yearDateFormat = new SimpleDateFormat();
		}
		try {
			hourMinuteFormat = new SimpleDateFormat("HH:mm",Locale.getDefault());
		} catch (Exception e) {
			hourMinuteFormat = new SimpleDateFormat();
		}
		try {
			hourMinuteSecondFormat = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
		} catch (Exception e) {
			hourMinuteSecondFormat = new SimpleDateFormat();
		}
		try {
			monthDayHourMinuteFormat = new SimpleDateFormat("MM-dd HH:mm",Locale.getDefault());
		} catch (Exception e) {
			monthDayHourMinuteFormat = new SimpleDateFormat();
		}
		try {
			monthDayTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss",Locale.getDefault());
		} catch (Exception e) {
			monthDayTimeFormat = new SimpleDateFormat();
		}
	}
	
	private static String getYearFormat(){
		// Resolves only while the cache is empty; a blank resource falls back to yy/MM/dd, so a
		// non-empty pattern is always returned.
		if(TextUtils.isEmpty(YEAR_FORMAT)){
			YEAR_FORMAT = getStringResource("aliwx_year_format");
			if(TextUtils.isEmpty(YEAR_FORMAT)){
				YEAR_FORMAT = "yy/MM/dd";
			}
		}
		return YEAR_FORMAT;
	}
	
	private static String getDateFormat(){
		if(TextUtils.isEmpty(DATE_FORMAT)){
			DATE_FORMAT = getStringResource("aliwx_date_format");
			if(TextUtils.isEmpty(DATE_FORMAT)){
				DATE_FORMAT = "yy/MM/dd";
			}
		}
		return DATE_FORMAT;
	}
	
	/**
	 * Returns an empty string for special apps and for any failure, including a missing resource
	 * id, so callers treat empty as a signal to use their fallback.
	 */
	private static String getStringResource(String key){
		String str = "";
		try {
			if(IMUtilConfig.isSpecialApp()){
				str = "";
			}else{
				// The id is looked up by name at run time because the key arrives as a string
				// rather than as a compiled resource constant.
				str = AccountSession.getResources().getString(AccountSession.getResourceId("string", key));
			}
		} catch (Exception e) {
		}
		return str;
	}
	
	/**
	 * Zero or negative counts give an empty string; positive counts are formatted by
	 * QUIString.formatCount with its flag set to true.
	 */
	public static String formatCount(long curCount, long maxCount) { 
		String s = ""; 
		if (curCount > 0) {
			s = QUIString.formatCount(curCount, true);
		}
		return s; 
	} 
	
	/**
	 * Same lazy pattern as the other label getters: an empty cache triggers a resource lookup, and
	 * an empty resource stores the fixed label.
	 */
	private static String getPicMsgSummary() {
		if (TextUtils.isEmpty(picMsgSummary)) {
			picMsgSummary = getStringResource("aliwx_pic_msg");
			if (TextUtils.isEmpty(picMsgSummary)) {
				picMsgSummary = "[图片]";
			}
		}
		return picMsgSummary;
	}
	
	private static String getAudioMsgSummary() {
		if (TextUtils.isEmpty(audioMsgSummary)) {
			audioMsgSummary = getStringResource("aliwx_audio_msg");
			if (TextUtils.isEmpty(audioMsgSummary)) {
				audioMsgSummary = "[语音]";
			}
		}
		return audioMsgSummary;
	}
	
	
	private static String getGeoMsgSummary() {
		if (TextUtils.isEmpty(geoMsgSummary)) {
			geoMsgSummary = getStringResource("aliwx_geo_msg");
			if (TextUtils.isEmpty(geoMsgSummary)) {
				geoMsgSummary = "[位置]";
			}
		}
		return geoMsgSummary;
	}

	private static String getGoodsMsgSummary() {
		if (TextUtils.isEmpty(goodsMsgSummary)) {
			goodsMsgSummary = getStringResource("aliwx_goods_msg");
			if (TextUtils.isEmpty(goodsMsgSummary)) {
				goodsMsgSummary = "[宝贝信息]";
			}
		}
		return goodsMsgSummary;
	}
	
	private static String getOrderMsgSummary(){
		if (TextUtils.isEmpty(orderMsgSummary)) {
			orderMsgSummary = getStringResource("aliwx_order_msg");
			if (TextUtils.isEmpty(orderMsgSummary)) {
				orderMsgSummary = "[订单信息]";
			}
		}
		return orderMsgSummary;
	}
	
	private static String getCardMsgSummary(){
		if (TextUtils.isEmpty(cardMsgSummary)) {
			cardMsgSummary = getStringResource("aliwx_card_msg");
			if (TextUtils.isEmpty(cardMsgSummary)) {
				cardMsgSummary = "[贺卡]";
			}
		}
		return cardMsgSummary;
	}
	/**
	 * 获取消息发送者昵称
	 * @param message
	 * @return
	 */
	private static String getAuthorShowName(YWMessage message, YWConversationType type, IMAccount account) {
		// Returns empty when no account is given, which is always the case on the
		// getMessageSummaryForConversation path, so the caller falls back to the author name or
		// id.
		if (account == null) {
			return "";
		}
		boolean isTribeMsg = type == YWConversationType.Tribe || type == YWConversationType.HJTribe;
		String authorShowName = "";
		// The profile lookup is keyed by author id and the account's app key; Tribe and HJTribe
		// conversations ask for the tribe-chat profile, and all others ask for the one-to-one
		// profile.
		YWProfileCallbackParam profleParam = new YWProfileCallbackParam(message.getAuthorUserId(), account.getAppKey());
		profleParam.profileType = isTribeMsg ? YWProfileCallbackParam.ProfileType.TribeChat : YWProfileCallbackParam.ProfileType.P2pChat;
        
        // A null result leaves the name empty.
        ContactInfo authorContact = ProfileManager.resolveProfile(account, profleParam);
        if (authorContact != null) {
        	authorShowName = authorContact.getShowName();
        }
        return authorShowName;
	}
	
	public static String getMessageSummaryForConversation(YWMessage message, String conversationId,  YWConversationType conversationType) {
		// Passes no account, so recall notices from others cannot resolve a profile name and use
		// the author name or id instead.
		return getMessageSummary(message, conversationId, conversationType, null);
	}
	
	public static String getMessageSummary(YWMessage message, String conversationId,  YWConversationType conversationType, IMAccount imAccount) {
		String summary = "";
		if (message != null) {
			//指定会话ID"sysTribe"为系统群，特殊处理
			if("sysTribe".equals(message.getConversationId())){
				summary = message.getContent();
				return summary;
			}
			
			// The sub type selects the summary; any value not matched below reaches the degrade
			// branch at the end.
			int msgSubType = message.getSubType();
			if (msgSubType == 0 || msgSubType == -1 
					|| msgSubType == 66 || msgSubType == 17 
					|| msgSubType == 67) {
				// These sub types take the summary that their message body produces.
				summary = message.getMessageBody().getSummary();
			} else if (msgSubType == 1 || msgSubType == 6 || msgSubType == 4) {
				summary = getPicMsgSummary();
			} else if (msgSubType == 2) {
				summary = getAudioMsgSummary();
			} else if (msgSubType == 3) {
				summary = ShortVideoMessageProcessor.getVideoSummary();
			} else if (msgSubType == 113) {
				summary = ExtraMessageSummary.getFileTag();
			} else if (msgSubType == 8) {
				summary = getGeoMsgSummary();
			} else if (msgSubType == 9) {
				summary = getGoodsMsgSummary();
			} else if (msgSubType == 56) {	// 订单信息
				summary = getOrderMsgSummary();
			} else if (msgSubType == 20) {	// 贺卡
				summary = getCardMsgSummary();
			} else if(msgSubType == 112 && CnhHupanChecker.isDynamicCardEnabled(AccountUtils.addCnhHupanPrefix(conversationId))){
				if(message instanceof AddDynamicMessage){
					summary = ((AddDynamicMessage)message).getTitle();
				}
			}else if (msgSubType == 65 || msgSubType == 211) {
				// Prefers the template's summary and falls back to its title; a message that is
				// not a TemplateMessage keeps an empty summary.
				if (message instanceof TemplateMessage) {
					TemplateMessage templateMsg = (TemplateMessage) message;
					summary = templateMsg.getSummary();
					if (TextUtils.isEmpty(summary)) {
						String title = templateMsg.getTitle();
						if (!TextUtils.isEmpty(title)) {
							summary = title;
						}
					}
				}
			}else if(msgSubType==52){ //名片类型
                // Card summaries are built only for the Wx app id; other apps get a fixed
                // unsupported-type notice.
                if(IMChannel.isWxAppId()) {
                    ProfileCardMessage card= new ProfileCardMessage();
                    if (message instanceof ProfileCardMessage) {
                        card = ((ProfileCardMessage) message);
                    } else {
                        card.setSubType(52);
                        card.setContent(message.getMessageBody().getContent());//用content去解
                        ProfileCardMessagePacker packer=new ProfileCardMessagePacker(card);
                        packer.unpackData(message.getMessageBody().getContent());
                    }
                    String recommended;
                    // Profile type 1 shows the card's display name; other types show the short
                    // form of the card user id.
                    if(card.getProfileType()==1){
                        recommended=card.getProfileCardShowName();
                    }else{
                        recommended=AccountUtils.getShortUserID(card.getProfileCardUserId());
                    }
                    // An author equal to the conversationId argument is treated as yourself; in
                    // tribes the text names the card's short user id rather than the chosen
                    // recommended name.
                    if(TextUtils.equals(message.getAuthorUserId(),conversationId)){
                        if(conversationType== YWConversationType.Tribe){
                            summary= String.format("你向该群推荐了%1$s", AccountUtils.getShortUserID(card.getProfileCardUserId()));
                        }else {
                            summary= String.format("你向%1$s推荐了%2$s", AccountUtils.getShortUserID(message.getConversationId()), recommended);
                        }

                    }else{
                        // A missing author name falls back to the conversation id.
                        String showName=message.getAuthorUserName();
                        if (TextUtils.isEmpty(showName)) {
                            showName=conversationId;
                        }
                        summary = String.format("%1$s向你推荐了%2$s", showName, recommended);
                    }
                }else{
                    summary="当前版本暂不支持该消息类型。";
                }
            }
			else if (msgSubType == 55) {
				// Decoded the same way as cards: reuse a ShareMessage, or unpack the body content
				// into a new one.
				ShareMessage share = new ShareMessage();
				share.setSubType(55);
				if (message instanceof ShareMessage) {
					share = ((ShareMessage) message);
				} else {
					share.setContent(message.getMessageBody().getContent());//用content去解
					ShareMsgPacker packer = new ShareMsgPacker(share);
					packer.unpackData(message.getMessageBody().getContent());
				}
				int shareMsgSubType = share.getShareMsgSubtype();
				long snsId = share.getSnsId();
				long feedId = share.getFeedId();

				String prefix = "";
				// The bracketed prefix is added only when both snsId and feedId are non-zero.
				if (snsId != 0 && feedId != 0) {
					prefix = "[微淘]";
				}

				// Share sub type 9 uses the text, and 10 and 11 use the title; any other share
				// type gets the upgrade notice.
				if (shareMsgSubType == 9) {
					summary = prefix + share.getText();
				} else if (shareMsgSubType == 10) {
					summary = prefix + share.getTitle();
				} else if (shareMsgSubType == 11) {
					summary = prefix + share.getTitle();
				} else {
					summary = "您的软件版本较老，不支持对方发送的消息，请升级后查看该消息。";
				}
			} else if (msgSubType == -4) {// 优惠券消息
				// The content is JSON with drawed_num and has_drawable_ticket. For example, 2 and
				// true give the claimed-two text followed by the new-coupon text. A parse error or
				// missing key leaves the builder empty, so the summary is empty.
				String conytent = message.getMessageBody().getContent();
				StringBuilder builder = new StringBuilder();
				try {
					JSONObject contentJson = new JSONObject(conytent);
					Integer drawedNum = contentJson.getInt("drawed_num");
					boolean hasDrawableTicket = contentJson.getBoolean("has_drawable_ticket");
					if (drawedNum > 0 && hasDrawableTicket) {
						builder.append(String.format("已领%d张优惠券", drawedNum));
						builder.append(",");
						builder.append("有新优惠券可领");
						builder.append("!");
					} else if (drawedNum <= 0 && hasDrawableTicket) {
						builder.append("有新优惠券可领");
					} else if (drawedNum > 0 && !hasDrawableTicket) {
						builder.append(String.format("已领%d张优惠券", drawedNum));
					} else {
						builder.append("当前无优惠券信息");
					}
				} catch (JSONException e) {
				}
				summary = builder.toString();
			} else if (msgSubType == -3) {
				summary = message.getContent();
			} else if (msgSubType == 65360) {
				// Needs a non-null conversationId; an author id equal to it produces the
				// self-recall text.
				if (conversationId.equals(message.getAuthorUserId())) {
					summary = "你撤回了一条消息";
				} else {
					// Name fallback order: the resolved profile show name, then the message's
					// author name, then the raw author id.
					String authorShowName = getAuthorShowName(message, conversationType, imAccount);
					if(TextUtils.isEmpty(authorShowName)) {
						authorShowName = message.getAuthorUserName();
						if(TextUtils.isEmpty(authorShowName)){
							authorShowName = message.getAuthorUserId();
						}
					}
					summary = authorShowName + " 撤回了一条消息";
				}
			} else {
				// Unmatched sub types show the sender-supplied degrade text when it is present,
				// otherwise a fixed upgrade notice.
				DegradeInfo degradeInfo = message.getDegradeInfo();
				if (degradeInfo == null || TextUtils.isEmpty(degradeInfo.getValue())) {
					summary = "您的软件版本较老，不支持对方发送的消息，请升级后查看该消息。";
				} else {
					summary = degradeInfo.getValue();
				}
			}
			
			//千牛特殊处理通知栏
			String qianniuNotificationContent = null;
			// A non-null result here replaces whatever summary was chosen above, for every sub
			// type.
			qianniuNotificationContent = QianniuDiHolder.getInstance().getNotificationContent(message,conversationId,conversationType);
			if(qianniuNotificationContent!=null){
				summary = qianniuNotificationContent;
			}
		}
		// A null message yields an empty string.
		return summary;
	}

	public static void checkNotInOtherProcess() {
		// Enforced only in debug builds: a process name containing a colon marks a secondary
		// Android process and throws; release builds never check.
		if (IMChannel.DEBUG) {
			String curProcess = SysUtil.getCurProcessName(SysUtil.sApp);
			if (curProcess != null && curProcess.contains(":")) {
				throw new RuntimeException("不能在其他进程调用:" + curProcess);
			}
		}
	}

	public static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Returns free space in whole MiB: available blocks times block size, divided by 1024 twice.
	 * For example, 1000 blocks of 4096 bytes give 3. Returns 0 when no card is available or StatFs
	 * throws.
	 */
	public static long getSDFreeSize() {
		try {
			if (WXFileTools.isSdCardAvailable()) {
				File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				return availableBlocks * blockSize / 1024 / 1024;
			}
		}catch(Exception e){
			WxLog.w("IMUtil", "getSDFreeSize: "+e);
		}
		return 0;
	}

	public static Map<String,String> getPrefixForAppKey(String appKey) {
		// The environment type picks the server base; any environment not listed keeps the
		// default.
		WXType.WXEnvType envType = TcmsOperWrapper.getInstance().getEnvType();
		String serverUrl = "http://tcms-openim.example/";
		if(envType ==WXType.WXEnvType.daily){
			serverUrl = "http://10.125.198.31:7011/";
		}else if(envType==WXType.WXEnvType.pre){
			serverUrl = "http://tcms-openim.example/";
		}else if(envType==WXType.WXEnvType.sandbox){
			serverUrl = "http://203.0.113.94/";
		}else if(envType==WXType.WXEnvType.test){
			serverUrl = "http://10.125.58.107:7011/";
		}


		String url = serverUrl + "getapprule?";
		url += "appkey=" + appKey;

		WxLog.i("IMUtil", "start getPrefix appkey="+appKey+" url="+url);
		// The response is awaited synchronously, so call this off the main thread; null data is
		// treated as a failed request.
		byte[] data = HttpChannel.getInstance().syncGetRequest(url, null);
		String prefix = "";
		Map<String,String>	map = new HashMap<String,String>();
		try {
			if (data != null){
				// The response JSON maps the caller's app key to a non-empty top-level prefix,
				// stores the server app id under APPID_FROM_SRV, and adds one appkey-to-prefix
				// pair per rules entry.
				String s = new String(data, "utf-8");
				JSONObject object = new JSONObject(s);
				if(object.has("prefix"))
					prefix = object.getString("prefix");
				else
					prefix = "";
				if (!TextUtils.isEmpty(prefix)) {
					map.put(appKey, prefix);
				}
				if(object.has("appid")) { // 假如url返回,说明成功
					String appId = object.getString("appid");
					map.put("APPID_FROM_SRV",appId);
				}else
				{
					WxLog.e("IMUtil", "get appid http fail "+url);
				}
				// getString throws when rules is absent, which jumps to the JSONException handler;
				// the entries already put are still returned.
				String rusultJson = object.getString("rules");
				JSONArray appKeys = null;
				// An empty value or the literal string null means there is no rules array to read.
				if(!TextUtils.isEmpty(rusultJson) && !rusultJson.equals("null"))
				{
					appKeys = object.getJSONArray("rules");
				}
				
				if (appKeys != null && appKeys.length() > 0) {
					for (int i = 0; i < appKeys.length(); i++) {
						JSONObject object1 = appKeys.getJSONObject(i);
						if(object1 == null)
						{
							continue;
						}
						String appkey = object1.getString("appkey");
						if(appkey != null)
						{
							String prefix1 = object1.getString("prefix");
							map.put(appkey, prefix1);
						}
					}
				}

				WxLog.i("IMUtil", " end getPrefix prefix="+prefix);
			} else {
				WxLog.e("IMUtil", "get prefix http fail "+url+" ---请确认网络是否正常，比如有无设置代理");
			}
			// The map can be empty when the request failed or the response carried no prefix data.
			return map;
		} catch (UnsupportedEncodingException e) {
			WxLog.w("IMUtil", e);
		} catch (JSONException e) {
			WxLog.w("IMUtil", e);
		}finally {
			WxLog.i("IMUtil", " end getPrefix appKey="+appKey);
		}
		// Reached only after an encoding or JSON error.
		WxLog.w("IMUtil", "prefix is emptry :"+url);
		return map;
	}

	/**
	 * Only unaccented ASCII letters count; digits and letters from other scripts return false.
	 */
	public static final boolean isAsciiLetter(char ch) {
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
	}
	
	public static boolean hasUserId(ContactInfo contact) {
		return contact != null && !TextUtils.isEmpty(contact.getUserId());
	}
	
	public static boolean hasAppKey(ContactInfo contact) {
		return contact != null && !TextUtils.isEmpty(contact.getAppKey());
	}
	
	/**
	 * Debug builds throw on a missing user id or app key; release builds log with a call stack and
	 * return false. The user id is checked first, so a contact missing both reports only the user
	 * id.
	 */
	public static boolean checkContact(ContactInfo contact) {
		if (!hasUserId(contact)) {
			if (SysUtil.isDebug()) {
				throw new RuntimeException("contact.userid can't be empty !");
			} else {
				WxLog.w("IMUtil", "contact.userid can't be empty !" + SysUtil.getCallStack(1, "android."));
				return false;
			}
		} else if (!hasAppKey(contact)) {
			if (SysUtil.isDebug()) {
				throw new RuntimeException("contact.appkey can't be empty !");
			} else {
				WxLog.w("IMUtil", "contact.appkey can't be empty !" + SysUtil.getCallStack(1, "android."));
				return false;
			}
		}
		return true;
	}


	/**
	 * Matches the sub types that getMessageSummary handles in a dedicated branch, apart from 112.
	 */
	public static boolean isSupportedSubType(int msgSubType) {
		return msgSubType == 0
				|| msgSubType == -1
				|| msgSubType == 66
				|| msgSubType == 17
				|| msgSubType == 67
				|| msgSubType == 1
				|| msgSubType == 6
				|| msgSubType == 4
				|| msgSubType == 2
				|| msgSubType == 3
				|| msgSubType == 8
				|| msgSubType == 9
				|| msgSubType == 56
				|| msgSubType == 20
				|| msgSubType == 65
				|| msgSubType == 211
				|| msgSubType == 52
				|| msgSubType == 55
				|| msgSubType == -4
				|| msgSubType == -3
				|| msgSubType == 113
				|| msgSubType == 65360;
	}
}
