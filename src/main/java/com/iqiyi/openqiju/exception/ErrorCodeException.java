/*
 * Unchecked exception, as an IllegalArgumentException, carrying an integer code set at
 * construction.
 */
package com.iqiyi.openqiju.exception;

/**
 * 带错误码的异常。
 */
public class ErrorCodeException extends IllegalArgumentException {
    private int code;

    public ErrorCodeException(int code, String msg) {
        super(msg);
        setCode(code);
    }

    public void setCode(int code) {
        this.code = code;
    }
}
