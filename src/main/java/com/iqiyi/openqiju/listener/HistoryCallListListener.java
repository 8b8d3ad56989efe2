/*
 * Callbacks for a call history list: a completed CallRecord, or a deletion by id.
 */
package com.iqiyi.openqiju.listener;

import com.iqiyi.openqiju.model.CallRecord;

public interface HistoryCallListListener {
    public void onCallComplete(CallRecord call);
    public void onDelete(String id);
}
