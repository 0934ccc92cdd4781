/*
 * Turns a profile callback parameter into a ContactInfo.
 */
package unnamed;

import com.alibaba.mobileim.contact.callback.YWProfileCallbackParam;

public interface ProfileResolver {
	public ContactInfo resolve(final YWProfileCallbackParam param);
}
