/*
 * Describes one invitee of a meeting as a user contact, a phone number or an email address, and
 * carries it between Android components as a Parcelable. One constructor builds the entry from an
 * existing Contact. The other wraps a raw string in a new UserInfo according to the type code. The
 * parcel constructor and writeToParcel must keep the same field order: type, contact, name, value.
 */
package com.iqiyi.openqiju.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AttendeeInfo implements Parcelable {
    private int type = 0;// 0:user  1:phone  2:email
    private Contact contact;
    private String name;
    private String value;

    public int getType() {
        return type;
    }

    public Contact getContact() {
        return contact;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The type is always user. The value is the phone when the contact has no user id (-1);
     * otherwise it is the user id as decimal text, so user id 42 gives "42".
     */
    public AttendeeInfo(Contact contact) {
        this.contact = contact;
        this.type = 0;
        this.name = this.contact.getDisplayName();

        if (this.contact.getUserId() == -1) {
            this.value = contact.getPhone();
        } else {
            this.value = String.valueOf(this.contact.getUserId());
        }
    }

    /**
     * Any type other than 1 or 2 is treated as a user id. That value must parse as a long, or
     * Long.parseLong throws NumberFormatException; "abc" with type 0 throws. In every branch the
     * name and the value are both the raw string.
     */
    public AttendeeInfo(String value, int type) {
        this.contact = new UserInfo();
        this.type = type;
        if (type == 1) {
            this.contact.setPhone(value);
            this.name = value;
            this.value = value;
        } else if (type == 2) {
            this.contact.setEmail(value);
            this.name = value;
            this.value = value;
        } else {
            this.contact.setUserId(Long.parseLong(value));
            this.name = value;
            this.value = value;
        }
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; the contact is rebuilt with
     * Contact's class loader.
     */
    protected AttendeeInfo(Parcel in) {
        type = in.readInt();
        contact = in.readParcelable(Contact.class.getClassLoader());
        name = in.readString();
        value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeParcelable(this.contact, flags);
        dest.writeString(this.name);
        dest.writeString(this.value);
    }

    @Override
    public String toString() {
        return "AttendeeInfo{" +
                "type=" + type +
                ", name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    /**
     * Lets Android build AttendeeInfo objects and arrays from parcels through the protected
     * constructor.
     */
    public static final Parcelable.Creator<AttendeeInfo> CREATOR = new Parcelable.Creator<AttendeeInfo>() {
        public AttendeeInfo createFromParcel(Parcel source) {
            return new AttendeeInfo(source);
        }

        public AttendeeInfo[] newArray(int size) {
            return new AttendeeInfo[size];
        }
    };
}
