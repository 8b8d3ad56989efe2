/*
 * Fetches audio and video codec settings for a device from a remote HTTP service and stores them
 * in preferences for later reads. getMediaInfo starts from a fully populated default MediaInfo and
 * builds a GET query from the device model and API level. It overwrites fields from the JSON reply
 * only when the reply's code is A00000. saveMediaInfo writes every field under fixed keys, and the
 * static getters read those same keys back with fallbacks equal to the defaults. The request
 * blocks, so getMediaInfo must run off the main thread, with the result saved afterwards.
 */
package com.iqiyi.hydra.video;

import android.content.Context;
import android.text.TextUtils;

import com.iqiyi.hydra.utils.L;
import com.iqiyi.hydra.utils.PPPrefHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; the preference store is what links saveMediaInfo to the getters
 * below.
 */
public class MediaUtils {

    /**
     * Every value set here matches the fallback passed by the corresponding getter further down,
     * so a device that never saved settings reads the same values as one that saved these
     * defaults; change both places together.
     */
    private static MediaInfo getDefaultMediaInfo(){
        MediaInfo mediaInfo = new MediaInfo();
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setEncoderCodecName("H264");
        videoInfo.setEncoderHWEnable(-1);
        videoInfo.setDecoderCodecName("H264");
        videoInfo.setDecoderHWEnable(-1);
        videoInfo.setGroupEncoderCodecName("H264");
        videoInfo.setGroupEncoderHWEnable(-1);
        videoInfo.setGroupEncoderWidth(320);
        videoInfo.setGroupEncoderHeight(240);
        videoInfo.setGroupDecoderCodecName("H264");
        videoInfo.setGroupDecoderHWEnable(-1);
        videoInfo.setGroupDecoderWidth(720);
        videoInfo.setGroupDecoderHeight(720);

        // Argument order is AEC, AGC, NS, then mic volume scale, so all four audio settings start
        // at -1.
        AudioInfo audioInfo = new AudioInfo(-1, -1, -1, -1);

        mediaInfo.audioInfo = audioInfo;
        mediaInfo.videoInfo = videoInfo;
        return mediaInfo;
    }

    // Queries the device parameters from the server; on any failure the defaults are returned.
    public static MediaInfo getMediaInfo(String deviceName, String apiLevel) {

        // Starting from the defaults means every early return below hands back a complete,
        // non-null object.
        MediaInfo mediaInfo = getDefaultMediaInfo();

        // TextUtils.isEmpty is true for both null and "", so either input skips the network call.
        if(TextUtils.isEmpty(deviceName)){
            L.e("getMediaInfo deviceName is empty");
            return mediaInfo;
        }

        if(TextUtils.isEmpty(apiLevel)){
            L.e("getMediaInfo apiLevel is empty");
            return mediaInfo;
        }

        // Example: deviceName "My Phone" and apiLevel "30" produce
        // "?deviceName=My+Phone&os=Android&apiLevel=30", because URLEncoder turns the space into
        // '+'.
        String urlRequest = "?";
        try {
            urlRequest += "deviceName=" + URLEncoder.encode(deviceName, "utf-8") + "&";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return mediaInfo;
        }
        // apiLevel is appended without encoding; VideoInfoTask passes Integer.toString of the SDK
        // level, which is digits only.
        urlRequest += "os=Android&apiLevel=" + apiLevel;

        // execute blocks until the server answers or the connection fails, which is why
        // VideoInfoTask calls this from doInBackground.
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpPost = new HttpGet("http://deviceinfo.example/hydra/v0/deviceInfo" + urlRequest);
        L.d("Request VideoInfo: http://deviceinfo.example/hydra/v0/deviceInfo" + urlRequest);
        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return mediaInfo;
        } catch (IOException e) {
            e.printStackTrace();
            return mediaInfo;
        }
        // Any status other than 200 keeps all defaults without reading the body.
        if(null == httpResponse || httpResponse.getStatusLine().getStatusCode() != 200){
            return mediaInfo;
        }

