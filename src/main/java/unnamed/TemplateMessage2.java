/*
 * Serializable holder for one template message's fields. Each setter stores its argument as given,
 * with no checks or copying, and each getter returns that stored value. Unset strings and
 * references read as null, and numbers as 0 or 0.0.
 */
package unnamed;

import com.alibaba.mobileim.gingko.model.message.template.BaseTemplateMsg;

import java.io.Serializable;

/**
 * Mutable bean for one template message. TemplateMessage keeps its template fields in one and
 * reads them back through the getters.
 */
public class TemplateMessage2 implements Serializable {
	/**
	 * No serialVersionUID is declared, so the JVM computes one from the class's members. Adding,
	 * removing or renaming a field or non-private method makes earlier serialized forms fail with
	 * InvalidClassException.
	 */
	private String tmp;
	/**
	 * An int kept apart from the string tmp; setting one leaves the other unchanged.
	 */
	private int tmpid;
	private String title;
	private String summary;
	private String content;
	private String icon;
	private String groupid;
	private int groupType;
	private String degreeText;
	private String degreeType;
	/**
	 * An int, so values must fit in 32 bits, unlike mTime and mMsgId, which are longs.
	 */
	private int expiretime;
	private String action;
	private String usertrackArgs;
	private String data;
	private String layout;
	private String bgLeft;
	private String bgRight;
	private String bgCenter;
	private double wd;
	private String mCvsId;
	/**
	 * Not transient, so serialization writes this referenced object too, and its runtime class
	 * must also be serializable for writeObject to succeed.
	 */
	private BaseTemplateMsg mTemplateMsg;
	private String mAuthorId;
	private long mTime;
	private long mMsgId;
	private String bizTag;
	private String bizExtra;
	
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Fields with an m prefix (mCvsId, mTemplateMsg, mAuthorId, mTime, mMsgId) are set through
	 * accessors named without it.
	 */
	public void setCvsId(String cvsId) {
		this.mCvsId = cvsId;
	}
	
	public String getTmp() {
		return tmp;
	}

	public void setTmp(String tmp) {
		this.tmp = tmp;
	}

	public void setTmpid(int tmpid) {
		this.tmpid = tmpid;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}
	
	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public void setDegreeText(String degreeText) {
		this.degreeText = degreeText;
	}
	
	public void setDegreeType(String degreeType) {
		this.degreeType = degreeType;
	}

	public void setExpiretime(int expiretime) {
		this.expiretime = expiretime;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setData(String data) {
		this.data = data;
	}
	
	public void setLayout(String layout) {
		this.layout = layout;
	}
	
	public void setBgLeft(String bgLeft) {
		this.bgLeft = bgLeft;
	}
	
	public void setBgRight(String bgRight) {
		this.bgRight = bgRight;
	}
	
	public void setBgCenter(String bgCenter) {
		this.bgCenter = bgCenter;
	}
	
	public void setWd(double wd) {
		this.wd = wd;
	}
	
	/**
	 * Keeps the reference itself, so later changes to that object show through getTemplateMsg.
	 */
	public void setTemplateMsg(BaseTemplateMsg templateMsg) {
		mTemplateMsg = templateMsg;
	}
	
	public void setAuthorId(String authorId) {
		this.mAuthorId = authorId;
	}

	public void setTime(long time) {
		this.mTime = time;
	}
	
	public void setMsgId(long msgId) {
		this.mMsgId = msgId;
	}
	
	public void setBizTag(String bizTag) {
		this.bizTag = bizTag;
	}
	
	public void setBizExtra(String bizExtra) {
		this.bizExtra = bizExtra;
	}

	public int getTmpid() {
		return tmpid;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getIcon() {
		return icon;
	}

	public String getGroupid() {
		return groupid;
	}

	public int getGroupType() {
		return groupType;
	}

	public String getDegreeText() {
		return degreeText;
	}

	public String getDegreeType() {
		return degreeType;
	}

	public int getExpiretime() {
		return expiretime;
	}

	public String getAction() {
		return action;
	}

	public String getUsertrackArgs() {
		return usertrackArgs;
	}

	/**
	 * This pair sits among the getters but follows the same rule: the setter stores the value as
	 * given and the getter returns it.
	 */
	public void setUsertrackArgs(String usertrackArgs) {
		this.usertrackArgs = usertrackArgs;
	}

	public String getData() {
		return data;
	}

	public String getLayout() {
		return layout;
	}

	public String getBgLeft() {
		return bgLeft;
	}

	public String getBgRight() {
		return bgRight;
	}

	public String getBgCenter() {
		return bgCenter;
	}

	public double getWd() {
		return wd;
	}

	public BaseTemplateMsg getTemplateMsg() {
		return mTemplateMsg;
	}
}
