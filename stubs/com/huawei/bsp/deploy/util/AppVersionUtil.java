package com.huawei.bsp.deploy.util;

import com.huawei.bsp.deploy.model.ResourceMeta;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the platform's appVersion reader. The file is the plain properties file
 * <app root>/appVersion.properties, with the keys <type>.uds, <type>.ip and <type>.port, read
 * anew on each call.
 */
public final class AppVersionUtil {
    private static final AppVersionUtil INSTANCE = new AppVersionUtil();

    private AppVersionUtil() {
    }

    public static AppVersionUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The resource entry of the type, or null when the file has no key for it.
     */
    public ResourceMeta getResourceMeta(String type) {
        Properties properties = new Properties();
        try (InputStream is = new FileInputStream(DefaultEnvUtil.getAppRoot() + "/appVersion.properties")) {
            properties.load(is);
        } catch (IOException e) {
            return null;
        }
        String prefix = type + ".";
        if (properties.stringPropertyNames().stream().noneMatch(key -> key.startsWith(prefix))) {
            return null;
        }
        return ResourceMeta.builder()
            .uds(properties.getProperty(prefix + "uds"))
            .ip(properties.getProperty(prefix + "ip"))
            .port(Integer.parseInt(properties.getProperty(prefix + "port", "0").trim()))
            .build();
    }
}
