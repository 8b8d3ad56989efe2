/*
 * Runs a scan loop between the camera preview and a background decode thread, using a three-state
 * machine. The constructor starts the decode thread and the preview, then requests the first frame
 * and autofocus. Each failed decode requests another frame for the decode thread. A success stops
 * the loop and passes the text to the activity until restartPreview runs again. stop ends the
 * preview, shuts down the decode thread and drops pending messages.
 */
package com.zbar.lib.decode;

import android.os.Handler;
import android.os.Message;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.ui.activity.CaptureActivity;
import com.iqiyi.openqiju.camera.CallManager;

public final class CaptureHandler extends Handler {

	/**
	 * PREVIEW means a frame is being decoded, SUCCESS means a result arrived and the loop waits
	 * for a restart, and DONE means stopped.
	 */
	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private State state;

	DecodeThread decodeThread = null;

	CaptureActivity activity = null;

	public CaptureHandler(CaptureActivity activity) {
		this.activity = activity;
		// 启动解码线程
		decodeThread = new DecodeThread(activity);
		decodeThread.start();
		// SUCCESS is set first so that the guard in restartPreview lets the first request through.
		state = State.SUCCESS;
		// 启动预览
		CallManager.getInstance().startPreview();
		// 开始解码
		restartPreview();
	}
	
	
	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.auto_focus:
			// Autofocus is requested again only while previewing, so focusing stops once a code is
			// found or the handler is stopped.
			if (state == State.PREVIEW) {
				CallManager.getInstance().requestAutoFocus(this, R.id.auto_focus);
			}
			break;
		case R.id.restart_preview:
			restartPreview();
			break;
		case R.id.decode_succeeded:
			state = State.SUCCESS;
			activity.handleDecode((String) message.obj);
			break;
		case R.id.decode_failed:
			state = State.PREVIEW;
			CallManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			break;

		}
	}
	
	

	public void stop() {
		state = State.DONE;
		CallManager.getInstance().stopPreview();
		// Quitting the decode looper lets run() return, so the join below finishes. Pending
		// messages are removed afterwards so none are handled for a stopped scan.
		decodeThread.getHandler().getLooper().quit();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.decode);
		removeMessages(R.id.auto_focus);
	}
	
	

	// 开始解码
	private void restartPreview() {
		// This guard prevents a second frame request while a frame is still being decoded.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CallManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			CallManager.getInstance().requestAutoFocus(this, R.id.auto_focus);
		}
	}

}
