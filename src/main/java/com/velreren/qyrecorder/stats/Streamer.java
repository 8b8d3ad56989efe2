/*
 * Sends encoded audio and video packets to an RTMP or file output on a dedicated thread, and
 * reports delay, bitrate and frame-rate figures. startRecord sizes the queues, creates the
 * AacEncoder and starts EncodeTask. EncodeTask opens the muxer, sets the debug flag and runs
 * sendLoop until the connection or session ends. Meanwhile the audio callback encodes microphone
 * buffers into audioQueue, and statsTask samples frame and bitrate counters every 5 seconds on the
 * Handler. lastAudioTs, lastVideoTs, the two timestamp offsets and many static counters are shared
 * by the sending thread, the Handler thread and the public getters; getErrorCode closes the stream
 * and halts the stats task.
 */
package com.velreren.qyrecorder.stats;

import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.velreren.qyrecorder.ConfigLoader;
import com.velreren.qyrecorder.EncoderParams;
import com.velreren.qyrecorder.RecorderLimits;
import com.velreren.qyrecorder.audio.AudioCallbacks;
import com.velreren.qyrecorder.encoder.AacEncoder;
import com.velreren.qyrecorder.encoder.DropStats;
import com.velreren.qyrecorder.encoder.VideoEncoderCore;
import com.velreren.qyrecorder.buffer.AudioPacket;
import com.velreren.qyrecorder.buffer.PacketQueue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import net.butterflytv.rtmp_client.RTMPMuxer;
import net.butterflytv.rtmp_client.RtmpInformation;

/**
 * Streaming runs while audioEnabled is false: EncodeTask clears it on entry and sets it again on
 * exit, and most methods test isAudioEnabled() == false together with isSessionActive() and
 * isDebugEnabled().
 */
final public class Streamer extends RecorderConfig {
    // Streaming with RTMP.
    private RecorderLimits.ErrorListener errorListener;
    private RecorderLimits.EventListener eventListener;

