/*
 * Fetches per-device codec and audio settings from a remote config service, saves them in
 * preferences, and later pushes the stored values into the WebRTC encoder, decoder and audio
 * manager. fetchMediaInfo builds a default MediaInfo and overwrites it from the JSON reply.
 * saveMediaInfo writes each field under a key of the same name, and the getters read those keys
 * back with their own fallbacks. applySettings reads only preferences, so values must be saved
 * before they are applied.
 */
package com.renvaza.media;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.renvaza.api.RtcConfig;
import com.renvaza.common.HttpClient2;
import com.renvaza.common.PreferenceUtils;
import com.renvaza.core.log.Logger2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaCodecVideoDecoder;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.voiceengine.WebRtcAudioManager;

public class MediaUtils {
    /**
     * Builds the fallback used whenever the fetch fails: H264 everywhere, every hardware and audio
     * flag at -1, group encoding at 320x240 and group decoding at 720x720. Each call returns new
     * objects, so callers can modify them.
     */
    private static MediaInfo createDefaultInfo() {
        MediaInfo mediaInfo = new MediaInfo();
        VideoParams videoParams = new VideoParams();
        videoParams.encoderCodecName = "H264";
        videoParams.encoderHWEnable = -1;
        videoParams.decoderCodecName = "H264";
        videoParams.decoderHWEnable = -1;
        videoParams.groupEncoderCodecName = "H264";
        videoParams.groupEncoderHWEnable = -1;
        videoParams.groupEncoderWidth = 320;
        videoParams.groupEncoderHeight = 240;
        videoParams.groupDecoderCodecName = "H264";
        videoParams.groupDecoderHWEnable = -1;
        videoParams.groupDecoderWidth = 720;
        videoParams.groupDecoderHeight = 720;

        AudioParams audioParams = new AudioParams();
        audioParams.enableHwAEC = -1;
        audioParams.enableHwAGC = -1;
        audioParams.enableHwNS = -1;
        audioParams.micVolumeScale = -1;
        audioParams.headsetMicVolumeScale = -1;

        mediaInfo.audio = audioParams;
        mediaInfo.video = videoParams;

        return mediaInfo;
    }

