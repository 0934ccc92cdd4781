/*
 * Public-field bean whose strings default to empty and ints to 0, except mActionJson and
 * mDegreeType, which start null.
 */
package unnamed;

public class NotificationTemplate {
    
	public String mTitle = "";
	public String mSummary = "";
	public String mActionJson;
	public String mIcon = "";
	public String mGroupid = "";
	public int mGroupType = 0;
	public int mDegradeDefaultType = 0;
	public String mDegreeText = "";
	public String mDegreeType;
	public int mExpTime = 0;
}
