/*
 * Stores one booked live show as a row of table_booked_liveshows through the litesuits ORM
 * annotations, carries it between Android components as a Parcelable, and exposes it through the
 * Meeting interface. The ORM uses the no-argument constructor, and the Parcel constructor rebuilds
 * every field in exactly the order writeToParcel wrote them. Some Meeting methods answer from
 * differently named fields: getUid returns initiator and getRoomName returns code. A live show
 * always reports priority 0 and always reports recording as disabled.
 */
package com.iqiyi.openqiju.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Default;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.enums.AssignType;

/**
 * 预约过的直播会
 */
@Table("table_booked_liveshows")
public class BookedLiveshow implements Parcelable, Meeting {
    /**
     * Row key that the database fills with an auto-increment value on insert; an object built with
     * new holds 0 here.
     */
    @Column("id")
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    private int recordId;
    /**
     * Declared unique, so the table keeps at most one row per usId; Meeting callers read and set
     * it through getUsId and setUsId.
     */
    @Column("usId")
    @NotNull
    @Unique
    private String usId;
    @Column("uid")
    @NotNull
    private long uid;
    @Column("initiator")
    @NotNull
    private long initiator;
    @Column("nickname")
    @NotNull
    private String nickname;
    @Column("passed")
    @Default("false")
    @NotNull
    private boolean passed;
    /**
     * The -1 default is part of the column definition only; an object built with new starts at 0
     * here until setCalEventId runs or the row is loaded.
     */
    @Column("calEventId")
    @Default("-1")
    @NotNull
    private long calEventId;
    @Column("startTime")
    @NotNull
    private long startTime;
    /**
     * The only time column without NotNull, so stored rows may lack an end time.
     */
    @Column("endTime")
    private long endTime;
    @Column("topic")
    @NotNull
    private String topic;
    @Column("code")
    @NotNull
    private String code;
    @Column("sessionId")
    @NotNull
    private String sessionId;
    @Column("roomId")
    @NotNull
    private String roomId;     // 会议室号码
    @Column("notifyStatus")
    @Default("0")
    @NotNull
    private int notifyStatus;   // 会议通知状态
    @Column("needRecord")
    @Default("true")
    @NotNull
    private boolean needRecord; // 是否需要录制。

    public BookedLiveshow() {
    }

    /**
     * Reads each field in the same order and with the same type as writeToParcel; adding, removing
     * or reordering a field on only one side shifts every later read. Booleans travel as bytes,
     * with any nonzero byte meaning true.
     */
    public BookedLiveshow(Parcel in) {
        setRecordId(in.readInt());
        setUsId(in.readString());
        setUid(in.readLong());
        setInitiator(in.readLong());
        setNickname(in.readString());
        setPassed(in.readByte() != 0);
        setCalEventId(in.readLong());
        setStartTime(in.readLong());
        setEndTime(in.readLong());
        setTopic(in.readString());
        setCode(in.readString());
        setSessionId(in.readString());
        setRoomId(in.readString());
        setNotifyStatus(in.readInt());
        setNeedRecord(in.readByte() != 0);
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    @Override
    public String getUsId() {
        return usId;
    }

    @Override
    public void setUsId(String usId) {
        this.usId = usId;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * Returns the initiator field, not uid, so Meeting callers get the initiator's id; the uid
     * field is only written by setUid and carried through the parcel and toString.
     */
    @Override
    public long getUid() {
        return initiator;
    }

    public void setInitiator(long initiator) {
        this.initiator = initiator;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public boolean isPassed() {
        return passed;
    }

    /**
     * True only when passed is false and the start lies ahead of the device clock; for example
     * startTime = now + 60000 gives true, while startTime = now - 1 gives false even though passed
     * is false.
     */
    @Override
    public boolean isUpcoming() {
        return !isPassed() && getStartTime() > System.currentTimeMillis();
    }

    @Override
    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    @Override
    public long getCalEventId() {
        return calEventId;
    }

    public void setCalEventId(long calEventId) {
        this.calEventId = calEventId;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    /**
     * A live show's Meeting room name is its code field, not roomId or sessionId.
     */
    @Override
    public String getRoomName() {
        return getCode();
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    @Override
    public int getNotifyStatus() {
        return notifyStatus;
    }

    @Override
    public void setNotifyStatus(int notifyStatus) {
        this.notifyStatus = notifyStatus;
    }

    public boolean isNeedRecord() {
        return needRecord;
    }

    public void setNeedRecord(boolean needRecord) {
        this.needRecord = needRecord;
    }

    /**
     * Fixed answer: live shows report recording as disabled whatever needRecord holds.
     */
    @Override
    public boolean isRecordDisabled() {
        return true;
    }

    /**
     * Fixed priority 0 for every live show; no column backs it.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must write fields in the same order and types the Parcel constructor reads them; flags is
     * not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(recordId);
        dest.writeString(usId);
        dest.writeLong(uid);
        dest.writeLong(initiator);
        dest.writeString(nickname);
        dest.writeByte((byte) (passed ? 1 : 0));
        dest.writeLong(calEventId);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(topic);
        dest.writeString(code);
        dest.writeString(sessionId);
        dest.writeString(roomId);
        dest.writeInt(notifyStatus);
        dest.writeByte((byte) (needRecord ? 1 : 0));
    }

    @Override
    public String toString() {
        return "LiveshowInfo{" +
                "id=" + recordId +
                ", usId='" + usId + '\'' +
                ", uid=" + uid +
                ", initiator=" + initiator +
                ", nickname='" + nickname + '\'' +
                ", passed=" + passed +
                ", calEventId=" + calEventId +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", topic='" + topic + '\'' +
                ", code='" + code + '\'' +
                ", roomId='" + roomId + '\'' +
                ", notifyStatus='" + notifyStatus + '\'' +
                ", needRecord='" + needRecord + '\'' +
                '}';
    }

    /**
     * Android's Parcel looks this static field up by name to rebuild instances; both methods
     * delegate to the Parcel constructor or a plain array.
     */
    public static final Parcelable.Creator<BookedLiveshow> CREATOR = new Parcelable.Creator<BookedLiveshow>() {
        public BookedLiveshow createFromParcel(Parcel in) {
            return new BookedLiveshow(in);
        }

        public BookedLiveshow[] newArray(int size) {
            return new BookedLiveshow[size];
        }
    };
}
