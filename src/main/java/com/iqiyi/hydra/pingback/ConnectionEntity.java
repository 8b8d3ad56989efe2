/*
 * Builds a connection-stage report tagged with the ICE type. The constructor copies platform,
 * user, version and model from the SDK options, stores the call type, network, result and duration
 * strings, then turns them into a short-keyed map and hands it to the base class. Values are put
 * in unchanged, so a null argument becomes a null map value.
 */
package com.iqiyi.hydra.pingback;

import com.iqiyi.hydra.utils.SdkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * ice过程上报实体
 */
public class ConnectionEntity extends BaseEntity {


    //平台信息
    private String platform;

    //用户id
    private String uid;

    //客户端版本
    private String clientVersion;

    //设备型号
    private String deviceModel;

    //网络环境，wifi、mobile
    private String net;

    //呼叫类型，peer、group
    private String chatType;

    //连接结果，0：连接成功 -1：连接失败
    private String connectResult;

    //连接时间，毫秒
    private String connectedTime;


    /**
     * 构造函数
     */
    public ConnectionEntity(SdkUtils.SdkOptions options, String chatType, String net, String connectResult, String connectedTime) {
        super(BaseEntity.TYPE_ICE);
        this.platform = options.platform;
        this.uid = options.uid;
        this.clientVersion = options.version;
        this.deviceModel = options.model;
        this.net = net;
        this.chatType = chatType;
        this.connectResult = connectResult;
        this.connectedTime = connectedTime;
        // The map must be built after every field above is assigned, because
        // getConnectionEntityParams reads them; building it earlier would put nulls into the
        // report.
        this.connectionEntity = getConnectionEntityParams();
        super.setEntityMap(connectionEntity);
    }

    private Map<String, String> connectionEntity;

    private Map<String, String> getConnectionEntityParams() {
        Map<String, String> params = new HashMap<>();

        params.put("p1", this.platform);//platform
        params.put("u", this.uid);//user id
        params.put("v", this.clientVersion);//client version
        params.put("dev", this.deviceModel);//equipment msg
        params.put("net", this.net);//network msg
        params.put("type", this.chatType);//call type
        params.put("res", this.connectResult);//connected result
        params.put("time", this.connectedTime);//connected duration

        return params;
    }
}
