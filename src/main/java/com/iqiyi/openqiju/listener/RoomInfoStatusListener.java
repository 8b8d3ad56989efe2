/*
 * Callbacks fired by RoomInfoStatusManager when a room is selected, unselected or invited, when
 * all selection is cleared, or when room statuses change.
 */
package com.iqiyi.openqiju.listener;

import com.iqiyi.openqiju.bean.RoomInfo;

import java.util.List;

public interface RoomInfoStatusListener {
	void onSelect(RoomInfo roomInfo);
	void onUnSelect(RoomInfo roomInfo);
	void onClearAllSelect();
	void onInvited(RoomInfo roomInfo);
	void onStatusChange(List<RoomInfo> infoList);
}
