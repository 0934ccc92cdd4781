/*
 * Model base for an object that exposes one ContactInfo through getContact.
 */
package unnamed;

public abstract class ContactHolder extends BaseModel {

    public abstract ContactInfo getContact();
}
