/*
 * Adds a setter for each ITemplateMsg field. TemplateMsgPacker expects setDegreeType and setAction
 * to hold JSON object text, and setTmp the data object's text, because packData parses these back
 * into objects.
 */
package com.alibaba.mobileim.channel.message.template;

/**
 * A template message that TemplateMsgPacker can fill when unpacking.
 */
public interface ITemplatePackerMsg extends ITemplateMsg {

	void setTmpid(int tmpid);

	void setTmp(String tmp);

	void setTitle(String title);

	void setSummary(String summary);

	void setIcon(String icon);

	void setGroupid(String groupid);

	void setGroupType(int groupType);

	void setDegreeText(String degreeText);

	void setDegreeType(String degreeType);

	void setExpiretime(int expiretime);

	void setAction(String action);

	void setUsertrackArgs(String usertrackArgs);

	void setData(String data);

	void setLayout(String layout);

	void setBgLeft(String bgLeft);

	void setBgRight(String bgRight);

	void setBgCenter(String bgCenter);

	void setWd(double wd);
}
