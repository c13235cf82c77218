package com.bradavan.dtcloud.device.link.realtek;

import android.os.Build;

/**
 * The API level of the running platform.
 */
public class Platform {

    public static final int apiLevel = Build.VERSION.SDK_INT;
}
