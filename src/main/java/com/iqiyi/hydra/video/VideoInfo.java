/*
 * Holds codec names, hardware flags and group frame sizes for video. MediaUtils fills it through
 * the setters, first with defaults and then with server values, and reads it back through the
 * getters to log and save. A bare new VideoInfo has null names and zero ints until those setters
 * run.
 */
package com.iqiyi.hydra.video;

public class VideoInfo {

    /**
     * Fields are package-private, but MediaUtils reaches them only through the accessors below.
     */
    String encoderCodecName;
    int encoderHWEnable;
    String decoderCodecName;
    int decoderHWEnable;
    String groupEncoderCodecName;
    int groupEncoderHWEnable;
    /**
     * Width and height are stored as given; nothing here checks their range or sign.
     */
    int groupEncoderWidth;
    int groupEncoderHeight;
    String groupDecoderCodecName;
    int groupDecoderHWEnable;
    int groupDecoderWidth;
    int groupDecoderHeight;

    public void setEncoderCodecName(String encoderCodecName) {
        this.encoderCodecName = encoderCodecName;
    }

    public void setEncoderHWEnable(int encoderHWEnable) {
        this.encoderHWEnable = encoderHWEnable;
    }

    public void setDecoderCodecName(String decoderCodecName) {
        this.decoderCodecName = decoderCodecName;
    }

    public void setDecoderHWEnable(int decoderHWEnable) {
        this.decoderHWEnable = decoderHWEnable;
    }

    public String getGroupEncoderCodecName() {
        return groupEncoderCodecName;
    }

    public void setGroupEncoderCodecName(String groupEncoderCodecName) {
        this.groupEncoderCodecName = groupEncoderCodecName;
    }

    public int getGroupEncoderHWEnable() {
        return groupEncoderHWEnable;
    }

    public void setGroupEncoderHWEnable(int groupEncoderHWEnable) {
        this.groupEncoderHWEnable = groupEncoderHWEnable;
    }

    public String getGroupDecoderCodecName() {
        return groupDecoderCodecName;
    }

    public void setGroupDecoderCodecName(String groupDecoderCodecName) {
        this.groupDecoderCodecName = groupDecoderCodecName;
    }

    public int getGroupDecoderHWEnable() {
        return groupDecoderHWEnable;
    }

    public void setGroupDecoderHWEnable(int groupDecoderHWEnable) {
        this.groupDecoderHWEnable = groupDecoderHWEnable;
    }

    public int getGroupEncoderWidth() {
        return groupEncoderWidth;
    }

    public void setGroupEncoderWidth(int groupEncoderWidth) {
        this.groupEncoderWidth = groupEncoderWidth;
    }

    public int getGroupEncoderHeight() {
        return groupEncoderHeight;
    }

    public void setGroupEncoderHeight(int groupEncoderHeight) {
        this.groupEncoderHeight = groupEncoderHeight;
    }

    public int getGroupDecoderWidth() {
        return groupDecoderWidth;
    }

    public void setGroupDecoderWidth(int groupDecoderWidth) {
        this.groupDecoderWidth = groupDecoderWidth;
    }

    public int getGroupDecoderHeight() {
        return groupDecoderHeight;
    }

    public void setGroupDecoderHeight(int groupDecoderHeight) {
        this.groupDecoderHeight = groupDecoderHeight;
    }

    public String getEncoderCodecName() {
        return encoderCodecName;
    }

    public int getEncoderHWEnable() {
        return encoderHWEnable;
    }

    public String getDecoderCodecName() {
        return decoderCodecName;
    }

    public int getDecoderHWEnable() {
        return decoderHWEnable;
    }

    /**
     * True only when the flag is exactly 1; the default -1, 0 and any other value all give false.
     * The group flags have no such helper and are read as raw ints.
     */
    public boolean enableHWEncoder(){
        return encoderHWEnable == 1;
    }

    /**
     * Same rule as enableHWEncoder, applied to the decoder flag.
     */
    public boolean enableHWDecoder(){
        return decoderHWEnable == 1;
    }

}
