/*
 * Stores one booked meeting as a row of table_booked_meetings through the litesuits ORM
 * annotations, moves it between components as a Parcelable, and presents it through the Meeting
 * interface. Besides the ORM's no-argument constructor there is a Parcel constructor mirroring
 * writeToParcel field by field, and a copy constructor that takes most fields from another
 * BookedMeeting and fetches the calendar event id through MeetingEventDao. Several Meeting methods
 * read differently named fields: getUid returns initiator, getPriority returns type and
 * getRoomName returns sessionId, while getUid2 exposes the raw uid column. Attendees are kept as
 * JSON array text and counted on demand.
 */
package com.iqiyi.openqiju.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Default;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.enums.AssignType;

import com.iqiyi.openqiju.analytics.event.MeetingEventDao;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 预约的会议
 */
@Table("table_booked_meetings")
public class BookedMeeting implements Parcelable, Meeting {
    /**
     * Auto-increment row key assigned by the database; the copy constructor does not copy it, so a
     * copy holds 0.
     */
    @Column("id")
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    private int recordId;
    /**
     * Declared unique, so only one stored row per usId; the copy constructor also uses it as the
     * key for the calendar event lookup.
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
    /**
     * Read back through getPriority; isUpcoming only counts a meeting whose type is 0.
     */
    @Column("type")
    @Default("0")
    @NotNull
    private int type;
    @Column("notifyStatus")
    @Default("0")
    @NotNull
    private int notifyStatus;
    @Column("access")
    @Default("0")
    @NotNull
    private int access;
    @Column("passed")
    @Default("false")
    @NotNull
    private boolean passed;
    /**
     * The -1 default belongs to the column; an object built with new holds 0 until set or loaded.
     */
    @Column("calEventId")
    @Default("-1")
    @NotNull
    private long calEventId;
    @Column("startTime")
    @NotNull
    private long startTime;
    @Column("endTime")
    private long endTime;
    @Column("createTime")
    private long createTime;
    @Column("topic")
    @NotNull
    private String topic;
    @Column("description")
    private String description;
    @Column("location")
    private String location;
    @Column("sessionId")
    @NotNull
    private String sessionId;
    @Column("roomId")
    @NotNull
    private String roomId;
    /**
     * JSON array text with column default "[]"; getAttendeeCount parses it afresh on each call.
     */
    @Column("attendees")
    @Default("[]")
    private String attendees;
    @Column("repeatId")
    @NotNull
    private String repeatId;        //对于周期性会议，标识是同一个周期会议
    @Column("repeatEndTime")
    @NotNull
    private long repeatEndTime;     //周期会议的结束时间。
    @Column("repeatType")
    @NotNull
    private String repeatType;     //会议是否是周期性会议（反复）


    public BookedMeeting() {
    }

