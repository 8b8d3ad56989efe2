/*
 * Builds once-a-second text summaries from the engine returned by ConfigLoader.getEngine(). start
 * posts a repeating task on a new Handler that builds a sample-rate string and a stream string
 * (total kbit, fps, bitrate and optional delay). Each string is sent as a message with what set to
 * STATICS_MUSIC_FPS or STATICS_STREAM_INFO to the handler given to start. Counters are static and
 * shared by all instances, and each build method returns null until 1000 ms have passed since its
 * previous sample.
 */
package com.iqiyi.openqiju.manager;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.velreren.qyrecorder.ConfigLoader;

import java.text.DecimalFormat;

/*
 *
 * 推流数据统计
 *
 * */
public class FrameStatistics {

	/**
	 * Running sum of output kbit. resetCounters does not touch it, so the sum carries across start
	 * calls.
	 */
	private static long totalBits = 0;

	private static long lastBits = 0;
	private static long lastFrames = 0;
	private static long lastFrameTime = -1; // ms

	private static long lastSampleCount = 0;
	private static long lastSampleTime = -1; // ms

	// 统计控制
	private volatile boolean running = false;
	/**
	 * 统计数据处理
	 */
	private Handler handler = null;
	private Runnable task = null;

	public FrameStatistics() {
		running = false;
		handler = null;
		task = null;
	}

	public void stop() {
		if (!running)
			return;

		running = false;

		if (handler != null && task != null) {
			handler.removeCallbacks(task);
		}
	}

	/**
	 * Must be called on a thread with a Looper, since new Handler() binds to the caller's looper.
	 * With a null statsusHandler the task is built but never posted.
	 */
	public void start(final Handler statsusHandler) {
		resetCounters();
		running = true;
		handler = new Handler();
		task = new Runnable() {
			@Override
			public void run() {
				try {
					String statsInfo = null;
					statsInfo = buildFpsInfo();

					if (null != statsInfo) {
						if (statsusHandler != null) {
							statsusHandler.sendMessage(statsusHandler
									.obtainMessage(STATICS_MUSIC_FPS, statsInfo));
						}
					}

					statsInfo = buildStreamInfo();
					if (null != statsInfo) {
						if (statsusHandler != null) {
							statsusHandler.sendMessage(statsusHandler
									.obtainMessage(STATICS_STREAM_INFO,
											statsInfo));
						}
					}

					// Reposting checks running, so a run already executing when stop is called
					// schedules nothing further.
					if (task != null && running) {
						handler.postDelayed(this, 1000);
					}

				} catch (Exception ex) {
					Log.e("FrameStatistics", ex.getMessage());
				}
			}
		};

		if (statsusHandler != null && handler != null && task != null && running) {
			handler.postDelayed(task, 1000);
		}
	}

	/*
	 * 推流延迟信息
	 */
	public static class RecorderDelay {
		public int bufferCountV;
		public int bufferCountA;
		public int rtmpMs;
		public int encoderMs;
	}

	private static String buildDelayInfo() {
		String delayInfo = "";
		try {
			String jsonString = ConfigLoader.getEngine().getDelayJson();
			// The JSON is mapped onto RecorderDelay by field name. An empty string, or any parse
			// failure (which is logged), yields an empty delay part.
			if (!jsonString.isEmpty()) {
				com.google.gson.Gson gson = new com.google.gson.Gson();
				new RecorderDelay();
				RecorderDelay delay = gson.fromJson(jsonString,
						RecorderDelay.class);
				delayInfo = "\nDelay:{CountInBuffer:{v:" + delay.bufferCountV
						+ ",a:" + delay.bufferCountA + "},\nTime:{Rtmp(Ms):"
						+ delay.rtmpMs + ",Encorder:" + delay.encoderMs + "}}";
			}

		} catch (Exception ex) {
			Log.e("FrameStatistics",
					"ERROR to decode json string of RecorderDelay: " + ex.getMessage());
		}

		return delayInfo;
	}