    private Handler handler;
    private Runnable statsTask;
    /**
     * Moves one packet per pass from audioQueue or videoQueue to the muxer. It paces each stream
     * against the wall clock measured from streamStartMs and discards non-key video while the link
     * is congested. It returns the last write result, which is 0 if nothing was written. It ends
     * when the muxer reports no connection, the session or debug flag is cleared, or a write
     * returns a negative value.
     */
    private int sendLoop(PacketQueue videoQueue, PacketQueue audioQueue,
                                RTMPMuxer rtmpMuxer) {

        int ret = 0;
        boolean hasWritten = false;
        // These hold the latest figures read from the muxer's information object, and the starting
        // values stand until the first refresh. paksTimeDelay is msTickCount in 200 ms units.
        int msTickCount = 1000;
        int rtmpVideoFrameCount = 10;
        int rtmpAudioFrameCount = 10;
        // 0 sends every packet; 1 discards video packets of type above 2 until the recovery test
        // passes. continue_drop_count counts the discards in the current run.
        int qualityReduceState = 0;
        int paksTimeDelay = 0;
        int continue_drop_count = 0;
        // Timestamp of the last audio packet or counted video frame written, used only to log
        // timestamps that go backwards.
        int last_ts = 0;

        while( (this.rtmpMuxer.isConnected() > 0) && isSessionActive() &&
                isDebugEnabled() &&  (ret >= 0)) {
            AudioPacket p = null;
            long nowMs = SystemClock.elapsedRealtime();
            // lastInfoTimeMs is static, so this seeding happens only while it is still zero; it
            // delays the first information refresh by 50 ms.
            if (lastInfoTimeMs == 0 ) {
                lastInfoTimeMs = nowMs;
            }
            // firstWriteMs is recorded only when the stream log category is enabled, so with
            // logging off this test never passes.
            if (firstWriteMs<=0L && logEnabled) {
                if (audioQueue.size() > 0 || videoQueue.size() > 0) {
                    firstWriteMs = nowMs;
                    if (logEnabled) Log.w("avcTime", "rtmp1 write first msTickCount:"+
                            firstWriteMs);
                }

            }
            // Startup path: before anything has been written, a stream with no packet sent yet is
            // pulled as soon as its queue is within 5 of capacity. For example, with
            // audioQueueCapacity 344, an audio queue of 340 releases its head packet, and audio is
            // preferred over video.
            if( hasWritten == false &&
                    ((lastAudioTs == -1 && audioQueue.size() > audioQueueCapacity -5)
                    ||(lastVideoTs == -1 && videoQueue.size() > videoQueueCapacity-5))) {
                if (lastAudioTs == -1 && audioQueue.size() > 0) {
                    p = audioQueue.poll();
                    if (logEnabled) Log.v("avcTime", "first audio; audioQueue.size=" + audioQueue.size()
                            + "videoQueue.size=" + videoQueue.size());
                } else if (lastVideoTs == -1 && videoQueue.size() > 0) {
                    p = videoQueue.poll();
                    if (logEnabled) Log.v("avcTime", "first video; audioQueue.size=" + audioQueue.size()
                            + "videoQueue.size=" + videoQueue.size());
                }
                // With -1 as argument, these calls give the two values compared below. The gap
                // between them becomes the offset later added to one stream. For example, 5000
                // against 4200 sets videoAudioTsDiff to 800, which is added to later video
                // timestamps.
                long lastPts = setLastPts(-1);
                long lastTimestamp = setLastTimestamp(-1);
                if (lastPts > 0 && lastTimestamp > 0 && lastTimestamp != lastPts) {
                    if (lastTimestamp > lastPts) {
                        //left packet bigger
                        videoAudioTsDiff = (int) (lastTimestamp - lastPts);
                    } else if (lastTimestamp < lastPts) {
                        //right packet bigger
                        audioVideoTsDiff = (int) (lastPts - lastTimestamp);
                    }
                }
            } else if (  (lastAudioTs < 0 && lastVideoTs < 0) || hasWritten == false ||
                       lastVideoTs+(1000/setFps(-1)) > nowMs-streamStartMs || videoQueue.size()<=0 ||
                       lastAudioTs+23               > nowMs-streamStartMs || audioQueue.size()<=0 ) {
                // Reached when a stream is not yet due, a queue is empty, or nothing has been
                // written. Video is due once lastVideoTs plus one frame interval is not past the
                // elapsed time: at 25 fps the interval is 40 ms, so lastVideoTs 1000 waits until
                // 1040 ms. Audio is due 23 ms after lastAudioTs. A due stream is pulled here only
                // when its queue is within 5 of capacity.
                if( lastVideoTs+(1000/setFps(-1)) <= nowMs-streamStartMs &&
                        videoQueue.size()>videoQueueCapacity-5 && hasWritten ) {
                    p = videoQueue.poll();
                } else if( lastAudioTs+23 <= nowMs-streamStartMs &&
                        audioQueue.size()>audioQueueCapacity-5 && hasWritten ) {
                    p = audioQueue.poll();
                } else if(  ( hasWritten == false ) &&
                        (lastAudioTs == -1 && lastVideoTs == -1 ) &&
                        (audioQueue.size() > 1 && videoQueue.size() > 1) ) {
                    // At startup, audio is taken before video whenever both queues hold more than
                    // one packet.
                    if( lastAudioTs == -1 && lastVideoTs == -1 && audioQueue.size() > 1 ) {
                        p = audioQueue.poll();
                    } else if( lastVideoTs == -1 && videoQueue.size() > 1 ) {
                        p = videoQueue.poll();
                    }

                    long lastPts = setLastPts(-1);
                    long lastTimestamp = setLastTimestamp(-1);
                    if( lastPts > 0 && lastTimestamp > 0 && lastTimestamp != lastPts  ) {
                        if (lastTimestamp > lastPts) {
                            //left packet bigger
                            videoAudioTsDiff = (int) (lastTimestamp - lastPts);
                        } else if (lastTimestamp < lastPts) {
                            //right packet bigger
                            audioVideoTsDiff = (int) (lastPts - lastTimestamp);
                        }
                    }
                }
            } else {
                // both queues are due: send audio when the next video packet lies beyond the current audio slot
                int nextVideoTs = videoQueue.peekTimestamp() + ( lastVideoTs >= 0 ? videoAudioTsDiff : 0);
                // Example: with lastAudioTs 2000 the audio slot ends at 2023. A next video
                // timestamp of 2030 sends audio, and 2010 sends video. A negative peeked timestamp
                // also sends audio.
                if( nextVideoTs < 0 || nextVideoTs > lastAudioTs + 23 ) {
                    p = audioQueue.poll();
                } else {
                    p = videoQueue.poll();
                }
            }

            // Congestion control applies only to video packets. buffer_low_thres_size turns the
            // configured delay into 400 ms units: a delay of 2000 gives 5, so an information
            // refresh reporting msTickCount 1200 gives paksTimeDelay 6, which exceeds it.
            if( p != null && p.type > 0) {
                int buffer_low_thres_size = EncoderParams.getDelayTime() / 400;
                // Refreshes the muxer figures at most once per 50 ms instead of on every packet.
                if(lastInfoTimeMs + 50 < nowMs) {
                    RtmpInformation informationV3 = RTMPMuxer.a();
                    lastInfoTimeMs = nowMs;
                    rtmpVideoFrameCount = informationV3.a();
                    msTickCount = informationV3.b();
                    rtmpAudioFrameCount = informationV3.c();
                    if(msTickCount > 1000 && (logEnabled || traceTimestamps )) {
                        Log.w("avcTime", "RtmpDelay time:" + msTickCount);
                    }
                    paksTimeDelay = msTickCount / 200;
                }

                // Recovery requires a type 1 or 2 packet, both queues below three quarters of
                // capacity (75 of 100), fewer than 3 buffered video and 10 audio frames,
                // msTickCount under 200, and paksTimeDelay under half the threshold. The run
                // length is then recorded in DropStats.
                if( qualityReduceState == 1 && ( p.type > 0 && p.type < 3 ) &&
                        msTickCount < 200 && rtmpVideoFrameCount < 3 &&
                        rtmpAudioFrameCount < 10 &&
                        audioQueue.size() < audioQueueCapacity*3/4 &&
                        videoQueue.size() < videoQueueCapacity*3/4 &&
                        paksTimeDelay < buffer_low_thres_size / 2) {
                    // the connection has recovered, stop dropping video frames
                    DropStats.record(false, continue_drop_count);
                    if( traceTimestamps || traceVideo ) Log.d("avcTime", "video continue_drop_count:" + continue_drop_count);
                    qualityReduceState = 0;
                } else if( qualityReduceState == 1 && p.type > 2  ) {
                    // A discarded packet still advances lastVideoTs, with the offset applied, so
                    // video pacing continues as if the frame had been sent.
                    lastVideoTs = p.timestamp+( lastVideoTs >= 0 ? videoAudioTsDiff : 0);
                    continue_drop_count++;
                    p = null;
                } else if(qualityReduceState == 0 && p.type > 2 &&
                         (audioQueue.size() > audioQueueCapacity-20 ||
                         videoQueue.size()>videoQueueCapacity-10 ||
                         paksTimeDelay > buffer_low_thres_size)  ) {
                    // first time drop video frames and then wait adaptive-bitrate instructions.
                    lastVideoTs = p.timestamp+( lastVideoTs >= 0 ? videoAudioTsDiff : 0);
                    DropStats.record(true, 1);
                    p = null;
                    // Dropping starts when the audio queue is within 20 of capacity, the video
                    // queue is within 10, or the delay exceeds the threshold. Type 1 and 2 video
                    // packets are never discarded by this block.
                    qualityReduceState = 1;
                    continue_drop_count = 1;
                }
            }

            // A packet cleared by the drop logic falls through to the else branch, so it is
            // counted neither as bytes nor as a frame.
            if( p != null && isDebugEnabled() && (isSessionActive()==true) &&
                    (isAudioEnabled() == false )) {

                // The first successful pass through this point ends the startup paths above, which
                // require hasWritten to be false.
                if(hasWritten == false ){
                    if( traceTimestamps || traceVideo ) Log.i("avcTime", "rtmp-old write first msTickCount:"+
                            SystemClock.elapsedRealtime() +
                            ";ts_video_diff=" + videoAudioTsDiff+ ";ts_audio_diff="+audioVideoTsDiff);
                    hasWritten = true;
                }
                // The offset is applied only once that stream already has a non-negative last
                // timestamp. For example, a video packet at 3000 with lastVideoTs 0 and
                // videoAudioTsDiff 800 goes out at 3800, while the very first audio packet keeps
                // its raw timestamp.
                int ts = p.timestamp+(p.type == 0 ? ( lastAudioTs >= 0 ? audioVideoTsDiff : 0) :
                        ( lastVideoTs >= 0 ? videoAudioTsDiff : 0 ));

                // Out-of-order timestamps are only logged; the packet is still written.
                if( last_ts != 0 && ts < last_ts &&
                        ( traceTimestamps || traceVideo ) ) {//time back!
                    Log.e("avcTime", "timestamp out of order; latest_ts=" + last_ts +
                            " cur_ts=" +ts+" aSize"+
                            +audioQueue.size() + " vSize"+ videoQueue.size());
                }

                if( p.type == 0) {
                    // write audio frame
                    ret = rtmpMuxer.writeAudio( p.data, 0, p.length, ts );

                    // Bytes are counted only for non-negative results; a negative result also ends
                    // the loop at the next guard check.
                    if( ret >= 0 ) byteStats.addBytes( p.length );
                    if( traceTimestamps ) {
                        Log.v("avcTime", "audio timestamp:" + ts + "VS"+
                                (nowMs-streamStartMs) + ";length:" + p.length + "ret_rtmpMux:" + ret +
                        ",packetQueue.size=" + audioQueue.size());
                    }
                    lastAudioTs = ts;
                    last_ts = lastAudioTs;
                } else if( p.type > 0) {
                    ret = rtmpMuxer.writeVideo( p.data, 0, p.length, ts );
                    // Every video write is recorded in DropStats, flagged when the muxer result is
                    // nonzero.
                    DropStats.record(ret!=0, 1);
                    if( ret >= 0 ) byteStats.addBytes( p.length );
                    // Moving lastVideoTs off -1 after the first successful video write turns on
                    // the video offset and stops the startup paths from pulling video, even when
                    // that packet is not a slice.
                    if( ret >= 0 && lastVideoTs == -1 ) lastVideoTs = 0;
                    if( traceTimestamps || traceVideo ) {
                        Log.d("avcTime", "video timestamp:" + ts + "VS"+
                                (nowMs-streamStartMs) + ";length:" + p.length + "ret_rtmpMux:" + ret +
                                ",packetQueue.size=" + videoQueue.size());
                    }

                    // Only packets whose fifth byte VideoEncoderCore classifies as an IDR or
                    // non-IDR slice advance lastVideoTs, count as a frame and update last_ts.
                    // Other video packets are sent without moving the pacing clock.
                    if(true == VideoEncoderCore.isIdrSlice(p.data[4])
                            ||true == VideoEncoderCore.isNonIdrSlice(p.data[4])  ){
                        lastVideoTs = ts;
                        byteStats.addFrame();
                        last_ts = lastVideoTs;
                    }
                }

                // Logs any muxer write that took more than 100 ms of wall time.
                long sentMs = SystemClock.elapsedRealtime();
                if( traceTimestamps && sentMs > 100 + nowMs )
                    Log.w("avcTime", "rtmp-send timeTickCount:" + (sentMs - nowMs) );
            }
            else if( isDebugEnabled() &&  audioQueue.size() == 0 && videoQueue.size()== 0 ){
                // Reached when nothing was sent and both queues are empty. This block writes
                // nothing to the muxer, and the loop simply retries.
                if( (isSessionActive()==true) && (isAudioEnabled() == false ) ) {
                    int audioQSize = audioQueue.size();
                    int videoQSize = videoQueue.size();
                    if( streamStartMs == 0 && lastAudioTs == -1 ) {
                        boolean bothQueued = audioQSize > 0 && videoQSize > 0;
                        if( !bothQueued && (audioQSize > 0 || videoQSize > 0) && traceTimestamps ) {
                            Log.v("avcTime", "before audioQueue.size=" + audioQueue.size() + "videoQueue.size=" +
                                    videoQueue.size());
                        }
                    }
                }
            }
        }
        // A negative value here is reported by EncodeTask as a sending failure.
        return ret;
    }

