package com.velreren.qyrecorder.buffer;

/**
 * Carries audio and video alike; PacketQueue counts the default type -1 as neither.
 */
public final class AudioPacket {
    public int timestamp = 0;
    public int type = -1;
    public int length = 0;
    public byte[] data = null;
}
