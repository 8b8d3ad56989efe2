/*
 * Copies a Contact into a LiteOrm row of table_qijucontactinfo that can also travel in an Android
 * Parcel. The copy constructor duplicates a Contact field by field. A null argument gives an
 * object with only default values. NameComparator orders contacts for display in three steps:
 * whether the display name's first character passes isValidXmlChar, then whether the display
 * pinyin starts with a Latin letter, then the pinyin itself. The Parcel constructor reads fields
 * back in the order writeToParcel writes them.
 */
package com.iqiyi.openqiju.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.iqiyi.openqiju.utils.DefaultAvatarUtils;
import com.iqiyi.openqiju.utils.LogUtil;
import com.litesuits.orm.db.annotation.Table;

import java.util.Comparator;

@Table("table_qijucontactinfo")
public class ContactInfo2 extends Contact implements Parcelable {
	
	public ContactInfo2() {
		
	}

	public ContactInfo2(Contact contact) {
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
		// Remark and sort key are copied here but are not written to the parcel, so a parcel round
		// trip does not keep them.
		setRemark(contact.getRemark());
		setSortKey(contact.getSortKey());
	}
	
	/**
	 * This is a raw Comparator: compare casts both arguments to ContactInfo2, so any other element
	 * type throws ClassCastException.
	 */
	public static class NameComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareContacts((ContactInfo2)o1, (ContactInfo2)o2);
		}
		
		public int compareContacts(ContactInfo2 user1, ContactInfo2 user2) {
			
			// Runs on every pairwise comparison, so sorting a large list writes many debug lines.
			LogUtil.logDebug("SQL", "source nick = " + user1.getDisplayName() + ", user nick = " + user2.getAlias() +", "+ user2.getPhoneBookNick() + ", " + user2.getNickname() + ", uid = " + user2.getUserId());
			
			boolean start1NoAlpba, start2NoAlpba, start1NoPinyin, start2NoPinyin;
			// Both display names must be non-null and non-empty, because charAt(0) throws on an
			// empty string.
			char start1 = user1.getDisplayName().charAt(0);
			char start2 = user2.getDisplayName().charAt(0);
			start1NoAlpba = !DefaultAvatarUtils.isValidXmlChar(start1);
			start2NoAlpba = !DefaultAvatarUtils.isValidXmlChar(start2);
			
			// Takes the first letter of the display pinyin, or the empty string when the pinyin is
			// null or empty. That empty string is then tested by isLatinLetters like any other.
			String start1Pinyin = user1.getDisplayPinyin() != null && user1.getDisplayPinyin().length() > 0 ? user1.getDisplayPinyin().substring(0, 1) : "";
			String start2Pinyin = user2.getDisplayPinyin() != null && user2.getDisplayPinyin().length() > 0 ? user2.getDisplayPinyin().substring(0, 1) : "";
			start1NoPinyin = !DefaultAvatarUtils.isLatinLetters(start1Pinyin);
					start2NoPinyin = !DefaultAvatarUtils.isLatinLetters(start2Pinyin);;;
					
					// When both names fail isValidXmlChar they are ordered by pinyin below.
					if (start2NoAlpba && !start1NoAlpba)
					{
						return -1;
					}
					else if (start1NoAlpba && !start2NoAlpba)
					{
						return 1;
					}
					// Example: if isLatinLetters accepts the initials of "zhang" and "Li", the two
					// pinyin compare ignoring case and "Li" sorts first.
					if ((!start1NoPinyin && !start2NoPinyin) || (start1NoPinyin && start2NoPinyin)) {
						
						// Reached when both or neither pinyin start with a Latin letter; a null
						// display pinyin is compared as empty.
						String pinyin1 = user1.getDisplayPinyin() == null ? "" : user1.getDisplayPinyin();
						String pinyin2 = user2.getDisplayPinyin() == null ? "" : user2.getDisplayPinyin();
						return pinyin1.compareToIgnoreCase(pinyin2);
					}
					else if (!start1NoPinyin && start2NoPinyin) {
						return -1;
					} else {
						return 1;
					}
		}
	}
	
	/**
	 * The fourth value is read into nickname, but writeToParcel writes the display name there. The
	 * rebuilt object's nickname therefore holds the former display name.
	 */
	public ContactInfo2(Parcel in) {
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
		dest.writeByte((byte) (isQijuContact() ? 1 : 0));
		dest.writeByte((byte) (isSelected() ? 1 : 0));
		dest.writeByte((byte) (isRecently() ? 1 : 0));
		dest.writeByte((byte) (isInvited() ? 1 : 0));
	}

	public static final Creator<ContactInfo2> CREATOR = new Creator<ContactInfo2>() {
		@Override
		public ContactInfo2 createFromParcel(Parcel in) {
			return new ContactInfo2(in);
		}

		@Override
		public ContactInfo2[] newArray(int size) {
			return new ContactInfo2[size];
		}
	};

	/**
	 * Reports the email address as the contact's phone value.
	 */
	@Override
	public String getContactPhone() {
		return getEmail();
	}
	
}
