/*
 * Running totals of frames and bytes, cleared by reset; every method locks the instance.
 */
package com.velreren.qyrecorder.stats;

/**
 * 比特率统计器
 */
public final class BitrateCounter {

    /**
     * 帧数
     */
    private volatile long frameCount;

    /**
     * 字节数
     */
    private volatile long byteCount;

    /**
     * 核心构造函数
     */
    public BitrateCounter() {
        reset();
    }

    /**
     * 重置
     */
    public final synchronized void reset() {
        frameCount = 0L;
        byteCount = 0L;
    }

    /**
     * 增加字节数
     */
    public final synchronized void addBytes(final int bytes) {
        byteCount += bytes;
    }

    /**
     * 获取 Kbps
     */
    public final synchronized long getKbits() {
        // Converts bytes to bits, then divides by 1024 rounding down: 1280 bytes give 10240 bits,
        // hence 10. The result is the total since reset, not a per-second rate.
        return byteCount * 8L >> 10;
    }

    /**
     * 获取帧数
     */
    public final synchronized long getFrameCount() {
        return frameCount;
    }

    /**
     * 增加帧数（+1）
     */
    public final synchronized void addFrame() {
        ++frameCount;
    }
}
