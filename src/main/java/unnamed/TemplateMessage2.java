package unnamed;

import com.alibaba.mobileim.gingko.model.message.template.BaseTemplateMsg;

/**
 * Mutable bean for one template message; only tmp can be read back, and every other field is
 * write-only here.
 */
public class TemplateMessage2 {
	private String tmp;
	private int tmpid;
	private String title;
	private String summary;
	private String content;
	private String icon;
	private String groupid;
	private int groupType;
	private String degreeText;
	private String degreeType;
	private int expiretime;
	private String action;
	private String data;
	private String layout;
	private String bgLeft;
	private String bgRight;
	private String bgCenter;
	/**
	 * Stored as a double, unlike the int and long fields around it.
	 */
	private double wd;
	private String mCvsId;
	/**
	 * Keeps a reference to the parsed template object next to the raw fields copied from it.
	 */
	private BaseTemplateMsg mTemplateMsg;
	private String mAuthorId;
	/**
	 * mTime and mMsgId are longs, so values outside the int range are kept whole.
	 */
	private long mTime;
	private long mMsgId;
	private String bizTag;
	private String bizExtra;
	
	public void setContent(String content) {
		this.content = content;
	}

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
}
