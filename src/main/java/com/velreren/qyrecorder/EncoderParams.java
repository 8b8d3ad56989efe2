/*
 * Holds process-wide audio and streaming settings as static fields and prebuilt JSON strings.
 * setBufferSize turns a byte size into a block count, an audio frame count, a buffer time and a
 * rebuilt BI JSON string, and getChunkCount then reads that block count.
 */
package com.velreren.qyrecorder;

public class EncoderParams {

    /** AAC stream parameters: AudioRecorderThread records 44100 Hz mono. */
    public static int sampleRate = 44100;
    public static int channels = 1;
    public static int bitrate = 64000;

    public static int  getDelayTime() {
        return delayTime;
    }

    public  static int getChunkCount(boolean isPublish) {
        // Publishing uses the block count as is; otherwise seven extra blocks are added, the same
        // amount setBufferSize adds for the audio frame count.
        return isPublish ? blockCount : (blockCount+7);
    }

    public static void setBufferSize(int size) {
        // Rounds up to whole 1024-byte blocks: 5000 bytes gives 5 blocks, 12 audio frames and a
        // buffer time of 5120000/44100 = 116, plus 200, so 316.
        blockCount = size / 1024;
        blockCount += (size % 1024) > 0 ? 1 : 0;
        audioFrames = blockCount + 7;
        bufferTime  = (int)((1000L * (blockCount * 1024)) / 44100) + 200;
        biConfig     = "{\"BI_buffer_time\":"+ bufferTime +", \"BI_video_frames\":" + 4 + ", \"BI_audio_frames\":"+ audioFrames +",\"BI_notify_frequency\":" + notifyFrequency + ",\"discard_packet_type\": " + 1 + "}";
    }

    public static int getNotifyFrequency() {
        return notifyFrequency;
    }

    private static int notifyFrequency = 600;
    private static int delayTime = 8000;
    private static int audioFrames = 7;
    private static int bufferTime  = 200;
    private static String codeVersion = "1.0.1.98";
    private static volatile int blockCount = 4;
    public static String transportConfig = "{\"chunk_size\":4096, \"delay_time\":"+delayTime+", \"send_timeout\":10, \"recv_timeout\":10,\"push_status_frequency\": 1000,\"tcp_buffer_size\":65536}";
    public static String versionInfo = "{\"codeversion\":\""+codeVersion+"\",\"appversion\":\""+"7.11"+"\"}";
    /**
     * Built at class initialization from the defaults; only setBufferSize rebuilds it.
     */
    public static String biConfig = "{\"BI_buffer_time\":"+ bufferTime +", \"BI_video_frames\":" + 4 + ", \"BI_audio_frames\":"+ audioFrames +",\"BI_notify_frequency\":" + notifyFrequency + ",\"discard_packet_type\": " + 1 + "}";
}
