package com.huawei.bsp.deploy.util;

/**
 * Stand-in for the platform's deployment environment: the component's deployment root (env
 * APP_ROOT) and its share directory (env _APP_SHARE_DIR).
 */
public final class DefaultEnvUtil {
    private DefaultEnvUtil() {
    }

    public static String getAppRoot() {
        return System.getenv("APP_ROOT");
    }

    public static String getAppShareDir() {
        return System.getenv("_APP_SHARE_DIR");
    }
}
