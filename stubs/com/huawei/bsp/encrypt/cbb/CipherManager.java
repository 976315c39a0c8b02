package com.huawei.bsp.encrypt.cbb;

/**
 * Plain stand-in for the platform's cipher manager. The platform's key store can't be had here,
 * so nothing is decrypted: decryptV2 hands back the value as the configuration stores it.
 */
public final class CipherManager {
    private static final CipherManager INSTANCE = new CipherManager();

    private CipherManager() {
    }

    public static CipherManager getInstance() {
        return INSTANCE;
    }

    public char[] decryptV2(char[] value, KeyType keyType, String keyName) {
        return value.clone();
    }
}
