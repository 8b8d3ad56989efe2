/*
 * Collapses several calls into one row of table_merged_call_record: call ids, timestamps and
 * durations accumulate as comma-joined strings, while peers, type and acceptance come from the
 * single CallRecord the object is built from. The CallRecord constructor seeds the first element
 * of each list; addCallId, addTimestamp and addDuration append one value, appendTimestamps and
 * appendDurations append an already joined string, and the get*List methods split the strings
 * back. Unparseable numbers become 0 so positions stay aligned. position and remark are left out
 * of the Parcel, so a parcelled copy gets 0 and an empty string.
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

import com.iqiyi.openqiju.utils.JsonModelParser;

import java.util.ArrayList;

/**
 * 合并后的通话记录，多通通话的字段以逗号分隔保存
 */
@Table("table_merged_call_record")
public class MergedCallRecord implements Parcelable {

    @Column("id")
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    private int recordId;

    /**
     * Comma-joined ids in the order added, e.g. 12,14,65,7; declared unique, so no two rows may
     * hold the same joined string.
     */
    @Column("callIds")
    @NotNull
    @Unique
    private String callIds;  //格式   12,14,65,7

    @Column("userId")
    @NotNull
    private long userId;

    @Column("nickname")
    private String nickname; //昵称

    @Column("initiator")
    private long initiator;
    @Column("groupCall")
    private int groupCall;   //是否群组通话
    @Column("peerNames")
    private String peerNames;
    @Column("peerIds")
    private String peerIds;
    /**
     * One value per call, in the same order as callIds when each call is added through addCallId
     * followed by addTimestamp.
     */
    @Column("timestamps")
    private String timestamps;
    /**
     * Comma-joined durations aligned by position with timestamps and callIds.
     */
    @Column("durations")
    private String durations;
    @Column("type")
    private int type;
    @Column("callAccepted")
    private int callAccepted; //通话被接听的状态
    /**
     * Stored and parcelled, but every constructor starts it at false before any read.
     */
    @Column("isSelected")
    @Default("false")
    @NotNull
    private boolean selected; //是否选中状态
    //   以下字段目前尚未与db关联
    private int position;
    private String remark;

    public MergedCallRecord() {
        selected = false;
        position = 0;
        remark = "";
    }

    /**
     * Sets the in-memory defaults first, then reads fields in exactly the order writeToParcel
     * writes them; selected arrives as a byte where nonzero means true.
     */
    protected MergedCallRecord(Parcel in) {
        selected = false;
        position = 0;
        remark = "";
        recordId = in.readInt();
        callIds = in.readString();
        userId = in.readLong();
        nickname = in.readString();
        initiator = in.readLong();
        groupCall = in.readInt();
        peerNames = in.readString();
        peerIds = in.readString();
        timestamps = in.readString();
        durations = in.readString();
        type = in.readInt();
        callAccepted = in.readInt();
        selected = in.readByte() != 0;
    }

    /**
     * Seeds each comma list with one element from the record; position takes the record's status
     * and remark its note.
     */
    public MergedCallRecord(CallRecord record) {
        selected = false;
        position = 0;
        remark = "";
        addCallId(record.getCallId());
        addTimestamp(record.getTimestamp());
        addDuration(record.getDuration());
        setNickname(record.getNickname());
        setUserId(record.getUserId());
        setGroupCall(record.getGroupCall());
        setInitiator(record.getInitiator());
        setPeerIds(record.getPeerIds());
        setPeerNames(record.getPeerNames());
        setType(record.getType());
        setCallAccepted(record.getCallAccepted());
        setPosition(record.getStatus());
        setRemark(record.getNote());
    }

    /**
     * Splits callIds at commas; callIds must be non-null because String.split is called on it
     * directly.
     */
    public ArrayList<String> getCallIdList() {
        return splitStrings(callIds);
    }

