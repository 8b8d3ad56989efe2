/*
 * Loads bitmaps from resource, asset or file URIs and converts ARGB pixels to a YUV byte layout.
 * cropToNv21 takes a centred window of a bitmap and passes its pixels to argbToYuv420.
 * argbToYuv420 writes a full luma plane followed by interleaved V/U pairs, one pair for each 2x2
 * block of pixels.
 */
package com.renvaza.common2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.webrtc.Logging;

public class ImageUtils{
	private static final String TAG = "ImageUtils";

	public static Bitmap loadBitmap(Context context, Uri uri) {
		if (null == uri) return null;

		final String scheme = uri.getScheme();

		Logging.d(TAG, "getBitmapFromUri uri scheme = " + scheme);

		// For "res" URIs the last path segment must be a numeric resource id, e.g. a path ending
		// in "/123" decodes resource 123; a parse failure is caught and yields null.
		if("res".equals(scheme)) {
			try {
				final String lastPathSegment = uri.getPath();
				int resourceId = Integer.valueOf(lastPathSegment.substring(lastPathSegment.lastIndexOf("/") + 1));
				return BitmapFactory.decodeResource(context.getResources(), resourceId);
			} catch (Exception e) {
				// Catch null-pointer, fall-through and return null.
				Logging.e(TAG, "Unable to open content: " + uri, e);
			}
			return null;
		}
		else if("asset".equals(scheme)) {
			InputStream stm = null;
			try {
				final String url = uri.toString();
				final int index = url.lastIndexOf("://");
				final String filename = url.substring(index+3);
				Logging.d(TAG, "getBitmapFromUri url = " + url);
				Logging.d(TAG, "getBitmapFromUri filename = " + filename);
				stm = context.getResources().getAssets().open(filename);
				return BitmapFactory.decodeStream(stm);
			}
			catch(Exception e) {
				Logging.e(TAG, "Unable to open content: " + uri, e);
			}
			finally {
				// The stream is closed on both success and failure; by this point decodeStream has
				// finished reading it.
				if(null != stm) {
					try {
						stm.close();
					} catch (IOException e) {
						Logging.e(TAG, "Unable to close content: " + uri, e);
					}
				}
			}
			return null;
		}

		final String url = uri.toString();
		Logging.d(TAG, "getBitmapFromUri url = " + url);
		final int index = url.lastIndexOf("://");
		final String filename = url.substring(index+3);
		Logging.d(TAG, "getBitmapFromUri filename = " + filename);
		return BitmapFactory.decodeFile(filename);
	}

	public static byte[] cropToNv21(Bitmap bmp, int destWidth, int destHeight, int srcWidth, int srcHeight) {
		if(null == bmp) return null;
		int[] pixels = new int[destWidth * destHeight];
		// The offsets centre the crop; e.g. a 640x480 source and a 320x240 destination give off_x
		// 160 and off_y 120. The destination size must fit inside the source for the window to
		// stay within the bitmap.
		final int off_x = (srcWidth - destWidth) / 2;
		final int off_y = (srcHeight - destHeight) / 2;
		bmp.getPixels(pixels, 0, destWidth, off_x, off_y, destWidth, destHeight);
		return argbToYuv420(pixels, destWidth, destHeight);
	}

	public static byte[] argbToYuv420(int[] argb, int width, int height) {
		final int frameSize = width * height;
		// The output holds 1.5 bytes per pixel: width*height luma bytes, then half as many chroma
		// bytes; e.g. 4x2 pixels give 8 + 4 = 12 bytes.
		byte[] yuv = new byte[frameSize * 3 / 2];
		int index = 0;

		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int R = (argb[index] & 0x00FF0000) >>16;
				int G = (argb[index] & 0x0000FF00) >>8;
				int B = argb[index] & 0x000000FF;
				// Fixed-point conversion: the coefficients are scaled by 256, adding 128 rounds
				// before the >>8, and the offsets move values into the output ranges. E.g. black
				// (0,0,0) gives Y 16, U 128, V 128, and white gives Y 235.
				int Y = ((66 * R + 129 * G +  25 * B + 128) >> 8) + 16;
				int U = ((-38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
				int V = ((112 * R -  94 * G -  18 * B + 128) >> 8) + 128;
				Y = Y < 16 ? 16 : (Y > 255 ? 255 : Y);
				U = U < 0 ? 0 : (U > 255 ? 255 : U);
				V = V < 0 ? 0 : (V > 255 ? 255 : V);

				yuv[index] = (byte)Y;
				// j>>1 shares each chroma row between two image rows, and i & ~1 rounds i down to
				// even, so all four pixels of a 2x2 block write the same pair and the bottom-right
				// pixel, written last, wins. E.g. with width 4, pixel (3,1) writes at frameSize +
				// 2.
				int uvIndex = frameSize + (j >> 1) * width + (i & ~1);
				// V is stored before U, giving the NV21 ordering that cropToNv21 names.
				yuv[uvIndex++] = (byte)V;
				yuv[uvIndex] = (byte)U;
				index++;
			}
		}

		return yuv;
	}
}