    @Override
    public final String getDelayJson() {
        String stats_content="";

        if( rtmpMuxer.isConnected() > 0 && (isSessionActive()==true) &&
                (isAudioEnabled() == false ) && isDebugEnabled()) {
            long nowMs = SystemClock.elapsedRealtime();


            long lastPlayedTsMs = -1;
            long audioLastTimestamp = -1;
            long videoLastTimestamp = -1;
            if( lastAudioTs > 0 ) {
                audioLastTimestamp = lastAudioTs+setLastPts(-1) - audioVideoTsDiff;
            }
            if( lastVideoTs > 0 ) {
                videoLastTimestamp = lastVideoTs+setLastTimestamp(-1) - videoAudioTsDiff;
            }

            // The later of the two last timestamps is used, and audio is used whenever no video
            // has been sent.
            if( lastAudioTs > lastVideoTs  || lastVideoTs == -1) {
                lastPlayedTsMs = audioLastTimestamp;
            } else {
                lastPlayedTsMs = videoLastTimestamp;
            }

            long timeDelayCodec = 0;
            // Stays 0 until at least one packet has been sent.
            if( lastPlayedTsMs > 0 ) {
                timeDelayCodec = nowMs - lastPlayedTsMs;
            }

            RtmpInformation informationV3 = RTMPMuxer.a();
            long msTickCount =  informationV3.b();
            stats_content = "{\"" +
                    "VFramesRtmpBuffer" + "\":" + informationV3.a() + "," +
                    "\"" + "AFramesRtmpBuffer" + "\":" + informationV3.c() + "," +
                    "\"" + "TimeDelayRtmp" + "\":" + msTickCount + "," +
                    "\"" + "TimeDelayCodec" + "\":" + timeDelayCodec + "}";

        } else {
            stats_content = "{\"" +
                    "VFramesRtmpBuffer" + "\":0,\"" +
                    "AFramesRtmpBuffer" + "\":0,\"" +
                    "TimeDelayRtmp" + "\":0,\"" +
                    "TimeDelayCodec" + "\":0}";

        }

        return stats_content;
    }

