package com.iqiyi.openqiju.response;

/**
 * The picture check code of the login screen: a Base64 image when the request succeeded,
 * otherwise the server's message.
 */
public class VcodeResponse {
    private final boolean success;
    private final String imageData;
    private final String message;

    /**
     * The three values are fixed here; the object is never changed afterwards.
     */
    public VcodeResponse(boolean success, String imageData, String message) {
        this.success = success;
        this.imageData = imageData;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getImageData() {
        return imageData;
    }

    public String getMessage() {
        return message;
    }
}
