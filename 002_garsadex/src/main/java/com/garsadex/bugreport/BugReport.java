/*
 * Sets up crash collection: it initialises the logger, takes the logger's crash log directory and,
 * unless the caller opts out, hands that directory and the current process name to the native
 * crash handler. Any exception during setup is printed, not thrown.
 */
package com.garsadex.bugreport;

import android.content.Context;

import com.garsadex.bugreport.breakpad.BreakpadUtils;
import com.garsadex.bugreport.logger.Log;

/**
 * 故障收集类
 */
public class BugReport {
    private static final String TAG = "BugReport";

    /**
     * 初始化java错误收集（java exception）和C/C++错误收集（java_crash）
     */
    public static void initAll(Context context) {
        initAll(context, true);
    }

    /**
     * 初始化java错误收集（java exception）和C/C++错误收集（java_crash）
     */
    public static void initAll(Context context, boolean isCatchNativeCrash) {
        Log.info(TAG, "initAll");
        try {
            Log.init(context);
            String crashDir = Log.getCrashLogDir();
            if (isCatchNativeCrash) {
                Log.info(TAG, "initBreakpad");
                // A colon in the process name becomes a dash, so "app:remote" is passed on as
                // "app-remote".
                BreakpadUtils.initBreakpad(crashDir, Log.getProcessName(context).replace(':', '-'));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
