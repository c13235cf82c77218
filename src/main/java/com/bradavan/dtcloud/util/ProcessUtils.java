/*
 * Tells whether the calling code runs in the app's main process. It finds the current pid in
 * ActivityManager's running-process list and compares that entry's name, ignoring case, with the
 * package name.
 */
package com.bradavan.dtcloud.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtils {

    public static boolean isMainProcess(Context applicationContext) {
        int pid = android.os.Process.myPid();
        String processAppName = getProcessName(applicationContext, pid);
        // 如果App进程名称为applicationContext的包名,则为应用的主进程.
        if (processAppName == null || !processAppName.equalsIgnoreCase(applicationContext.getPackageName())) {
            return false;
        }
        return true;
    }

    /**
     * 根据进程id获取进程名称.
     *
     * @param appContext appContext
     * @param pid        pid
     * @return 进程名称
     */
    private static String getProcessName(Context appContext, int pid) {
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        // A null list, or a pid not in it, yields null, which isMainProcess treats as not being
        // the main process.
        if (runningAppProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }
}
