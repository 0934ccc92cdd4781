/*
 * Stores all the template fields on a MessageItem built from its message id. The accessors hold
 * values with no parsing or checks, so strings that TemplateMsgPacker later parses as JSON are
 * kept exactly as given.
 */
package com.alibaba.mobileim.channel.message.template;

import com.alibaba.mobileim.channel.message.MessageItem;

/**
 * A received template message (sub type 65), filled by TemplateMsgPacker.
 */
public class TemplateMsg extends MessageItem implements ITemplatePackerMsg {

	private int tmpid;
	/**
	 * The text of the template's data object. packData parses it back, so it must stay valid JSON
	 * object text or packing returns null.
	 */
	private String tmp;
	private String title;
	private String summary;
	private String icon;
	private String groupid;
	private int groupType;
	private String degreeText;
	/**
	 * Holds the degrade strategy as JSON object text, or null when the JSON had none; packData
	 * parses it with new JSONObject.
	 */
	private String degreeType;
	/**
	 * This is 0 when the header has no expiretime; no unit or range is applied here.
	 */
	private int expiretime;
	/**
	 * Kept wrapped as {"action":[...]} instead of the bare array, because packData reads it back
	 * with getJSONArray("action").
	 */
	private String action;
	private String usertrackArgs;
	/**
	 * The template's userData string, or null when that key is absent.
	 */
	private String data;
	/**
	 * Copied from the data object's layout key, or null when absent. packData does not write it on
	 * its own; it travels inside tmp.
	 */
	private String layout;
	private String bgLeft;
	private String bgRight;
	private String bgCenter;
	/**
	 * Read from data's wd with a default of 0, so 0 also stands for absent.
	 */
	private double wd;

	public TemplateMsg(long msgId) {
		super(msgId);
	}

	@Override
	public int getTmpid() {
		return tmpid;
	}

	@Override
	public void setTmpid(int tmpid) {
		this.tmpid = tmpid;
	}

	@Override
	public String getTmp() {
		return tmp;
	}

	@Override
	public void setTmp(String tmp) {
		this.tmp = tmp;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getSummary() {
		return summary;
	}

	@Override
	public void setSummary(String summary) {
		this.summary = summary;
	}

	@Override
	public String getIcon() {
		return icon;
	}

	@Override
	public void setIcon(String icon) {
		this.icon = icon;
	}

	@Override
	public String getGroupid() {
		return groupid;
	}

	@Override
	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	@Override
	public int getGroupType() {
		return groupType;
	}

	@Override
	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	@Override
	public String getDegreeText() {
		return degreeText;
	}

	@Override
	public void setDegreeText(String degreeText) {
		this.degreeText = degreeText;
	}

	@Override
	public String getDegreeType() {
		return degreeType;
	}

	@Override
	public void setDegreeType(String degreeType) {
		this.degreeType = degreeType;
	}

	@Override
	public int getExpiretime() {
		return expiretime;
	}

	@Override
	public void setExpiretime(int expiretime) {
		this.expiretime = expiretime;
	}

	@Override
	public String getAction() {
		return action;
	}

	@Override
	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public String getUsertrackArgs() {
		return usertrackArgs;
	}

	@Override
	public void setUsertrackArgs(String usertrackArgs) {
		this.usertrackArgs = usertrackArgs;
	}

	@Override
	public String getData() {
		return data;
	}

	@Override
	public void setData(String data) {
		this.data = data;
	}

	@Override
	public String getLayout() {
		return layout;
	}

	@Override
	public void setLayout(String layout) {
		this.layout = layout;
	}

	@Override
	public String getBgLeft() {
		return bgLeft;
	}

	@Override
	public void setBgLeft(String bgLeft) {
		this.bgLeft = bgLeft;
	}

	@Override
	public String getBgRight() {
		return bgRight;
	}

	@Override
	public void setBgRight(String bgRight) {
		this.bgRight = bgRight;
	}

	@Override
	public String getBgCenter() {
		return bgCenter;
	}

	@Override
	public void setBgCenter(String bgCenter) {
		this.bgCenter = bgCenter;
	}

	@Override
	public double getWd() {
		return wd;
	}

	@Override
	public void setWd(double wd) {
		this.wd = wd;
	}
}
