package com.velreren.qyrecorder.audio;

/**
 * 音频数据回调接口
 */
public interface AudioCallbacks {
    /**
     * @brief 数据回调
     */
    public interface DataListener {
        /**
         * @param data  原始音频数据 (PCM)
         * @param size  数据长度(bytes)
         */
        public void onData(byte[] data, int size);
    }

}
