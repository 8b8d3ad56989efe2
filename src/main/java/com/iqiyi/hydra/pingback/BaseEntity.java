/*
 * Holds a report's type tag and its parameter map. Subclasses build the map in their constructors
 * and pass it up through setEntityMap, and a reporter reads both back through the getters.
 */
package com.iqiyi.hydra.pingback;

import java.util.Map;

/**
 * 上报实体基类
 */
public class BaseEntity {

    //signaling pingback
    public static final String TYPE_SIP = "hysip";

    //connection pingback
    public static final String TYPE_ICE = "hyice";

    //audio data pingback
    public static final String TYPE_DATA_AUDIO = "hydata_audio";

    //video data pingback
    public static final String TYPE_DATA_VIDEO = "hydata_video";


    /**
     * Set by the subclass after construction and null until setEntityMap is called; the map passed
     * in is stored as is.
     */
    private Map<String, String> entity;

    private String type;

    public BaseEntity(String type) {
        this.type = type;
    }

    /**
     * 设置上报参数
     */
    public void setEntityMap(Map<String, String> entity) {
        this.entity = entity;
    }

    /**
     * 获取上报参数map
     */
    public Map<String, String> getEntityMap() {
        return this.entity;
    }

    /**
     * 更新上报类型type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 获取上报类型
     */
    public String getType() {
        return this.type;
    }

}
