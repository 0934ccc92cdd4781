/*
 * Wraps a TemplateMessage2 and passes every ITemplatePackerMsg accessor through to it. The one
 * addition is a lazily parsed BaseTemplateMsg built from tmpid and tmp. The parsed object is
 * cached in the same TemplateMessage2, and the two setters that feed parsing clear that cache so
 * the next getTemplateMsg call parses again.
 */
package com.alibaba.mobileim.lib.model.message;

import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.message.template.ITemplatePackerMsg;
import com.alibaba.mobileim.gingko.model.message.template.BaseTemplateMsg;
import com.alibaba.mobileim.gingko.model.message.template.CloudAutoReplyTemplateMsg;
import com.alibaba.mobileim.gingko.model.message.template.FlexGridTemplateMsg;
import com.alibaba.mobileim.gingko.model.message.template.HImageTextMsg;
import com.alibaba.mobileim.gingko.model.message.template.MultiTextImageMsg;
import com.alibaba.mobileim.gingko.model.message.template.VImageTextMsg;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TemplateMessage2;

/**
 * A template message (sub type 65, or 211 when sent by this user). The template fields live in a
 * TemplateMessage2; they are filled by TemplateMsgPacker from the stored content or blob when the
 * message is loaded. getTemplateMsg parses the template data (tmp) by template id.
 */
public class TemplateMessage extends Message implements ITemplatePackerMsg {

    /**
     * Final and created along with the message, so it is never null; all template state, including
     * the cached parse, lives in it.
     */
    private final TemplateMessage2 template = new TemplateMessage2();

    public TemplateMessage() {
    }

    /**
     * Reads only the Message columns; no template field is read from the cursor here.
     */
    public TemplateMessage(Cursor c, EgoAccount account) {
        super(c, account);
    }

    /**
     * The parsed template, or null when the data is missing, malformed or of a template id with
     * no parsed form (such as the html template 20002, which views read from getTmp()).
     */
    public BaseTemplateMsg getTemplateMsg() {
        // Parses only when nothing is cached and tmp is non-empty. A null result is not cached, so
        // tmp that can't be parsed, or an id with no parsed form, is parsed again on every call.
        if (template.getTemplateMsg() == null && !TextUtils.isEmpty(template.getTmp())) {
            template.setTemplateMsg(parseTemplate(template.getTmpid(), template.getTmp()));
        }
        return template.getTemplateMsg();
    }

    /**
     * The JSON object is built first and the class is chosen by id afterwards. For example, tmpid
     * 20011 goes to VImageTextMsg, while 20002 or any unlisted id falls to default and returns
     * null even when the text is valid JSON.
     */
    private static BaseTemplateMsg parseTemplate(int tmpid, String tmp) {
        try {
            JSONObject data = new JSONObject(tmp);
            switch (tmpid) {
                case 20010:
                    return new HImageTextMsg(data);
                case 20011:
                    return new VImageTextMsg(data);
                case 20012:
                    return new MultiTextImageMsg(data);
                case 20013:
                    return new CloudAutoReplyTemplateMsg(data);
                case 20014: {
                    // Unlike the other ids, 20014 is assembled from parts. optJSONObject gives
                    // null for a missing or non-object style, layout or body, and that null is
                    // passed on to getViewFromTmp as is.
                    FlexGridTemplateMsg flexGrid = new FlexGridTemplateMsg();
                    flexGrid.setView(flexGrid.getViewFromTmp(data.optJSONObject("style"),
                            data.optJSONObject("layout"), data.optJSONObject("body"), true));
                    // optString would return an empty string for a missing key, so this check
                    // leaves from unset rather than setting it to empty.
                    if (data.has("from")) {
                        flexGrid.setFrom(data.optString("from"));
                    }
                    return flexGrid;
                }
                default:
                    return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public int getTmpid() {
        return template.getTmpid();
    }

    @Override
    public void setTmpid(int tmpid) {
        template.setTmpid(tmpid);
        // The id chooses the class, so the cached parse is cleared here; otherwise getTemplateMsg
        // would keep returning the object built for the old id.
        template.setTemplateMsg(null);
    }

    /** The template's "data" object as JSON text. */
    @Override
    public String getTmp() {
        return template.getTmp();
    }

    @Override
    public void setTmp(String tmp) {
        template.setTmp(tmp);
        // Cleared for the same reason. Because each setter clears the cache, tmp and tmpid can be
        // set in either order and the next getTemplateMsg call still parses the final pair.
        template.setTemplateMsg(null);
    }

    @Override
    public String getTitle() {
        return template.getTitle();
    }

    @Override
    public void setTitle(String title) {
        // This setter and the ones below only store into template and leave the cached parse
        // alone, since parsing reads nothing but tmpid and tmp.
        template.setTitle(title);
    }

    @Override
    public String getSummary() {
        return template.getSummary();
    }

    @Override
    public void setSummary(String summary) {
        template.setSummary(summary);
    }

    @Override
    public String getIcon() {
        return template.getIcon();
    }

    @Override
    public void setIcon(String icon) {
        template.setIcon(icon);
    }

    @Override
    public String getGroupid() {
        return template.getGroupid();
    }

    @Override
    public void setGroupid(String groupid) {
        template.setGroupid(groupid);
    }

    @Override
    public int getGroupType() {
        return template.getGroupType();
    }

    @Override
    public void setGroupType(int groupType) {
        template.setGroupType(groupType);
    }

    @Override
    public String getDegreeText() {
        return template.getDegreeText();
    }

    @Override
    public void setDegreeText(String degreeText) {
        template.setDegreeText(degreeText);
    }

    @Override
    public String getDegreeType() {
        return template.getDegreeType();
    }

    @Override
    public void setDegreeType(String degreeType) {
        template.setDegreeType(degreeType);
    }

    @Override
    public int getExpiretime() {
        return template.getExpiretime();
    }

    @Override
    public void setExpiretime(int expiretime) {
        template.setExpiretime(expiretime);
    }

    @Override
    public String getAction() {
        return template.getAction();
    }

    @Override
    public void setAction(String action) {
        template.setAction(action);
    }

    @Override
    public String getUsertrackArgs() {
        return template.getUsertrackArgs();
    }

    @Override
    public void setUsertrackArgs(String usertrackArgs) {
        template.setUsertrackArgs(usertrackArgs);
    }

    @Override
    public String getData() {
        return template.getData();
    }

    @Override
    public void setData(String data) {
        template.setData(data);
    }

    @Override
    public String getLayout() {
        return template.getLayout();
    }

    @Override
    public void setLayout(String layout) {
        template.setLayout(layout);
    }

    @Override
    public String getBgLeft() {
        return template.getBgLeft();
    }

    @Override
    public void setBgLeft(String bgLeft) {
        template.setBgLeft(bgLeft);
    }

    @Override
    public String getBgRight() {
        return template.getBgRight();
    }

    @Override
    public void setBgRight(String bgRight) {
        template.setBgRight(bgRight);
    }

    @Override
    public String getBgCenter() {
        return template.getBgCenter();
    }

    @Override
    public void setBgCenter(String bgCenter) {
        template.setBgCenter(bgCenter);
    }

    @Override
    public double getWd() {
        return template.getWd();
    }

    @Override
    public void setWd(double wd) {
        // Stored as given; this class applies no range check to wd or to the other pass-through
        // values.
        template.setWd(wd);
    }
}
