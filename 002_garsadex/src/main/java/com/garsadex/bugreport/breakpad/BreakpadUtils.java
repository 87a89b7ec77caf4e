/*
 * Connects the app to a native crash handler. initBreakpad checks its arguments and turns colons
 * in the process name into dashes. It then creates the target directory through the logger and
 * calls the native init. The Context overload builds a crash directory under external storage from
 * the package name and takes the same path.
 */
package com.garsadex.bugreport.breakpad;

import android.content.Context;
import android.os.Environment;

import com.garsadex.bugreport.logger.Log;

/**
 * C/C++ crash
 */

public class BreakpadUtils {
    private static final String TAG = "java_BreakpadUtils";
    private static String mPackageName;
    private static String mLogRootDir;
    private static String mCrashLogDir;
    private static String mProcessLogDir;
    private static String mProcessName;
    /**
     * Implemented in native code, so the library that provides it must already be loaded when
     * initBreakpad reaches this call.
     */
    private native static void init(String path, String processName);

    public static void initBreakpad(String path, String processName) {
        // A null path or null process name is only logged, and the native handler is then never
        // initialised.
        if (path == null) {
            Log.error(TAG, "path is null.");
            return;
        }
        if (processName == null) {
            Log.error(TAG, "processName is null.");
            return;
        }
        if (processName.contains(":")) {
            processName = processName.replace(':', '-');
        }
        // The directory is created before the native init so that the handler has a place to write
        // dumps.
        Log.createDir(path);
        init(path, processName);
    }

    public static void init(Context base) {
        mProcessName = Log.getProcessName(base);//获取进程名称
        mPackageName = base.getPackageName();
        String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The crash path becomes "<external storage>/garsadex/sdklog/<package>/crash/".
        mLogRootDir = SDPath + "/garsadex/sdklog/" + mPackageName;//日志根目录
        mProcessLogDir = mLogRootDir + "/process/";
        mCrashLogDir = mLogRootDir + "/crash/";
        initBreakpad(mCrashLogDir, mProcessName);  //初始化breakpad
    }
}
