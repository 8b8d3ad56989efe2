/*
 * Runs a live-show RTC session on top of the base manager: it takes microphone data and level
 * readings from the WebRTC audio recorder, passes raw data straight to the audio listener, and
 * smooths levels before posting them to the main thread no more often than a set interval. A timer
 * task can report error 205 to the status listener on the main thread. destroy tears down
 * renderers, views, threads, client, stats, timers, ping-back and media stream, clears the
 * recorder's static callbacks and shared singletons, and only then runs the base teardown.
 */
package com.renvaza.api;

import android.content.Context;
import android.os.HandlerThread;
import android.widget.FrameLayout;

import com.renvaza.common.LevelCalculator;
import com.renvaza.core.event.EventEmitter;
import com.renvaza.core.log.Logger2;
import com.renvaza.api.ServiceLocator;
import com.renvaza.monitor.StatsCollector;
import com.renvaza.d.CallPingBack;
import com.renvaza.stats.DataLogger;
import com.renvaza.stats.GroupDataLogger;
import com.intel.webrtc.base.VideoFrameFilterInterface;

import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.EglBase;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioTrack;

public class LiveShowManager extends BaseRtcManager implements StatsCollector.VadEventListener,
        WebRtcAudioRecord.WebRtcAudioRecordDataCallback ,WebRtcAudioRecord.WebRtcAudioRecordLevelCallback{
    // Publish timer.
    private Timer publishTimer;
    private GroupDataLogger groupDataLogger;
    // Timer task reporting publish failure.
    private PublishTimerTask publishTask;
    // Context to render stream.
    private EglBase eglBase;

    private HandlerThread handlerThread;

    private FrameLayout localContainer;
    private FrameLayout forwardContainer;
    private WoogeenSurfaceRenderer localRenderer;
    private WoogeenSurfaceRenderer forwardRenderer;

    private org.bradarex.apprtc.a_2 rtcClient;
    private com.intel.webrtc.base.k mediaStream;

    private LiveShowManager.StatusListener statusListener;
    private LiveShowListener liveShowListener;
    /**
     * Volatile because it is read inside a runnable run on the main thread, so a write made on
     * another thread is seen there; it is passed to onError as its second argument.
     */
    private volatile boolean stopped;
    private StatsCollector statsCollector;

    public interface StatusListener {
        void onError(int errorCode, boolean stopped);
    }

    private CallPingBack pingBack;
    /**
     * Minimum gap between posted level updates; with 100, readings at 0, 40 and 120 ms after a
     * post give one more post, at 120.
     */
    private long levelIntervalMs;
    private LevelCalculator levelCalculator;
    private long lastLevelTime;
    private SensitivityLevel sensitivity;
    private AudioDataListener audioDataListener;

    /**
     * Cancels the task before the timer, and purge drops cancelled tasks from the timer's queue;
     * calling it again only logs, since both fields are then null.
     */
    private void stopPublishTimer() {
        if (publishTask != null) {
            publishTask.cancel();
            publishTask = null;
        }
        if (publishTimer != null) {
            publishTimer.cancel();
            publishTimer.purge();
            publishTimer = null;
        }
        Logger2.info("VideoConf", "RTCLiveShowManager", "Publish timer stopped!");
    }

    /**
     * Built once: after levelCalculator exists, a change to sensitivity has no effect on it. A
     * null or unlisted sensitivity falls back to attack 3 and release 5; total is always 100.
     */
    private void createLevelCalculator() {
        if (levelCalculator == null) {
            int attack, release, total;
            if (sensitivity == null) {
                attack = 3;
                release = 5;
            } else switch (sensitivity) {
                case VERY_SENSITIVE:
                    attack = 1;
                    release = 1;
                    break;
                case SENSITIVE:
                    attack = 1;
                    release = 2;
                    break;
                case SLOW:
                    attack = 4;
                    release = 6;
                    break;
                default:
                    attack = 3;
                    release = 5;
                    break;
            }
            total = 100;
            levelCalculator = new LevelCalculator(attack, release, total);
        }
    }

    private void clearLiveShow() {
        DataLogger.init(appContext, RtcConfig.getInstance().getLogDirName(), true);
    }

    private void releaseStreamRenderer() {
        if (groupDataLogger != null) {
            groupDataLogger.release();
            groupDataLogger = null;
        }
    }

    @Override
    protected EventEmitter.Sink createNetworkChangeSink() {
        return new EventEmitter.Sink() {
            @Override
            public void onEvent(Object... args) {

            }
        };
    }

    @Override
    public void onVadEvent(final int errorCode) {

    }

    @Override
    protected void onNetworkChanged(boolean available) {

    }

    @Override
    protected EventEmitter.Sink createMessageSink() {
        return new EventEmitter.Sink() {
            @Override
            public void onEvent(Object... args) {

            }
        };
    }

    @Override
    protected EventEmitter.Sink createEventSink() {
        return new EventEmitter.Sink() {
            @Override
            public void onEvent(final Object... args) {

            }
        };
    }

    @Override
    protected void onSinksReady() {

    }

    /**
     * Renderers are released before their containers lose their views, and the listeners are
     * nulled before the media stream is torn down, so a level update already queued to the main
     * thread finds audioDataListener null and does nothing.
     */
    @Override
    public void destroy() {
        Logger2.info("VideoConf", "RTCLiveShowManager", "destroy");

        if (localRenderer != null) {
            Logger2.debug("VideoConf", "RTCLiveShowManager", "localStreamRenderer.release ");
            localRenderer.release();
            localRenderer = null;
        }

        if (forwardRenderer != null) {
            Logger2.debug("VideoConf", "RTCLiveShowManager", "forwardStreamRenderer.release ");
            forwardRenderer.release();
            forwardRenderer = null;
        }

        if (null != localContainer) {
            localContainer.removeAllViews();
            localContainer = null;
        }

        if (null != forwardContainer) {
            forwardContainer.removeAllViews();
            forwardContainer = null;
        }

        if (eglBase != null) {
            eglBase = null;
        }

        if (null != handlerThread) {
            handlerThread.quit();
            handlerThread = null;
        }

        if (null != rtcClient) {
            rtcClient.b();
            rtcClient = null;
        }

        if (statsCollector != null) {
            statsCollector.release();
        }
        stopPublishTimer();
        releaseStreamRenderer();

        if (RtcConfig.getInstance().isAutoRetry() && pingBack != null) {
            pingBack.stop();
        }

        clearLiveShow();
        statusListener = null;
        liveShowListener = null;
        audioDataListener = null;

        if (null != mediaStream) {
            mediaStream.c();
            mediaStream = null;
        }

        releaseFrameFilter();
        // These recorder and track callbacks are static, so without clearing them they would keep
        // calling into this manager after destroy.
        WebRtcAudioRecord.setMicrophoneMute(false);
        WebRtcAudioTrack.setErrorCallback(null);
        WebRtcAudioRecord.setErrorCallback(null);
        WebRtcAudioRecord.setRecordDataCallback(null);
        MediaCodecVideoEncoder.setHwH264KeyFrameInterval(-1);
        ServiceLocator.getInstance().clearFactory();
        RtcSession.getInstance().reset();

        // Base teardown runs last, after every resource owned by this class is gone.
        super.destroy();
    }

    /**
     * Public as well as used by destroy; it drops the reference to the frame filter.
     */
    public void releaseFrameFilter(){
        com.intel.webrtc.base.f_2.d();
        frameFilter = null;
    }


    /**
     * run is called on the Timer's thread and hands the report to the main thread, so the listener
     * sees it there, and stopped is read when the runnable executes, not when the timer fires.
     */
    private class PublishTimerTask extends TimerTask {

        LiveShowManager manager;

        @Override
        public void run() {
            manager.postToMain(new Runnable() {
                @Override
                public void run() {
                    Logger2.error("VideoConf", "RTCLiveShowManager", "Error : " + ErrorMessages.describe(205));
                    if (manager.statusListener != null) {
                        manager.statusListener.onError(205, manager.stopped);
                    }
                }
            });
        }
    }

    private VideoFrameFilterInterface frameFilter;

    /**
     * Called on the recorder's thread and forwarded synchronously, unlike levels, which go through
     * the main thread.
     */
    @Override
    public void onWebRtcAudioRecordDataReady(byte[] datas, int length,int channels, int sampleRate, int audioFormat) {
        if (audioDataListener != null){
            audioDataListener.onAudioData(datas, length, channels, sampleRate,audioFormat);
        }
    }

    @Override
    public void onWebRtcAudioRecordLevelReady(final int level1){
        if (levelCalculator == null) {
            createLevelCalculator();
        }
        // Every reading goes through the calculator, even those that are not posted, so the
        // smoothing sees the full sequence.
        final int levelValue = levelCalculator.calculate(level1);
        long time = System.currentTimeMillis();
        // lastLevelTime starts at zero while time is wall-clock milliseconds, so the first reading
        // is always posted.
        if (time - lastLevelTime >= levelIntervalMs) {
            lastLevelTime = time;
            postToMain(new Runnable() {
                @Override
                public void run() {
                    if (audioDataListener != null) {
                        audioDataListener.onAudioLevel(levelValue);
                    }
                }
            });
        }

    }

    /**
     * Adds nothing to StatusListener; it exists only as a separate type for the liveShowListener
     * field.
     */
    public static interface LiveShowListener extends LiveShowManager.StatusListener {

    }

    protected LiveShowManager(Context appContext) {
        super(appContext, null);
    }

}
