package unnamed;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.presenter.contact.IWxContact;
import com.alibaba.mobileim.lib.model.contact.Contact;

import java.util.List;

/**
 * Per-account contact lookup, profile fetch and listener registration.
 */
public interface ContactService2 {
    IWxContact getContact(String userId);

    ContactStore getContactStore();

    void fetchProfiles(List<String> list, List<String> keys, IWxCallback resultCallback);

    void addChangeListener(ContactChangeListener listener);

    void addSyncListener(ContactSyncListener listener);

    void addVerifyListener(ContactVerifyListener listener);

    void removeSyncListener(ContactSyncListener listener);

    void removeVerifyListener(ContactVerifyListener listener);

    /**
     * changeType flags: 0x1000 friends, 1 groups, 0x100 strangers.
     */
    List<Contact> getContacts(int changeType);
}
