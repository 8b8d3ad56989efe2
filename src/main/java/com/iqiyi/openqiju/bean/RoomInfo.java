/*
 * Carries one contact or device entry between screens and storage: identity, status, display names
 * and three UI flags. It is Parcelable, and the constructor must read fields in exactly the order
 * writeToParcel writes them, so the two change together. Three nested comparators give sort orders
 * for lists of entries: by user tag, by pinyin with letter-initial names first, and by a priority
 * derived from status.
 */
package com.iqiyi.openqiju.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class RoomInfo implements Parcelable {

    private String mac;

    /* 设备类型 */
    private int type;

    /* 设备的状态 */
    private int status;

    /* 设备的昵称 */
    private String nickname;

    /* 拼音，用于排序 */
    private String pinyin;

    private long userId;

    private String version;

    /* 用户自定义标签 */
    private String userTag;

    /* 选择标记 */
    private boolean isSelected = false;

    /* 最近联系标记 */
    private boolean isRecently = false;

    /* 已邀请标记 */
    private boolean isInvited = false;

    public RoomInfo() {
    }

    /**
     * Reads in writeToParcel's order: two ints, two strings, a long, a string, then three bytes
     * where nonzero means true; reordering either side shifts every later field.
     */
    protected RoomInfo(Parcel in) {
        type = in.readInt();
        status = in.readInt();
        nickname = in.readString();
        pinyin = in.readString();
        userId = in.readLong();
        version = in.readString();
        isSelected = in.readByte() != 0;
        isRecently = in.readByte() != 0;
        isInvited = in.readByte() != 0;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isRecently() {
        return isRecently;
    }

    public void setRecently(boolean recently) {
        isRecently = recently;
    }

    public boolean isInvited() {
        return isInvited;
    }

    public void setInvited(boolean invited) {
        isInvited = invited;
    }

    /**
     * 获取优先级
     * 状态 1 -> 0, 状态 0 -> 2, 其他 -> 1
     */
    public int getPriority() {
        int priority = 1;
        if (status == 0) {
            priority = 2;
        } else if (status == 1) {
            priority = 0;
        }
        return priority;
    }

    /**
     * Orders by userTag with String.compareTo; if either tag is null the pair counts as equal, so
     * a stable sort such as Collections.sort keeps untagged entries in their existing relative
     * order.
     */
    public static class UserTagComparator implements Comparator<RoomInfo> {

        @Override
        public int compare(RoomInfo sourceInfo, RoomInfo roomInfo) {
            int result = 0;
            if (sourceInfo.getUserTag() != null && roomInfo.getUserTag() != null) {
                result = sourceInfo.getUserTag().compareTo(roomInfo.getUserTag());
            }
            return result;
        }
    }

    public static class PinyinComparator implements Comparator<RoomInfo> {

        @Override
        public int compare(RoomInfo sourceInfo, RoomInfo roomInfo) {
            int result = 0;
            // Only the first character, upper-cased, decides letter versus non-letter, so pinyin
            // must be non-null and non-empty on both sides.
            char sAlphabet = sourceInfo.getPinyin().toUpperCase().charAt(0);
            char rAlphabet = roomInfo.getPinyin().toUpperCase().charAt(0);
            // 65..90 is 'A'..'Z'. When both first letters are non-letters the pinyin strings are
            // compared directly.
            if ((sAlphabet < 65 || sAlphabet > 90) && (rAlphabet < 65 || rAlphabet > 90)) {
                result = sourceInfo.getPinyin().compareTo(roomInfo.getPinyin());
            } else if (sAlphabet < 65 || sAlphabet > 90) {
                result = 1;
            } else if (rAlphabet < 65 || rAlphabet > 90) {
                result = -1;
            } else {
                // Both start with a letter, and the full strings compare case-sensitively, so "Li"
                // ('L' is 76) sorts before "la" ('l' is 108).
                result = sourceInfo.getPinyin().compareTo(roomInfo.getPinyin());
            }
            return result;
        }
    }

    /**
     * Sorts ascending by getPriority, so status 1 comes first, unknown statuses next and status 0
     * last; statuses 0 and 1 give priorities 2 and 0, and 2 - 0 > 0 returns 1.
     */
    public static class PriorityComparator implements Comparator<RoomInfo> {

        @Override
        public int compare(RoomInfo sourceInfo, RoomInfo roomInfo) {
            int result = 0;
            if (sourceInfo.getPriority() - roomInfo.getPriority() > 0) {
                result = 1;
            } else if (sourceInfo.getPriority() - roomInfo.getPriority() < 0) {
                result = -1;
            }
            return result;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(type);
        parcel.writeInt(status);
        parcel.writeString(nickname);
        parcel.writeString(pinyin);
        parcel.writeLong(userId);
        parcel.writeString(version);
        // Each boolean goes out as one byte, 1 or 0, matched by the != 0 test when read back.
        parcel.writeByte((byte) (isSelected ? 1 : 0));
        parcel.writeByte((byte) (isRecently ? 1 : 0));
        parcel.writeByte((byte) (isInvited ? 1 : 0));
    }

    /**
     * The platform calls createFromParcel to rebuild each entry, as the Parcelable contract
     * requires.
     */
    public static final Creator<RoomInfo> CREATOR = new Creator<RoomInfo>() {
        @Override
        public RoomInfo createFromParcel(Parcel in) {
            return new RoomInfo(in);
        }

        @Override
        public RoomInfo[] newArray(int size) {
            return new RoomInfo[size];
        }
    };
}