    /**
     * Copies identity, time, status, attendee and repeat fields, but not recordId, passed,
     * createTime, description or location, so the copy starts with recordId 0 and passed false.
     * setUid takes getUid2 and setInitiator takes getUid because getUid returns initiator;
     * exchanging either call would swap uid and initiator in the copy.
     */
    public BookedMeeting(BookedMeeting src) {
        setUsId(src.getUsId());
        setUid(src.getUid2());
        setInitiator(src.getUid());
        setNickname(src.getNickname());
        setSessionId(src.getSessionId());
        setRoomId(src.getRoomId());
        setTopic(src.getTopic());
        setStartTime(src.getStartTime());
        setEndTime(src.getEndTime());

        // getPriority returns the source's type field, so type is copied unchanged.
        setType(src.getPriority());
        setNotifyStatus(src.getNotifyStatus());
        setAccess(src.getAccess());
        setAttendees(src.getAttendees());

        setRepeatId(src.getRepeatId());
        setRepeatType(src.getRepeatType());
        setRepeatEndTime(src.getRepeatEndTime());
        // Must run after setUsId because the lookup key is this copy's usId. When the query
        // returns null or an empty list, calEventId keeps its Java default 0; otherwise the first
        // match supplies it.
        List<BookedMeeting> queryByUserId = MeetingEventDao.queryByUserId(getUsId());
        if (queryByUserId != null && queryByUserId.size() > 0) {
            setCalEventId(queryByUserId.get(0).getCalEventId());
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * made on the other or every later field is read from the wrong position.
     */
    public BookedMeeting(Parcel in) {
        setRecordId(in.readInt());
        setUsId(in.readString());
        setUid(in.readLong());
        setInitiator(in.readLong());
        setNickname(in.readString());
        setType(in.readInt());
        setNotifyStatus(in.readInt());
        setAccess(in.readInt());
        setPassed(in.readByte() != 0);
        setCalEventId(in.readLong());
        setStartTime(in.readLong());
        setEndTime(in.readLong());
        setCreateTime(in.readLong());
        setTopic(in.readString());
        setDescription(in.readString());
        setLocation(in.readString());
        setSessionId(in.readString());
        setRoomId(in.readString());
        setAttendees(in.readString());
        setRepeatId(in.readString());
        setRepeatEndTime(in.readLong());
        setRepeatType(in.readString());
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

    /**
     * Returns the stored uid column; getUid returns initiator instead, so code that needs the raw
     * uid must call this one.
     */
    public long getUid2() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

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
    public int getPriority() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getNotifyStatus() {
        return notifyStatus;
    }

    @Override
    public void setNotifyStatus(int notifyStatus) {
        this.notifyStatus = notifyStatus;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    @Override
    public boolean isPassed() {
        return passed;
    }

    /**
     * Needs all three: not passed, type 0 and a start later than the device clock. For example a
     * meeting of type 1 starting in an hour gives false, and a type 0 meeting starting in an hour
     * gives true.
     */
    @Override
    public boolean isUpcoming() {
        return !isPassed() && getPriority() == 0 && getStartTime() > System.currentTimeMillis();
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

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    /**
     * A meeting's Meeting room name is its sessionId, not roomId.
     */
    @Override
    public String getRoomName() {
        return getSessionId();
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocation(String location) {
        this.location = location;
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

    /**
     * Returns 0 for a null or empty string and also when the text is not a valid JSON array, since
     * the JSONException is swallowed; otherwise the array length, e.g. ["a","b"] gives 2 and the
     * default [] gives 0.
     */
    public int getAttendeeCount() {
        if (TextUtils.isEmpty(attendees)) {
            return 0;
        }

        try {
            return new JSONArray(attendees).length();
        } catch (JSONException ignored) {
        }

        return 0;
    }

    public String getAttendees() {
        return attendees;
    }

    public void setAttendees(String attendees) {
        this.attendees = attendees;
    }

    public String getRepeatId() {
        return repeatId;
    }

    public void setRepeatId(String repeatId) {
        this.repeatId = repeatId;
    }

    public long getRepeatEndTime() {
        return repeatEndTime;
    }

    public void setRepeatEndTime(long repeatEndTime) {
        this.repeatEndTime = repeatEndTime;
    }

    public String getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(String type) {
        this.repeatType = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order and types must stay identical to the Parcel constructor; booleans are written as
     * a single byte 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(recordId);
        dest.writeString(usId);
        dest.writeLong(uid);
        dest.writeLong(initiator);
        dest.writeString(nickname);
        dest.writeInt(type);
        dest.writeInt(notifyStatus);
        dest.writeInt(access);
        dest.writeByte((byte) (passed ? 1 : 0));
        dest.writeLong(calEventId);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(createTime);
        dest.writeString(topic);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeString(sessionId);
        dest.writeString(roomId);
        dest.writeString(attendees);
        dest.writeString(repeatId);
        dest.writeLong(repeatEndTime);
        dest.writeString(repeatType);
    }

    @Override
    public String toString() {
        return "MeetingInfo{" +
                "id=" + recordId +
                ", usId='" + usId + '\'' +
                ", uid=" + uid +
                ", initiator=" + initiator +
                ", nickname='" + nickname + '\'' +
                ", type=" + type +
                ", notifyStatus=" + notifyStatus +
                ", access=" + access +
                ", passed=" + passed +
                ", calEventId=" + calEventId +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", createTime=" + createTime +
                ", topic='" + topic + '\'' +
                ", description='" + description + '\'' +
                ", location='" + location + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", roomId='" + roomId + '\'' +
                ", attendees='" + attendees + '\'' +
                '}';
    }

    /**
     * Fixed answer: booked meetings always report recording as disabled.
     */
    @Override
    public boolean isRecordDisabled() {
        return true;
    }

    /**
     * Static creator that Android's Parcel looks up by name; it delegates to the Parcel
     * constructor.
     */
    public static final Creator<BookedMeeting> CREATOR = new Creator<BookedMeeting>() {
        public BookedMeeting createFromParcel(Parcel in) {
            return new BookedMeeting(in);
        }

        public BookedMeeting[] newArray(int size) {
            return new BookedMeeting[size];
        }
    };
}
