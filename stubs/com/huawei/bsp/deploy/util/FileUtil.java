package com.huawei.bsp.deploy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Stand-in for the platform's file access: opens a file for reading.
 */
public final class FileUtil {
    private FileUtil() {
    }

    public static FileInputStream getFileInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }
}
