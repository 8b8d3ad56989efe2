/*
 * Generic two-outcome callback: a typed result on success, a message string on failure.
 */
package com.iqiyi.openqiju.listener;

public interface GeneralActionCallback<T> {
    public void onSuccess(T result);

    public void onFailure(String msg);

}
