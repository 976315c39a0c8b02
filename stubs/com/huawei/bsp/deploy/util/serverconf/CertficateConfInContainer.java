package com.huawei.bsp.deploy.util.serverconf;

/**
 * Stand-in for the platform's certificate configuration in a container: the same keys as
 * CertificateConf, read from <SSL root>/<scene>/cert_pwd.
 */
public class CertficateConfInContainer extends CertificateConf {
    public CertficateConfInContainer(String scene) throws NotSupportType {
        super(scene, "cert_pwd");
    }
}
