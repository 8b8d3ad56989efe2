/*
 * Callback that receives the new count whenever RecentlyDailNumManager broadcasts a change.
 */
package com.iqiyi.openqiju.listener;

public interface RecentlyDailNumListener {
	void onChange(int num);
}
