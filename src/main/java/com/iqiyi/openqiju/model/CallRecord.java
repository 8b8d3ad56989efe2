/*
 * Holds one call-history entry that is both a LiteOrm row of table_call_record and an Android
 * Parcelable. The annotated fields map to columns: id is assigned by auto-increment, and callId is
 * unique and non-null. Getters and setters expose the fields, and getPeerIdList turns the stored
 * peerIds string into a list of ids through JsonModelParser. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order, so a new field has to go at
 * the same position in both.
 */
package com.iqiyi.openqiju.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.iqiyi.openqiju.utils.JsonModelParser;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Default;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.enums.AssignType;

import java.util.ArrayList;

@Table("table_call_record")
public class CallRecord implements Parcelable {
	
	/**
	 * The database assigns this value on insert through auto-increment.
	 */
	@PrimaryKey(value = AssignType.AUTO_INCREMENT)
	@Column("id")
	private int id;
	
	/**
	 * The unique constraint allows at most one row per callId, and the column may not be null.
	 */
	@Column("callId")
	@Unique
	@NotNull
	private String callId;
	
	@Column("userId")
	@NotNull
	private long userId;

	@Column("nickname")
	private String nickname;

	@Column("initiator")
	private int initiator;
	
	@Column("groupCall")
	private int groupCall;

	/**
	 * Peer names and ids are each kept as one string; getPeerIdList gives the ids as a list.
	 */
	@Column("peerNames")
	private String peerNames;
	@Column("peerIds")
	private String peerIds;
	
	@Column("timestamp")
	private long timestamp;
	
	@Column("duration")
	private long duration;
	
	@Column("type")
	private int type;

    @Column("callAccepted")
    private int callAccepted;
	
	/**
	 * The column default and the field initializer are both false, so new objects and new rows
	 * agree.
	 */
	@Column("isSelected")
	@NotNull
	@Default("false")
	private boolean selected = false;

    /**
     * status and note have no column annotation and are not parcelled, so after a parcel round
     * trip they are back to 0 and the empty string.
     */
    private int status = 0;

    private String note = "";

    public CallRecord() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. The selected flag arrives as
     * one byte, and any non-zero value means true.
     */
    protected CallRecord(Parcel in) {
        id = in.readInt();
        callId = in.readString();
        userId = in.readLong();
        nickname = in.readString();
        initiator = in.readInt();
        groupCall = in.readInt();
        peerNames = in.readString();
        peerIds = in.readString();
        timestamp = in.readLong();
        duration = in.readLong();
        type = in.readInt();
        callAccepted = in.readInt();
        selected = in.readByte() != 0;
    }

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getInitiator() {
		return initiator;
	}
	
	public void setInitiator(int flag) {
		this.initiator = flag;
	}
	
	public int getGroupCall() {
        return groupCall;
    }

    public void setGroupCall(int groupCall) {
        this.groupCall = groupCall;
    }

	public String getPeerNames() {
		return peerNames;
	}

	public void setPeerNames(String peerNames) {
		this.peerNames = peerNames;
	}

	public String getPeerIds() {
		return peerIds;
	}

	/**
	 * Parses the stored peerIds string through JsonModelParser on every call. Changing the
	 * returned list does not change peerIds.
	 */
	public ArrayList<Long> getPeerIdList() {
		return JsonModelParser.splitToLongList(peerIds);
	}

	public void setPeerIds(String peerIds) {
		this.peerIds = peerIds;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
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

    public void setCallAccepted(int accepted) {
        this.callAccepted = accepted;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(callId);
        dest.writeLong(userId);
        dest.writeString(nickname);
        dest.writeInt(initiator);
        dest.writeInt(groupCall);
        dest.writeString(peerNames);
        dest.writeString(peerIds);
        dest.writeLong(timestamp);
        dest.writeLong(duration);
        dest.writeInt(type);
        dest.writeInt(callAccepted);
        // Booleans are sent as a single byte, 1 or 0, matching the != 0 test in the reading
        // constructor.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    /**
     * Lets Android rebuild CallRecord objects and arrays when a Parcel is unpacked.
     */
    public static final Creator<CallRecord> CREATOR = new Creator<CallRecord>() {
        @Override
        public CallRecord createFromParcel(Parcel in) {
            return new CallRecord(in);
        }

        @Override
        public CallRecord[] newArray(int size) {
            return new CallRecord[size];
        }
    };

	@Override
	public String toString() {
		// Lists only the persisted fields; status and note are left out.
		return "id=" + id 
				+ ", callId="	+ callId 
				+ ", userId=" + userId 
				+ ", nickname=" + nickname 
				+ ", initiator=" + initiator
				+ ", groupCall=" + groupCall
				+ ", peerNames=" + peerNames 
				+ ", peerIds=" + peerIds 
				+ ", timestamp=" + timestamp 
				+ ", duration=" + duration
				+ ", type=" + type 
                + ", callAccepted=" + callAccepted
				+ ", isSelected=" + selected
                ;
	}
}
