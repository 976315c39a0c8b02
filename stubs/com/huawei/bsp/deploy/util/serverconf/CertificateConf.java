package com.huawei.bsp.deploy.util.serverconf;

import com.huawei.bsp.deploy.util.SystemEnvVariablesImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the platform's certificate configuration of a scene: the properties file
 * <SSL root>/<scene>/certificate.properties, with keys <certificate file>.<key>, for example
 * server.p12.storePass.
 */
public class CertificateConf implements ICertificateConf {
    private final Properties properties = new Properties();

    public CertificateConf(String scene) throws NotSupportType {
        this(scene, "certificate.properties");
    }

    CertificateConf(String scene, String fileName) throws NotSupportType {
        File file = new File(new SystemEnvVariablesImpl().getSslRoot() + File.separator + scene, fileName);
        try (InputStream is = new FileInputStream(file)) {
            properties.load(is);
        } catch (IOException e) {
            throw new NotSupportType("no certificate configuration for " + scene + ": " + e.getMessage());
        }
    }

    @Override
    public String getProperty(String certFile, String key) {
        return properties.getProperty(certFile + "." + key);
    }
}
