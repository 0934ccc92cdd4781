/*
 * A read-only view of a template message: the template id and its data text, the header fields,
 * and the values TemplateMsgPacker copies out of the data object (layout, three backgrounds and
 * wd), so callers need not parse tmp.
 */
package com.alibaba.mobileim.channel.message.template;

import com.alibaba.mobileim.channel.message.IMsg;

/**
 * Template message (sub type 65): a card drawn from template tmpid with the layout data tmp (the
 * template's "data" JSON), plus the header fields title, summary, icon, group, degrade text and
 * strategy, expire time and actions.
 */
public interface ITemplateMsg extends IMsg {

	int getTmpid();

	String getTmp();

	String getTitle();

	String getSummary();

	String getIcon();

	String getGroupid();

	int getGroupType();

	String getDegreeText();

	String getDegreeType();

	int getExpiretime();

	String getAction();

	String getUsertrackArgs();

	String getData();

	String getLayout();

	String getBgLeft();

	String getBgRight();

	String getBgCenter();

	double getWd();
}