        try {
            // getString throws JSONException if "code" is absent; that is caught below and the
            // defaults are kept.
            String resStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            JSONObject jobj = new JSONObject(resStr);
            String code = jobj.getString("code");
            // Any other code value is ignored silently and the defaults are returned unchanged.
            if(code != null && code.equals("A00000")){
                // Each getJSONObject, getString and getInt throws JSONException when its key is
                // missing or cannot be converted. Fields are assigned in order (video, group
                // encoder, group decoder, then audio), so a failure partway leaves the fields
                // already read from the reply and the defaults for the rest.
                JSONObject dataJSONObject = jobj.getJSONObject("data");
                JSONObject videoJSONObject = dataJSONObject.getJSONObject("video");
                mediaInfo.videoInfo.setEncoderCodecName(videoJSONObject.getString("encoderCodecName"));
                mediaInfo.videoInfo.setEncoderHWEnable(videoJSONObject.getInt("encoderHWEnable"));
                mediaInfo.videoInfo.setDecoderCodecName(videoJSONObject.getString("decoderCodecName"));
                mediaInfo.videoInfo.setDecoderHWEnable(videoJSONObject.getInt("decoderHWEnable"));
                L.d("P2P parameters: encoderCodec = " + mediaInfo.videoInfo.getEncoderCodecName() + " encoderHWEnable = " + mediaInfo.videoInfo.getEncoderHWEnable() +
                        " decoderCodec = " + mediaInfo.videoInfo.getDecoderCodecName() + " decoderHWEnable = " + mediaInfo.videoInfo.getDecoderHWEnable());

                mediaInfo.videoInfo.setGroupEncoderCodecName(videoJSONObject.getString("groupEncoderCodecName"));
                mediaInfo.videoInfo.setGroupEncoderHWEnable(videoJSONObject.getInt("groupEncoderHWEnable"));
                mediaInfo.videoInfo.setGroupEncoderWidth(videoJSONObject.getInt("groupEncoderWidth"));
                mediaInfo.videoInfo.setGroupEncoderHeight(videoJSONObject.getInt("groupEncoderHeight"));
                L.d("GroupChat parameters: groupEncoderCodecName = " + mediaInfo.videoInfo.getGroupEncoderCodecName() + " groupEncoderHWEnable = " + mediaInfo.videoInfo.getGroupEncoderHWEnable() +
                        " groupEncoderWidth = " + mediaInfo.videoInfo.getGroupEncoderWidth() + " groupEncoderHeight = " + mediaInfo.videoInfo.getGroupEncoderHeight());

                mediaInfo.videoInfo.setGroupDecoderCodecName(videoJSONObject.getString("groupDecoderCodecName"));
                mediaInfo.videoInfo.setGroupDecoderHWEnable(videoJSONObject.getInt("groupDecoderHWEnable"));
                mediaInfo.videoInfo.setGroupDecoderWidth(videoJSONObject.getInt("groupDecoderWidth"));
                mediaInfo.videoInfo.setGroupDecoderHeight(videoJSONObject.getInt("groupDecoderHeight"));
                L.d("GroupChat parameters: groupDecoderCodecName = " + mediaInfo.videoInfo.getGroupDecoderCodecName() + " groupDecoderHWEnable = " + mediaInfo.videoInfo.getGroupDecoderHWEnable() +
                        " groupDecoderWidth = " + mediaInfo.videoInfo.getGroupDecoderWidth() + " groupDecoderHeight = " + mediaInfo.videoInfo.getGroupDecoderHeight());

                JSONObject audioJSONObject = dataJSONObject.getJSONObject("audio");
                mediaInfo.audioInfo.enableHwAEC = audioJSONObject.getInt("enableHwAEC");
                mediaInfo.audioInfo.enableHwAGC = audioJSONObject.getInt("enableHwAGC");
                mediaInfo.audioInfo.enableHwNS = audioJSONObject.getInt("enableHwNS");
                mediaInfo.audioInfo.micVolumeScale = audioJSONObject.getInt("micVolumeScale");
                L.d("Audio parameter enableHwAEC = " + mediaInfo.audioInfo.enableHwAEC + " enableHwAGC = " + mediaInfo.audioInfo.enableHwAGC +
                        " enableHwNS = " + mediaInfo.audioInfo.enableHwNS + " micVolumeScale = " + mediaInfo.audioInfo.micVolumeScale);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mediaInfo;
    }

    /**
     * A null mediaInfo is a no-op, but a non-null one must carry non-null videoInfo and audioInfo
     * or the field reads throw NullPointerException. The keys written here must stay identical to
     * those read by the getters below.
     */
    public static void saveMediaInfo(Context context, MediaInfo mediaInfo){
        if(null != mediaInfo){
            VideoInfo videoInfo = mediaInfo.videoInfo;
            PPPrefHelper.putString(context, "encoderCodecName", videoInfo.getEncoderCodecName());
            PPPrefHelper.putInt(context, "encoderHWEnable", videoInfo.getEncoderHWEnable());
            PPPrefHelper.putString(context, "decoderCodecName", videoInfo.getDecoderCodecName());
            PPPrefHelper.putInt(context, "decoderHWEnable", videoInfo.getDecoderHWEnable());
            PPPrefHelper.putString(context, "groupEncoderCodecName", videoInfo.getGroupEncoderCodecName());
            PPPrefHelper.putInt(context, "groupEncoderHWEnable", videoInfo.getGroupEncoderHWEnable());
            PPPrefHelper.putInt(context, "groupEncoderWidth", videoInfo.getGroupEncoderWidth());
            PPPrefHelper.putInt(context, "groupEncoderHeight", videoInfo.getGroupEncoderHeight());
            PPPrefHelper.putString(context, "groupDecoderCodecName", videoInfo.getGroupDecoderCodecName());
            PPPrefHelper.putInt(context, "groupDecoderHWEnable", videoInfo.getGroupDecoderHWEnable());
            PPPrefHelper.putInt(context, "groupDecoderWidth", videoInfo.getGroupDecoderWidth());
            PPPrefHelper.putInt(context, "groupDecoderHeight", videoInfo.getGroupDecoderHeight());

            AudioInfo audioInfo = mediaInfo.audioInfo;
            PPPrefHelper.putInt(context, "enableHwAEC", audioInfo.enableHwAEC);
            PPPrefHelper.putInt(context, "enableHwAGC", audioInfo.enableHwAGC);
            PPPrefHelper.putInt(context, "enableHwNS", audioInfo.enableHwNS);
            PPPrefHelper.putInt(context, "micVolumeScale", audioInfo.micVolumeScale);
        }
    }

    /**
     * Reads the key saveMediaInfo writes, passing "H264" as the default to match
     * getDefaultMediaInfo.
     */
    public static String getEncoderCodecName(Context context){
        return PPPrefHelper.getString(context, "encoderCodecName", "H264");
    }

    public static String getDecoderCodecName(Context context){
        return PPPrefHelper.getString(context, "decoderCodecName", "H264");
    }

    /**
     * The -1 passed as the default is the same value getDefaultMediaInfo sets for every hardware
     * flag.
     */
    public static int getEncoderHWEnable(Context context){
        return PPPrefHelper.getInt(context, "encoderHWEnable", -1);
    }

    public static int getDecoderHWEnable(Context context){
        return PPPrefHelper.getInt(context, "decoderHWEnable", -1);
    }

    public static String getGroupEncoderCodecName(Context context){
        return PPPrefHelper.getString(context, "groupEncoderCodecName", "H264");
    }

    public static int getGroupEncoderHWEnable(Context context){
        return PPPrefHelper.getInt(context, "groupEncoderHWEnable", -1);
    }

    /**
     * Default 320 by 240 for the group encoder and 720 by 720 for the group decoder, matching
     * getDefaultMediaInfo.
     */
    public static int getGroupEncoderWidth(Context context){
        return PPPrefHelper.getInt(context, "groupEncoderWidth", 320);
    }

    public static int getGroupEncoderHeight(Context context){
        return PPPrefHelper.getInt(context, "groupEncoderHeight", 240);
    }

    public static String getGroupDecoderCodecName(Context context){
        return PPPrefHelper.getString(context, "groupDecoderCodecName", "H264");
    }

    public static int getGroupDecoderHWEnable(Context context){
        return PPPrefHelper.getInt(context, "groupDecoderHWEnable", -1);
    }

    public static int getGroupDecoderWidth(Context context){
        return PPPrefHelper.getInt(context, "groupDecoderWidth", 720);
    }

    public static int getGroupDecoderHeight(Context context){
        return PPPrefHelper.getInt(context, "groupDecoderHeight", 720);
    }

}
