/*
 * Holds one chat message in memory and maps it to and from a message-table row. The Cursor
 * constructor and getContentValues use the same column names, so a field added to one must be
 * added to the other. getAtMsgContentValues, getAtMsgTargetAckValues and getAtMsgTargetsValues
 * derive rows for the @-message tables from the same fields. getMessageBody hands out inner-class
 * views whose accessors read and write this message's fields directly, so a change made through a
 * body shows up in the next row written. setContent and setPreviewUrl remember the last local path
 * once it is replaced by a remote one.
 */
package com.alibaba.mobileim.lib.model.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.helper.WXMsgSendHandler;
import com.alibaba.mobileim.channel.message.IFileTransferMsg;
import com.alibaba.mobileim.channel.message.IGeoMsg;
import com.alibaba.mobileim.channel.message.IMsgSetter;
import com.alibaba.mobileim.channel.message.IVideoMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageBody;
import com.alibaba.mobileim.conversation.YWMessageType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.AtAckItem;
import unnamed.AtMsgModel;
import unnamed.AudioMessage;
import unnamed.DegradeInfo;
import unnamed.ImageMessage;

/**
 * A chat message of a conversation, stored as one row of the message table
 * (ImDatabaseTables.MessageTable). One class serves every sub type (0 text, 1/4 image, 2 voice,
 * 3 video, 8 location, 66 custom, 113 file...), so it carries the fields of each; subclasses add
 * share, template, profile card, dynamic and system messages. Times are in seconds except
 * millisecondTime.
 * <p>
 * Columns: messageId msgId, messageRealId realMsgId, sendId authorId, mimeType subType,
 * mediamimetype mimeType, duration playTime (video: duration), mediaSize fileSize (video: size),
 * imagePreUrl preview url (video: pic), imageWidth/imageHeight (video: picW/picH), hasRead /
 * hasSend / hasDownLoad the state ordinals, msgreallyreaded msgReadStatus, msgExtraInfo the ext info
 * as JSON, msgFrom from, block blob, isCloudMsg cloud, mediaService/degradeText video service and
 * degrade text, stringData1 author name, stringData2 audio text (voice) or resource url (video),
 * stringData3 file transfer meta, intData1 the local flag.
 */
