package com.huawei.bsp.log;

import org.apache.logging.log4j.LogManager;

/**
 * Stand-in for the platform's logger factory: one Log4j 2 logger for each class.
 */
public final class OssLogFactory {
    private OssLogFactory() {
    }

    public static OssLog getLogger(Class<?> clazz) {
        return new OssLog(LogManager.getLogger(clazz));
    }
}
