/*
 * Checked exception for this library that carries either a plain message or another exception as
 * its cause.
 */
package com.huawei.bsp.commonlib.resp.exception;

/**
 * RespException
 *
 */
public class RespException extends Exception {
    private static final long serialVersionUID = 6797039332560330174L;

    public RespException(String message) {
        super(message);
    }

    public RespException(Exception exception) {
        super(exception);
    }
}
