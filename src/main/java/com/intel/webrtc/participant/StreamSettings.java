/*
 * Settings for a stream: id, name and url default to "", and the codecs default to VP8 and PCMU.
 */
package com.intel.webrtc.participant;

import com.intel.webrtc.base.MediaCodec;

public class StreamSettings {
    private String id = "";
    private String name = "";
    private String url = "";
    private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;
    private MediaCodec.AudioCodec audioCodec = MediaCodec.AudioCodec.PCMU;

    public String getId(){ return id; };
    /**
     * A null argument is ignored and the previous url is kept, so getUrl never returns null.
     */
    public void setUrl(String in){
    	if(in != null )
        url = in;
    };
    public String getName(){ return name; };
    public String getUrl(){ return url; };
    public MediaCodec.VideoCodec getVideoCodec(){ return videoCodec; };
    public MediaCodec.AudioCodec getAudioCodec(){ return audioCodec; };
}
