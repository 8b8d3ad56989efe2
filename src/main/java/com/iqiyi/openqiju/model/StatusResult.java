/*
 * Carries a result code and a message. The one-argument constructor sets the message to the empty
 * string, while the no-argument constructor leaves it null.
 */
package com.iqiyi.openqiju.model;

public class StatusResult {
    private int code;
    private String message;

    public StatusResult() {
    }

    public StatusResult(int code) {
        this.code = code;
        this.message = "";
    }

    public StatusResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
