/*
 * Checked exception carrying an error message and, optionally, the underlying cause.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.exception;

/**
 * Exception for ALT errors.
 */
public class ALTException extends Exception {
    public ALTException(String msg) {
        super(msg);
    }

    public ALTException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
