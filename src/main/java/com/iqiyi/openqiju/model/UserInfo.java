/*
 * Holds a user as a Contact subclass that LiteOrm maps to table_userinfo and that can travel in an
 * Android Parcel. On top of the Contact fields it adds login data as annotated columns: token,
 * auth cookie, new-user and password flags, and area. realName, orgName and mailState are plain
 * fields. UserNameComparator orders users by the same rules as ContactInfo2.NameComparator. The
 * Parcel constructor and writeToParcel share one field order, and the login and profile fields are
 * not part of it.
 */
package com.iqiyi.openqiju.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.iqiyi.openqiju.utils.DefaultAvatarUtils;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

import java.util.Comparator;

@Table("table_userinfo")
public class UserInfo extends Contact implements Parcelable {

    public UserInfo() {
    }

    /**
     * A null contact leaves every field at its default instead of throwing.
     */
    public UserInfo(Contact contact) {
        if (contact == null) {
            return;
        }
        setContactId(contact.getContactId());
        setAppId(contact.getAppId());
        setStatus(contact.getStatus());
        setNickname(contact.getNickname());
        setPinyin(contact.getPinyin());
        setAlias(contact.getAlias());
        setAliasPinyin(contact.getAliasPinyin());
        setPhoneBookNick(contact.getPhoneBookNick());
        setPhoneBookPinyin(contact.getPhoneBookPinyin());
        setUserId(contact.getUserId());
        setVersion(contact.getVersion());
        setUserTag(contact.getUserTag());
        setPhone(contact.getPhone());
        setEmail(contact.getEmail());
        setImId(contact.getImId());
        setAvatar(contact.getAvatar());
        setQijuContact(contact.isQijuContact());
        setSelected(contact.isSelected());
        setRecently(contact.isRecently());
        setInvited(contact.isInvited());
    }

    /**
     * compare casts both arguments to UserInfo, so any other element type throws
     * ClassCastException.
     */
    public static class UserNameComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {

            return compareUsers((UserInfo) o1, (UserInfo) o2);
        }

        public int compareUsers(UserInfo user1, UserInfo user2) {

            boolean start1NoAlpba, start2NoAlpba, start1NoPinyin, start2NoPinyin;

            // Every user in the sorted list needs a non-empty display name, because charAt(0)
            // throws StringIndexOutOfBoundsException on an empty string.
            char start1 = user1.getDisplayName().charAt(0);
            char start2 = user2.getDisplayName().charAt(0);
            start1NoAlpba = !DefaultAvatarUtils.isValidXmlChar(start1);
            start2NoAlpba = !DefaultAvatarUtils.isValidXmlChar(start2);

            // Only the first pinyin character is tested, and a null or empty pinyin becomes the
            // empty string.
            String start1Pinyin = user1.getDisplayPinyin() != null && user1.getDisplayPinyin().length() > 0 ? user1.getDisplayPinyin().substring(0, 1) : "";
            String start2Pinyin = user2.getDisplayPinyin() != null && user2.getDisplayPinyin().length() > 0 ? user2.getDisplayPinyin().substring(0, 1) : "";
            start1NoPinyin = !DefaultAvatarUtils.isLatinLetters(start1Pinyin);
            start2NoPinyin = !DefaultAvatarUtils.isLatinLetters(start2Pinyin);;;

            // When both names fail isValidXmlChar, the pinyin comparison below decides the order.
            if (start2NoAlpba && !start1NoAlpba)
            {
                // A name whose first character passes isValidXmlChar sorts ahead of one whose
                // first character fails it.
                return -1;
            }
            else if (start1NoAlpba && !start2NoAlpba)
            {
                return 1;
            }

            // Example: if isLatinLetters accepts the initials of "wang" and "Li",
            // compareToIgnoreCase places "Li" before "wang".
            if ((!start1NoPinyin && !start2NoPinyin) || (start1NoPinyin && start2NoPinyin)) {
                // A null display pinyin is compared as an empty string.
                return (user1.getDisplayPinyin() == null ? "" : user1.getDisplayPinyin())
                        .compareToIgnoreCase(user2.getDisplayPinyin() == null ? "" : user2.getDisplayPinyin());
            }
            else if (!start1NoPinyin && start2NoPinyin) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Reads in writeToParcel order. The nickname slot holds the value that writeToParcel took from
     * getDisplayName.
     */
    public UserInfo(Parcel in) {
        setContactId(in.readInt());
        setAppId(in.readInt());
        setStatus(in.readInt());
        setNickname(in.readString());
        setPinyin(in.readString());
        setAlias(in.readString());
        setAliasPinyin(in.readString());
        setPhoneBookNick(in.readString());
        setPhoneBookPinyin(in.readString());
        setUserId(in.readLong());
        setVersion(in.readString());
        setUserTag(in.readString());
        setPhone(in.readString());
        setEmail(in.readString());
        setImId(in.readLong());
        setAvatar(in.readString());
        setQijuContact(in.readByte() != 0);
        setSelected(in.readByte() != 0);
        setRecently(in.readByte() != 0);
        setInvited(in.readByte() != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getContactId());
        dest.writeInt(getAppId());
        dest.writeInt(getStatus());
        dest.writeString(getDisplayName());
        dest.writeString(getPinyin());
        dest.writeString(getAlias());
        dest.writeString(getAliasPinyin());
        dest.writeString(getPhoneBookNick());
        dest.writeString(getPhoneBookPinyin());
        dest.writeLong(getUserId());
        dest.writeString(getVersion());
        dest.writeString(getUserTag());
        dest.writeString(getPhone());
        dest.writeString(getEmail());
        dest.writeLong(getImId());
        dest.writeString(getAvatar());
        // The four flags follow as single bytes, 1 for true, and each is read back with != 0.
        dest.writeByte((byte) (isQijuContact() ? 1 : 0));
        dest.writeByte((byte) (isSelected() ? 1 : 0));
        dest.writeByte((byte) (isRecently() ? 1 : 0));
        dest.writeByte((byte) (isInvited() ? 1 : 0));
    }

    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * The login fields below are columns of table_userinfo but are not written to the parcel. An
     * unparcelled copy has them at their defaults: null strings and false flags.
     */
    @Column("token")
    private String token;

    @Column("authcookie")
    private String authCookie;

    @Column("isNew")
    private boolean newUser = false;

    @Column("area")
    private String area;

    @Column("hasPassword")
    private boolean passwordSet = false;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAuthCookie() {
        return authCookie;
    }

    public void setAuthCookie(String authCookie) {
        this.authCookie = authCookie;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public boolean isPasswordSet() {
        return passwordSet;
    }

    public void setPasswordSet(boolean passwordSet) {
        this.passwordSet = passwordSet;
    }

    /**
     * realName, orgName and mailState have no column annotation and are not parcelled.
     */
    private String realName;

    private String orgName;

    /** -1 when no mail address is bound. */
    private int mailState;

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public int getMailState() {
        return mailState;
    }

    public void setMailState(int mailState) {
        this.mailState = mailState;
    }

    @Override
    public String getContactPhone() {
        // Reports the email address as the contact's phone value, as ContactInfo2 does.
        return getEmail();
    }
}
