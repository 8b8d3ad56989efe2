/*
 * Process-wide singleton that keeps the shared room selection in QijuApp in step with page
 * listeners. Select and unselect update QijuApp and then call each registered
 * RoomInfoStatusListener, while status changes and invitations are only forwarded. Listeners are
 * keyed by a page string, with one listener per key.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;

import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.bean.RoomInfo;
import com.iqiyi.openqiju.listener.RoomInfoStatusListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoomInfoStatusManager {
	private Map<String, RoomInfoStatusListener> mapListener = new HashMap<String, RoomInfoStatusListener>();
	private static RoomInfoStatusManager mManager = null;

	@SuppressWarnings("unused")
	private Context mContext;

	/**
	 * The context is stored only on the first call.
	 */
	public static RoomInfoStatusManager getInstance(Context context) {
		if (mManager == null) {
			mManager = new RoomInfoStatusManager();
			mManager.mContext = context;
			mManager.mapListener.clear();
		}
		return mManager;
	}

	/**
	 * Null or empty keys and null listeners are skipped, and a repeated key replaces the earlier
	 * listener.
	 */
	public void registSelectRoomListener(String pager, RoomInfoStatusListener listener) {
		if (pager == null || "".equals(pager))
			return;
		if (listener == null)
			return;
		mapListener.put(pager, listener);
	}

	public void unRegistSelectRoomListener(String pager) {
		if (pager == null || "".equals(pager))
			return;
		mapListener.remove(pager);
	}

	public void notifyRoomSelect(RoomInfo roomInfo) {
		// The shared selection is updated first, before any listener is called.
		QijuApp.add2Selected(roomInfo);
		Set<String> keys = mapListener.keySet();
		for (String key : keys) {
			RoomInfoStatusListener listener = mapListener.get(key);
			listener.onSelect(roomInfo);
		}
	}

	public void notifyRoomUnSelect(RoomInfo roomInfo) {
		QijuApp.removeFromSelected(roomInfo);
		Set<String> keys = mapListener.keySet();
		for (String key : keys) {
			RoomInfoStatusListener listener = mapListener.get(key);
			listener.onUnSelect(roomInfo);
		}
	}

	public void notifyClearAllSelect() {
		Set<String> keys = mapListener.keySet();
		for (String key : keys) {
			RoomInfoStatusListener listener = mapListener.get(key);
			listener.onClearAllSelect();
		}
		// Unlike select and unselect, the shared selection is emptied only after every listener
		// has been called.
		QijuApp.removeAllSelected();
	}

    public void notifyStatusChange(List<RoomInfo> roomInfoList) {
        Set<String> keys = mapListener.keySet();
        for (String key : keys) {
            RoomInfoStatusListener listener = mapListener.get(key);
            // The same list instance is passed to every listener.
            listener.onStatusChange(roomInfoList);
        }
    }

	public void notifyRoomInvited(RoomInfo roomInfo) {
		Set<String> keys = mapListener.keySet();
		// A null room reaches no listener.
		if(null != roomInfo){
			for (String key : keys) {
				RoomInfoStatusListener listener = mapListener.get(key);
				listener.onInvited(roomInfo);
			}
		}
	}
}
