/*
 * Converts channel-level IMsg objects into the library's Message model classes, and resolves
 * withdraw (revoke) notices against stored messages. Each user id gets one converter, cached in a
 * static map. Images that arrive with an md5 name as content are held in two static LRU maps that
 * every instance shares. cacheImageByMd5 either fills them at once from a known image or parks
 * them in a waiting list for that md5; convertImageContentMsg later fills the waiting messages
 * through collectMd5CacheMsgs. copyMsgFields is the common field copy that convertMsg,
 * convertDynamicMsg and the withdraw code rely on. unpackWithdrawMessage marks matching messages
 * with subtype 65360, searching in memory and then the message table.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.helper.WXMsgSendHandler;
import com.alibaba.mobileim.channel.message.IAudioMsg;
import com.alibaba.mobileim.channel.message.IGeoMsg;
import com.alibaba.mobileim.channel.message.IImageContentMsg;
import com.alibaba.mobileim.channel.message.IImageMsg;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.IOfflineMsg;
import com.alibaba.mobileim.channel.message.ITribeSysMsg;
import com.alibaba.mobileim.channel.message.IVideoMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.dynamic.IDynamicPackerMsg;
import com.alibaba.mobileim.channel.message.profilecard.IProfileCardMsg;
import com.alibaba.mobileim.channel.message.share.IShareMsg;
import com.alibaba.mobileim.channel.message.template.ITemplateMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.message.AddDynamicMessage;
import com.alibaba.mobileim.lib.model.message.DynamicMessage;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.message.ProfileCardMessage;
import com.alibaba.mobileim.lib.model.message.ShareMessage;
import com.alibaba.mobileim.lib.model.message.SystemMessage;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.alibaba.mobileim.lib.model.message.UpdateDynamicMessage;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.utility.IMLRUMap;
import com.alibaba.util.MessageShowTypeProtocolProcesser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getInstance, since the constructor is private, so every converter is
 * bound to one user id and the application context.
 */
public class MessageConverter {
    private Context mContext;
    private String mUserId;

    private static final String TAG = MessageConverter.class.getSimpleName();

    /**
     * Synchronized on the class, so concurrent callers with the same userId share one instance.
     * Entries are never removed from the map in this class, so a converter lives as long as the
     * process.
     */
    public static synchronized MessageConverter getInstance(String userId) {
        MessageConverter converter = instances.get(userId);
        if (converter == null) {
            converter = new MessageConverter(AccountSession.getApplication(), userId);
            instances.put(userId, converter);
        }
        return converter;
    }

    private MessageConverter(Context context, String userId) {
        mContext = context;
        mUserId = userId;

        // Field initializers run before this body, so fileIds first holds GifResources.fileIds and
        // is replaced only in the daily environment. gifPaths is not replaced, so gifPaths[i] is
        // always paired with the fileIds[i] chosen here.
        if (IMChannel.getEnvType() == WXType.WXEnvType.daily) {
            fileIds = GifResources.dailyFileIds;
        }
    }

    /**
     * Keyed by the user id passed to getInstance; a null id is a valid HashMap key and yields its
     * own converter.
     */
    private static Map<String, MessageConverter> instances = new HashMap<>();
    // 用于已经上传图片但是图片md5还没回来前，消息再过来的情况
    private static Map<String, List<com.alibaba.mobileim.lib.model.message.Message>> md5CacheMap = new IMLRUMap<>();
    // 用于md5相同的图片，即用户重复发送一样的图片，或者接到重复的图片消息时
    private static Map<String, com.alibaba.mobileim.lib.model.message.Message> imageCacheMap = new IMLRUMap<>();
    /**
     * Indexed in parallel with gifPaths: entry i of both arrays builds the URL of built-in GIF i.
     */
    private String[] fileIds = GifResources.fileIds;

    private String[] gifPaths = GifResources.gifPaths;

    /**
     * Prefix of every built-in GIF URL; findGifUrlByMd5 hashes the full URL, so changing it
     * changes every md5 name that can be matched.
     */
    private String baseUrl = "http://download.example/client/gif/";

    /**
     * Null until the first findGifUrlByMd5 call fills it; entry i is the md5 name expected for
     * built-in GIF i.
     */
    private String[] gifMd5Names;

    /**
     * Zero means not loaded yet; unpackWithdrawMessage fills it on first use and compares it with
     * differences of getTime() values.
     */
    private int revokeTimeLimit;
    
    /**
     * Optional; when no account is set, unpackWithdrawMessage falls back to the default revoke
     * limit.
     */
    private Account account;
    
    public void setAccount(Account account){
    	this.account = account;
    }

