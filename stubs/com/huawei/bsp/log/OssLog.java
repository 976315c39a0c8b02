package com.huawei.bsp.log;

import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the platform's logger: hands each call on to Log4j 2, which fills the {}
 * placeholders and takes a Throwable given as the last argument.
 */
public class OssLog {
    private final Logger logger;

    OssLog(Logger logger) {
        this.logger = logger;
    }

    public void error(String message, Object... args) {
        logger.error(message, args);
    }

    public void warn(String message, Object... args) {
        logger.warn(message, args);
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }
}
