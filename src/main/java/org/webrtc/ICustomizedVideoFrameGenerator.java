/*
 * Supplies a fixed frame size, frame rate, color format and raw frame bytes.
 */
package org.webrtc;

public interface ICustomizedVideoFrameGenerator {
    int getWidth();

    int getHeight();

    int getFps();

    VideoCapturer.ColorFormat getColorFormat();

    byte[] generateNextFrame();

    void dispose();
}
