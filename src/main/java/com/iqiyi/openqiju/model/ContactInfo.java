/*
 * Adapts a Contact for address-book style display and sorting, and moves it across processes as a
 * Parcelable. The copy constructor takes every field from another Contact. The parcel constructor
 * and writeToParcel move the same fields in the same order, so a change to one must be mirrored in
 * the other. The display getters return the phone-book nick and pinyin, and the nested comparator
 * sorts on exactly those values.
 */
package com.iqiyi.openqiju.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.iqiyi.openqiju.utils.DefaultAvatarUtils;

import java.util.Comparator;

public class ContactInfo extends Contact {

    private boolean fromDatabase;

    private boolean selfContact;

    public ContactInfo() {
        super();
    }

    /**
     * A null source leaves every field at the defaults set by the superclass constructor instead
     * of throwing.
     */
    public ContactInfo(Contact src) {
        super();
        if (src == null) return;
        this.setContactId(src.getContactId());
        this.setAppId(src.getAppId());
        this.setStatus(src.getStatus());
        this.setNickname(src.getNickname());
        this.setPinyin(src.getPinyin());
        this.setAlias(src.getAlias());
        this.setAliasPinyin(src.getAliasPinyin());
        this.setPhoneBookNick(src.getPhoneBookNick());
        this.setPhoneBookPinyin(src.getPhoneBookPinyin());
        this.setUserId(src.getUserId());
        this.setVersion(src.getVersion());
        this.setUserTag(src.getUserTag());
        this.setPhone(src.getPhone());
        this.setEmail(src.getEmail());
        this.setImId(src.getImId());
        this.setAvatar(src.getAvatar());
        this.setQijuContact(src.isQijuContact());
        this.setSelected(src.isSelected());
        this.setRecently(src.isRecently());
        this.setInvited(src.isInvited());
    }

    public static final Parcelable.Creator<ContactInfo> CREATOR
            = new Parcelable.Creator<ContactInfo>() {
        public ContactInfo createFromParcel(Parcel in) {
            return new ContactInfo(in);
        }
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };

    /**
     * Read the data members of the ContactInfo class from a parcel.
     */
    public ContactInfo(Parcel in) {
        super();
        this.setContactId(in.readInt());
        this.setAppId(in.readInt());
        this.setStatus(in.readInt());
        this.setNickname(in.readString());
        this.setPinyin(in.readString());
        this.setAlias(in.readString());
        this.setAliasPinyin(in.readString());
        this.setPhoneBookNick(in.readString());
        this.setPhoneBookPinyin(in.readString());
        this.setUserId(in.readLong());
        this.setVersion(in.readString());
        this.setUserTag(in.readString());
        this.setPhone(in.readString());
        this.setEmail(in.readString());
        this.setImId(in.readLong());
        this.setAvatar(in.readString());
        // Each flag is stored as one byte, and any non-zero byte reads back as true.
        this.setQijuContact(in.readByte() != 0);
        this.setSelected(in.readByte() != 0);
        this.setRecently(in.readByte() != 0);
        this.setInvited(in.readByte() != 0);
    }


    /**
     * Write the data members of a class to a parcel. This method is used
     * when marshalling
     * your class's data to be moved across processes.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.getContactId());
        out.writeInt(this.getAppId());
        out.writeInt(this.getStatus());
        out.writeString(this.getDisplayName());
        out.writeString(this.getPinyin());
        out.writeString(this.getAlias());
        out.writeString(this.getAliasPinyin());
        out.writeString(this.getPhoneBookNick());
        out.writeString(this.getPhoneBookPinyin());
        out.writeLong(this.getUserId());
        out.writeString(this.getVersion());
        out.writeString(this.getUserTag());
        out.writeString(this.getPhone());
        out.writeString(this.getEmail());
        out.writeLong(this.getImId());
        out.writeString(this.getAvatar());
        // Booleans are written as 1 or 0 bytes, because the parcel constructor reads them back
        // with readByte.
        out.writeByte((byte) (this.isQijuContact() ? 1 : 0));
        out.writeByte((byte) (this.isSelected() ? 1 : 0));
        out.writeByte((byte) (this.isRecently() ? 1 : 0));
        out.writeByte((byte) (this.isInvited() ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setSelfContact(boolean selfContact) {
        this.selfContact = selfContact;
    }

    @Override
    public String getContactPhone() {
        return this.getPhone();
    }

    /**
     * The shown name is the phone-book nick, so it is null or empty unless one has been set.
     */
    @Override
    public String getDisplayName() {
        return this.getPhoneBookNick();
    }

    @Override
    public String getDisplayPinyin() {
        return this.getPhoneBookPinyin();
    }

    /**
     * This is a raw Comparator: both arguments must be ContactInfo, or the casts throw
     * ClassCastException.
     */
    public static class ContactInfoComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareContactInfos((ContactInfo) lhs, (ContactInfo) rhs);
        }

        public int compareContactInfos(ContactInfo contactInfo1, ContactInfo contactInfo2) {
            // Both display names must be non-empty, because charAt(0) throws on an empty string.
            char head1 = contactInfo1.getDisplayName().charAt(0);
            char head2 = contactInfo2.getDisplayName().charAt(0);
            boolean head1Invalid = !DefaultAvatarUtils.isValidXmlChar(head1);
            boolean head2Invalid = !DefaultAvatarUtils.isValidXmlChar(head2);

            // Only the first pinyin character decides whether a contact falls in the Latin-letter
            // group; a null or empty pinyin gives "" here.
            String firstWord1 = contactInfo1.getDisplayPinyin() != null && contactInfo1.getDisplayPinyin().length() > 0 ? contactInfo1.getDisplayPinyin().substring(0, 1) : "";
            String firstWord2 = contactInfo2.getDisplayPinyin() != null && contactInfo2.getDisplayPinyin().length() > 0 ? contactInfo2.getDisplayPinyin().substring(0, 1) : "";
            boolean isChar1 = DefaultAvatarUtils.isLatinLetters(firstWord1);
            boolean isChar2 = DefaultAvatarUtils.isLatinLetters(firstWord2);

            int result = 0;
            // Names that start with a character isValidXmlChar rejects sort after all others, and
            // two such names compare as equal.
            if (head1Invalid && head2Invalid) {
                return 0;
            } else if (head2Invalid) {
                return -1;
            } else if (head1Invalid) {
                return 1;
            } else {
                // When both pinyins are in the same group (both Latin or both not), they are
                // compared whole and without case, so "apple" sorts before "Banana".
                if (isChar1 && isChar2 || (!isChar1) && (!isChar2)) {
                    // A null display pinyin is compared as empty.
                    String pinyin1 = contactInfo1.getDisplayPinyin() == null ? "" : contactInfo1.getDisplayPinyin();
                    String pinyin2 = contactInfo2.getDisplayPinyin() == null ? "" : contactInfo2.getDisplayPinyin();
                    result = pinyin1.compareToIgnoreCase(pinyin2);
                } else {
                    // When the groups differ, the contact whose pinyin starts with a Latin letter
                    // sorts first.
                    if (isChar1 && (!isChar2)) {
                        result = -1;
                    } else {
                        result = 1;
                    }
                }
                return result;
            }
        }
    }
}