    @Override
    public final long getOutputKbits() {
        return  byteStats.getKbits();
    }

    @Override
    public final long getFrameCount() {
        return byteStats.getFrameCount();
    }

    @Override
    public final String getBitrate() {
        if (rtmpMuxer.isConnected() > 0 && (isSessionActive()==true) &&
                (isAudioEnabled() == false ) && isDebugEnabled()) {
            String avgBps;
            RtmpInformation informationV3 = RTMPMuxer.a();
            avgBps = informationV3.f();
            return avgBps;
        } else {
            return "0 K/S";
        }
    }

    @Override
    public final boolean notifyError(int what, int extra, String logText) {
        if ( errorListener != null) {
            return errorListener.onError( 110,
                    what, extra, logText );
        } else {
            return false;
        }
    }

    @Override
    public final boolean isTagEnabled(int what, String logText) {
        if ( eventListener != null) {
            return eventListener.onEvent( 130,
                    what, logText );
        } else {
            return false;
        }
    }

    @Override
    public final void addErrorListener(RecorderLimits.ErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public final void addEventListener(RecorderLimits.EventListener listener) {
        // Likewise keeps only the latest event listener.
        eventListener = listener;
    }

    /**
     * The static sampling state is shared by every instance and survives between sessions.
     * startRecord and EncodeTask reset lastSampleTimeMs and streamSeconds, but lastKbits,
     * lastSentCount and lastInfoTimeMs are never reset.
     */
    private static long lastSampleTimeMs = 0;
    private static long lastInfoTimeMs = 0;
    private static long lastKbits = 0;
    private static volatile float currentFrameRate = 0f;
    private static long lastSentCount = 0;
    private int videoAudioTsDiff=0, audioVideoTsDiff=0;
    private static long accumulatedKbits = 0;
    /**
     * -1 means waiting for the connection, values of 0 and above count streamed seconds in
     * 5-second steps, and -101 marks a stopped stream, which makes statsTask stop rescheduling.
     */
    private static volatile long streamSeconds = 0;
    private static long lastReportSeconds = 0;
    private static int maxReportPeriod4Bitrate = 5;
    private static int reportPeriodGap = 30;
    /**
     * Six samples of 5 seconds form a window of about 30 seconds for the averages.
     */
    private static int samplesCount = 30 / maxReportPeriod4Bitrate;
    /**
     * -1 means no packet of that stream has been sent in this session.
     */
    private volatile int lastAudioTs = -1, lastVideoTs = -1;

    private static LinkedList<Long> bitrates = new LinkedList<Long>();
    private static LinkedList<Float> fps = new LinkedList<Float>();
    private long firstWriteMs = 0;
    private volatile boolean firstAudioReceived = false;
    Boolean permissionWarned = false;

    AacEncoder audioEncoder;
    private long streamStartMs = 0;
    private Thread encodeThread = null;
    int audioQueueCapacity = 100;
    int videoQueueCapacity = 100;
    private PacketQueue audioQueue, videoQueue;
    private RTMPMuxer rtmpMuxer = new RTMPMuxer();
    private BitrateCounter byteStats = new BitrateCounter();
    static int lastResult;
    private static boolean streamLogEnabled =false;
    /**
     * When false, onData replaces every buffer with zeros before encoding.
     */
    private volatile boolean muted =true;
    private volatile long sampleCount = 0;
    private static boolean traceVideo = false;
    private static boolean logEnabled = false;
    private static boolean traceTimestamps = false;

    /**
     * Frames counted since the previous call divided by the elapsed time. For example, 125 new
     * frames over 5000 ms give 25 fps. If the counter fell below the last reading, as after
     * byteStats.reset(), the whole count is used. The caller keeps nowMs at least 300 ms past
     * lastSampleTimeMs, which rules out a zero divisor.
     */
    private float calFrameRate(long lastSampleTimeMs, long nowMs) {
        long frameCount = 0, frameCountIncat = 0;
        float fps = 0f;

        if( (isSessionActive()==true) &&
                (isAudioEnabled() == false )) {
            frameCount = byteStats.getFrameCount();
        }

        frameCountIncat = frameCount;
        if( frameCount >= lastSentCount ) frameCountIncat = (frameCount-lastSentCount);
        fps = 1000.0f * (float) (frameCountIncat) /(nowMs - lastSampleTimeMs);
        lastSentCount = frameCount;

        return fps;
    }

    /**
     * Same scheme for kilobits. Going from 2000 to 2500 over 5000 ms gives 1000 * 500 / 5000 = 100
     * kbps, and the increase is also added to accumulatedKbits.
     */
    private long calBitrate(long lastSampleTimeMs, long nowMs) {
        long currentKbits = 0;
        long kbps = 0;

        if( (isSessionActive()==true) &&
                (isAudioEnabled() == false ) ) {
            currentKbits = byteStats.getKbits();
        }

        long kbitsIncat = currentKbits;
        if( currentKbits >= lastKbits ) kbitsIncat = (currentKbits-lastKbits);
        kbps = 1000 * kbitsIncat / (nowMs - lastSampleTimeMs);
        accumulatedKbits += kbitsIncat;
        lastKbits = currentKbits;

        return kbps;
    }

    public Streamer() {
        super();
        // The no-argument Handler binds to the looper of the constructing thread, so statsTask
        // runs on that thread.
        handler = new Handler();
        statsTask = new Runnable() {
            @Override
            public final void run() {
                try{
                    // Rescheduling comes first, so the early return and the exception handler
                    // below do not stop the 5-second ticks. Once streamSeconds is -101, neither
                    // branch reposts and the task ends.
                    if (streamSeconds >= 0) {
                        if (streamSeconds <= 0) {
                            lastReportSeconds = 0;
                        }
                        streamSeconds += maxReportPeriod4Bitrate;
                        handler.postDelayed(this, maxReportPeriod4Bitrate * 1000);
                    } else if (streamSeconds == -1) {
                        // not streaming yet, check again shortly.
                        handler.postDelayed(this, maxReportPeriod4Bitrate * 100);
                    }
                    long nowMs = SystemClock.elapsedRealtime();
                    if (lastSampleTimeMs == 0) {
                        lastSampleTimeMs = nowMs;
                    }
                    // Sampling starts only after streamSeconds passes 5, which means at least two
                    // ticks, and when more than 300 ms have passed since the last sample.
                    if (streamSeconds > maxReportPeriod4Bitrate && nowMs > lastSampleTimeMs + 300) { //skip the first seconds & 0.3s
                        currentFrameRate = calFrameRate(lastSampleTimeMs, nowMs);
                        float frameRate = currentFrameRate;
                        // the sampled rate is capped at one frame above the configured fps
                        fps.addLast(frameRate > setFps(-1) + 1 ? (float) (setFps(-1) + 1) : frameRate);
                        long bitrate = calBitrate(lastSampleTimeMs, nowMs);
                        int recoreSize = 16;
                        // Converts to bits and subtracts a fixed 16 * 1024. For example, 100 kbps
                        // gives 102400 - 16384 = 86016. Results of 1 or less are clamped to 1.
                        bitrate = 1024 * bitrate - recoreSize * 1024;
                        if (bitrate <= 1) bitrate = 1;
                        bitrates.addLast(bitrate);

                        lastSampleTimeMs = nowMs;

                        // Keeps only the newest samplesCount entries, so the averages cover a
                        // sliding window.
                        if (fps.size() > samplesCount) fps.removeFirst();
                        if (bitrates.size() > samplesCount) bitrates.removeFirst();

                        // Reports at most once per 30 seconds after the previous report, and only
                        // with a full window. For example, with lastReportSeconds 0 the first
                        // chance is when streamSeconds reaches 35.
                        if (streamSeconds > reportPeriodGap + lastReportSeconds &&
                                fps.size() >= samplesCount && bitrates.size() >= samplesCount) {
                            Iterator<Long> bps = bitrates.iterator();
                            long totalbps = 0;
                            while (bps.hasNext()) {
                                Long value = bps.next();
                                totalbps += value;
                            }

                            Iterator<Float> fpsIterator = fps.iterator();
                            float totalVideoFrames = 0;
                            while (fpsIterator.hasNext()) {
                                Float value = fpsIterator.next();
                                totalVideoFrames += value;
                            }
                            long avgBps = totalbps / samplesCount;
                            float avgFps = totalVideoFrames / samplesCount;

                            // Event 150 takes precedence. Its return skips the 151 check, and both
                            // thresholds come from the inherited fields videoBitrate, smoothing,
                            // maxBufferSize and sharpness.
                            if (avgBps < videoBitrate && avgFps < smoothing
                                    && isDebugEnabled()) {
                                lastReportSeconds = streamSeconds;
                                isTagEnabled(150, "{\"" + "avBitRate" + "\":" + avgBps +
                                        "," + "\"" + "videoFrameRate" + "\":" + avgFps + "}");
                                return;
                            }

                            if (avgBps < maxBufferSize && avgFps < sharpness
                                    && isDebugEnabled()) {
                                lastReportSeconds = streamSeconds;
                                isTagEnabled(151, "{\"" + "avBitRate" + "\":" + avgBps +
                                        "," + "\"" + "videoFrameRate" + "\":" + avgFps + "}");
                            }
                        }
                    }
                }catch(Exception e){
                    // Exceptions are only logged; because the next run was posted first, sampling
                    // continues.
                    Log.e("Streamer", e.toString());
                }
            }
        };
    }


    @Override
    public final void startRecord(String url, PacketQueue videoQueue) {
        if( (isSessionActive()==true) && (isAudioEnabled() == false)
                ) {
            Log.e("Streamer", "startRecord Again,but streaming run seconds:" + streamSeconds);
            return;
        }

        streamSeconds = -1;
        lastSampleTimeMs= -1;
        handler.postDelayed(statsTask, maxReportPeriod4Bitrate * 1000);
        ConfigLoader.getEngine();
        traceVideo=RecorderConfig.isCategoryEnabled("video");
        ConfigLoader.getEngine();
        traceTimestamps=RecorderConfig.isCategoryEnabled("timestamp");
        ConfigLoader.getEngine();
        logEnabled=RecorderConfig.isCategoryEnabled("stream");
        streamLogEnabled = logEnabled;
        sessionActive = true;
        setDebugEnabled(false);
        if (logEnabled) Log.i("Streamer","set Video Params:width="+getWidth()+" heigth="+
                getHeight()+" frameRate="+setFps(-1)+"rotate="+setRotation(-1)+" ");
        if( (isSessionActive()==true) ) {
            audioEncoder = new AacEncoder();
            streamStartMs = 0;

            firstAudioReceived = false;
            lastVideoTs = -1;
            lastAudioTs = -1;
            videoAudioTsDiff=0;
            audioVideoTsDiff=0;
            byteStats.reset();
            setLastTimestamp(0);
            setLastPts(0);

            int pkts_v = getCacheLevel();
            // Audio capacity is the cache level plus 5, multiplied by 44100 / 1024 packets per
            // second. For example, a level of 3 gives 8 * 44100 / 1024 = 344. Video capacity is
            // the level multiplied by the frame rate, so 3 * 25 = 75.
            audioQueueCapacity = (int)((pkts_v + 5)*44100L/1024L);
            videoQueueCapacity = pkts_v * setFps(-1);
            audioQueue = new PacketQueue(audioQueueCapacity);
            // The video queue belongs to the caller, while the audio queue is created here and
            // filled by audioCallback.
            this.videoQueue = videoQueue;
            Streamer.EncodeTask encodeTask = new Streamer.EncodeTask(url);
            encodeThread = new Thread (encodeTask);
            encodeThread.setName("encoding_stream");
            // A non-daemon thread keeps the process alive until sendLoop returns.
            encodeThread.setDaemon( false );
            encodeThread.start();
        }
    }

    private AudioCallbacks.DataListener audioCallback = new AudioCallbacks.DataListener() {
        @Override
        public final void onData(byte[] data, int audioRecordingError) {
            if ((isSessionActive()==true) && (isAudioEnabled()==false) && isDebugEnabled()) {

                long nowMs = SystemClock.elapsedRealtime();
                if (firstAudioReceived == false) {
                    firstAudioReceived = true;
                }
                if (audioRecordingError < 0) {
                    if(!permissionWarned) {
                        notifyError(114, audioRecordingError,
                                "need audio record permission");
                        permissionWarned = true;
                    }
                    // If we aren't able to read to microphone, save silence to the output
                    Arrays.fill(data, (byte) 0);
                }
                if( !muted ) {
                    Arrays.fill(data, (byte) 0);
                }
                audioEncoder.encode(data, data.length, audioQueue);
                sampleCount++;
            }
        }
    };

    /**
     * Runs on encodeThread. It connects, marks the stream live, runs sendLoop, then clears the
     * live flags and reports how the stream ended.
     */
    final class EncodeTask implements Runnable {
        String url;
        int result, stream_close_result;
        public EncodeTask(String url) {
            this.url = url;
            result = 0;
            stream_close_result = 0;
        }

        @Override
        public final void run() {
            try{
                RecorderConfig.audioEnabled = false;
                // Any url that neither starts with an rtmp or udp scheme nor ends in a listed file
                // extension falls back to this fixed path.
                String path="rtmp://203.0.113.146/live/stream999";

                if( url.startsWith("rtmp://") || url.startsWith("udp://") ){
                    path = url;
                } else if( url.endsWith(".ts") || url.endsWith(".mp4") || url.endsWith(".flv")
                        || url.endsWith(".h264") || url.endsWith(".aac")
                        ) {
                    // Bare file names with a listed extension are placed under the public DCIM
                    // directory.
                    path = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM) + "/" + url;
                }
                if( (isSessionActive()==true) ) {

                    result = rtmpMuxer.open(path, 0);

                    // JSON media description with codec names, dimensions and frame rate, passed
                    // to the muxer along with the audio parameters.
                    String mediaInfo = "{" + "\"" + "vedio" + "\":\"" + "H264" + "\"" +
                            ",\"" + "height" + "\":" + getWidth() + ", \"" + "width" + "\":" + getHeight() +
                            ", \"" + "frame" + "\":" + setFps(-1) + ", \"" + "audio" + "\":\"" + "AAC" + "\" }";
                    result = rtmpMuxer.a(EncoderParams.sampleRate,
                            EncoderParams.channels, EncoderParams.bitrate, mediaInfo);
                    // Muxer logging is enabled by passing 1 when the "rtmp" category is on, and -1
                    // otherwise.
                    RTMPMuxer.a( isCategoryEnabled("rtmp") ?  1 : -1);
                    if (result < 0) {
                        Log.w("Streamer", "init streamer-JNI error-Code:" + result + "maybe URL can't reach");
                    }
                }

                if( (isSessionActive()==true) && result >= 0) {
                    streamStartMs = SystemClock.elapsedRealtime();
                    // Setting the debug flag releases the sendLoop guard and the audio callback.
                    setDebugEnabled(true);
                    if( logEnabled ) Log.w("avcTime", "rtmp0 write first msTickCount:"+
                            streamStartMs);
                }

                if( (isSessionActive()==true) && result >= 0 ) {
                    isTagEnabled( 131, "");
                    // The sending thread runs at audio priority.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                    if( logEnabled == true ) Log.i("Streamer", "start encode Thread Name: " + Thread.currentThread().getName()+
                                    " out_addr:" + url);
                    // Setting streamSeconds to 0 moves statsTask from 0.5-second polling to
                    // counting seconds.
                    streamSeconds = 0;
                    lastSampleTimeMs = 0;
                    stream_close_result = sendLoop(videoQueue, audioQueue, rtmpMuxer);
                }
                // Restoring audioEnabled marks the stream as no longer live, and removing
                // statsTask stops the sampling.
                RecorderConfig.audioEnabled = true;
                handler.removeCallbacks(statsTask);
                if (result < 0) {
                    notifyError(111,
                            result, "failed to connect stream server");
                }
                if (stream_close_result < 0) {
                    notifyError(112,
                            stream_close_result, "failed at sending media data to stream server");
                }

                // Event 132 is sent only when both the connection and the sending loop ended
                // without a negative result.
                if (result >= 0 && stream_close_result >= 0) {
                    isTagEnabled( 132, "");
                }
                Log.w("Streamer", "finish encode Thread Name:" + Thread.currentThread().getName()+
                        ",encoding ErrorCode:"+ stream_close_result);
            }
            catch (final Exception e)
            {
                // Restores the flag on failure so that isAudioEnabled() again reports the stream
                // as not running.
                RecorderConfig.audioEnabled = true;
                Log.e("Streamer", "interrupt: encoding Thread, ERROR: " + e.getMessage() );
            }
        }
    }

    @Override
    public final boolean needsReconnect() {
        return isSessionActive() && rtmpMuxer.isConnected() <= 0;
    }

    @Override
    public final long getSampleCount() {
        return sampleCount;
    }

    @Override
    public final AudioCallbacks.DataListener getAudioCallback() {
        return audioCallback;
    }

    @Override
    public final int getErrorCode() {
        streamSeconds = -101;
        int needIgnoreErrCodes = 0;
        if( (isSessionActive()==true)) {
            lastResult = 0;
            if (sessionActive) {
                sessionActive = false;
                audioEncoder.release();
                if (streamLogEnabled) Log.d("Streamer", "13rtmp_close() == " + lastResult);
                lastResult = rtmpMuxer.close();

                if (lastResult == 0) {
                    setDebugEnabled(false);
                }

                if (lastResult != 0) {
                    Log.w("Streamer", "14rtmp_close() == " + lastResult);
                }
                isTagEnabled(133, ""); // live stream is over.
            }

            int closeResult = lastResult;
            if (isAudioEnabled() == false) {
                needIgnoreErrCodes = 1;
            }
            // Combines the two conditions with a bitwise OR. Close 0 with the thread still running
            // gives 1, and close -5 gives 1 | -5 = -5.
            needIgnoreErrCodes |= closeResult;
            if (needIgnoreErrCodes != 0) {
                Log.w("Streamer", "mStreamer.stop Failed; stop()=" + closeResult +
                        "; isStoped()=" + (isAudioEnabled() ? "true" : "false"));
            }
        }
        return needIgnoreErrCodes ;

    }
}