	private void resetCounters() { // reset values
		lastBits = 0;
		lastFrames = 0;
		lastFrameTime = -1;

		lastSampleCount = 0;
		// lastSampleTime is set to now while lastFrameTime goes to -1. As a result the first
		// sample-rate string waits a full second after start, whereas the stream path sets its
		// baseline on its first call.
		lastSampleTime = SystemClock.elapsedRealtime();
	}

	private static String buildStreamInfo() { // stream statistics
		long timeNow = SystemClock.elapsedRealtime();

		if (lastFrameTime == -1) {
			lastFrameTime = timeNow;
		}
		if (timeNow < lastFrameTime + 1000) {
			return null;
		}

		long timeMsIntvel = timeNow - lastFrameTime;
		float realFPS;

		long currentFrames = 0; // 读取帧计数器。
		long bits = 0;
		boolean hasKickOff = ConfigLoader.getEngine().isStreaming();

		// bits
		if (hasKickOff) {
			bits = ConfigLoader.getEngine().isPaused() ? lastBits : ConfigLoader.getEngine().getOutputKbits();
		}
		// A drop in the counter is treated as a restart. With lastBits 300 and bits 500, 200 is
		// added; with bits 100 after lastBits 300, 100 is added. When not streaming, bits stays 0;
		// when paused, bits equals lastBits, so nothing is added.
		totalBits += (bits >= lastBits ? bits - lastBits : bits);
		lastBits  = bits;

		// FPS
		if (ConfigLoader.getEngine().isStreaming()) {
			currentFrames = ConfigLoader.getEngine().isPaused() ? lastFrames : ConfigLoader.getEngine().getFrameCount();
		}

		// Frames follow the same restart rule. For example, 330 frames now and 300 before, over
		// 1500 ms, gives 30 × 1000 / 1500 = 20.0 fps.
		if (currentFrames < lastFrames)
			realFPS = currentFrames;
		else
			realFPS = currentFrames - lastFrames;

		realFPS = 1000 * realFPS / timeMsIntvel;

		// The pattern with one minimum integer digit prints 0.5 as 0.5 and 20 as 20.0.
		DecimalFormat df = new DecimalFormat(".0");
		df.setMinimumIntegerDigits(1);

		lastFrames = currentFrames;
		lastFrameTime = timeNow;

		String statisticalString = "\nStream:{ Output Total:" + totalBits
				+ " Kbit,\nFPS：" + df.format(realFPS);

		// build bit rate
		statisticalString += ", bitRate:"
				+ ConfigLoader.getEngine().getBitrate() + "}";

		// build delay
		if (ConfigLoader.getEngine().isDelayStatEnabled()) {
			statisticalString += buildDelayInfo();
		}

		return statisticalString;
	}

	private static String buildFpsInfo() {
		long timeNow = SystemClock.elapsedRealtime();

		if (lastSampleTime == -1) {
			lastSampleTime = timeNow;
		}
		if (timeNow < lastSampleTime + 1000) {
			return null;
		}

		long timeMsIntvel = timeNow - lastSampleTime;
		float realFPS;

		long currentSampleCount = 0;
		currentSampleCount = ConfigLoader.getEngine().getSampleCount();

		// FPS
		if (currentSampleCount < lastSampleCount)
			realFPS = currentSampleCount;
		else
			realFPS = currentSampleCount - lastSampleCount;

		realFPS = 1000 * realFPS / timeMsIntvel;

		lastSampleCount = currentSampleCount;
		lastSampleTime = timeNow;

		DecimalFormat df = new DecimalFormat(".0");
		df.setMinimumIntegerDigits(1);

		String statisticalString = df.format(realFPS);
		return statisticalString;
	}

	public final static int STATICS_MUSIC_FPS = 1111;
	public final static int STATICS_STREAM_INFO = 1112;

}
