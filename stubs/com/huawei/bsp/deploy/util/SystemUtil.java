package com.huawei.bsp.deploy.util;

/**
 * Stand-in for the platform's system access: reads the JVM's properties and environment.
 */
public final class SystemUtil {
    private SystemUtil() {
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static String getenv(String name) {
        return System.getenv(name);
    }
}
