/*
 * Holds process-wide static settings for hardware codec dynamic rates, a hardware codec target
 * bitrate and texture encode mirroring, each read by a getter and replaced by a setter that logs
 * the new value.
 */
package org.webrtc;

public class CustomCapturerTextureHelper {

    final private static String TAG = "CustomCapturerTextureHelper";
    /**
     * Starting target bitrate, returned by getHWCodecTargetBitrate until the setter is first
     * called.
     */
    final private static int CUSTOM_DEFAULT_BITRATE = 1000;

    /**
     * Static, so a single value is shared by every caller in the process.
     */
    private static boolean customHWCodecDynamicRatesEnable = true;
    private static int customHWCodecTargetBitrate = CUSTOM_DEFAULT_BITRATE;
    private static boolean customTextureEncodeMirror = false;

    public static boolean getHWCodecDynamicRatesEnable() {
        return customHWCodecDynamicRatesEnable;
    }

    public static int getHWCodecTargetBitrate() {
        return customHWCodecTargetBitrate;
    }

    public static boolean getTextureEncodeMirror() {
        return customTextureEncodeMirror;
    }

    public static void setHWCodecDynamicRatesEnable(boolean enable) {
        Logging.d(TAG, "setHWCodecDynamicRatesEnable:" + enable);
        customHWCodecDynamicRatesEnable = enable;
    }


    public static void setHWCodecTargetBitrate(int targetBitrate) {
        Logging.d(TAG, "setHWCodecTargetBitrate:" + targetBitrate);
        // The value is stored as given, with no range check, so zero or negative values pass
        // through.
        customHWCodecTargetBitrate = targetBitrate;
    }

    public static void setTextureEncodeMirror(boolean mirror) {
        Logging.d(TAG, "setTextureEncodeMirror:" + mirror);
        customTextureEncodeMirror = mirror;
    }

}
