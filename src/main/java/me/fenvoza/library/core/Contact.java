/*
 * Holds one person's name and number, plus optional carer and active flags, a picture path, a
 * provider contact id, a preference key and rabbitID. Each overloaded constructor fills a subset
 * of these, and the rest keep their defaults: id -1, contactID 0, empty picPath and rabbitID, both
 * flags false, and preferenceKey null. toString serialises the contact into a "::"-separated
 * string, and list() supplies the name for SimpleListable.
 */
package me.fenvoza.library.core;

public class Contact implements SimpleListable {

    /**
     * Only the eight-argument constructor sets id, and there is no setter, so -1 remains for
     * contacts built any other way.
     */
    private int id = -1;
    private boolean isCarer = false;
    private boolean isActive = false;
    private String picPath = "";
    private long contactID = 0;
    private String rabbitID = "";

    /**
     * These have no defaults; they hold whatever the constructor or setter passed, null included.
     */
    private String contactName;
    private String contactNumber;
    /**
     * Set only by the three-, four- and five-argument constructors and by setPreferenceKey; null
     * otherwise.
     */
    private String preferenceKey;

    /**
     * The only constructor that sets id, isCarer and rabbitID; it leaves preferenceKey null.
     */
    public Contact(int id, long contactID, String name, String number,
                   boolean carer, boolean active, String picPath, String rabbitID) {
        this.id = id;
        this.contactID = contactID;
        this.contactName = name;
        this.contactNumber = number;
        this.picPath = picPath;
        this.isCarer = carer;
        this.isActive = active;
        this.rabbitID = rabbitID;
    }

    /**
     * <p>
     * Creates a contact from a name and a phone number only.
     * </p>
     *
     * @param name   The name of the contact
     * @param number The phone number of the contact
     */
    public Contact(String name, String number) {
        this.contactName = name;
        this.contactNumber = number;
    }

    public Contact(String preferenceKey, String name, String number) {
        this.preferenceKey = preferenceKey;
        this.contactName = name;
        this.contactNumber = number;
    }

    public Contact(String preferenceKey, String name, String number,
                   String picPath
    ) {
        this.preferenceKey = preferenceKey;
        this.contactName = name;
        this.contactNumber = number;
        this.picPath = picPath;
    }

    public Contact(String preferenceKey, String name, String number,
                   String picPath, long contactID) {
        this.preferenceKey = preferenceKey;
        this.contactName = name;
        this.contactNumber = number;
        this.picPath = picPath;
        this.contactID = contactID;
    }


    public int getID() {
        return id;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public void setName(String s) {
        contactName = s;
    }

    public void setNumber(String s) {
        contactNumber = s;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    public String getName() {
        return contactName;
    }

    public String getNumber() {
        return contactNumber;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    public void setPreferenceKey(String key) {
        this.preferenceKey = key;
    }

    public void setCarer(boolean s) {
        this.isCarer = s;

    }

    public void setContactID(long contactID) {
        this.contactID = contactID;
    }

    public long getContactID() {
        return contactID;
    }

    public boolean isCarer() {
        return isCarer;
    }

    public String getRabbitID() {
        // Returns "" in place of null, because the constructor and setRabbitID can store null.
        return rabbitID == null ? "" : rabbitID;
    }

    public void setRabbitID(String rabbitID) {
        this.rabbitID = rabbitID;
    }

    @Override
    public String toString() {
        String returnValue;

        if (isActive == true)
            returnValue = contactName + "::" + contactNumber + "::active::"
                    + picPath + "::" + contactID + "::" + isCarer;
        else
            returnValue = contactName + "::" + contactNumber + "::inactive::"
                    + picPath + "::" + contactID + "::" + isCarer;

        return returnValue;
    }

    @Override
    public String list() {
        return contactName;
    }

}
