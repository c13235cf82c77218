package com.bradavan.dtcloud.util;

import android.util.Log;

import com.bradavan.dtcloud.DtCloudManager;

/**
 * SDK logging. Output appears only when DtCloudManager.isDebug(); with DtCloudManager.isFileLog()
 * every line is also appended to the debug.log of FileLogger.
 */
public class AppLog {

    public static void log(String tag, String msg) {
        if (DtCloudManager.isDebug()) {
            Log.i(tag, "" + msg);
        }
        writeFile(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (DtCloudManager.isDebug()) {
            Log.d(tag, "" + msg);
        }
        writeFile(tag, msg);
    }

    public static void print(String tag, String msg) {
        if (DtCloudManager.isDebug()) {
            System.out.println(tag + ": " + msg);
        }
        writeFile(tag, msg);
    }

    private static void writeFile(String tag, String msg) {
        if (DtCloudManager.isFileLog()) {
            FileLogger.getInstance().log(tag, msg);
        }
    }
}
