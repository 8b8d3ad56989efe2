/*
 * Maps SDK error codes to Chinese messages held in a static SparseArray, which is filled once when
 * the class loads. The hex keys 0x12d to 0x132 are the codes 301 to 306.
 */
package com.renvaza.api;

import android.util.SparseArray;

/**
 * 描述：错误码对应的错误信息
 */
public class ErrorMessages {
    private static SparseArray<String> messages;

    static {
        messages = new SparseArray<>();
        messages.put(101, "单聊连接建立失败");
        messages.put(102, "单聊重连失败");
        messages.put(201, "群聊初始化失败");
        messages.put(202, "群聊创建token失败");
        messages.put(203, "群聊加入房间失败");
        messages.put(204, "群聊拉流失败");
        messages.put(205, "群聊推流失败");
        messages.put(206, "群聊获取DNS信息失败");
        messages.put(207, "群聊Socket连接失败");
        messages.put(208, "群聊认证失败");
        messages.put(210, "群聊流异常");
        messages.put(0x12d, "网络异常");
        messages.put(0x12e, "摄像头异常");
        messages.put(0x12f, "音频设备异常");
        messages.put(0x130, "视频解码异常");
        messages.put(0x131, "视频编码异常");
        messages.put(0x132, "未知错误");
    }

    /**
     * An unknown code has no entry, so SparseArray.get returns null and describe(999) yields "999
     * - null".
     */
    public static String describe(int errorCode) {
        return errorCode + " - " + messages.get(errorCode);
    }
}
