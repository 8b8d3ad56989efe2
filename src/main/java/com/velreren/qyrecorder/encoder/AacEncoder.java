/*
 * Encodes 16-bit PCM to AAC-LC with a MediaCodec encoder and pushes each encoded frame onto a
 * PacketQueue as an AudioPacket of type 0. The codec is created and started in the constructor,
 * encode feeds input in chunks and drains output after each chunk, and release stops it.
 * Timestamps come from the count of samples fed, not from the clock. The clock is read once, on
 * the first encode, and stored in RecorderConfig as the audio base.
 */
package com.velreren.qyrecorder.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import com.velreren.qyrecorder.ConfigLoader;
import com.velreren.qyrecorder.EncoderParams;
import com.velreren.qyrecorder.buffer.AudioPacket;
import com.velreren.qyrecorder.buffer.PacketQueue;
import com.velreren.qyrecorder.stats.RecorderConfig;

import java.nio.ByteBuffer;

/**
 * AAC-LC encoder on MediaCodec: PCM 16-bit in, one audio packet (type 0) per AAC frame out. Packet
 * timestamps are ms of audio since the first encode, whose elapsed-realtime instant is the audio
 * base (RecorderConfig.setLastPts).
 */
public final class AacEncoder {
    private static final String MIME = "audio/mp4a-latm";
    /**
     * One AAC frame is 1024 samples per channel at 2 bytes each, e.g. 4096 bytes for stereo. It
     * also caps the size of each input chunk.
     */
    private final int frameBytes = 1024 * 2 * EncoderParams.channels;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private long samples = 0;
    private boolean started = false;

    public AacEncoder() {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME, EncoderParams.sampleRate, EncoderParams.channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, EncoderParams.bitrate);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameBytes);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            Log.e("AacEncoder", "create AAC encoder failed: " + e);
            // With codec null, encode and release do nothing, so a failed create shows only
            // through the error reported here.
            codec = null;
            ConfigLoader.getEngine().notifyError(116, 1, "create audio encoder failed");
        }
    }

    public synchronized void encode(byte[] pcm, int len, PacketQueue queue) {
        if (codec == null) {
            return;
        }
        if (!started) {
            started = true;
            RecorderConfig.setLastPts(SystemClock.elapsedRealtime());
        }
        try {
            for (int off = 0; off < len; ) {
                // Waits up to 10 ms for an input buffer. If none is free, draining output may free
                // one, so one more try follows before the rest of this call's PCM is dropped.
                int index = codec.dequeueInputBuffer(10000);
                if (index < 0) {
                    drain(queue);
                    index = codec.dequeueInputBuffer(10000);
                }
                if (index < 0) {
                    Log.w("AacEncoder", "no input buffer, " + (len - off) + " bytes dropped");
                    break;
                }
                ByteBuffer in = codec.getInputBuffer(index);
                in.clear();
                // The chunk is the smallest of one frame, the space left in the buffer and the
                // input still to feed.
                int n = Math.min(Math.min(frameBytes, in.remaining()), len - off);
                in.put(pcm, off, n);
                // The time is the sample count so far, in microseconds. At 44100 Hz, after 44100
                // samples it is 1,000,000, which drain turns into timestamp 1000.
                codec.queueInputBuffer(index, 0, n, samples * 1000000L / EncoderParams.sampleRate, 0);
                // Bytes divided by bytes per sample frame: 4096 bytes of stereo add 1024 samples.
                samples += n / (2 * EncoderParams.channels);
                off += n;
                drain(queue);
            }
        } catch (Exception e) {
            // An exception ends this call; the samples already fed keep their count.
            Log.e("AacEncoder", "encode failed: " + e);
        }
    }

    private void drain(PacketQueue queue) {
        int index;
        // Timeout 0 makes the loop non-blocking; it ends as soon as no output is ready.
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index < 0) {
                continue; // output format or buffers changed
            }
            // The codec-specific data is not sent: the muxer builds the AAC header from the audio
            // parameters it was opened with.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                ByteBuffer out = codec.getOutputBuffer(index);
                AudioPacket packet = new AudioPacket();
                packet.type = 0;
                packet.timestamp = (int) (info.presentationTimeUs / 1000);
                packet.length = info.size;
                // Copied out because the buffer goes back to the codec just below.
                packet.data = new byte[info.size];
                out.position(info.offset);
                out.get(packet.data, 0, info.size);
                queue.enqueue(packet);
            }
            codec.releaseOutputBuffer(index, false);
        }
    }

    public synchronized void release() {
        if (codec == null) {
            return;
        }
        try {
            // A failing stop is only logged; the codec is still released and cleared.
            codec.stop();
        } catch (Exception e) {
            Log.w("AacEncoder", "stop failed: " + e);
        }
        codec.release();
        codec = null;
    }
}