    /**
     * Called when image content for an md5 arrives. If messages are waiting in md5CacheMap, the
     * list is removed, so it is filled only once, and each waiting message gets the image fields.
     * Otherwise the message table is searched for rows whose content is still the md5 placeholder,
     * and each row gets the same fields. If no row matches, the image is kept in imageCacheMap for
     * later arrivals. The returned list may be empty but is never null.
     */
    private List<com.alibaba.mobileim.lib.model.message.Message> collectMd5CacheMsgs(String md5, com.alibaba.mobileim.lib.model.message.Message message) {
        List<com.alibaba.mobileim.lib.model.message.Message> cacheMsgs = md5CacheMap.remove(md5);
        WxLog.d(TAG, "getMd5CacheMsg, md5 = " + md5 + ", msgId = " + message.getMsgId());
        if (cacheMsgs != null) {
            WxLog.d(TAG, "getMd5CacheMsg, msg exist in Md5Cache!");
            for (com.alibaba.mobileim.lib.model.message.Message msg : cacheMsgs) {
                msg.setSubType(message.getSubType());
                msg.setContent(message.getContent());
                msg.setPreviewUrl(message.getImagePreUrl());
                msg.setPlayTime(message.getPlayTime());
                msg.setFileSize(message.getFileSize());
                msg.setHeight(message.getHeight());
                msg.setWidth(message.getWidth());
                // Source and target are the same message, so the processors work on the fields
                // just copied. Database rows on the other path skip both processors.
                OriginalImageProcessor.reworkImageMessageBySendImageResolutionType(msg,msg);
                MessageShowTypeProtocolProcesser.reworkMessageShowType(msg, msg);
            }
        } else {
            cacheMsgs = new ArrayList<>();
            WxLog.d(TAG, "getMd5CacheMsg, msg not exist in Md5Cache, query database!");
            Cursor cursor = null;
            try {
                // Matches rows saved while cacheImageByMd5 had set their content to the md5,
                // before the real content was known.
                cursor = ContentProviderHelper.query(mContext, ImDatabaseTables.MessageContract.CONTENT_URI, mUserId, null, "content=?", new String[]{md5}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        com.alibaba.mobileim.lib.model.message.Message cacheMsg = new com.alibaba.mobileim.lib.model.message.Message(cursor);
                        cacheMsg.setContent(message.getContent());
                        cacheMsg.setPreviewUrl(message.getImagePreUrl());
                        cacheMsg.setPlayTime(message.getPlayTime());
                        cacheMsg.setFileSize(message.getFileSize());
                        cacheMsg.setSubType(message.getSubType());
                        cacheMsg.setHeight(message.getHeight());
                        cacheMsg.setWidth(message.getWidth());
                        cacheMsgs.add(cacheMsg);
                    }
                    WxLog.d(TAG, "getMd5CacheMsg, msg exist in database!");
                } else {
                    // Lets a later cacheImageByMd5 call for the same md5 fill its message at once,
                    // instead of adding it to the waiting list.
                    imageCacheMap.put(md5, message);
                    WxLog.d(TAG, "getMd5CacheMsg, msg not exist in database, add msg to ImageCache");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return cacheMsgs;
    }

    // 图片md5返回后，把图片内容补到等待该md5的消息上
    protected List<com.alibaba.mobileim.lib.model.message.Message> convertImageContentMsg(IImageContentMsg msg) {

        // The subtype follows the content: content that WXUtil.isGif accepts gives 4, anything
        // else gives 1. The waiting messages then take this subtype.
        com.alibaba.mobileim.lib.model.message.Message message = new Message();
        if (WXUtil.isGif(msg.getContent())) {
            message.setSubType(4);
        } else {
            message.setSubType(1);
        }
        message.setPreviewUrl(msg.getImagePreUrl());
        message.setWidth(msg.getWidth());
        message.setHeight(msg.getHeight());
        message.setContent(msg.getContent());
        message.setFileSize(msg.getFileSize());

        return collectMd5CacheMsgs(msg.getMd5(), message);
    }

    /**
     * Two outcomes. If imageCacheMap already has this md5, the message is completed now. If not,
     * its content becomes the md5 and it joins the waiting list that collectMd5CacheMsgs empties
     * once the image arrives. Messages with the same md5 share one list.
     */
    private void cacheImageByMd5(String md5, com.alibaba.mobileim.lib.model.message.Message message) {
        com.alibaba.mobileim.lib.model.message.Message cacheMsg = imageCacheMap.get(md5);
        if (cacheMsg != null) {
            WxLog.d(TAG, "Type_MD5 imageCahce, md5 = " + md5 + ", msgId = " + message.getMsgId());
            message.setContent(cacheMsg.getContent());
            message.setPreviewUrl(cacheMsg.getImagePreUrl());
            message.setPlayTime(cacheMsg.getPlayTime());
            message.setFileSize(cacheMsg.getFileSize());
            message.setSubType(cacheMsg.getSubType());
            message.setWidth(cacheMsg.getWidth());
            message.setHeight(cacheMsg.getHeight());
        } else {
            WxLog.d(TAG, "Type_MD5 md5Cahce, md5 = " + md5 + ", msgId = " + message.getMsgId());
            // Once saved, this placeholder content is what the content=? query in
            // collectMd5CacheMsgs looks for.
            message.setContent(md5);
            List<com.alibaba.mobileim.lib.model.message.Message> msgs = md5CacheMap.get(md5);
            if (msgs != null) {
                msgs.add(message);
            } else {
                msgs = new ArrayList<>();
                msgs.add(message);
                md5CacheMap.put(md5, msgs);
            }
        }
    }

    /**
     * Builds the model object by subtype. Each branch first runs copyMsgFields, then adds or
     * overrides the fields of its type, and casts msg to the matching interface. A msg whose
     * subtype does not fit its interface throws ClassCastException in branches that cast without
     * checking. Subtypes 112, 65 and 211 can return null before the common realMsgId step below.
     */
    public com.alibaba.mobileim.lib.model.message.Message convertMsg(IMsg msg, String autherName) {
        com.alibaba.mobileim.lib.model.message.Message message = null;
        switch (msg.getSubType()) {

            // Subtypes 0 and 7 keep the raw blob, unlike 17 and 66 below.
            case 0:
            case 7:
                {
                    com.alibaba.mobileim.lib.model.message.Message aMessage = new com.alibaba.mobileim.lib.model.message.Message();
                    copyMsgFields(aMessage, msg, autherName);
                    aMessage.setBlob(msg.getBlob());
                    message = aMessage;
                }
                break;
            // When WXUtil.isGif accepts the content, subtype 1 is rewritten to 4, so the result
            // can differ from msg.getSubType().
            case 1: {
                com.alibaba.mobileim.lib.model.message.Message aMessage = new Message();
                copyMsgFields(aMessage, msg, autherName);
                IImageMsg imageMsg = (IImageMsg) msg;
                aMessage.setPreviewUrl(imageMsg.getImagePreUrl());
                aMessage.setFileSize(imageMsg.getFileSize());
                aMessage.setWidth(imageMsg.getWidth());
                aMessage.setHeight(imageMsg.getHeight());
                if (WXUtil.isGif(imageMsg.getContent())) {
                    aMessage.setSubType(4);
                }
                // For outgoing images, the resolution rework runs and the show type is taken from
                // msg. This overrides any show_type that copyMsgFields read from the ext info.
                if (msg instanceof WXMsgSendHandler.ISendImageMsg) {
                    OriginalImageProcessor.reworkImageMessageBySendImageResolutionType((WXMsgSendHandler.ISendImageMsg)msg, aMessage);
                    aMessage.setShowType(msg.getShowType());
                }
                message = aMessage;
            }
            break;
            // The content is an md5 file name. A name ending in ".gif" that matches a built-in GIF
            // becomes subtype 4 with the full URL. Anything else goes through the md5 caches. For
            // example, "x.gif" that matches no built-in name is cached like any other image.
            case 6: {
                com.alibaba.mobileim.lib.model.message.Message aMessage = new Message();
                copyMsgFields(aMessage, msg, autherName);
                if (aMessage.getContent() != null && aMessage.getContent().endsWith(".gif")) {

                    String url = findGifUrlByMd5(aMessage.getContent());
                    if (!TextUtils.isEmpty(url)) {
                        aMessage.setSubType(4);
                        aMessage.setContent(url);
                    } else {
                        cacheImageByMd5(aMessage.getContent(), aMessage);
                    }
                } else {
                    cacheImageByMd5(aMessage.getContent(), aMessage);
                }
                // Unlike case 1, this branch runs both processors, with the outgoing msg as source
                // and aMessage as target.
                if (msg instanceof WXMsgSendHandler.ISendImageMsg) {
                    OriginalImageProcessor.reworkImageMessageBySendImageResolutionType((WXMsgSendHandler.ISendImageMsg)msg, aMessage);
                    MessageShowTypeProtocolProcesser.reworkMessageShowType((WXMsgSendHandler.ISendImageMsg)msg, aMessage);
                }
                message = aMessage;
            }
            break;
            //对于这几种情况使用通用类型的消息进行处理
            case 17:
            // Only the common fields are copied, with no blob and no type-specific fields.
            case 66:
                {
                    com.alibaba.mobileim.lib.model.message.Message aMessage = new Message();
                    copyMsgFields(aMessage, msg, autherName);
                    message = aMessage;
                }
                break;
            case 2: {
                com.alibaba.mobileim.lib.model.message.Message aMessage = new Message();
                copyMsgFields(aMessage, msg, autherName);
                // Only the play time and file size are added to the common fields.
                IAudioMsg audioMsg = (IAudioMsg) msg;
                aMessage.setPlayTime(audioMsg.getPlayTime());
                aMessage.setFileSize(audioMsg.getFileSize());
                message = aMessage;
            }
            break;
            // Same image fields as case 1, but with no gif check and no resolution rework. The
            // show type is copied only for outgoing images.
            case 4: {
                com.alibaba.mobileim.lib.model.message.Message aMessage = new Message();
                copyMsgFields(aMessage, msg, autherName);
                IImageMsg imageMsg = (IImageMsg) msg;
                aMessage.setPreviewUrl(imageMsg.getImagePreUrl());
                aMessage.setFileSize(imageMsg.getFileSize());
                aMessage.setWidth(imageMsg.getWidth());
                aMessage.setHeight(imageMsg.getHeight());
                if (msg instanceof WXMsgSendHandler.ISendImageMsg) {
                    aMessage.setShowType(msg.getShowType());
                }
                message = aMessage;
            }
            break;
            case 8: {
                com.alibaba.mobileim.lib.model.message.Message aMessage = new Message();
                copyMsgFields(aMessage, msg, autherName);
                // The cast is to IGeoMsg, despite the variable name, and only the coordinates are
                // added.
                IGeoMsg imageMsg = (IGeoMsg) msg;
                aMessage.setLatitude(imageMsg.getLatitude());
                aMessage.setLongitude(imageMsg.getLongitude());
                message = aMessage;
            }
            break;
            case 3: {
                IVideoMsg videoMsg = (IVideoMsg) msg;
                // Video conversion is delegated, and this converter is passed along.
                com.alibaba.mobileim.lib.model.message.Message aMessage = ShortVideoMessageProcessor.buildVideoMessage(videoMsg, autherName, this);
                message = aMessage;
            }
            break;
            case 55: {
                // The object is created as ShareMessage first, so the cast two lines below cannot
                // fail.
                com.alibaba.mobileim.lib.model.message.Message aMessage = new com.alibaba.mobileim.lib.model.message.ShareMessage();
                copyMsgFields(aMessage, msg, autherName);
                IShareMsg imageMsg = (IShareMsg) msg;
                ShareMessage shareMessage = (ShareMessage)aMessage;
                shareMessage.setText(imageMsg.getText());
                shareMessage.setLink(imageMsg.getLink());
                shareMessage.setShareMsgItems(imageMsg.getShareMsgItems());
                shareMessage.setShareMsgSubtype(imageMsg.getShareMsgSubtype());
                shareMessage.setTitle(imageMsg.getTitle());
                shareMessage.setImage(imageMsg.getImage());
                shareMessage.setSnsId(imageMsg.getSnsId());
                shareMessage.setFeedId(imageMsg.getFeedId());
                shareMessage.setFrom(imageMsg.getFrom());
                shareMessage.setImgHeight((imageMsg.getImgHeight()));
                shareMessage.setImgWidth(imageMsg.getImgWidth());
                shareMessage.setOriginalType(imageMsg.getOriginalType());
                message = aMessage;
            }
            break;
            case -3:
            // Both subtypes become a SystemMessage with the blob and the group-change fields.
            // Extra group info is copied only when msg is itself a SystemMessage.
            case -1: {// 群系统消息复制
                com.alibaba.mobileim.lib.model.message.SystemMessage aSystemMessage = new com.alibaba.mobileim.lib.model.message.SystemMessage();
                copyMsgFields(aSystemMessage, msg, autherName);
                aSystemMessage.setBlob(msg.getBlob());
                ITribeSysMsg tribeSysMsg = (ITribeSysMsg) msg;
                aSystemMessage.setChangerId(tribeSysMsg.getChangerId());
                aSystemMessage.setTribeSysMsgType(tribeSysMsg.getTribeSysMsgType());
                aSystemMessage.setTribeInfo(tribeSysMsg.getTribeInfo());
                if (msg instanceof com.alibaba.mobileim.lib.model.message.SystemMessage) {
                    com.alibaba.mobileim.lib.model.message.SystemMessage sysMsg = (com.alibaba.mobileim.lib.model.message.SystemMessage) msg;
                    aSystemMessage.setTribeExtraInfo(sysMsg.getTribeExtraInfo());
                }
                message = aSystemMessage;
            }
            break;
            case 52: {
                // Created as ProfileCardMessage, so the later cast is safe; the blob is set
                // through the card interface.
                com.alibaba.mobileim.lib.model.message.Message aMessage = new com.alibaba.mobileim.lib.model.message.ProfileCardMessage();
                copyMsgFields(aMessage, msg, autherName);
                IProfileCardMsg cardMsg = (IProfileCardMsg) msg;
                ProfileCardMessage profileCardMessage = (ProfileCardMessage)aMessage;
                profileCardMessage.setBlob(cardMsg.getBlob());
                profileCardMessage.setProfileCardAvatarUrl(cardMsg.getProfileCardAvatarUrl());
                profileCardMessage.setProfileCardShowName(cardMsg.getProfileCardShowName());
                profileCardMessage.setProfileCardSignature(cardMsg.getProfileCardSignature());
                profileCardMessage.setProfileCardUserId(cardMsg.getProfileCardUserId());
                profileCardMessage.setProfileType(cardMsg.getProfileType());
                message = aMessage;
            }
            break;
            // Users who pass CnhHupanChecker get the dynamic conversion, or null if the message is
            // not an IDynamicPackerMsg or its op type is neither add nor update. All other users
            // fall through to the template case below.
            case 112:
                if (CnhHupanChecker.isDynamicCardEnabled(mUserId)) {
                    if (msg instanceof IDynamicPackerMsg) {
                        message = convertDynamicMsg(msg, autherName);
                        // A non-null dynamic message leaves the switch and still gets the
                        // realMsgId step below.
                        if (message != null) {
                            break;
                        }
                    }
                    return message;
                }
                // 其他用户按模版消息处理
            case 65:
            case 211: {
                    // A message that is not a template returns null here. On the fall-through from
                    // 112, message is still null at this point.
                    if (!(msg instanceof ITemplateMsg)){
                        return message;
                    }
                com.alibaba.mobileim.lib.model.message.Message aMessage = new com.alibaba.mobileim.lib.model.message.TemplateMessage();
                copyMsgFields(aMessage, msg, autherName);
                ITemplateMsg templateMsg = (ITemplateMsg)msg;
                TemplateMessage tmplMessage = (TemplateMessage)aMessage;
                tmplMessage.setTmpid(templateMsg.getTmpid());
                tmplMessage.setTmp(templateMsg.getTmp());
                tmplMessage.setTitle(templateMsg.getTitle());
                tmplMessage.setSummary(templateMsg.getSummary());
                tmplMessage.setIcon(templateMsg.getIcon());
                tmplMessage.setGroupid(templateMsg.getGroupid());
                tmplMessage.setGroupType(templateMsg.getGroupType());
                tmplMessage.setDegreeText(templateMsg.getDegreeText());
                tmplMessage.setDegreeType(templateMsg.getDegreeType());
                tmplMessage.setExpiretime(templateMsg.getExpiretime());
                tmplMessage.setAction(templateMsg.getAction());
                tmplMessage.setUsertrackArgs(templateMsg.getUsertrackArgs());
                tmplMessage.setData(templateMsg.getData());
                tmplMessage.setLayout(templateMsg.getLayout());
                tmplMessage.setBgRight(templateMsg.getBgRight());
                tmplMessage.setBgLeft(templateMsg.getBgLeft());
                tmplMessage.setBgCenter(templateMsg.getBgCenter());
                tmplMessage.setWd(templateMsg.getWd());
                message = aMessage;
            }
            break;
            default:
                // Unknown subtypes keep the common fields plus the blob, so no subtype value is
                // rejected.
                message = new com.alibaba.mobileim.lib.model.message.Message();
                copyMsgFields(message, msg, autherName);
                message.setBlob(msg.getBlob());
                break;
        }


	        // These fields exist only on the concrete Message and MessageItem types, so other IMsg
	        // types leave them unset.
	        if (msg instanceof Message) {
	            // realMsgId is what unpackWithdrawMessage later matches withdraw notices against,
	            // ahead of msgId.
	            message.setRealMsgId(((Message)msg).getRealMsgId());
                message.setMillisecondTime(((Message)msg).getMillisecondTime());
	        } else if (msg instanceof MessageItem){
	        	 message.setRealMsgId(((MessageItem)msg).getRealMsgId());
                 // For a MessageItem, the send time in milliseconds fills the millisecond time.
                 message.setMillisecondTime(((MessageItem) msg).getMsgSendTimeMillis());
	        }


        return message;
    }

    /**
     * Only the op types "add" and "update" produce a message; any other value returns null, and
     * convertMsg then returns null for subtype 112. The add branch reads biz_account from the ext
     * info map, so that map must be non-null there. createAddExpand runs after all fields are set.
     */
    private Message convertDynamicMsg(IMsg msg, String autherName) {
        IDynamicPackerMsg packMsg = (IDynamicPackerMsg) msg;
        DynamicMessage message = null;
        if (TextUtils.equals(packMsg.getOpType(), "add")) {
            AddDynamicMessage pnmsg = new AddDynamicMessage();
            copyMsgFields(pnmsg, msg, autherName);
            pnmsg.setBizType(packMsg.getBizType());
            pnmsg.setBizUuid(packMsg.getBizUuid());
            pnmsg.setOpType(packMsg.getOpType());
            pnmsg.setTitle(packMsg.getTitle());
            pnmsg.setBizAccount(packMsg.getMsgExInfo().get("biz_account"));
            pnmsg.createAddExpand();
            message = pnmsg;
        } else if (TextUtils.equals(packMsg.getOpType(), "update")) {
            UpdateDynamicMessage pnmsg = new UpdateDynamicMessage();
            copyMsgFields(pnmsg, msg, autherName);
            pnmsg.setBizType(packMsg.getBizType());
            pnmsg.setBizUuid(packMsg.getBizUuid());
            pnmsg.setOpType(packMsg.getOpType());
            pnmsg.setTitle(packMsg.getTitle());
            // An update keeps the id of the message it refers to, and no biz account is read.
            pnmsg.setOriginMsgId(packMsg.getOriginMsgId());
            message = pnmsg;
        }
        return message;
    }

    /**
     * Common copy used by every conversion. It copies the plain fields first, then reads three
     * optional JSON or text entries from the ext info, then decides the at flag for the current
     * user, then copies the at-ack and offline fields. Each ext-info entry is parsed in its own
     * try block, so bad data in one entry does not stop the others.
     */
    public void copyMsgFields(
            com.alibaba.mobileim.lib.model.message.Message message, IMsg msg, String autherName) {
        message.setSubType(msg.getSubType());
        message.setAuthorId(msg.getAuthorId());
        message.setAuthorName(autherName);
        message.setContent(msg.getContent());
        message.setMsgId(msg.getMsgId());
        message.setTime(msg.getTime());
        message.setMsgReadStatus(msg.getMsgReadStatus());
        message.setFrom(msg.getFrom());
        message.setSecurity(msg.getSecurity());
        message.setSecurityTips(msg.getSecurityTips());

        // A null ext info map skips all three parsed fields, which then keep the defaults of the
        // new message.
        Map<String, String> msgExInfo = msg.getMsgExInfo();
        if (msgExInfo != null) {
            message.addMsgExInfo(msgExInfo);
            try {
                // feedback_info holds JSON whose parent_id is parsed as a long. For example,
                // {"parent_id":"123"} gives 123. A value that is not a number throws
                // NumberFormatException, which is caught, and the parent id is left unset.
                String parentId = msgExInfo.get("feedback_info");
                if (!TextUtils.isEmpty(parentId)){
                    JSONObject jsonObject = new JSONObject(parentId);
                    String appString = jsonObject.optString("parent_id");
                    if (!TextUtils.isEmpty(appString)){
                        message.setParentId(Long.parseLong(appString));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // conversation_suggestions holds JSON. Its suggestions and chat_context strings
                // are each copied only when not empty.
                String mSuggestions = msgExInfo.get("conversation_suggestions");
                if (!TextUtils.isEmpty(mSuggestions)){
                    JSONObject jsonObject = new JSONObject(mSuggestions);
                    String suggestions = jsonObject.optString("suggestions");
                    if (!TextUtils.isEmpty(suggestions)){
                        message.setSuggestions(suggestions);
                    }
                    String appString = jsonObject.optString("chat_context");
                    if (!TextUtils.isEmpty(appString)){
                        message.setChatContext(appString);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                // show_type is an integer string mapped through YWEnum.MessageShowType.valueOf.
                // For example, "1" becomes valueOf(1). Text that is not a number is caught and
                // leaves the show type unset.
                String showType = msgExInfo.get("show_type");
                if (!TextUtils.isEmpty(showType)){
                    message.setShowType(YWEnum.MessageShowType.valueOf(Integer.parseInt(showType)));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Without a user id, no check for the current user is possible, so the incoming flag is
        // kept.
        if (mUserId == null) {
            message.setAtFlag(msg.getAtFlag());
        } else {
            boolean beAtMsg = false;
            // A message the current user wrote keeps its flag and is marked as sent. The author id
            // is compared with mUserId after tbIdToHupanId conversion.
            if (message.getAuthorId().equals(AccountUtils.tbIdToHupanId(mUserId))) {
                message.setAtFlag(msg.getAtFlag());
                message.setHasSend(YWMessageType.SendState.sended);
            } else {
                // A message counts as mentioning the user when any member map has the user id, in
                // either form, among its values.
                if (msg.getAtMemberList() != null) {
                    for (HashMap<String, String> map : msg.getAtMemberList()) {
                        String tbid = AccountUtils.hupanIdToTbId(mUserId);
                        if (map.containsValue(mUserId) || map.containsValue(tbid)) {
                            beAtMsg = true;
                        }
                    }
                } else if (msg.getContent() != null) {
                    // When there is no member list, the content is searched for "@" followed by
                    // mUserId from its ninth character on. For example, the id "abcdefgh12" gives
                    // the search text "@12".
                    beAtMsg = msg.getContent()
                            .contains("@" + mUserId.substring(8));
                }
                // Flag 2 is always kept, and flag 1 only when this user is mentioned. For example,
                // flag 1 without a mention becomes 0.
                if ((msg.getAtFlag() == 1 && beAtMsg) || msg.getAtFlag() == 2) {
                    message.setAtFlag(msg.getAtFlag());
                } else {
                    message.setAtFlag(0);
                }
            }
        }

        message.setDirection(msg.getDirection());
        message.setIsAtMsgAck(msg.isAtMsgAck());
        message.setAtMsgHasRead(msg.isAtMsgHasRead());
        message.setAtMsgAckSendId(msg.getAtMsgAckUid());
        message.setAtMsgAckUUid(msg.getAtMsgAckUUid());
        message.setCustomMsgSubType(msg.getCustomMsgSubType());
        message.setAtMemberList(msg.getAtMemberList());
        // Only offline messages carry a flag, so other types leave the default.
        if (msg instanceof IOfflineMsg) {
            message.setOfflineMsgFlag(((IOfflineMsg)msg).getOfflineMsgFlag());
        }
    }

    /**
     * 根据索引，获取某个内置GIF的URL
     * @param index GIF的索引
     * @return GIF的完整url
     */
    private String buildGifUrl(int index) {

        // Returns null when either table is missing or the index is negative.
        if (gifPaths == null || fileIds == null || index < 0 || index > gifPaths.length) {
            return null;
        }

        // 64 is only the initial capacity; longer URLs still build correctly.
        StringBuilder builder = new StringBuilder(64);
        builder.append(baseUrl).append(gifPaths[index])
                .append("?type=1&suffix=gif&width=80&height=80&fileId=").append(fileIds[index]);

        return builder.toString();
    }

    /**
     * 如果是内置gif,即md5值相同，返回完整的URL
     * @param md5 md5文件名
     */
    private String findGifUrlByMd5(String md5) {
        // Built once per instance, on first use. Each built-in URL is hashed and ".gif" is
        // appended, so a match means the content names one of the built-in GIFs. fileIds is fixed
        // in the constructor, so the cached names stay valid. If either table is null, nothing is
        // built and the method returns null.
        if (gifMd5Names == null && gifPaths != null && fileIds != null) {
            gifMd5Names = new String[gifPaths.length];
            for (int i = 0, len = gifPaths.length; i < len; i++) {
                StringBuilder builder = new StringBuilder(64);
                builder.append(baseUrl).append(gifPaths[i])
                        .append("?type=1&suffix=gif&width=80&height=80&fileId=").append(fileIds[i]);
                // The hash covers the whole URL, query included, so this string must match
                // buildGifUrl exactly.
                gifMd5Names[i] = WXUtil.getMD5Value(builder.toString()) + ".gif";
            }
        }

        if (gifMd5Names != null) {
            for (int i = 0, len = gifMd5Names.length; i < len; i++) {
                // The first matching index wins, and its URL is rebuilt rather than stored.
                if (gifMd5Names[i].equals(md5)) {
                    return buildGifUrl(i);
                }
            }
        }
        return null;
    }

    /**
     * The content is JSON with fromid, toid and msgid. The ids are converted, then the
     * conversation is worked out for this user. Messages with that id, sender and conversation
     * that lie within the revoke time limit get subtype 65360. The search runs over msgs and, when
     * needed, the message table. One match is returned, and any other match is removed from msgs
     * and items and deleted from the table. Returns null when the notice does not concern this
     * user or nothing matches.
     */
    public com.alibaba.mobileim.lib.model.message.Message unpackWithdrawMessage(List<YWMessage> msgs, List<ChatItem> items, IMsg msg) {
        String conversationId = null;
        String senderId = null;
        String withdrawMsgId = null;

        Map<String, com.alibaba.mobileim.lib.model.message.Message> withdrawMsgsMap = new HashMap<>();
        try {
            JSONObject jObject = new JSONObject(msg.getContent());
            senderId = jObject.getString("fromid");
            conversationId = jObject.getString("toid");
            withdrawMsgId = jObject.getString("msgid");
            senderId = AccountUtils.tbIdToHupanId(senderId);
            conversationId = AccountUtils.tbIdToHupanId(conversationId);
            // Any empty id after conversion ends the unpack with null.
            if (TextUtils.isEmpty(senderId) || TextUtils.isEmpty(conversationId) || TextUtils.isEmpty(withdrawMsgId)) {
                WxLog.e(TAG, "unpackWithdrawMessage fail, content = " + jObject.toString());
                return null;
            }
        } catch (JSONException e) {
        }
        // An all-digit conversation id is a group, so it gets the "tribe" prefix: "12345" becomes
        // "tribe12345". When the user withdrew their own message, the toid is kept. When someone
        // withdrew a message sent to the user, the conversation is the sender's. Any other case
        // returns null.
        if (conversationId != null && TextUtils.isDigitsOnly(conversationId)) {// 消息的会话id为群内的会话
            conversationId = "tribe" + conversationId;
        } else if (mUserId.equals(senderId)) {
            // 自己的消息
        } else if (mUserId.equals(conversationId)) {
            // 别人撤回的消息
            conversationId = senderId;
        } else {
            // 与自己无关的撤回消息
            return null;
        }
        // Loaded from account settings only while the limit is still zero. After the default
        // below, it is never zero again, so settings are read at most until the first non-zero
        // value.
        if(revokeTimeLimit ==0 && account!=null){
        	revokeTimeLimit = account.getSettings().getIntPrefs(mContext, "RevokeMessageTime");
        }
        // The fallback is 2*60 = 120, in the same unit as the getTime() difference it is compared
        // with.
        if(revokeTimeLimit == 0){
        	revokeTimeLimit = 2*60;
        }
        if(revokeTimeLimit == 0){
        	revokeTimeLimit = 2*60;
        }
        
        // Becomes true once any scanned message has a non-zero realMsgId. That keeps the scan
        // going after a match and forces the database search as well.
        boolean withdrawAloneMsgFromMemory = false;
        if (msgs != null && msgs.size() > 0) {
            // The scan runs over a copy; the caller's list is changed only in the removal loop
            // further down.
            List<YWMessage> msgList = new ArrayList<YWMessage>(msgs);
            int msgListSize = msgList.size();
            for (int i = 0; i < msgListSize; i++) {
                YWMessage aMessage = msgList.get(i);
                // Every entry in msgs must be a Message, or this cast throws.
                long realMsgId = ((Message)aMessage).getRealMsgId();
                // A realMsgId of 0 falls back to msgId. For example, msgId 42 matches a notice
                // with msgid "42".
                if (realMsgId == 0) {
                    realMsgId = aMessage.getMsgId();
                } else {
                    withdrawAloneMsgFromMemory = true;
                }
                if (realMsgId == Long.valueOf(withdrawMsgId) &&
                        aMessage.getConversationId().equals(conversationId) &&
                        aMessage.getAuthorId().equals(senderId)) {
                    Message message = (Message) aMessage;
                    // The key joins the msgId with the conversation and sender, so the same
                    // message found in memory and in the database is counted once.
                    String key = message.getMsgId() + conversationId + senderId;
                    // The subtype is changed to 65360 only after the time gap check, so a message
                    // that is too old to withdraw keeps its subtype.
                    if (Math.abs(message.getTime() - msg.getTime()) > revokeTimeLimit) {
                        //消息已经超出了撤销的界限了
                        continue;
                    }
                    message.setSubType(65360);// 修改为提示用户的消息类型
                    if (!withdrawMsgsMap.containsKey(key)) {
                        withdrawMsgsMap.put(aMessage.getMsgId() + conversationId + senderId, message);
                        
                        // Without any realMsgId, the first in-memory match is enough and the scan
                        // stops.
                        if(!withdrawAloneMsgFromMemory){
                        	break;
                        }
                    }
                }
            }
        }
        // The table is also searched when memory found nothing or a realMsgId was seen. Rows
        // already of subtype 65360 are excluded by the mimeType condition.
        if (withdrawMsgsMap.size() == 0 || withdrawAloneMsgFromMemory) {
            // 内存查找失败或者消息带有realMsgId时，走从数据库中查找的方法
            Cursor cursor = null;
            try {
                StringBuilder dbWhere = new StringBuilder(64);
                dbWhere.append("messageRealId").append("=? and ").append("sendId").append("=? and ").append("conversationId").append("=? and ").append("mimeType").append("!=?");
                cursor = ContentProviderHelper.query(
                        mContext,
                        ImDatabaseTables.MessageContract.CONTENT_URI,
                        mUserId,
                        null,
                        dbWhere.toString() ,
                        new String[] { withdrawMsgId, senderId, conversationId, String.valueOf(65360) }, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Message message = new Message(cursor);
                        String key = message.getMsgId() + conversationId + senderId;
                        // This is the same time window as the memory scan. For example, a limit of
                        // 120 with times 1000 and 1150 gives a gap of 150, so the row is skipped.
                        if (Math.abs(message.getTime() - msg.getTime()) > revokeTimeLimit) {
                            //消息已经超出了撤销的界限了
                            continue;
                        }
                        // A row whose key was already found in memory keeps the in-memory
                        // instance, so the caller's object is the one updated.
                        if(!withdrawMsgsMap.containsKey(key)){
                            message.setSubType(65360);
                            withdrawMsgsMap.put(key, message);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        WxLog.d("inetpush", "unpackWithdrawMessage, withdrawMsgsCount = " + withdrawMsgsMap.size());
        com.alibaba.mobileim.lib.model.message.Message message = null;
        // The first key from a HashMap iterator is returned, and HashMap gives no iteration order,
        // so any one of several matches may be returned. The returned message is neither removed
        // nor deleted here.
        if (withdrawMsgsMap.size() > 0) {
            Iterator<String> iterator = withdrawMsgsMap.keySet()
                    .iterator();
            message = withdrawMsgsMap.get(iterator.next());
            // 更新UI消息列表
            while (iterator.hasNext()) {
                com.alibaba.mobileim.lib.model.message.Message withdrawMsg = withdrawMsgsMap.get(iterator.next());
                if (msgs != null) {
                    msgs.remove(withdrawMsg);
                }
                if (items != null) {
                    items.remove(withdrawMsg);
                }
                // 去除数据库中已存在的消息
                StringBuilder whereCaluse = new StringBuilder(64);
                // Deletion is by messageId, sender and conversation of each extra match, using
                // that message's own conversation id.
                whereCaluse.append("messageId").append("=? and ").append("sendId").append("=? and ").append("conversationId").append("=?");
                ContentProviderHelper.deleteValue(
                        mContext,
                        ImDatabaseTables.MessageContract.CONTENT_URI,
                        mUserId,
                        whereCaluse.toString(),
                        new String[] { String.valueOf(withdrawMsg.getMsgId()),
                                withdrawMsg.getAuthorId(),
                                withdrawMsg.getConversationId() });
            }

        }
        return message;
    }

    /**
     * 从列表中去除无法解析的撤回消息
     *
     * @param msgs 消息列表
     */
    public void filterWithdrawnMsgs(List<IMsg> msgs) {
        if (msgs != null && msgs.size() > 0){
            List<IMsg> filteredMsg = new ArrayList<IMsg>();
            for (IMsg msg : msgs){
                if (msg.getSubType() == 5){
                    com.alibaba.mobileim.lib.model.message.Message message = unpackWithdrawMessage(null, null, msg);
                    if (message == null){
                        filteredMsg.add(msg);
                    }
                }
            }
            // Removal happens after the loop, because removing from msgs while iterating it would
            // throw ConcurrentModificationException.
            if (filteredMsg.size() > 0){
                for (IMsg msg : filteredMsg){
                    msgs.remove(msg);
                }
            }
        }
    }



}
