/*
 * Stores a room as a Contact subclass that LiteOrm maps to table_roominfo and that can be passed
 * around as a Parcelable. Three comparators sort rooms. RoomNameComparator uses the user tag and
 * then a digit-aware pinyin compare; RoleComparator uses a weight derived from the status value;
 * InitialComparator checks whether the pinyin starts with a letter A to Z. The parcel carries only
 * status, display name, pinyin, user id, version and three flags, in the same order on both sides.
 */
package com.iqiyi.openqiju.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.litesuits.orm.db.annotation.Table;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Table("table_roominfo")
public class RoomInfo extends Contact implements Parcelable {
	
	public RoomInfo() {
		
	}
	
	/**
	 * Copies fewer fields than the other Contact subclasses: phone-book names, remark and sort key
	 * are not taken over.
	 */
	public RoomInfo(Contact contact) {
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

	public static class RoomNameComparator implements Comparator {
		public int compare(Object o1, Object o2) {

			return compareRooms((RoomInfo) o1, (RoomInfo) o2);
		}

		/**
		 * Rooms with a user tag come before rooms without one. Two tags are compared ignoring
		 * case. Equal tags, or two missing tags, fall back to compareNaturally on the pinyin.
		 */
		public int compareRooms(RoomInfo room1, RoomInfo room2) {
			
			boolean userTagEmulty1 = TextUtils.isEmpty(room1.getUserTag());
			boolean userTagEmulty2 = TextUtils.isEmpty(room2.getUserTag());
			if (!userTagEmulty1 && !userTagEmulty2) {
				if (room1.getUserTag().equalsIgnoreCase(room2.getUserTag())) {
					return compareNaturally(room1.getPinyin(), room2.getPinyin());
				} else {
					return room1.getUserTag().compareToIgnoreCase(room2.getUserTag());
				}
			}
			else if (userTagEmulty1 && userTagEmulty2) {
				return compareNaturally(room1.getPinyin(), room2.getPinyin());
			}
			else if (!userTagEmulty1 && userTagEmulty2) {
				return -1;
			}
			else {
				return 1;
			}
		}
	}

	// Sort weight of a member status; RoleComparator puts higher weights first.
	private static int mapRoleOrder(int role) {
		int retValue = 0;
		// Example: status 1 gives 2, status 2 gives 1, and any other status gives 0.
		switch (role) {
			case 1:
				retValue = 2;
				break;
			case 2:
				retValue = 1;
				break;

			default:
				break;
		}

		return retValue;
	}

	public static class RoleComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {

			return compareByRole((RoomInfo) o1, (RoomInfo) o2);
		}

		public int compareByRole(RoomInfo user1, RoomInfo user2) {
			// Example: statuses 1 and 2 give weights 2 and 1, so result is 1 and the first room
			// sorts ahead. Equal weights return 0, so a stable sort keeps their relative order.
			int result = mapRoleOrder(user1.getStatus()) - mapRoleOrder(user2.getStatus());
			if (result > 0) {
				return -1;
			}
			else if (result < 0) {
				return 1;
			}

			return 0;
		}

	}

	// Compares digit runs at matching positions numerically, otherwise case-insensitively.
	private static int compareNaturally(String s1, String s2)
	{
		// A null string sorts before any non-null string, and two nulls are equal.
		if (s1 == null) {
			return s2 == null ? 0 : -1;
		}

		if (s2 == null) {
			return 1;
		}

		String r = "\\D*(\\d+)\\D*";
		Pattern p = Pattern.compile(r);
		Matcher m1 = p.matcher(s1);
		Matcher m2 = p.matcher(s2);

		int i1 = 0, i2 = 0;
		int priority = 0;
		// Example: for "room2" and "room10" the digit runs "2" and "10" both start at index 4
		// after the equal prefix "room". The result is 2 - 10 = -8, so "room2" sorts first, where
		// a plain text compare would put it second.
		while (m1.find())
		{
			priority++;
			String digit1 = m1.group(1);
			int secondCount = 0;
			while (m2.find())
			{
				secondCount++;
				if (priority == secondCount)
				{
					String digit2 = m2.group(1);
					i1 = s1.indexOf(digit1, i1);
					i2 = s2.indexOf(digit2, i2);
					// If the digits sit at different offsets or the text before them differs, the
					// loop stops and the case-insensitive compare at the end decides.
					if (i1 == i2 && s1.substring(0, i1).equalsIgnoreCase(s2.substring(0, i2))) {
						long num1 = Long.parseLong(digit1);
						long num2 = Long.parseLong(digit2);
						if (num1 != num2) {
							// The long difference is narrowed to int. A digit run too long for a
							// long makes parseLong throw NumberFormatException.
							return (int) (num1 - num2);
						}
					}
					else {
						break;
					}
				}
			}
		}

		// Reached when no digit run settles the order, including when the numbers are equal.
		return s1.compareToIgnoreCase(s2);
	}

	public static class InitialComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			return compareByInitial((RoomInfo) o1, (RoomInfo) o2);
		}

		public int compareByInitial(RoomInfo user1, RoomInfo user2) {
			// The pinyin must be non-null and non-empty. Its first character is upper-cased, so
			// "a" and "A" both count as letters.
			char s1 = user1.getPinyin().toUpperCase().charAt(0);
			char s2 = user2.getPinyin().toUpperCase().charAt(0);

			boolean inABC1 = (s1 >= 'A'&& s1 <= 'Z');
			boolean inABC2 = (s2 >= 'A'&& s2 <= 'Z');

			if (inABC1) {
				// Letter initials sort before all others. Within the same group the full pinyin is
				// compared case-sensitively.
				return inABC2 ? user1.getPinyin().compareTo(user2.getPinyin()) : -1;
			}

			return inABC2 ? 1 : user1.getPinyin().compareTo(user2.getPinyin());
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public String getContactPhone() {
		// Rooms have no phone value, so the empty string is returned.
		return "";
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getStatus());
		// The display name goes into the slot that the reading constructor stores as nickname.
		dest.writeString(getDisplayName());
		dest.writeString(getPinyin());
		dest.writeLong(getUserId());
		dest.writeString(getVersion());
		dest.writeByte((byte) (isSelected() ? 1 : 0));
		dest.writeByte((byte) (isRecently() ? 1 : 0));
		dest.writeByte((byte) (isInvited() ? 1 : 0));
	}

	public static final Parcelable.Creator<RoomInfo> CREATOR = new Parcelable.Creator<RoomInfo>() {
		public RoomInfo createFromParcel(Parcel in) {
			return new RoomInfo(in);
		}

		@Override
		public RoomInfo[] newArray(int size) {
			return new RoomInfo[size];
		}
	};
	
	/**
	 * Fields that are not in the parcel, such as contactId, appId, alias and avatar, are not set
	 * here.
	 */
	protected RoomInfo(Parcel in) {
		setStatus(in.readInt());
		setNickname(in.readString());
		setPinyin(in.readString());
		setUserId(in.readLong());
		setVersion(in.readString());
		setSelected(in.readByte() != 0);
		setRecently(in.readByte() != 0);
		setInvited(in.readByte() != 0);
	}
}
