/*
 * Chooses the certificate configuration for the internal certificates. If a cert_pwd file exists
 * in the internal folder under the SSL root, the container variant is returned; otherwise the
 * standard one is returned.
 */
package com.huawei.bsp.commonlib.resp.util;

import com.huawei.bsp.deploy.util.SystemEnvVariablesImpl;
import com.huawei.bsp.deploy.util.serverconf.CertficateConfInContainer;
import com.huawei.bsp.deploy.util.serverconf.CertificateConf;
import com.huawei.bsp.deploy.util.serverconf.ICertificateConf;
import com.huawei.bsp.deploy.util.serverconf.NotSupportType;

import java.io.File;

/**
 * Util for get certain SSLConf
 */
public class SSLUtil {
    /**
     * init ssl conf
     *
     * @return the ssl conf
     * @throws NotSupportType e
     */
    public static ICertificateConf getCertificateConf() throws NotSupportType {
        SystemEnvVariablesImpl systemEnvVariablesImpl = new SystemEnvVariablesImpl();
        String pwdPath = systemEnvVariablesImpl.getSslRoot()
                + File.separator + Constants.INTERNAL  + File.separator + Constants.CERT_PWD;

        File file = new File(pwdPath);
        // isFile is false for a missing path or a directory, and both cases fall back to
        // CertificateConf.
        if(file.isFile()) {
            return new CertficateConfInContainer(Constants.INTERNAL);
        }
        return new CertificateConf(Constants.INTERNAL);
    }
}
