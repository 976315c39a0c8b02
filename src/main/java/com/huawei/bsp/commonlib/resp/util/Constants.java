/*
 * Shared constants: names for the certificate folder and files, the TCP protocol flag, a JSON
 * mapper, and Unix domain socket paths for three agents, built from environment roots when the
 * class loads.
 */
package com.huawei.bsp.commonlib.resp.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.deploy.util.SystemEnvVariablesImpl;

import java.io.File;

/**
 * Common Constants
 */
public class Constants {

    /**
     * EnvUtil and SSLUtil use this as the folder under the SSL root that holds the internal
     * certificates.
     */
    public static final String INTERNAL = "internal";
    public static final String CERT_PWD = "cert_pwd";

    /**
     * EnvUtil.isTcpTransfer compares PROTOCOL_MODE against this value exactly, including case.
     */
    public static final String PROTOCOL_TCP = "tcp";

    /**
     * Configured once at class load so that null-valued properties are left out of the JSON it
     * writes; ResultAction and Sender serialize message payloads with it.
     */
    public static final ObjectMapper JSON_MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * the uds path for hfsfileagent
     */
    public static final String HOFS_UDS_SOCK = new SystemEnvVariablesImpl().getOssuserUdsRoot()
            + File.separator + "hfsfileagent"
            + File.separator + "hfsfileagent.sock";

    /**
     * the uds path for watch
     */
    public static final String WATCH_UDS_SOCK = new SystemEnvVariablesImpl().getUdsRoot()
            + File.separator + "ServiceAwareWatchAgent@1.0.0-0"
            + File.separator + "smp" + File.separator + "ServiceAwareWatchAgent.sock";

    /**
     * the uds path for woodpecker
     */
    public static final String WOODPECKER_MANAGER_UDS_SOCK = new SystemEnvVariablesImpl().getUdsRoot()
            + File.separator + "WoodpeckerAgent@1.0.0-0"
            + File.separator + "manager"
            + File.separator + "WoodpeckerAgent.sock";

    public static final String MANAGER = "manager";


    public static final String NETTY_NATIVE_WORKDIR ="io.netty.native.workdir" ;

}
