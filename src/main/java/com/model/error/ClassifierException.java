/*
 * Unchecked error raised for invalid classifier setup or use.
 */
package com.model.error;

public class ClassifierException extends IllegalStateException {
    public ClassifierException(String s) {
        super(s);
    }
}
