/*
 * Builds the common signal-layer parameters for one pingback: client identity from SdkOptions plus
 * network type, result and action go into a map under short keys, which is handed to BaseEntity
 * under the name "hysip".
 */
package com.iqiyi.hydra.pingback;

import com.iqiyi.hydra.utils.SdkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于获取信令层常规前提参数的类
 */

public class SignalEntity extends BaseEntity {
    private String platform;
    private String uid;
    private String clientVersion;
    private String deviceModel;

    private String net;

    private String actionResult;
    private String action;

    private Map<String, String> signalEntity;

    public SignalEntity(SdkUtils.SdkOptions options, String net,
                        String actionResult, String action) {
        super("hysip");

        this.platform = options.platform;
        this.uid = options.uid;
        this.clientVersion = options.version;
        this.deviceModel = options.model;

        this.net = net;

        this.actionResult = actionResult;
        this.action = action;

        // This must run after every field is assigned, because getSignalEntityParams reads the
        // fields; run any earlier, it would store nulls.
        signalEntity = getSignalEntityParams();

        super.setEntityMap(signalEntity);
    }

    /**
     * HashMap accepts null values, so a null option or argument is stored as a null entry, not
     * skipped.
     */
    private Map<String, String> getSignalEntityParams() {
        Map<String, String> params = new HashMap<>();

        params.put("p1", platform);
        params.put("u", uid);
        params.put("v", clientVersion);
        params.put("dev", deviceModel);

        params.put("net", net);

        params.put("res", actionResult);
        params.put("act", action);

        return params;
    }
}
