package com.bradavan.dtcloud.util;

import android.os.Environment;

import java.io.File;

public class StorageUtil {

    /**
     * The folder at path under external storage, e.g. "/dtcloud/log"; made if missing.
     */
    public static File getDir(String path) {
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
