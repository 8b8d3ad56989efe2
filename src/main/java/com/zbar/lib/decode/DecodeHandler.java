/*
 * Runs on the decode thread and turns each R.id.decode message into a decode attempt. The frame
 * bytes are rotated 90 degrees clockwise and passed to ZbarManager with the activity's crop
 * rectangle. The outcome goes back to the activity's handler as decode_succeeded carrying the
 * text, or as decode_failed. On success it can also save the cropped region as a JPEG, and an
 * R.id.quit message stops this thread's looper.
 */
package com.zbar.lib.decode;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.ui.activity.CaptureActivity;
import com.zbar.lib.ZbarManager;
import com.zbar.lib.bitmap.QrCropper;

import java.io.File;
import java.io.FileOutputStream;

final class DecodeHandler extends Handler {

	CaptureActivity activity = null;

	DecodeHandler(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case R.id.decode:
			// arg1 and arg2 carry the width and height of the frame in msg.obj.
			decode2((byte[]) msg.obj, msg.arg1, msg.arg2);
			break;
		case R.id.quit:
			Looper.myLooper().quit();
			break;
		}
	}

	private void decode2(byte[] data, int width, int height) {
		byte[] rawResult = new byte[data.length];
		// 数据翻转
		for (int y = 0; y < height; y++) {
			// Example for width 4 and height 2: source (x=3, y=0) at index 3 moves to 3*2+2-0-1 =
			// 7, and (x=0, y=1) at index 4 moves to 0. Only the first width*height bytes are
			// moved; any later bytes of data stay zero in rawResult.
			for (int x = 0; x < width; x++)
				rawResult[x * height + height - y - 1] = data[x + y * width]; // 顺时针旋转90度
		}

		int tmp = width; // the rotated frame has width and height swapped
		width = height;
		height = tmp;

		ZbarManager manager = new ZbarManager();
		String result = manager.decode(rawResult, width, height, true,
				activity.getX(), activity.getY(), activity.getCropWidth(),
				activity.getCropHeight());

		// A null result from ZbarManager leads to decode_failed, which makes CaptureHandler
		// request the next frame.
		if (result != null) {
			if (activity.isNeedCapture()) {
				QrCropper cropper = new QrCropper(rawResult, width, height,
						activity.getX(), activity.getY(),
						activity.getCropWidth(), activity.getCropHeight(),
						false);
				int[] result_pixs = cropper.getCroppedPixels();
				int realwidth = cropper.getCroppedWidth();
				Bitmap qrcode = Bitmap.createBitmap(result_pixs, 0, realwidth,
						realwidth, cropper.getCroppedHeight(), Bitmap.Config.ARGB_8888);
				try {
					String sdcardPath = Environment
							.getExternalStorageDirectory().getAbsolutePath();
					// Each saved crop replaces the previous Qrcode/Qrcode.jpg in external storage.
					// Any failure is printed and does not stop the result from being sent.
					String path = sdcardPath + "/Qrcode/";
					File file = new File(path);
					if (!file.exists()) {
						file.mkdirs();
					}
					File cardfile = new File(path + "Qrcode.jpg");
					if (cardfile.exists()) {
						cardfile.delete();
					}
					cardfile.createNewFile();
					FileOutputStream fos = new FileOutputStream(cardfile);
					qrcode.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// If the activity has no handler, the result is dropped and no message is sent.
			if (activity.getHandler() != null) {
				Message message = new Message();
				message.obj = result;
				message.what = R.id.decode_succeeded;
				activity.getHandler().sendMessage(message);
			}
		} else {
			if (activity.getHandler() != null) {
				activity.getHandler().sendEmptyMessage(R.id.decode_failed);
			}
		}
	}

}
