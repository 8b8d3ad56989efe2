/*
 * Builds the key/value parameters of one media-quality pingback from a single IceReport, and picks
 * the event name from that report's media type. The constructor copies the device identity and
 * call context into fields. Then buildParams turns those fields and the report's counters into
 * strings and hands the map to the PingBack parent through setParams. Send and receive statistics
 * are validated separately. A side that fails validation still gets all of its keys, each set to
 * "0".
 */
package com.renvaza.d;

import android.util.Log;

import com.renvaza.common2.DeviceHelper;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class DataReport extends PingBack {

    private String platform;
    private String deviceId;
    private String appVersion;
    private String deviceModel;
    private String network;
    private String type;
    private long duration;
    IceReport report;
    private String connType;
    private String sdkVersion;
    private String user;
    private String callTime;
    private String networkDetail;
    private Map<String, String> params;

    public DataReport(DeviceHelper.Identity identity, IceReport report, String type, String network,
                      long duration, String connType, String user, String callTime, String networkDetail) {

        // media type "1" is audio, anything else is video
        super(report.mediaType.equals("1") ?
                "hydata_audio" : "hydata_video");
        this.platform = identity.platform;
        this.deviceId = identity.deviceId;
        this.appVersion = identity.appVersion;
        this.deviceModel = identity.deviceModel;
        this.network = network;
        this.type = type;
        this.duration = duration;
        this.report = report;
        this.connType = connType;
        this.sdkVersion = identity.sdkVersion;
        this.user = user;
        this.callTime = callTime;
        this.networkDetail = networkDetail;
        // buildParams reads every field assigned above, so it must stay after them. The map is
        // built only once, here, so later changes to the IceReport do not reach strings already in
        // it.
        params = buildParams();
        super.setParams(params);
    }

    /**
     * Turns an ICE candidate type into a numeric code string. Any type not listed falls back to
     * "0", the same code as "local".
     */
    private String candidateTypeCode(String candidateType){
        switch (candidateType){
            case "local":
                return "0";
            case "stun":
                return "1";
            case "relay":
                return "2";
            case "prflx":
                return "3";
            default:
                return "0";
        }
    }

    /**
     * This code alone cannot tell audio from video, because "H264" and "opus" both give "1". The
     * separate "av" key carries the media type.
     */
    private String codecCode(String codec){
        switch (codec){
            case "H264":
                return "1";
            case "opus":
                return "1";
            case "VP8":
                return "0";
            default:
                return "0";
        }
    }

    /**
     * Accepts the send side only when bytes and packets sent are positive, lost and NACK counts
     * are at least -1, and duration is positive. A null or non-numeric counter makes
     * Integer.valueOf throw NumberFormatException, which is caught and treated as invalid. Passing
     * this check means buildParams can parse these four values again without throwing.
     */
    private boolean checkSendParams(IceReport report){
        try{
            if(Integer.valueOf(report.bytesSent) <= 0 || Integer.valueOf(report.packetsSent) <= 0
                    || Integer.valueOf(report.packetsLost) < -1 || Integer.valueOf(report.nacksReceived) < -1
                    || duration <= 0){
                Log.d("MediaQosEntity", "checkSendParamsLegal false");
                return false;
            }
        } catch (NumberFormatException e){
            e.printStackTrace();
            return false;
        }
        Log.d("MediaQosEntity", "checkSendParamsLegal true");
        return true;
    }

    /**
     * Applies the same rules as checkSendParams to the receive-side counters, but without logging.
     */
    private boolean checkRecvParams(IceReport report){
        try {
            if(Integer.valueOf(report.bytesReceived) <= 0 || Integer.valueOf(report.recvPackets) <= 0
                    || Integer.valueOf(report.recvPacketsLost) < -1 || Integer.valueOf(report.nacksSent) < -1
                    || duration <= 0){
                return false;
            }
        } catch (NumberFormatException e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private Map<String ,String> buildParams(){
        Map<String, String> params = new HashMap<>();
        params.put("p1", platform);
        params.put("u", user);
        params.put("v", appVersion);
        params.put("dev", deviceModel);
        params.put("net", network);
        params.put("type", type);
        params.put("ctype", connType);
        params.put("sv", sdkVersion);
        params.put("dev_id", deviceId);
        params.put("ctime", callTime);
        params.put("net_d", networkDetail);
        // A report that has never had an update or a candidate pair is empty. Only the identity
        // and call keys are sent for it, with no media keys at all.
        if(!report.isEmpty()){
            params.put("av", report.mediaType);
            params.put("sendc", codecCode(report.sendCodec));
            params.put("recvc", codecCode(report.recvCodec));
            params.put("sendcon", candidateTypeCode(report.localCandidateType));
            params.put("recvcon", candidateTypeCode(report.remoteCandidateType));
            if(checkSendParams(report)) {
                int packetSent = Integer.valueOf(report.packetsSent);
                int packetLost = Integer.valueOf(report.packetsLost);
                // The check lets -1 through, so it is clamped to 0 before it joins the
                // denominator.
                if (packetLost < 0) {
                    packetLost = 0;
                }
                float sendPl = 0;
                float recvNack = 0;
                float recvPli = 0;
                // Loss, NACK and PLI rates are percentages of packets sent plus packets lost. For
                // example, 990 sent and 10 lost gives 10 * 100 / 1000, formatted as "1.000".
                int sendPackets = packetSent + packetLost;
                if (sendPackets > 0) {
                    sendPl = Float.valueOf(packetLost) * 100 / sendPackets;
                    recvNack = Float.valueOf(report.nacksReceived) * 100 / sendPackets;
                    recvPli = Float.valueOf(report.plisReceived) * 100 / sendPackets;
                }
                // Gives bits per second over the whole call, since duration is in seconds: 250000
                // bytes over 10 s gives 2000000 / 10 = 200000. The 8L widens the product to long
                // before the division.
                long sendBr = Integer.valueOf(report.bytesSent) * 8L / duration;
                // Always prints three decimals. The decimal separator follows the default locale.
                DecimalFormat df = new DecimalFormat("0.000");
                params.put("sendbr", String.valueOf(sendBr));
                params.put("sendpl", df.format(sendPl));
                params.put("recvnack", df.format(recvNack));
                params.put("recvpli", df.format(recvPli));
                params.put("sendartt", df.format(report.avgRtt));
            } else {
                // These keys are sent even when validation fails, so every non-empty report
                // carries the same send-side key set.
                params.put("sendbr", "0");
                params.put("sendpl", "0");
                params.put("recvnack", "0");
                params.put("recvpli", "0");
                params.put("sendartt", "0");
            }
            if(checkRecvParams(report)){
                int recvPackets = Integer.valueOf(report.recvPackets);
                int recvPacketsLost = Integer.valueOf(report.recvPacketsLost);
                if(recvPacketsLost < 0){
                    recvPacketsLost = 0;
                }
                float recvPl = 0;
                float sendNack = 0;
                float sendPli = 0;
                // Receive-side rates use received plus lost packets as the base, mirroring the
                // send side.
                int wholePackets = recvPackets + recvPacketsLost;
                if(wholePackets > 0) {
                    recvPl = Float.valueOf(recvPacketsLost) * 100 / wholePackets;
                    sendNack = Float.valueOf(report.nacksSent) * 100 / wholePackets;
                    sendPli = Float.valueOf(report.plisSent) * 100 / wholePackets;
                }
                long recvBr = Integer.valueOf(report.bytesReceived) * 8L / duration;
                DecimalFormat df = new DecimalFormat("0.000");
                params.put("recvbr", String.valueOf(recvBr));
                params.put("recvpl", df.format(recvPl));
                params.put("sendnack", df.format(sendNack));
                params.put("sendpli", df.format(sendPli));
                // arfps is IceReport's truncated running mean of the output frame rate. vrfps is
                // the value IceReport took from its frame-rate statistics' getVariance. The three
                // delay keys are running means of the per-sample values.
                params.put("arfps", df.format(report.frameRate));
                params.put("vrfps", df.format(report.frameRateAverage));
                params.put("recvacdm", df.format(report.currentDelay));
                params.put("recvardm", df.format(report.renderDelay));
                params.put("recvajbm", df.format(report.jitterBuffer));
            } else {
                params.put("recvbr", "0");
                params.put("recvpl", "0");
                params.put("sendnack", "0");
                params.put("sendpli", "0");
                params.put("arfps", "0");
                params.put("vrfps", "0");
                params.put("recvacdm", "0");
                params.put("recvardm", "0");
                params.put("recvajbm", "0");
            }
        }
        return params;
    }
}
