/*
 * Loads connection-pool settings from the config files under the app's etc/datasource directory
 * into one shared Properties object. It then turns the group for a resource type into a Lettuce
 * BoundedPoolConfig, or into one integer value. getPoolConfig loads the files lazily while holding
 * a lock on that object, while initialPoolConfig can also be called directly and reads the files
 * again each time it runs.
 */
package com.huawei.bsp.commonlib.resp.redis;

import com.huawei.bsp.commonlib.resp.util.PropertyParser;
import com.huawei.bsp.commonlib.resp.util.ResourceType;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import io.lettuce.core.support.BoundedPoolConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * 加载redispool配置文件,并设置连接池
 *
 */
public class RedisDataSourceConfig {
    /**
     * 日志
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(RedisDataSourceConfig.class);

    /**
     * Holds keys from every matching file and every resource type; a key that is loaded again
     * overwrites its earlier value.
     */
    private static final Properties LOCAL_PROPERTIES = new Properties();

    private static final int DEFAULT_CONNECT = 16;
    private RedisDataSourceConfig() {

    }

    public static BoundedPoolConfig getPoolConfig(ResourceType resourceType) {
        synchronized (LOCAL_PROPERTIES) {
            // Loads only while nothing is loaded yet, so with no matching file every call scans
            // the directory again.
            if (LOCAL_PROPERTIES.isEmpty()) {
                initialPoolConfig();
            }
            return buildPoolConfig(resourceType);
        }
    }

    public static void initialPoolConfig() {
        // 获取业务组件的部署路径
        File configPath = new File(DefaultEnvUtil.getAppRoot() + "/etc/datasource/");
        if (configPath.isDirectory()) {
            // 遍历所有配置文件
            File[] files = configPath.listFiles(new FilenameFilter() {
                public boolean accept(File file, String fname) {
                    // The suffix match ignores case, so for example app_RedisPool.cfg is read as
                    // well as redispool.cfg.
                    return fname.toLowerCase(Locale.ENGLISH).endsWith("redispool.cfg")
                        || fname.toLowerCase(Locale.ENGLISH).endsWith("resppool.cfg");
                }
            });
            if (files != null) {
                for (File file : files) {
                    try (InputStream is = FileUtil.getFileInputStream(file)) {
                        LOCAL_PROPERTIES.load(is);
                    } catch (IOException e) {
                        // A file that fails to read is logged and skipped, and the remaining files
                        // still load.
                        LOGGER.error("load redispool cfg fail,{}", e.getMessage());
                    }
                }
            }
        }
    }

    private static BoundedPoolConfig buildPoolConfig(ResourceType resourceType) {
        Properties properties = new PropertyParser(LOCAL_PROPERTIES).getPropertiesByGroup(resourceType.getType(), true);
        BoundedPoolConfig poolConfig =
            BoundedPoolConfig.builder().maxTotal(DEFAULT_CONNECT).testOnAcquire(true).build();
        PropertyParser.setBeanPropertyFinal(poolConfig, properties);
        return poolConfig;
    }

    public static Integer getProperty(ResourceType resourceType, String key) {
        Properties properties = new PropertyParser(LOCAL_PROPERTIES).getPropertiesByGroup(resourceType.getType(), true);
        // Yields 0 when the key is absent or its value is not an integer; for example "abc" logs
        // an error and returns 0, which RespClient treats as not configured.
        Integer value = 0;
        try {
            if (!properties.isEmpty()) {
                if (null != properties.get(key)) {
                    value = Integer.valueOf(properties.get(key).toString());
                }
            }
        } catch (NumberFormatException e) {
            LOGGER.error("redis pool config value not accept,the key is {}", key);
        }
        return value;
    }
}
