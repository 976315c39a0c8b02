package com.huawei.bsp.deploy.util.serverconf;

/**
 * Stand-in for the platform's exception when a scene's certificate configuration can't be had.
 */
public class NotSupportType extends Exception {
    private static final long serialVersionUID = 1L;

    public NotSupportType(String message) {
        super(message);
    }
}
