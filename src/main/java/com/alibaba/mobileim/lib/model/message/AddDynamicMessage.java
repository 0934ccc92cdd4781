/*
 * Models a message whose extra state (last update time, a status code, a template JSON and a
 * business account) lives inside its own JSON content under an "add_expand" key, and turns that
 * template into a renderable TemplateMessage2. Building from a Cursor runs decodeAddExpand, which
 * reads the state back and calls inflate. inflate uses createTemplate to parse the header and
 * template sections, applies the degrade strategy through unpackBiz and handleDegradeType, and
 * then attaches a FlexGridTemplateMsg view. Callers change the fields and then call
 * updateTemplate, which writes the state into the content via createAddExpand before updating the
 * stored row.
 */
package com.alibaba.mobileim.lib.model.message;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.gingko.model.message.template.Box;
import com.alibaba.mobileim.gingko.model.message.template.FlexGridTemplateMsg;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ContentProviderHelper;
import unnamed.ImDatabaseTables;
import unnamed.NotificationTemplate;
import unnamed.TemplateMessage2;

public class AddDynamicMessage extends DynamicMessage {
    public static final String TAG = "AddDynamicMessage";
    /**
     * Fallback used when a decoded template is missing or empty. It carries a template id, so
     * createTemplate accepts it.
     */
    public static String defaultTemplate = "{\"header\":{\"groupType\":0,\"title\":\"小旺\",\"summary\":\"SUMMARY\",\"degrade\":{\"alternative\":\"消息类型不支持\",\"strategy\":{\"default\":0}},\"groupid\":1269100658712581000},\"template\":{\"data\":{\"body\":{\"f\":[0,0,12,\"FIT\"],\"sv\":[{\"cs\":\"img\",\"f\":[0,0,12,0.16],\"url\":\"https://gw.alicdn.com/tfs/TB1gADsQXXXXXXeXVXXXXXXXXXX-855-12.png\"},{\"f\":[0,0,12,1.6],\"sv\":[{\"cs\":\"box\",\"ds\":\"fix\",\"bc\":\"#f2f3f7\",\"f\":[0.463,0.463,3.6,0.674]},{\"cs\":\"box\",\"ds\":\"fix\",\"bc\":\"#f2f3f7\",\"f\":[0,0.2,12,0.06]}],\"cs\":\"box\",\"bc\":\"#FFFFFF\",\"ds\":\"flex\"},{\"cs\":\"box\",\"ds\":\"fix\",\"bc\":\"#f2f3f7\",\"f\":[0.463,0.463,8.45,0.674]},{\"cs\":\"box\",\"ds\":\"fix\",\"bc\":\"#f2f3f7\",\"f\":[0.463,0.463,4.9,0.674]},{\"cs\":\"box\",\"ds\":\"fix\",\"bc\":\"#f2f3f7\",\"f\":[0.463,0.463,5.95,0.674]},{\"cs\":\"box\",\"ds\":\"fix\",\"bc\":\"#ffffff\",\"f\":[0.463,0.463,12,0.463]}],\"fd\":\"column\",\"cs\":\"box\",\"bc\":\"#FFFFFF\",\"ds\":\"flex\",\"rds\":0.13,\"ac\":[\"ACTION\"]},\"layout\":\"side\"},\"id\":20014}}";
    //增加的模板包含的表达 包含 时间 状态 模板的内容
    public static final String ADD_EXPAND = "add_expand";
    public static final String RECENT_UPDATE_TIME = "recent_update_time";
    public static final String STATUS = "status";
    /**
     * A decoded message with no stored status reads as STATUS_INIT, because optInt yields 0 for an
     * absent key.
     */
    public static final int STATUS_INIT = 0;
    public static final int STATUS_NEED_UPDATE = 1;
    public static final int STATUS_UPDATING = 2;
    public static final int STATUS_UPDATED = 3;
    public static final int STATUS_FIRST_UPDATING = 4;
    public static final String TEMPLATE_CONTENT = "template_content";
    public static final String BIZ_ACCOUNT = "biz_account";

    /**
     * 最近的更新时间
     */
    public long recentUpdateTime = 0;

    //内存变量
    public TemplateMessage2 mTemplate;

    public boolean loadTemplateFromNetSuccess = true;

    /**
     * 动态模板的状态
     */
    public int status = STATUS_INIT;

    /**
     * Instances built with the no-argument constructor keep defaultTemplate here. Decoding sets it
     * to "" when the content is empty, and back to defaultTemplate when the stored value is absent
     * or empty.
     */
    public String templateContent = defaultTemplate;

    /**
     * Skips decodeAddExpand, so every field keeps its initializer and mTemplate stays null.
     */
    public AddDynamicMessage() {
    }