public class Message implements YWMessage, AtMsgModel, AtAckItem, ImageMessage, AudioMessage, IGeoMsg,
        IVideoMsg, IFileTransferMsg, IMsgSetter, WXMsgSendHandler.ISendImageMsg {

    /**
     * Local message id, written to messageId. Target rows for @ messages also use it as their
     * atMsgId.
     */
    private long msgId;
    private long realMsgId;
    private String conversationId;
    private String authorId;
    private String authorName;
    private String content;
    private int subType;
    private String mimeType;
    private byte[] blob;
    private long time;
    private long millisecondTime;
    private String from;
    /**
     * Never null after either constructor; an empty map is written to the row as a null column.
     */
    private Map<String, String> msgExInfo = new HashMap<String, String>();
    private YWEnum.MessageShowType showType = YWEnum.MessageShowType.DEFAULT;
    private int msgReadStatus;
    private int security;
    private List<String> securityTips = new ArrayList<String>();
    /**
     * These three states are stored by ordinal and restored through values()[n].
     */
    private YWMessageType.SendState hasSend = YWMessageType.SendState.init;
    private YWMessageType.ReadState hasRead = YWMessageType.ReadState.unread;
    private YWMessageType.DownloadState hasDownload = YWMessageType.DownloadState.init;
    /**
     * Stored as intData1; getLocalMessageUnreadCount counts the message only while this is true.
     */
    private boolean isLocal;
    private boolean cloud;

    private String imagePreUrl;
    private int fileSize;
    private int width;
    private int height;
    /**
     * Set only through setOriImageSize and left out of the row, so it is lost when the message is
     * reloaded.
     */
    private transient Rect oriImageSize;
    /**
     * Not part of the row; it lives only on this in-memory object.
     */
    private YWEnum.SendImageResolutionType sendImageResolutionType;
    private int playTime;
    private String audioText;
    private double latitude;
    private double longitude;
    private String resource;
    private String service;
    private String degradeText;
    private String fileMeta;
    /**
     * Set only by setContent, which records the previous content here when a local path is
     * replaced by a remote one.
     */
    private String localPath;
    private String localPreviewPath;

    /**
     * The fields from here on serve @ messages and their read acknowledgements.
     */
    private int atFlag;
    private List<HashMap<String, String>> atMemberList;
    /**
     * Consulted by getAtMsgTargetsValues only when atMemberList is null.
     */
    private List<String> atUserList;
    private int direction;
    private boolean atMsgAck;
    private boolean atMsgHasRead;
    private String atMsgAckSendId;
    private String atMsgAckUUid;
    private int readCount;
    private int unreadCount;
    private int customMsgSubType;
    private long offlineMsgFlag;

    private long parentId;
    private String suggestions;
    private String chatContext;
    private String messageTimeVisable;
    private YWMessageBody messageBody;
    private YWMessageBody internalMessageBody;

    /**
     * Leaves every field at its default: empty ext info, DEFAULT show type, and init or unread
     * states.
     */
    public Message() {
    }

    /**
     * Reads a row of the message table, the columns getContentValues writes.
     */
    public Message(Cursor c) {
        // Every column named here must be in the cursor's projection; getColumnIndex gives -1 for
        // a missing one, and the getter then fails.
        msgId = c.getLong(c.getColumnIndex("messageId"));
        realMsgId = c.getLong(c.getColumnIndex("messageRealId"));
        conversationId = c.getString(c.getColumnIndex("conversationId"));
        authorId = c.getString(c.getColumnIndex("sendId"));
        authorName = c.getString(c.getColumnIndex("stringData1"));
        content = c.getString(c.getColumnIndex("content"));
        subType = c.getInt(c.getColumnIndex("mimeType"));
        mimeType = c.getString(c.getColumnIndex("mediamimetype"));
        blob = c.getBlob(c.getColumnIndex("block"));
        time = c.getLong(c.getColumnIndex("time"));
        millisecondTime = c.getLong(c.getColumnIndex("millisecondTime"));
        from = c.getString(c.getColumnIndex("msgFrom"));
        // A null, empty or malformed stored JSON becomes an empty map rather than null.
        msgExInfo = parseExInfo(c.getString(c.getColumnIndex("msgExtraInfo")));
        showType = YWEnum.MessageShowType.valueOf(c.getInt(c.getColumnIndex("messageShowType")));
        msgReadStatus = c.getInt(c.getColumnIndex("msgreallyreaded"));
        // Because states are stored by ordinal, the constants of YWMessageType's enums must keep
        // their order. A stored number outside the range throws ArrayIndexOutOfBoundsException.
        hasSend = YWMessageType.SendState.values()[c.getInt(c.getColumnIndex("hasSend"))];
        hasRead = YWMessageType.ReadState.values()[c.getInt(c.getColumnIndex("hasRead"))];
        hasDownload = YWMessageType.DownloadState.values()[c.getInt(c.getColumnIndex("hasDownLoad"))];
        // Only 1 reads as true; any other stored value, including 0 and null, gives false.
        isLocal = c.getInt(c.getColumnIndex("intData1")) == 1;
        cloud = c.getInt(c.getColumnIndex("isCloudMsg")) == 1;
        imagePreUrl = c.getString(c.getColumnIndex("imagePreUrl"));
        fileSize = c.getInt(c.getColumnIndex("mediaSize"));
        width = c.getInt(c.getColumnIndex("imageWidth"));
        height = c.getInt(c.getColumnIndex("imageHeight"));
        playTime = c.getInt(c.getColumnIndex("duration"));
        // stringData2 holds the video resource for sub type 3 and the audio text for everything
        // else. subType is read first, so it decides which field receives the column.
        if (subType == 3) {
            resource = c.getString(c.getColumnIndex("stringData2"));
        } else {
            audioText = c.getString(c.getColumnIndex("stringData2"));
        }
        fileMeta = c.getString(c.getColumnIndex("stringData3"));
        latitude = c.getDouble(c.getColumnIndex("latitude"));
        longitude = c.getDouble(c.getColumnIndex("longitude"));
        service = c.getString(c.getColumnIndex("mediaService"));
        degradeText = c.getString(c.getColumnIndex("degradeText"));
        atFlag = c.getInt(c.getColumnIndex("atFlag"));
        customMsgSubType = c.getInt(c.getColumnIndex("customMsgSubType"));
    }

    /**
     * Reads a row of the message table of the given account.
     */
    public Message(Cursor c, EgoAccount account) {
        // Reads the same columns as the single-argument constructor; the account does not change
        // how the row is read.
        this(c);
    }

    /**
     * The message table row of this message.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("messageId", msgId);
        values.put("messageRealId", realMsgId);
        values.put("conversationId", conversationId);
        values.put("sendId", authorId);
        values.put("stringData1", authorName);
        values.put("content", content);
        values.put("mimeType", subType);
        values.put("mediamimetype", mimeType);
        values.put("block", blob);
        values.put("time", time);
        values.put("millisecondTime", millisecondTime);
        values.put("msgFrom", from);
        // An empty map is stored as null, and parseExInfo turns null back into an empty map, so
        // the round trip keeps it empty. Example: a map holding k=v is stored as {"k":"v"}.
        values.put("msgExtraInfo", msgExInfo.isEmpty() ? null : new JSONObject(msgExInfo).toString());
        values.put("messageShowType", showType.getValue());
        values.put("msgreallyreaded", msgReadStatus);
        // Ordinals must match the values()[n] lookups in the Cursor constructor.
        values.put("hasSend", hasSend.ordinal());
        values.put("hasRead", hasRead.ordinal());
        values.put("hasDownLoad", hasDownload.ordinal());
        values.put("intData1", isLocal ? 1 : 0);
        values.put("isCloudMsg", cloud ? 1 : 0);
        values.put("imagePreUrl", imagePreUrl);
        values.put("mediaSize", fileSize);
        values.put("imageWidth", width);
        values.put("imageHeight", height);
        values.put("duration", playTime);
        // This is the same branch the constructor uses. Changing subType between load and save
        // changes which field ends up in stringData2.
        values.put("stringData2", subType == 3 ? resource : audioText);
        values.put("stringData3", fileMeta);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("mediaService", service);
        values.put("degradeText", degradeText);
        values.put("atFlag", atFlag);
        values.put("customMsgSubType", customMsgSubType);
        return values;
    }

    /**
     * The atMessages row of this @ message.
     */
    @Override
    public ContentValues getAtMsgContentValues() {
        // sendTime takes time, which is in seconds; readState is 1 or 0 from atMsgHasRead.
        ContentValues values = new ContentValues();
        values.put("msgId", msgId);
        values.put("conversationId", conversationId);
        values.put("readCount", readCount);
        values.put("unReadCount", unreadCount);
        values.put("readState", atMsgHasRead ? 1 : 0);
        values.put("direction", direction);
        values.put("sendTime", time);
        values.put("senderId", authorId);
        return values;
    }

    /**
     * The atUserListTable row this ack writes: its author has read the @ message it answers.
     */
    @Override
    public ContentValues getAtMsgTargetAckValues() {
        // The row always has readState 1, the read counterpart of the readState 0 rows that
        // getAtMsgTargetsValues writes for the same member.
        ContentValues values = new ContentValues();
        values.put("atMsgCvsId", conversationId);
        values.put("atMsgId", atMsgAckUUid);
        values.put("uid", authorId);
        values.put("showName", authorName);
        values.put("readState", 1);
        return values;
    }

    /**
     * Returns a new map on every call. An empty or null input gives an empty map. Malformed JSON
     * fails in the JSONObject constructor before any entry is added, so it also gives an empty
     * map.
     */
    private static Map<String, String> parseExInfo(String json) {
        Map<String, String> map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns non-string values into their text. Example: {"n":5} gives n
                    // -> "5", and a nested object becomes its JSON text.
                    map.put(key, obj.optString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * The body of this message: for its own content a view that reads and writes this message
     * (voice, image or text), for a custom message the body it was given.
     */
    @Override
    public YWMessageBody getMessageBody() {
        // A body given through setMessageBody always wins over the sub type.
        if (messageBody != null) {
            return messageBody;
        }
        // Sub type 2 gets a voice view and 1 or 4 an image view. Every other type, video and
        // location included, falls to the text view.
        if (subType == 2) {
            return new AudioBody();
        }
        if (subType == 1 || subType == 4) {
            // A new view is built on every call, so two calls return different objects that share
            // this message's fields.
            return new ImageBody();
        }
        return new TextBody();
    }

    public void setMessageBody(YWMessageBody body) {
        messageBody = body;
        // The content is copied once, at this call. Later changes inside the body do not reach
        // this message's content or its stored row. The body must not be null.
        content = body.getContent();
    }

    /**
     * Keeps a body that bundles forwarded messages; it is not this message's own content.
     */
    public void setInternalMessageBody(YWMessageBody body) {
        // Kept apart from messageBody, so getMessageBody and content are unaffected.
        internalMessageBody = body;
    }

    /**
     * Reads and writes the outer message's content field itself; there is no copy to keep in sync.
     */
    private class TextBody extends YWMessageBody {
        @Override
        public String getContent() {
            return content;
        }

        @Override
        public void setContent(String text) {
            content = text;
        }
    }

    /**
     * Voice view: content is the audio path, and every accessor goes straight to the outer
     * message's fields.
     */
    private class AudioBody extends YWAudioMessageBody {
        @Override
        public String getContent() {
            return content;
        }

        @Override
        public void setContent(String path) {
            content = path;
        }

        @Override
        public int getPlayTime() {
            return playTime;
        }

        @Override
        public String getAudioText() {
            return audioText;
        }

        @Override
        public void setAudioText(String text) {
            audioText = text;
        }

        @Override
        public void setHasDownload(YWMessageType.DownloadState state) {
            // Writes the outer message's hasDownload, so the next getContentValues stores the new
            // state.
            hasDownload = state;
        }

        @Override
        public YWMessageType.ReadState getHasRead() {
            return hasRead;
        }
    }

    /**
     * Image view: content is the image url or local path, and width and height are the outer
     * message's fields.
     */
    private class ImageBody extends YWImageMessageBody {
        @Override
        public String getContent() {
            return content;
        }

        @Override
        public void setContent(String url) {
            content = url;
        }

        /**
         * The thumbnail is the preview url, or the image itself when there is none.
         */
        @Override
        public String getContent(YWEnum.ShowImageResolutionType type) {
            // Example: a thumbnail request with imagePreUrl "a_s.jpg" returns "a_s.jpg". With an
            // empty preview url, or for any other resolution type, it returns content.
            if (type == YWEnum.ShowImageResolutionType.THUMNAIL_IMAGE && !TextUtils.isEmpty(imagePreUrl)) {
                return imagePreUrl;
            }
            return content;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }
    }

    /**
     * Size of an image from its url: the "width" and "height" query parameters when given, else
     * the "WIDTHxHEIGHT" at the end of the file name (as in "a_120x90.jpg"), else empty.
     */
    public Rect generateImageSize(String url) {
        // An empty Rect (0, 0, 0, 0) is returned when no size can be found.
        Rect rect = new Rect();
        if (TextUtils.isEmpty(url)) {
            return rect;
        }
        try {
            Uri uri = Uri.parse(url);
            String w = uri.getQueryParameter("width");
            String h = uri.getQueryParameter("height");
            // Both parameters must be present. With only one of them, the method falls through to
            // the file-name pattern.
            if (!TextUtils.isEmpty(w) && !TextUtils.isEmpty(h)) {
                rect.set(0, 0, Integer.parseInt(w), Integer.parseInt(h));
                return rect;
            }
        } catch (RuntimeException e) {
            // not a hierarchical url or not numbers: try the file name
        }
        // The pattern is anchored at the end and allows an optional extension and query. Example:
        // "pic_640x480.png?t=1" gives 640 by 480; "640x480_pic.png" matches nothing.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)x(\\d+)(\\.\\w+)?(\\?.*)?$").matcher(url);
        if (m.find()) {
            rect.set(0, 0, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        return rect;
    }

    @Override
    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getRealMsgId() {
        return realMsgId;
    }

    public void setRealMsgId(long realMsgId) {
        this.realMsgId = realMsgId;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    @Override
    public String getAuthorUserId() {
        // authorId is the full, prefixed id, and this returns it without the prefix.
        return AccountUtils.getShortUserID(authorId);
    }

    /**
     * The site prefix of the author id, which names the author's app.
     */
    public String getAuthorAppkey() {
        return AccountUtils.getPrefixFromUserId(authorId);
    }

    @Override
    public String getAuthorName() {
        return authorName;
    }

    @Override
    public String getAuthorUserName() {
        // Returns the same authorName as getAuthorName.
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    @Override
    public String getContent() {
        return content;
    }

    /**
     * When a local file path is replaced by a url (the media was uploaded), the path is kept as
     * getLocalPath().
     */
    @Override
    public void setContent(String content) {
        // Only a path starting with "/" counts as local. Example: content "/sdcard/a.jpg" replaced
        // by a remote url leaves localPath "/sdcard/a.jpg". Later changes from remote to remote,
        // or from local to local, leave localPath as it was.
        if (isLocalFile(this.content) && !isLocalFile(content)) {
            localPath = this.content;
        }
        this.content = content;
    }

    private static boolean isLocalFile(String path) {
        return !TextUtils.isEmpty(path) && path.startsWith("/");
    }

    /**
     * Local file the media was sent from, once the content became its url; null otherwise.
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * Local file of the preview, once the preview url became a remote one; null otherwise.
     */
    public String getLocalPreviewPath() {
        return localPreviewPath;
    }

    /**
     * Whether the local media files are kept after the message was sent; messages here never ask
     * for that, so the sender deletes its copies.
     */
    public boolean isKeepMediaLocalData() {
        return false;
    }

    @Override
    public int getSubType() {
        return subType;
    }

    @Override
    public void setSubType(int subType) {
        this.subType = subType;
    }

    /**
     * Media format (e.g. "amr", "jpg") or local path of the media.
     */
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public byte[] getBlob() {
        return blob;
    }

    public void setBlob(byte[] blob) {
        this.blob = blob;
    }

    @Override
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getMillisecondTime() {
        return millisecondTime;
    }

    public void setMillisecondTime(long millisecondTime) {
        this.millisecondTime = millisecondTime;
    }

    /**
     * The millisecond send time when known, else the time in seconds scaled.
     */
    @Override
    public long getTimeInMillisecond() {
        // Example: millisecondTime 0 and time 1500 give 1500000. Any positive millisecondTime is
        // returned unchanged.
        return millisecondTime > 0 ? millisecondTime : time * 1000;
    }

    @Override
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @Override
    public Map<String, String> getMsgExInfo() {
        return msgExInfo;
    }

    public void addMsgExInfo(String key, String value) {
        // Overwrites any value already under the key. The entry reaches the row only through the
        // next getContentValues.
        msgExInfo.put(key, value);
    }

    public void addMsgExInfo(Map<String, String> info) {
        // Entries of info overwrite same-named keys already present.
        msgExInfo.putAll(info);
    }

    @Override
    public YWEnum.MessageShowType getShowType() {
        return showType;
    }

    @Override
    public void setShowType(YWEnum.MessageShowType showType) {
        this.showType = showType;
    }

    @Override
    public int getMsgReadStatus() {
        return msgReadStatus;
    }

    @Override
    public void setMsgReadStatus(int msgReadStatus) {
        this.msgReadStatus = msgReadStatus;
    }

    /**
     * The column update that records the peer's read status (msgreallyreaded).
     */
    public ContentValues getMsgReallyFlagContentValue() {
        // Holds only this one column, for an update that leaves the rest of the row as it is.
        ContentValues values = new ContentValues();
        values.put("msgreallyreaded", msgReadStatus);
        return values;
    }

    @Override
    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    @Override
    public List<String> getSecurityTips() {
        return securityTips;
    }

    public void setSecurityTips(List<String> securityTips) {
        // Replaces the list itself. A null set here is what getSecurityTips returns from then on.
        this.securityTips = securityTips;
    }

    @Override
    public YWMessageType.SendState getHasSend() {
        return hasSend;
    }

    public void setHasSend(YWMessageType.SendState hasSend) {
        this.hasSend = hasSend;
    }

    public void setHasRead(YWMessageType.ReadState hasRead) {
        this.hasRead = hasRead;
    }

    /**
     * What this message adds to the conversation's count of unread local messages: one for a local
     * message (shown, never sent) until it is read; none for one sent to the network (the account's
     * own, with its author set by the sender).
     */
    public int getLocalMessageUnreadCount() {
        return isLocal && hasRead != YWMessageType.ReadState.read ? 1 : 0;
    }

    public void setHasDownload(YWMessageType.DownloadState hasDownload) {
        this.hasDownload = hasDownload;
    }

    @Override
    public boolean getIsLocal() {
        return isLocal;
    }

    @Override
    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    /**
     * Transient custom messages are not stored; none of the messages here asks to be kept anyway.
     */
    @Override
    public boolean getNeedSave() {
        return false;
    }

    /**
     * Whether the message came from the cloud (roaming) history.
     */
    public void setCloud(boolean cloud) {
        // Stored as isCloudMsg 1 or 0, and read back as true only for 1.
        this.cloud = cloud;
    }

    @Override
    public String getImagePreUrl() {
        return imagePreUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        // Follows the same rule as setContent, applied to the preview url. setPic writes the same
        // field without recording localPreviewPath.
        if (isLocalFile(this.imagePreUrl) && !isLocalFile(previewUrl)) {
            localPreviewPath = this.imagePreUrl;
        }
        this.imagePreUrl = previewUrl;
    }

    @Override
    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setOriImageSize(Rect oriImageSize) {
        this.oriImageSize = oriImageSize;
    }

    @Override
    public YWEnum.SendImageResolutionType getSendImageResolutionType() {
        return sendImageResolutionType;
    }

    @Override
    public void setSendImageResolutionType(YWEnum.SendImageResolutionType type) {
        this.sendImageResolutionType = type;
    }

    @Override
    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Video cover picture, kept as the preview url. */
    @Override
    public String getPic() {
        return imagePreUrl;
    }

    public void setPic(String pic) {
        this.imagePreUrl = pic;
    }

    /** Video file size, kept as the media size. */
    @Override
    public int getSize() {
        return fileSize;
    }

    public void setSize(int size) {
        this.fileSize = size;
    }

    @Override
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    @Override
    public int getPicW() {
        return width;
    }

    public void setPicW(int picW) {
        // Video and image share the width field, so setPicW and setWidth overwrite each other, as
        // do the height pair below.
        this.width = picW;
    }

    @Override
    public int getPicH() {
        return height;
    }

    public void setPicH(int picH) {
        this.height = picH;
    }

    /** Video length in seconds, kept as the play time. */
    @Override
    public int getDuration() {
        return playTime;
    }

    public void setDuration(int duration) {
        this.playTime = duration;
    }

    @Override
    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    @Override
    public String getDegrade_text() {
        return degradeText;
    }

    /**
     * The degrade text with the sub type it stands for, or null without a text.
     */
    @Override
    public DegradeInfo getDegradeInfo() {
        // The info is built fresh from the current subType and degradeText on every call.
        return degradeText == null ? null : new DegradeInfo(subType, degradeText);
    }

    public void setDegrade_text(String degradeText) {
        this.degradeText = degradeText;
    }

    @Override
    public String getFileMeta() {
        return fileMeta;
    }

    @Override
    public void setExtraStr3(String extraStr3) {
        // Stored as the stringData3 column and read back as fileMeta.
        this.fileMeta = extraStr3;
    }

    @Override
    public int getAtFlag() {
        return atFlag;
    }

    public void setAtFlag(int atFlag) {
        this.atFlag = atFlag;
    }

    @Override
    public List<HashMap<String, String>> getAtMemberList() {
        return atMemberList;
    }

    public void setAtMemberList(List<HashMap<String, String>> atMemberList) {
        this.atMemberList = atMemberList;
    }

    /**
     * Ids of the members an @ message sent by this user names, as stored in atUserListTable.
     */
    public void setAtUserList(List<String> atUserList) {
        this.atUserList = atUserList;
    }

    public List<String> getAtUserList() {
        return atUserList;
    }

    /**
     * The atUserListTable rows of the members this @ message names, not read yet: from the member
     * list (uid, displayName) when there is one, else from the id list.
     */
    public ContentValues[] getAtMsgTargetsValues() {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        // The member list wins whenever it is non-null. An empty atMemberList gives no rows even
        // if atUserList has ids, and with both lists null the result is an empty array.
        if (atMemberList != null) {
            for (HashMap<String, String> member : atMemberList) {
                rows.add(atTargetValues(member.get("uid"), member.get("displayName")));
            }
        } else if (atUserList != null) {
            for (String uid : atUserList) {
                rows.add(atTargetValues(uid, null));
            }
        }
        return rows.toArray(new ContentValues[rows.size()]);
    }

    private ContentValues atTargetValues(String uid, String showName) {
        ContentValues values = new ContentValues();
        values.put("atMsgCvsId", conversationId);
        // Target rows key on the local msgId, while the ack row from getAtMsgTargetAckValues takes
        // its atMsgId from atMsgAckUUid.
        values.put("atMsgId", msgId);
        values.put("uid", uid);
        values.put("showName", showName);
        values.put("readState", 0);
        return values;
    }

    @Override
    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public boolean isAtMsgAck() {
        return atMsgAck;
    }

    public void setIsAtMsgAck(boolean atMsgAck) {
        this.atMsgAck = atMsgAck;
    }

    @Override
    public boolean isAtMsgHasRead() {
        return atMsgHasRead;
    }

    public void setAtMsgHasRead(boolean atMsgHasRead) {
        this.atMsgHasRead = atMsgHasRead;
    }

    @Override
    public String getAtMsgAckUid() {
        // Returns the ack sender id stored through setAtMsgAckSendId.
        return atMsgAckSendId;
    }

    public void setAtMsgAckSendId(String atMsgAckSendId) {
        this.atMsgAckSendId = atMsgAckSendId;
    }

    @Override
    public String getAtMsgAckUUid() {
        return atMsgAckUUid;
    }

    public void setAtMsgAckUUid(String atMsgAckUUid) {
        this.atMsgAckUUid = atMsgAckUUid;
    }

    @Override
    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public int getCustomMsgSubType() {
        return customMsgSubType;
    }

    public void setCustomMsgSubType(int customMsgSubType) {
        // Written to the customMsgSubType column and read back by the Cursor constructor.
        this.customMsgSubType = customMsgSubType;
    }

    /**
     * Time (ms) the offline batch this message came in was written; 0 for a live message.
     */
    public void setOfflineMsgFlag(long offlineMsgFlag) {
        this.offlineMsgFlag = offlineMsgFlag;
    }

    /**
     * Id of the message this one answers (feedback conversations).
     */
    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setSuggestions(String suggestions) {
        // Like chatContext and parentId, this value is not part of the message row and lives only
        // on this in-memory object.
        this.suggestions = suggestions;
    }

    public void setChatContext(String chatContext) {
        this.chatContext = chatContext;
    }

    /**
     * Time label shown above the message, or null when none is shown.
     */
    public void setMessageTimeVisable(String messageTimeVisable) {
        // Not written to the row, so a reloaded message starts without a time label.
        this.messageTimeVisable = messageTimeVisable;
    }
}
