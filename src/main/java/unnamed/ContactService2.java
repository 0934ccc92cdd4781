/*
 * Contact service API: single and bulk lookups from the cache, profile fetches through a callback,
 * and registration of change, sync and verify listeners.
 */
package unnamed;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.presenter.contact.IWxContact;
import com.alibaba.mobileim.lib.model.contact.Contact;

import java.util.List;

public interface ContactService2 {
    IWxContact getContact(String userId);

    ContactsCache getContactStore();

    void fetchProfiles(List<String> list, List<String> keys, IWxCallback resultCallback);

    void addChangeListener(ContactChangeListener listener);

    void addSyncListener(EntryListener listener);

    void addVerifyListener(ContactStatusListener listener);

    void removeSyncListener(EntryListener listener);

    void removeVerifyListener(ContactStatusListener listener);

    /**
     * changeType is read as a bit mask that picks which cached contact list is returned.
     */
    List<Contact> getContacts(int changeType);
}
