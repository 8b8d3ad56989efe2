/*
 * Buffers media packets in a bounded, non-blocking FIFO. It counts how many audio and video
 * packets it holds, and it keeps the highest timestamp of any video packet that entered an empty
 * queue. Producers call enqueue or enqueueCopy, consumers call poll, and peekTimestamp lets a
 * reader see the next timestamp even after the queue drains. The timestamp lock is static, so
 * every instance shares it.
 */
package com.velreren.qyrecorder.buffer;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bounded FIFO of media packets. A type above 0 counts as video, 0 as audio, and a negative
 * one as neither.
 */
public final class PacketQueue{

    public final AudioPacket poll()
    {
        // Returns null instead of blocking when there is nothing to take.
        if(queue.isEmpty()){
            return null;
        }

        AudioPacket audioPacket = queue.poll();

        adjustCount(audioPacket.type, -1);

        return audioPacket;
    }

    /**
     * Synchronized so that producer and consumer updates to the counters don't interleave;
     * negative types change neither counter.
     */
    private synchronized void adjustCount(int type, int delta)
    {
        if(type > 0) {
            videoCount += delta;
        } else if(type == 0) {
            audioCount += delta;
        }
    }


    public final boolean enqueue(AudioPacket audioPacket)
    {
        boolean ret;

        // Counters change before offer and are rolled back when the queue is full.
        adjustCount(audioPacket.type, 1);

        // Only a video packet arriving at an empty queue updates the max, so peekTimestamp still
        // has a value once that packet is polled.
        if(audioPacket.type > 0 && queue.size() == 0) {
            synchronized (lock) {
                if (maxTimestamp < audioPacket.timestamp) {
                    maxTimestamp = audioPacket.timestamp;
                }
            }
        }

        ret = queue.offer(audioPacket);
        if(!ret){
            adjustCount(audioPacket.type, -1);
            Log.e("myBlockingQueue", "packetDequeue().remainingcapacity()=" + this.remainingCapacity());
        }

        return ret;
    }

    /**
     * Copies pktSize bytes, starting at offset len of packet, into a fresh array, so the caller
     * may reuse its buffer; unlike enqueue, it leaves maxTimestamp alone.
     */
    public final boolean enqueueCopy(byte [] packet, int len, int pktSize,int timestamp, int type)
    {
        boolean ret;
        AudioPacket audioPacket = new AudioPacket();
        audioPacket.timestamp = timestamp;
        audioPacket.type = type;
        audioPacket.length  = pktSize;
        audioPacket.data    = new byte[pktSize];
        System.arraycopy(packet, len, audioPacket.data, 0, pktSize);

        adjustCount(audioPacket.type, 1);

        ret = queue.offer(audioPacket);
        if(!ret){
            adjustCount(audioPacket.type, -1);
            Log.e("myBlockingQueue", "packetDequeue().remainingcapacity()=" + this.remainingCapacity());
        }

        return ret;
    }

    /**
     * Gives the head packet's timestamp and raises maxTimestamp to it. On an empty queue it falls
     * back to maxTimestamp if that is positive, else -1; for example, after a video packet stamped
     * 3000 is polled, this returns 3000.
     */
    public final int peekTimestamp() {
        synchronized (lock) {
            if (queue.isEmpty() && maxTimestamp <= 0) {
                return -1;
            }

            AudioPacket audioPacket = queue.peek();
            if (audioPacket != null) {
                if (maxTimestamp < audioPacket.timestamp) {
                    maxTimestamp = audioPacket.timestamp;
                }
                return audioPacket.timestamp;
            } else {
                if (maxTimestamp > 0) {
                    return maxTimestamp;
                } else {
                    return -1;
                }
            }
        }
    }

    public final int size() {
      return queue.size();
    }

    public final int remainingCapacity() {
        return queue.remainingCapacity();
    }

    public final int getVideoCount() {
        return videoCount;
    }

    /**
     * LinkedBlockingQueue rejects a capacity below 1; once capacity packets are held, offer
     * returns false.
     */
    public PacketQueue(int capacity) {
        queue = new LinkedBlockingQueue<AudioPacket>(capacity);
        this.capacity = capacity;
        this.maxTimestamp = -1;
    }

    public static Object lock = new Object();
    private BlockingQueue<AudioPacket> queue;
    private volatile int audioCount = 0;
    private volatile int videoCount = 0;
    private int capacity = 0;
    private volatile int maxTimestamp = -1;
}
