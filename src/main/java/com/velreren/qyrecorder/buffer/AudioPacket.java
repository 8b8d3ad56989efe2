package com.velreren.qyrecorder.buffer;

/**
 * Carries audio and video alike; PacketQueue counts the default mediaType -1 as neither.
 */
public final class AudioPacket {
    public int timestamp = 0;
    public int mediaType = -1;
    public int length = 0;
    public byte[] data = null;
}