    /**
     * decodeAddExpand reads getContent(), so it has to run after the base constructor.
     */
    public AddDynamicMessage(Cursor cursor) {
        super(cursor);
        decodeAddExpand();
    }

    //通过数据库创建的
    public AddDynamicMessage(Cursor cursor, EgoAccount egoAccount) {
        super(cursor, egoAccount);
        decodeAddExpand();
    }


    /**
     * Puts the four state fields into the current content JSON under ADD_EXPAND, replacing any
     * earlier object, and stores the result as the new content. Nothing happens when content is
     * empty. If content is not valid JSON, the error is only logged and content stays as it was,
     * so the state is not saved.
     */
    public void createAddExpand() {
        if (!TextUtils.isEmpty(getContent())) {
            try {
                JSONObject json = new JSONObject(getContent());


                JSONObject addExpandJson = new JSONObject();
                addExpandJson.put(RECENT_UPDATE_TIME, recentUpdateTime);
                addExpandJson.put(STATUS, status);
                addExpandJson.put(TEMPLATE_CONTENT, templateContent);
                addExpandJson.put(BIZ_ACCOUNT, bizAccount);

                json.put(ADD_EXPAND, addExpandJson);

                setContent(json.toString());
            } catch (JSONException e) {
                WxLog.i(TAG, "创建失败 expand=" + getContent() + ",e=" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Inverse of createAddExpand. Content without an "add_expand" object is read as an empty
     * object, so the defaults below apply.
     */
    private void decodeAddExpand() {
        // With empty content the fields are cleared, templateContent included, and nothing is
        // inflated, so mTemplate keeps whatever value it had.
        if (TextUtils.isEmpty(getContent())) {
            status = STATUS_INIT;
            recentUpdateTime = 0;
            templateContent = "";
            bizAccount = "";
        } else {
            try {
                JSONObject json = new JSONObject(getContent());
                JSONObject addExpandJson = json.optJSONObject(ADD_EXPAND);
                if (addExpandJson == null) {
                    addExpandJson = new JSONObject();
                }
                // For example, content {"k":1} decodes to recentUpdateTime 0, status STATUS_INIT,
                // templateContent defaultTemplate and bizAccount "". That empty account replaces
                // DynamicMessage's default and sends inflate down the author branch.
                recentUpdateTime = addExpandJson.optLong(RECENT_UPDATE_TIME);
                status = addExpandJson.optInt(STATUS);
                templateContent = addExpandJson.optString(TEMPLATE_CONTENT);
                if (TextUtils.isEmpty(templateContent)) {
                    templateContent = defaultTemplate;
                }
                bizAccount = addExpandJson.optString(BIZ_ACCOUNT);
                mTemplate = inflate(templateContent, this);
                WxLog.i("devlog", "读取 id=" + getMsgId() + ",status=" + getStatus());
            } catch (JSONException e) {
                WxLog.i(TAG, "解析失败 expand=" + getContent() + ",e=" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * 将数据解析出来
     * 复制消息基本数据
     */
    public TemplateMessage2 inflate(String body, AddDynamicMessage newMsg) {
        TemplateMessage2 msg = inflate(body);
        if (msg != null) {
            // An empty bizAccount credits the template to the message's author. Otherwise
            // AccountUtils splits the account into a short user id, used as both author and
            // bizTag, and a prefix, used as bizExtra.
            if (TextUtils.isEmpty(newMsg.getBizAccount())) {
                msg.setAuthorId(newMsg.getAuthorId());
                msg.setBizTag(newMsg.getAuthorUserId());
                msg.setBizExtra(newMsg.getAuthorAppkey());
            } else {
                String shortAccount = AccountUtils.getShortUserID(newMsg.getBizAccount());
                String accountPrefix = AccountUtils.getPrefixFromUserId(newMsg.getBizAccount());
                msg.setAuthorId(shortAccount);

                msg.setBizTag(shortAccount);
                msg.setBizExtra(accountPrefix);
            }
            // The template also takes this message's id, time, conversation id and full content,
            // add_expand object included.
            msg.setMsgId(newMsg.getMsgId());
            msg.setTime(newMsg.getTime());
            msg.setCvsId(newMsg.getConversationId());
            msg.setContent(newMsg.getContent());
        }
        return msg;
    }


    // 将body内容组装成消息对象
    public TemplateMessage2 inflate(String body) {
        TemplateMessage2 msg = createTemplate(body);
        if (msg != null) {
            try {
                FlexGridTemplateMsg expMsg = new FlexGridTemplateMsg();
                // getTmp holds the text of the template's data object, as stored by
                // createTemplate.
                String tts = msg.getTmp();
                JSONObject json = new JSONObject(tts);
                JSONObject bct = null;
                if (json.has("body")) {
                    bct = json.optJSONObject("body");
                }

                JSONObject ljo = null;
                if (json.has("layout")) {
                    ljo = json.optJSONObject("layout");
                }
                JSONObject sjo = null;
                if (json.has("style")) {
                    sjo = json.optJSONObject("style");
                }
                Box bxv = expMsg.getViewFromTmp(sjo, ljo, bct, true);
                if (json.has("from"))
                    expMsg.setFrom(json.getString("from"));
                expMsg.setView(bxv);
                msg.setTemplateMsg(expMsg);
            } catch (JSONException e) {
                // A JSON error here still returns the message, but without a template view
                // attached.
                e.printStackTrace();
            }
        }
        return msg;
    }

    /**
     * Returns null for empty input, for any JSON error, when there is no "template" or it lacks an
     * "id", or when the degrade strategy drops the message. A header is optional.
     */
    private TemplateMessage2 createTemplate(String jsonStr) {
          TemplateMessage2 msg = new TemplateMessage2();
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        JSONObject jobj = null;
        // only a template with an id produces a result
        boolean handled = false;
        try {
            jobj = new JSONObject(jsonStr);
            NotificationTemplate notifiTmp = null;
            // A header that unpackBiz cannot parse gives notifiTmp null. The header fields and the
            // degrade check are then skipped instead of the template failing.
            if (jobj.has("header")) {
                JSONObject jheader = jobj.getJSONObject("header");
                if (jheader == null) {
                    return null;
                }
                notifiTmp = unpackBiz(jheader);
            }

            if (jobj.has("template")) {
                JSONObject jtemp = jobj.getJSONObject("template");
                int tmpid = 0;
                double wd = 0.0;
                String layout =null;
                String bgl =null;
                String bgr =null;
                String bgc =null;
                String tmp =null;

                if (jtemp.has("id")) {
                    tmpid = jtemp.getInt("id");
                    if (jtemp.has("data")) {
                        Object data = jtemp.get("data");
                        // Layout, backgrounds, width and tmp are taken only when data is a JSON
                        // object. Otherwise they stay null, and wd stays 0.
                        if (data instanceof JSONObject) {
                            JSONObject childJo = (JSONObject)data;
                            layout =  childJo.has("layout") ? childJo.getString("layout") : null;
                            bgl =  childJo.has("bgl") ? childJo.getString("bgl") : null;
                            bgr =  childJo.has("bgr") ? childJo.getString("bgr") : null;
                            bgc =  childJo.has("bgc") ? childJo.getString("bgc") : null;
                            wd =  childJo.has("wd") ? childJo.optDouble("wd"):0;
                            tmp = childJo.toString();
                        }
                    }



                    // userData is kept as text beside the template.
                    String data =   jtemp.has("userData") ?   jtemp.getString("userData"):null;


                    msg.setTmpid(tmpid);
                    msg.setTmp(tmp);
                    msg.setData(data);
                    msg.setLayout(layout);
                    msg.setBgCenter(bgc);
                    msg.setBgLeft(bgl);
                    msg.setBgRight(bgr);
                    msg.setWd(wd);
                    if (notifiTmp != null) {
                        msg.setTitle(notifiTmp.mTitle);
                        msg.setIcon(notifiTmp.mIcon);
                        msg.setSummary(notifiTmp.mSummary);
                        msg.setGroupid(notifiTmp.mGroupid);
                        msg.setGroupType(notifiTmp.mGroupType);
                        msg.setDegreeText(notifiTmp.mDegreeText);
                        msg.setExpiretime(notifiTmp.mExpTime);
                        msg.setAction(notifiTmp.mActionJson);
                        // handleDegradeType may return null. handled is still set to true
                        // afterwards, so that null is what createTemplate returns.
                        msg = handleDegradeType(msg,notifiTmp.mDegreeType,notifiTmp.mDegradeDefaultType);
                    }
                    handled = true;
                }
            }
        } catch (JSONException e) {
            handled = false;
            msg = null;
            WxLog.e("WxException", e.getMessage(), e);
        }
        return handled ? msg : null;
    }

    /**
     * Copies header fields into a NotificationTemplate and leaves its own defaults for absent
     * keys. Any JSON error returns null, except a malformed action.
     */
    private NotificationTemplate unpackBiz(JSONObject jheader) {

        NotificationTemplate headerTmp = new NotificationTemplate();
        try {
            JSONObject jobjtmp;
            if (jheader.has("title")) {
                headerTmp.mTitle = jheader.getString("title");
            }
            if (jheader.has("summary")) {
                headerTmp.mSummary = jheader.getString("summary");
            }
            if (jheader.has("icon")) {
                headerTmp.mIcon = jheader.getString("icon");
            }
            if (jheader.has("groupid")) {
                headerTmp.mGroupid = jheader.getString("groupid");
            }
            if (jheader.has("groupType")) {
                headerTmp.mGroupType = jheader.getInt("groupType");
            }
            if (jheader.has("degrade")) {
                jobjtmp = jheader.getJSONObject("degrade");
                if (jobjtmp.has("alternative")) {
                    headerTmp.mDegreeText = jobjtmp.getString("alternative");
                }
                if(jobjtmp.has("strategy")) {
                    // getString on the strategy object returns its JSON text, which
                    // handleDegradeType parses again. The same object is read here for its
                    // "default" entry.
                    headerTmp.mDegreeType = jobjtmp.getString("strategy");
                    JSONObject strategyObj =  jobjtmp.getJSONObject("strategy");
                    if(strategyObj.has("default")) {
                        headerTmp.mDegradeDefaultType = strategyObj.getInt("default");
                    }
                }
            }
            if (jheader.has("expiretime")) {
                headerTmp.mExpTime = jheader.getInt("expiretime");
            }
            if (jheader.has("action")) {
                try {
                    //增加json字段处理
                    headerTmp.mActionJson = "{\"action\":" + jheader.getJSONArray("action").toString() + "}";
                } catch (JSONException e){
                    headerTmp.mActionJson = null;
                    WxLog.e("WxException", e.getMessage(), e);
                }
            }
            return headerTmp;
        } catch (JSONException e) {
            headerTmp = null;
            WxLog.e("WxException", e.getMessage(), e);
            return null;
        }
    }

    /**
     * An entry keyed by the app id in the strategy JSON wins; otherwise the default value applies.
     * Type 2 drops the message by returning null, and any other type is stored as text. Example:
     * strategy {"default":0} with no app entry gives degree type "0", while {"default":2} returns
     * null. Strategy text that is not valid JSON also returns null.
     */
    private TemplateMessage2 handleDegradeType(TemplateMessage2 msg, String degradeType,int degradeDefaultType) {
        try {

            //策略优先级 appId -> default
            if(degradeType != null ) {
                JSONObject degradeDefaultObj = new JSONObject(degradeType);
                String key = String.valueOf(IMChannel.getAppId());
                //根据app制定降级处理
                if(degradeDefaultObj != null && degradeDefaultObj.has(key) ) {
                    int type = degradeDefaultObj.getInt(key);
                    if(type == 2) {
                        msg = null;
                    } else {
                        msg.setDegreeType(String.valueOf(type));
                    }
                } else if ((degradeDefaultObj != null && !degradeDefaultObj.has(key))
                            || degradeDefaultObj == null) {
                    if(degradeDefaultType == 2) {
                        msg = null;
                    } else {
                        msg.setDegreeType(String.valueOf(degradeDefaultType));
                    }
                }
            } else  {
                if(degradeDefaultType == 2) {
                    msg = null;
                } else {
                    msg.setDegreeType(String.valueOf(degradeDefaultType));
                }
            }
        } catch (JSONException e) {
            msg = null;
        }
        return msg;
    }

    public int getStatus() {
        return status;
    }

    public boolean setStatus(int status) {
        this.status = status;
        return true;
    }

    /**
     * Flags the UI for refresh, folds the current state into content, and then updates the stored
     * row matching this message id, author id and conversation id for the given account.
     * createAddExpand must run before the update, or the saved content would carry the old state.
     */
    public void updateTemplate(Context context, String accountId) {
        this.setNeedUpdateUI(true);
        createAddExpand();
        WxLog.i(TAG, "更新 id=" + getMsgId() + ",status=" + getStatus());

        String where = new String("messageId=? and sendId=? and conversationId=?");
        String[] arg = {String.valueOf(this.getMsgId()), this.getAuthorId(), this.getConversationId()};
        ContentProviderHelper.updateModel(context, ImDatabaseTables.MessageContract.CONTENT_URI, accountId, where, arg, this);
    }

    /**
     * 需要更新的界面
     */
    public boolean needUpdateUI = true;

    public void setNeedUpdateUI(boolean needUpdateUI) {
        this.needUpdateUI = needUpdateUI;
    }


    /**
     * Changes only the field. The content picks it up at the next createAddExpand or
     * updateTemplate, and mTemplate is rebuilt only when decoding.
     */
    public void setTemplateContent(String templateContent) {
        this.templateContent = templateContent;
    }

    /**
     * Like the other state fields, this reaches the content only through createAddExpand.
     */
    public void setRecentUpdateTime(long recentUpdateTime) {
        this.recentUpdateTime = recentUpdateTime;
    }

    public long getRecentUpdateTime() {
        return recentUpdateTime;
    }

    public String getTemplateContent() {
        return templateContent;
    }


}