    public String getCallIds() {
        return callIds;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public long getInitiator() {
        return initiator;
    }

    public void setInitiator(long id) {
        initiator = id;
    }

    public int getGroupCall() {
        return groupCall;
    }

    public void setGroupCall(int groupCall) {
        this.groupCall = groupCall;
    }

    /**
     * Delegates the splitting of the stored peerNames text to JsonModelParser.splitToStringList.
     */
    public ArrayList<String> getPeerNameList() {
        return JsonModelParser.splitToStringList(peerNames);
    }

    public void setPeerNames(String ids) {
        this.peerNames = ids;
    }

    public ArrayList<Long> getPeerIdList() {
        return JsonModelParser.splitToLongList(peerIds);
    }

    public void setPeerIds(String ids) {
        this.peerIds = ids;
    }

    /**
     * Parses timestamps up to twice. For an empty string, split yields one empty piece, which
     * fails to parse and becomes 0, so the result is 0 through that fallback.
     */
    public long getFirstTimestamp() {
        if (getTimestampList().size() > 0) {
            return getTimestampList().get(0);
        } else
            return 0;
    }

    /**
     * Returns the final parsed value, e.g. 100,250,400 gives 400; the string is parsed up to three
     * times per call.
     */
    public long getLastTimestamp() {
        if (getTimestampList().size() > 0) {
            return getTimestampList().get(getTimestampList().size() - 1);
        } else
            return 0;
    }

    public ArrayList<Long> getTimestampList() {
        return parseTimestamps(timestamps);
    }

    public String getTimestamps() {
        return timestamps;
    }

    public ArrayList<Long> getDurationList() {
        return parseDurations(durations);
    }

    public String getDurations() {
        return durations;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCallAccepted() {
        return callAccepted;
    }

    public void setCallAccepted(int isAccepted) {
        this.callAccepted = isAccepted;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String note) {
        this.remark = note;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The first id replaces an empty or null field, later ones add a comma: null then 12 then 14
     * gives 12,14.
     */
    public void addCallId(String callId) {
        if (TextUtils.isEmpty(callIds)) {
            callIds = callId;
        } else {
            callIds += ("," + callId);
        }
    }

    /**
     * String.split drops trailing empty pieces but keeps inner ones: 12,14, gives [12, 14], while
     * 12,,14 gives [12, , 14].
     */
    private static ArrayList<String> splitStrings(String input) {
        ArrayList<String> idList = new ArrayList<>();
        String[] ids = input.split(",");
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                idList.add(ids[i]);
            }
        }
        return idList;
    }

    /**
     * Appends the decimal text of time: starting from null, 1000 then 2500 gives 1000,2500.
     */
    public void addTimestamp(long time) {
        if (TextUtils.isEmpty(timestamps)) {
            timestamps = "" + time;
        } else {
            timestamps += ("," + time);
        }
    }

    /**
     * Joins input unchanged, so it may hold several values: 100,200 plus 300,400 gives
     * 100,200,300,400. An empty input leaves a trailing comma that split later drops.
     */
    public void appendTimestamps(String input) {
        if (TextUtils.isEmpty(timestamps)) {
            timestamps = input;
        } else {
            timestamps += ("," + input);
        }
    }

    /**
     * Each piece that fails Long.parseLong is stored as 0 rather than skipped, keeping list
     * indexes aligned with call ids and durations, e.g. 100,x,300 gives [100, 0, 300].
     */
    private ArrayList<Long> parseTimestamps(String input) {
        ArrayList<Long> idList = new ArrayList<>();
        String[] ids = input.split(",");
        if (ids != null && ids.length > 0) {
            for (int i = 0; i < ids.length; i++) {
                try {
                    idList.add(Long.parseLong(ids[i]));
                } catch (Exception e) {
                    idList.add((long) 0);
                }
            }
        }
        return idList;
    }

    /**
     * Same joining rule as addTimestamp, applied to durations.
     */
    public void addDuration(long time) {
        if (TextUtils.isEmpty(durations)) {
            durations = "" + time;
        } else {
            durations += ("," + time);
        }
    }

    /**
     * Same joining rule as appendTimestamps, so a multi-value string from another record can be
     * appended whole.
     */
    public void appendDurations(String input) {
        if (TextUtils.isEmpty(durations)) {
            durations = input;
        } else {
            durations += ("," + input);
        }
    }

    /**
     * Same parsing as parseTimestamps: each unparseable piece becomes 0 so positions stay aligned.
     */
    private ArrayList<Long> parseDurations(String input) {
        ArrayList<Long> idList = new ArrayList<>();
        String[] ids = input.split(",");
        if (ids != null && ids.length > 0) {
            for (int i = 0; i < ids.length; i++) {
                try {
                    idList.add(Long.parseLong(ids[i]));
                } catch (Exception e) {
                    idList.add((long) 0);
                }
            }
        }
        return idList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; position and remark are not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(recordId);
        dest.writeString(callIds);
        dest.writeLong(userId);
        dest.writeString(nickname);
        dest.writeLong(initiator);
        dest.writeInt(groupCall);
        dest.writeString(peerNames);
        dest.writeString(peerIds);
        dest.writeString(timestamps);
        dest.writeString(durations);
        dest.writeInt(type);
        dest.writeInt(callAccepted);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    /**
     * Static creator that Android's Parcel looks up by name; it delegates to the protected Parcel
     * constructor.
     */
    public static final Creator<MergedCallRecord> CREATOR = new Creator<MergedCallRecord>() {
        public MergedCallRecord createFromParcel(Parcel in) {
            return new MergedCallRecord(in);
        }

        public MergedCallRecord[] newArray(int size) {
            return new MergedCallRecord[size];
        }
    };
}
