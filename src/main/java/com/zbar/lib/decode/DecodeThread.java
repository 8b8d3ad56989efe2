/*
 * A background thread with its own looper, whose DecodeHandler receives decode requests; a latch
 * makes getHandler wait until run has created that handler.
 */
package com.zbar.lib.decode;

import android.os.Handler;
import android.os.Looper;

import com.iqiyi.openqiju.ui.activity.CaptureActivity;

import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {
  
	CaptureActivity activity;
	private Handler handler;
	private final CountDownLatch handlerReady;

	DecodeThread(CaptureActivity activity) {
		this.activity = activity;
		handlerReady = new CountDownLatch(1);
	}

	Handler getHandler() {
		try {
			// If the thread is interrupted before the latch opens, the interrupt is ignored and
			// handler may still be null.
			handlerReady.await();
		} catch (InterruptedException ie) {
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecodeHandler(activity);
		// The latch is counted down before loop(), because loop() does not return until the looper
		// quits.
		handlerReady.countDown();
		Looper.loop();
	}

}
