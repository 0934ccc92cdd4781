/*
 * Plain holder of one menu entry's text fields, filled by setters. Only the title and the action
 * can be read back, because the other fields have no getter here.
 */
package unnamed;

/**
 * One entry of a menu: its id, title, the action it runs, type, icon and the owner (shop) of the
 * menu.
 */
public class BaseMenuItem {
	private String id;
	private String title;
	private String action;
	private String type;
	private String iconUrl;
	private String owner;

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getTitle() {
		return title;
	}

	public String getAction() {
		return action;
	}
}
