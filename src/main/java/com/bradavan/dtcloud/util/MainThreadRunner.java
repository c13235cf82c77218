package com.bradavan.dtcloud.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs callbacks on the main looper, so listeners of the SDK are called on the UI thread.
 */
public class MainThreadRunner {

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
