/*
 * Process-wide singleton registry that fans an integer change out to RecentlyDailNumListener
 * callbacks keyed by a page string, holding one listener per key.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;

import com.iqiyi.openqiju.listener.RecentlyDailNumListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RecentlyDailNumManager {
	private Map<String, RecentlyDailNumListener> mapListener = new HashMap<String, RecentlyDailNumListener>();
	private static RecentlyDailNumManager mManager = null;

	@SuppressWarnings("unused")
	private Context mContext;

	/**
	 * The context is kept only from the first call, and contexts passed later are ignored.
	 */
	public static RecentlyDailNumManager getInstance(Context context) {
		if (mManager == null) {
			mManager = new RecentlyDailNumManager();
			mManager.mContext = context;
			mManager.mapListener.clear();
		}
		return mManager;
	}

	/**
	 * Null or empty keys and null listeners are ignored, and registering an existing key replaces
	 * its listener.
	 */
	public void registListener(String pager, RecentlyDailNumListener listener) {
		if (pager == null || "".equals(pager))
			return;
		if (listener == null)
			return;
		mapListener.put(pager, listener);
	}

	public void unRegistListener(String pager) {
		if (pager == null || "".equals(pager))
			return;
		mapListener.remove(pager);
	}

	/**
	 * Every registered listener receives the same value, in HashMap iteration order.
	 */
	public void notifyRecentlyNumChange(int change) {
		Set<String> keys = mapListener.keySet();
		for (String key : keys) {
			RecentlyDailNumListener listener = mapListener.get(key);
			listener.onChange(change);
		}
	}
}
