/*
 * Broadcasts the file path of a finished image crop to every ImageCropResultListener registered
 * under a string key in a lazily created singleton. Screens add themselves with a key and remove
 * themselves by the same key. notifyImageCrop, or its alias updateAvatarPath, passes the path
 * unchanged to each listener.
 */
package com.iqiyi.openqiju.manager;

import com.iqiyi.openqiju.listener.ImageCropResultListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 头像选择结果回调
 */
public class AvatarManager {

    /**
     * 头像结果回调
     */
    private Map<String, ImageCropResultListener> listeners = new HashMap<String, ImageCropResultListener>();

    /**
     * 唯一实例
     */
    private static AvatarManager instance;

    /**
     * 获取实例</br>
     *
     * @return 实例
     */
    public static AvatarManager getInstance() {

        if (instance == null) {
            instance = new AvatarManager();
            instance.listeners.clear();
        }

        return instance;
    }


    /**
     * 添加监听器</br>
     *
     * @param key      KEY
     * @param listener 监听器
     */
    public void addListener(String key, ImageCropResultListener listener) {
        // Null or empty keys and null listeners are dropped; a repeated key replaces the earlier
        // listener.
        if (key == null || "".equals(key) || listener == null) {
            return;
        }

        listeners.put(key, listener);
    }

    /**
     * 移除监听器</br>
     *
     * @param key 标识
     */
    public void removeListener(String key) {
        if (key == null || "".equals(key)) {
            return;
        }

        listeners.remove(key);
    }

    /**
     * 图片裁剪完成时通知监听器</br>
     *
     * @param path 裁剪后的图片路径
     */
    public void notifyImageCrop(String path) {

        for (String key : listeners.keySet()) {
            ImageCropResultListener listener = listeners.get(key);
            if (listener != null) {
                listener.onImageCrop(path);
            }
        }
    }


    /**
     * Same as notifyImageCrop; reaches every registered listener.
     */
    public void updateAvatarPath(String path) { notifyImageCrop(path); }
}
