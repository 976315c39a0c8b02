package com.huawei.bsp.deploy.util.serverconf;

/**
 * Stand-in for the platform's certificate configuration: a value of a certificate file.
 */
public interface ICertificateConf {
    String getProperty(String certFile, String key);
}
