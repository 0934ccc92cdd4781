/*
 * Plain data holder for one conversation summary. Only the id, identity and content have setters,
 * so, as this class is written, the unread count, extra data, sub-type, title and subtitle keep
 * their defaults of 0 or null.
 */
package unnamed;

public class ConversationInfo {

    private long id;

    private String identity;

    private String content;

    private int unreadCount;

    private String extraData;

    private int subType;

    private String title;

    private String subtitle;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public String getExtraData() {
        return extraData;
    }

    public int getSubType() {
        return subType;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
