/*
 * Drives the recorder's streaming path under Robolectric and watches it through the codes the
 * engine reports, collected as "class/code" strings. A shadow microphone source makes a 440 Hz
 * tone and moves the shadow clock by the audio time read. The RTMPMuxer's counters show what
 * reached the stream. The tests check streaming start, a refused URL, a failing microphone, a
 * snapshot, and the dropping of video frames from a nearly full queue. Waits are polling loops of
 * short sleeps capped at about 10 seconds, so a missing report fails the test rather than hanging
 * it.
 */
package com.velreren.qyrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.velreren.qyrecorder.audio.AudioRecorderThread;
import com.velreren.qyrecorder.buffer.AudioPacket;
import com.velreren.qyrecorder.buffer.PacketQueue;
import com.velreren.qyrecorder.stats.RecorderConfig;

import net.butterflytv.rtmp_client.RTMPMuxer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RecorderStreamTest {
    /**
     * A copy-on-write list, because the engine's listener threads add to it while the test thread
     * scans it with contains.
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();

    /** The microphone: a 440 Hz tone, delivered in real time (the clock moves by what was read). */
    private static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
        // The counter carries over between reads and between tests, so the tone stays continuous
        // across buffers.
        private long sample = 0;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Writes 16-bit little-endian PCM, low byte first, two bytes per sample. If size is
            // odd, the last byte is left unwritten.
            for (int i = 0; i + 1 < size; i += 2, sample++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
                data[offset + i] = (byte) v;
                data[offset + i + 1] = (byte) (v >> 8);
            }
            // Advances the clock by the length of the audio just read. For example, 4096 bytes is
            // 2048 samples, and 2048 * 1000000000 / 44100 gives 46439909 ns (about 46.4 ms); size
            // / 2 is computed in int before the long multiply.
            ShadowSystemClock.advanceBy(Duration.ofNanos(size / 2 * 1000000000L / 44100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupted read reports AudioRecord.ERROR instead of the byte count.
                return AudioRecord.ERROR;
            }
            return size;
        }
    };

    private static Camera.CameraInfo camera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** Records what the recorder reports to its listeners, as "class/code". */
    private RecorderConfig listen() {
        // The engine is one shared instance, so each call to listen adds another pair of listeners
        // to it.
        RecorderConfig engine = ConfigLoader.getInstance();
        engine.addErrorListener(new RecorderLimits.ErrorListener() {
            @Override
            public boolean onError(int errorClass, int code, int extra, String info) {
                return reports.add(errorClass + "/" + code);
            }
        });
        engine.addEventListener(new RecorderLimits.EventListener() {
            @Override
            public boolean onEvent(int eventClass, int code, String info) {
                return reports.add(eventClass + "/" + code);
            }
        });
        return engine;
    }

    private void await(String report) throws InterruptedException {
        // Checks at most 1000 times, 10 ms apart, about 10 seconds in all; the failure message
        // prints every report seen.
        for (int i = 0; i < 1000 && !reports.contains(report); i++) {
            Thread.sleep(10);
        }
        assertTrue(report + " not reported: " + reports, reports.contains(report));
    }

    @Test
    public void recordedAudioReachesTheMuxerAsEncodedFramesAndASnapshotIsSaved() throws Exception {
        // Two cameras, back at 90° and front at 270°, are registered before the activity and
        // display are built.
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        ShadowAudioRecord.setSource(MICROPHONE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GLSurfaceView view = new GLSurfaceView(activity);
        activity.setContentView(view);
        RecorderConfig engine = listen();

        DisplayController display = DisplayFactory.create(activity, view);
        display.resumePreview();
        assertEquals(0, display.startRecord("rtmp://127.0.0.1/live/test"));
        await("130/131");
        // Waits until at least 20 audio frames have gone out, for up to about 10 seconds, before
        // the muxer's fields are checked.
        for (int i = 0; i < 1000 && RTMPMuxer.current().audioFrames < 20; i++) {
            Thread.sleep(10);
        }
        RTMPMuxer muxer = RTMPMuxer.current();
        assertEquals("rtmp://127.0.0.1/live/test", muxer.url);
        assertTrue("audio frames sent: " + muxer.audioFrames, muxer.audioFrames >= 20);
        assertTrue(engine.isStreaming());

        display.stopRecord();
        await("130/133");
        assertEquals(0, muxer.isConnected());

        File snapshot = new File(activity.getCacheDir(), "snapshot.jpg");
        display.takeSnapshot(snapshot);
        // Each pass also idles the main looper, because in Robolectric work posted there only runs
        // when the looper is idled.
        for (int i = 0; i < 1000 && !reports.contains("130/140"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("snapshot not reported: " + reports, reports.contains("130/140"));
        assertTrue(snapshot.length() > 0);
        display.pausePreview();
        display.release();
    }

    @Test
    public void aStreamUrlTheServerRefusesIsReportedAsError111AndAnotherUrlThenStreams() throws Exception {
        RecorderConfig engine = listen();
        // The URL has an empty host. The engine must report 110/111, end up interrupted and never
        // report 130/131. The same engine is then started again with a valid URL.
        engine.startRecord("rtmp:///live/test", new PacketQueue(10));
        await("110/111");
        assertTrue(engine.isInterrupted());
        assertTrue(!reports.contains("130/131"));

        engine.startRecord("rtmp://127.0.0.1/live/test", new PacketQueue(10));
        await("130/131");
        engine.getErrorCode();
        await("130/133");
    }

    @Test
    public void aMicrophoneThatRefusesToReadIsReportedAsError114() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        RecorderConfig engine = listen();
        engine.startRecord("rtmp://127.0.0.1/live/test", new PacketQueue(10));
        await("130/131");
        // A recorder thread is wired to the engine by hand. Its source always returns
        // ERROR_INVALID_OPERATION, which should come back as 110/114.
        AudioRecorderThread microphone = new AudioRecorderThread();
        microphone.setListener(engine.getAudioCallback());
        microphone.start();
        await("110/114");
        microphone.stopRecording();
        // The test waits for the thread to end, up to 5 seconds, before stopping the engine.
        microphone.join(5000);
        engine.getErrorCode();
        await("130/133");
    }

    /**
     * The frame type is carried in the packet's type field. The payload is a four-byte 0,0,0,1
     * prefix followed by one byte chosen by whether the type is 3.
     */
    private static AudioPacket video(int type, int timestamp) {
        AudioPacket p = new AudioPacket();
        p.type = type;
        p.timestamp = timestamp;
        p.data = new byte[]{0, 0, 0, 1, (byte) (type == 3 ? 0x41 : 0x65)};
        p.length = p.data.length;
        return p;
    }

    /**
     * A video queue near its capacity makes the sender drop frames until it gets below: droppable
     * frames (type 3) go, key frames are still sent.
     */
    @Test
    public void underBackPressureOnlyDroppableVideoFramesAreDropped() throws Exception {
        RecorderConfig engine = listen();
        // The queue is sized from the product of getCacheLevel() and the value setFps(-1) returns,
        // so the queue starts exactly full.
        int capacity = RecorderConfig.getCacheLevel() * RecorderConfig.setFps(-1);
        PacketQueue videoQueue = new PacketQueue(capacity);
        // key, droppable, key, droppable, then the rest of a full queue
        videoQueue.enqueue(video(2, 0));
        videoQueue.enqueue(video(3, 33));
        videoQueue.enqueue(video(2, 66));
        videoQueue.enqueue(video(3, 99));
        // With the four frames above, this loop brings the queue to exactly capacity frames,
        // timestamped 33 ms apart.
        for (int i = 4; i < capacity; i++) {
            videoQueue.enqueue(video(3, 33 * i));
        }
        engine.startRecord("rtmp://127.0.0.1/live/test", videoQueue);
        await("130/131");
        // The sender takes a frame while the queue holds more than capacity - 5, one per frame time.
        for (int i = 0; i < 1000 && videoQueue.size() > capacity - 5; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(40));
            Thread.sleep(5);
        }
        RTMPMuxer muxer = RTMPMuxer.current();
        for (int i = 0; i < 100 && muxer.videoFrames < 2; i++) {
            Thread.sleep(10);
        }
        engine.getErrorCode();
        await("130/133");
        // Exactly five frames leave the queue: key, droppable, key, droppable, droppable. For
        // example, with a capacity of 30 the queue goes from 30 to 25, and only the two key frames
        // reach the muxer.
        assertEquals(capacity - 5, videoQueue.size());
        assertEquals("key frames sent, droppable ones dropped", 2, muxer.videoFrames);
    }
}
