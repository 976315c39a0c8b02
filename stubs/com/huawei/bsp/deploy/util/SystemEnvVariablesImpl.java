package com.huawei.bsp.deploy.util;

/**
 * Stand-in for the platform's environment variables: the agents' socket root (env UDS_ROOT), the
 * OSS user's socket root (env OSSUSER_UDS_ROOT) and the certificate root (env SSL_ROOT).
 */
public class SystemEnvVariablesImpl {
    public String getUdsRoot() {
        return System.getenv("UDS_ROOT");
    }

    public String getOssuserUdsRoot() {
        return System.getenv("OSSUSER_UDS_ROOT");
    }

    public String getSslRoot() {
        return System.getenv("SSL_ROOT");
    }
}
