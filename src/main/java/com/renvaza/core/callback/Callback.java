package com.renvaza.core.callback;

/**
 * 通用回调接口
 * @param <T>
 */
public interface Callback<T> {
    /**
     * 操作结果回调函数
     */
    void onResult(T result);
}
