/*
 * Reads deployment environment variables once, when the class loads, and exposes them through
 * static getters. It also derives several flags: whether the OS is Windows, whether the slot,
 * project and node ids are all set, and whether the app id and UDS root are set. It builds the
 * keystore paths under the SSL root as well. Values never refresh, so the process must restart to
 * see changes.
 */
package com.huawei.bsp.commonlib.resp.util;

import com.huawei.bsp.deploy.util.SystemEnvVariablesImpl;
import com.huawei.bsp.deploy.util.SystemUtil;

import java.io.File;
import java.util.Locale;

import org.apache.logging.log4j.util.Strings;

/**
 * EnvUtil
 */
public class EnvUtil {
    /**
     * uds root
     */
    private static final String UDS_ROOT;

    /**
     * PROJECT_ID
     */
    private static final String PROJECT_ID;
    /**
     * APP_ID
     */
    private static final String APP_ID;
    /**
     * SLOT_ID
     */
    private static final String SLOT_ID;
    /**
     * NODE_ID
     */
    private static final String NODE_ID;

    /**
     * WIN
     */
    private static final boolean IS_WIN;


    /**
     * SPN_OK
     */
    private static final boolean IS_SPN_OK;

    /**
     * AU_OK
     */
    private static final boolean IS_AU_OK;

    /**
     * ENV_OK
     */
    private static final boolean IS_ENV_OK;

    private static final String KEYSTORE_PATH;

    private static final String TRUST_KEYSTORE_PATH;

    private static final String CIPHER_PATH;

    private static final String PROTOCOL_MODE;

    static {

        // Each getenv returns null when the variable is unset, so the matching getter can return
        // null.
        UDS_ROOT = System.getenv("UDS_ROOT");
        PROJECT_ID = System.getenv("PROJECT_ID");
        APP_ID = System.getenv("APP_ID");
        SLOT_ID = System.getenv("SLOT_ID");
        NODE_ID = System.getenv("NODE_ID");

        // Matches any os.name that contains WINDOWS in any case, for example Windows 10.
        IS_WIN = SystemUtil.getProperty("os.name").toUpperCase(Locale.ENGLISH).contains("WINDOWS");

        // Strings.isNotEmpty treats null and empty alike, so a variable set to an empty string
        // counts as missing. The getters can be called here because the fields they read are
        // already assigned above.
        IS_SPN_OK = Strings.isNotEmpty(getSlotId()) && Strings.isNotEmpty(getProjectId()) && Strings.isNotEmpty(getNodeId());

        IS_AU_OK = Strings.isNotEmpty(getAppId()) && Strings.isNotEmpty(getUdsRoot());

        // Reported by isEnvOk; it is true only when all five variables are non-empty.
        IS_ENV_OK = IS_SPN_OK && IS_AU_OK;

        // Resolves to the SSL root, then internal, then server.p12, joined with the platform
        // separator.
        KEYSTORE_PATH = new SystemEnvVariablesImpl().getSslRoot()
                + File.separator + Constants.INTERNAL  + File.separator + "server.p12";

        TRUST_KEYSTORE_PATH = new SystemEnvVariablesImpl().getSslRoot()
                + File.separator + Constants.INTERNAL  + File.separator + "trust.jks";

        CIPHER_PATH = System.getenv("CIPHER_PATH");

        PROTOCOL_MODE = System.getenv("PROTOCOL_MODE");

    }


    public static String getKeystorePath() {
        return KEYSTORE_PATH;
    }

    public static String getTrustKeystorePath() {
        return TRUST_KEYSTORE_PATH;
    }

    public static String getCipherPath() {
        return CIPHER_PATH;
    }
    public static boolean isTcpTransfer() {
        // An exact, case-sensitive match with tcp; an unset PROTOCOL_MODE gives false because
        // equals is called on the constant.
        return Constants.PROTOCOL_TCP.equals(PROTOCOL_MODE);
    }

    public static String getSlotId() {
        return SLOT_ID;
    }

    public static String getProjectId() {
        return PROJECT_ID;
    }

    public static String getNodeId() {
        return NODE_ID;
    }

    public static String getAppId() {
        return APP_ID;
    }

    public static String getUdsRoot() {
        return UDS_ROOT;
    }

    public static boolean isWindows() {
        return IS_WIN;
    }

    public static boolean isEnvOk() {
        return IS_ENV_OK;
    }
}