    /**
     * Never returns null. It returns the defaults early when either argument is empty, and also
     * when the reply is empty or its code is not "200". HttpClient2.get is called synchronously,
     * which is why VideoInfoTask calls this from doInBackground.
     */
    public static MediaInfo fetchMediaInfo(String deviceName, String apiLevel) {
        MediaInfo info = MediaUtils.createDefaultInfo();

        if (TextUtils.isEmpty(deviceName)) {
            Logger2.error("Sip", "MediaUtils", "getMediaInfo deviceName is empty");
            return info;
        }

        if (TextUtils.isEmpty(apiLevel)) {
            Logger2.error("Sip", "MediaUtils", "getMediaInfo apiLevel is empty");
            return info;
        }

        // When VideoInfoTask is the caller, deviceName is Build.MODEL and apiLevel is the SDK
        // level as text.
        Map<String, String> params = new HashMap<String, String>();
        params.put("os", "Android");
        params.put("deviceName", deviceName);
        params.put("apiLevel", apiLevel);

        String url = HttpClient2.buildUrl("http://config.example/hydra/api/deviceInfo", params);
        String result = HttpClient2.get(url);
        Logger2.debug("Sip", "MediaUtils", "Request VideoInfo: " + url);

        // TextUtils.isEmpty is true for both null and "", so either result keeps the defaults.
        if (TextUtils.isEmpty(result)) {
            return info;
        }

        try {
            JSONObject resultObject = new JSONObject(result);
            String code = resultObject.getString("code");
            // Only the text "200" counts as success; a numeric 200 also passes because getString
            // coerces it to text. Any other code leaves every default in place.
            if (code != null && code.equals("200")) {
                JSONObject data = resultObject.getJSONObject("data");

                // Fields are copied in order, and getString/getInt throw on a missing or mistyped
                // key. Values copied before the throw stay in info, so a reply without
                // groupDecoderWidth returns server P2P and group-encoder values mixed with default
                // group-decoder and audio values.
                JSONObject video = data.getJSONObject("video");
                info.video.encoderCodecName = video.getString("encoderCodecName");
                info.video.encoderHWEnable = video.getInt("encoderHWEnable");
                info.video.decoderCodecName = video.getString("decoderCodecName");
                info.video.decoderHWEnable = video.getInt("decoderHWEnable");
                Logger2.debug("Sip", "MediaUtils", "P2P parameters: encoderCodec = " + info.video.encoderCodecName +
                        " encoderHWEnable = " + info.video.encoderHWEnable + " decoderCodec = " + info.video.decoderCodecName +
                        " decoderHWEnable = " + info.video.decoderHWEnable);

                info.video.groupEncoderCodecName = video.getString("groupEncoderCodecName");
                info.video.groupEncoderHWEnable = video.getInt("groupEncoderHWEnable");
                info.video.groupEncoderWidth = video.getInt("groupEncoderWidth");
                info.video.groupEncoderHeight = video.getInt("groupEncoderHeight");
                Logger2.debug("Sip", "MediaUtils", "GroupChat parameters: groupEncoderCodecName = " + info.video.groupEncoderCodecName +
                        " groupEncoderHWEnable = " + info.video.groupEncoderHWEnable + " groupEncoderWidth = " + info.video.groupEncoderWidth +
                        " groupEncoderHeight = " + info.video.groupEncoderHeight);

                info.video.groupDecoderCodecName = video.getString("groupDecoderCodecName");
                info.video.groupDecoderHWEnable = video.getInt("groupDecoderHWEnable");
                info.video.groupDecoderWidth = video.getInt("groupDecoderWidth");
                info.video.groupDecoderHeight = video.getInt("groupDecoderHeight");
                Logger2.debug("Sip", "MediaUtils", "GroupChat parameters: groupDecoderCodecName = " + info.video.groupDecoderCodecName +
                        " groupDecoderHWEnable = " + info.video.groupDecoderHWEnable + " groupDecoderWidth = " + info.video.groupDecoderWidth +
                        " groupDecoderHeight = " + info.video.groupDecoderHeight);

                JSONObject audio = data.getJSONObject("audio");
                info.audio.enableHwAEC = audio.getInt("enableHwAEC");
                info.audio.enableHwAGC = audio.getInt("enableHwAGC");
                info.audio.enableHwNS = audio.getInt("enableHwNS");
                info.audio.micVolumeScale = audio.getInt("micVolumeScale");
                info.audio.headsetMicVolumeScale = audio.getInt("headsetMicVolumeScale");

                Logger2.debug("Sip", "MediaUtils", "Audio parameter enableHwAEC = " + info.audio.enableHwAEC + " enableHwAGC = " + info.audio.enableHwAGC +
                        " enableHwNS = " + info.audio.enableHwNS + " micVolumeScale = " + info.audio.micVolumeScale +
                        " headsetMicVolumeScale = " + info.audio.headsetMicVolumeScale);

            }
        } catch (JSONException e1) {
            // The parse failure is only printed, and info is still returned, possibly partly
            // filled.
            e1.printStackTrace();
        } catch (Exception e2) {
            // Any other exception is swallowed the same way, so callers always get a MediaInfo.
            e2.printStackTrace();
        }

        return info;
    }

    /**
     * Applies stored preferences rather than a MediaInfo.
     */
    public static void applySettings(Context context) {
        MediaUtils.setHardwareCodecs(context);
        MediaUtils.setAudioSupport(context);
    }

    /**
     * Writes every field under a key equal to its name, which the getters below read back. A null
     * info writes nothing, but a failed fetch returns defaults, so saving it overwrites earlier
     * fetched values with -1.
     */
    public static void saveMediaInfo(Context context, MediaInfo info) {
        if (info == null) {
            return;
        }

        VideoParams video = info.video;
        PreferenceUtils.setString(context, "encoderCodecName", video.encoderCodecName());
        PreferenceUtils.setInt(context, "encoderHWEnable", video.encoderHWEnable());
        PreferenceUtils.setString(context, "decoderCodecName", video.decoderCodecName());
        PreferenceUtils.setInt(context, "decoderHWEnable", video.decoderHWEnable());
        PreferenceUtils.setString(context, "groupEncoderCodecName", video.groupEncoderCodecName());
        PreferenceUtils.setInt(context, "groupEncoderHWEnable", video.groupEncoderHWEnable());
        PreferenceUtils.setInt(context, "groupEncoderWidth", video.groupEncoderWidth());
        PreferenceUtils.setInt(context, "groupEncoderHeight", video.groupEncoderHeight());
        PreferenceUtils.setString(context, "groupDecoderCodecName", video.groupDecoderCodecName());
        PreferenceUtils.setInt(context, "groupDecoderHWEnable", video.groupDecoderHWEnable());
        PreferenceUtils.setInt(context, "groupDecoderWidth", video.groupDecoderWidth());
        PreferenceUtils.setInt(context, "groupDecoderHeight", video.groupDecoderHeight());

        AudioParams audio = info.audio;
        PreferenceUtils.setInt(context, "enableHwAEC", audio.enableHwAEC);
        PreferenceUtils.setInt(context, "enableHwAGC", audio.enableHwAGC);
        PreferenceUtils.setInt(context, "enableHwNS", audio.enableHwNS);
        PreferenceUtils.setInt(context, "micVolumeScale", audio.micVolumeScale);
        PreferenceUtils.setInt(context, "headsetMicVolumeScale", audio.headsetMicVolumeScale);
    }

