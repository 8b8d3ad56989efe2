package com.renvaza.api;

/**
 * Result of a ConferenceApi call: the value, or the error code.
 */
public interface ConferenceCallback<T> {
    void onSuccess(T result);

    /**
     * Only a code comes back, with no message, unlike ResultCallback.
     */
    void onError(String code);
}
