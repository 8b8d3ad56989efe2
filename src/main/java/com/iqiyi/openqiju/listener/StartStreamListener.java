/*
 * Callback that hands over a dialog interface and a LiveInfo2 to start a stream.
 */
package com.iqiyi.openqiju.listener;

import android.content.DialogInterface;

import com.iqiyi.openqiju.model.LiveInfo2;

public interface StartStreamListener {
    public void onStartStream(DialogInterface dialogInterface, LiveInfo2 liveInfo2);
}