    /**
     * The H264 flags come from storage, or from the model table when nothing is stored.
     */
    public static void setHardwareCodecs(Context context) {
        String encoderCodecName = MediaUtils.getEncoderCodecName(context);
        String decoderCodecName = MediaUtils.getDecoderCodecName(context);
        int encoderEnable = MediaUtils.getEncoderHWEnable(context);
        int decoderEnable = MediaUtils.getDecoderHWEnable(context);

        // Hardware VP8 stays off; only H264 follows the stored flags.
        MediaCodecVideoEncoder.setEnableHwVP8(0);
        MediaCodecVideoDecoder.setEnableHwVP8(0);

        MediaCodecVideoEncoder.setEnableHwH264(encoderEnable);
        MediaCodecVideoDecoder.setEnableHwH264(decoderEnable);
    }

    /**
     * AEC, AGC and NS flags default to 0 when never saved.
     */
    public static void setAudioSupport(Context context) {
        int enableHwAec = MediaUtils.getEnableHwAEC(context);
        int enableHwAgc = MediaUtils.getEnableHwAGC(context);
        int enableHwNs = MediaUtils.getEnableHwNS(context);
        int micVolumeScale = MediaUtils.getMicVolumeScale(context);

        WebRtcAudioManager.setEnableHwAecSupport(enableHwAec);
        WebRtcAudioManager.setEnableHwAgcSupport(enableHwAgc);
        WebRtcAudioManager.setEnableHwNsSupport(enableHwNs);
        // A configured scale other than 1 overrides the stored one
        if (RtcConfig.getInstance().getMicVolumeScale() != 1) {
            micVolumeScale = RtcConfig.getInstance().getMicVolumeScale();
        }

        // Example: with a stored scale of 3 and a configured 1, 3 is passed; a configured 2 is
        // passed whatever is stored; with nothing stored and a configured 1, the default 1 is
        // passed.
        WebRtcAudioManager.setMicVolumeScale(micVolumeScale);
    }

    /**
     * Each getter falls back to its own default when its key was never written. These audio
     * defaults (0 and 1) differ from the -1 that saving createDefaultInfo's values would store.
     */
    public static int getEnableHwAEC(Context context) {
        return PreferenceUtils.getInt(context, "enableHwAEC", 0);
    }

    public static int getEnableHwAGC(Context context) {
        return PreferenceUtils.getInt(context, "enableHwAGC", 0);
    }

    public static int getEnableHwNS(Context context) {
        return PreferenceUtils.getInt(context, "enableHwNS", 0);
    }

    /**
     * The default of 1 matches the value setAudioSupport treats as no configured override.
     */
    public static int getMicVolumeScale(Context context) {
        return PreferenceUtils.getInt(context, "micVolumeScale", 1);
    }

    /**
     * Codec names default to H264, matching createDefaultInfo.
     */
    public static String getEncoderCodecName(Context context) {
        return PreferenceUtils.getString(context, "encoderCodecName", "H264");
    }

    public static String getDecoderCodecName(Context context) {
        return PreferenceUtils.getString(context, "decoderCodecName", "H264");
    }

    /**
     * With no stored value, the flag comes from DeviceHwTable for this model: 0 for a listed
     * model, -1 otherwise. Once saveMediaInfo has run, the stored value wins.
     */
    public static int getEncoderHWEnable(Context context) {
        return PreferenceUtils.getInt(context, "encoderHWEnable", DeviceHwTable.getHwFlag(Build.MODEL));
    }

    public static int getDecoderHWEnable(Context context) {
        return PreferenceUtils.getInt(context, "decoderHWEnable", DeviceHwTable.getHwFlag(Build.MODEL));
    }

    /**
     * Group getters fall back to the values createDefaultInfo uses: -1, 320 and 240.
     */
    public static int getGroupEncoderHWEnable(Context context) {
        return PreferenceUtils.getInt(context, "groupEncoderHWEnable", -1);
    }

    public static int getGroupEncoderWidth(Context context) {
        return PreferenceUtils.getInt(context, "groupEncoderWidth", 320);
    }

    public static int getGroupEncoderHeight(Context context) {
        return PreferenceUtils.getInt(context, "groupEncoderHeight", 240);
    }

    public static int getGroupDecoderHWEnable(Context context) {
        return PreferenceUtils.getInt(context, "groupDecoderHWEnable", -1);
    }
}
