/*
 * Read-only view of a contact: its user id, app key, display name and avatar path.
 */
package unnamed;

public interface ContactInfo {
	public String getUserId();

	public String getAvatarPath();

	public String getShowName();

	public String getAppKey();

}
