/*
 * Static logger that routes every call through println, which checks two separate thresholds: one
 * for logcat and one for the log file. init must run first, because until it sets the log folder
 * writeFile drops all file output and only logcat lines appear. File writes, the crash file and
 * packing all take the class lock, so a zip never holds a half-written line. packLogs archives
 * everything under the log folder, including crash files and vpninfo.txt, and uploadLogsToGarsadex
 * posts that zip.
 */
package com.garsadex.bugreport.logger;

import android.app.ActivityManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The SDK's logger: each line goes to logcat at or above the log level, and to the log file in the
 * app's storage at or above the write level (android.util.Log priorities 2..7).
 */
public class Log {
    private static final String TAG = "Log";
    private static final String LOG_DIR = "sdklog";
    private static final String LOG_FILE_NAME = "sdk.log";
    private static final String VPN_INFO_FILE_NAME = "vpninfo.txt";
    private static final String PACK_FILE_NAME = "sdklog.zip";

    /**
     * Logcat threshold; with the defaults (INFO here, VERBOSE for writing) a DEBUG line skips
     * logcat but still reaches the file.
     */
    private static int sLogLevel = android.util.Log.INFO;
    private static int sWriteLevel = android.util.Log.VERBOSE;
    /**
     * Null until init; writeFile returns early while it is null, so content logged before init is
     * lost from the file.
     */
    private static File sLogDir = null;
    private static File sCrashLogDir = null;
    /**
     * Keeps repeated init calls from chaining the crash handler more than once; the folders are
     * still re-resolved on each call.
     */
    private static boolean sCrashHandlerInstalled = false;

    /**
     * Makes the log folders and, once, collects Java exceptions: an uncaught exception is written
     * to a file in the crash folder, then handed on to the handler that was set before.
     */
    public static synchronized void init(Context context) {
        // Resolves to sdklog under the application context's files folder; the crash folder is
        // only created when a crash is written.
        sLogDir = new File(context.getApplicationContext().getFilesDir(), LOG_DIR);
        sCrashLogDir = new File(sLogDir, "crash");
        createDir(sLogDir.getAbsolutePath());
        if (sCrashHandlerInstalled) {
            return;
        }
        sCrashHandlerInstalled = true;
        // The earlier handler is captured before being replaced, so whatever handled uncaught
        // exceptions before still runs after the crash file is written.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                createDir(sCrashLogDir.getAbsolutePath());
                // The millisecond time in the name keeps crashes in separate files. The content
                // starts with the thread name and the bracketed timestamp, followed by the stack
                // trace.
                writeFile("crash/java_crash_" + System.currentTimeMillis() + ".log",
                        thread.getName() + getTimestamp() + "\n" + getExceptionContent(e), false);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    public static String getCrashLogDir() {
        return sCrashLogDir == null ? null : sCrashLogDir.getAbsolutePath();
    }

    /**
     * The context is not used; level is an android.util.Log priority, compared with >= in println.
     */
    public static void updateLogLevel(Context context, int level) {
        sLogLevel = level;
    }

    public static void updateWriteLogLevel(Context context, int level) {
        sWriteLevel = level;
    }

    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager, a null process list or no entry for this pid all fall back to
        // the package name.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == android.os.Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        // True when the folder already exists or could be made, along with any missing parents.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static String getTimestamp() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        return " [" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + "]";
    }

    public static String getExceptionContent(Throwable tr) {
        StringWriter writer = new StringWriter();
        tr.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void debug(String tag, String msg) {
        println(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        println(android.util.Log.DEBUG, tag, msg, tr);
    }

    public static void debug(String tag, String format, Object... args) {
        println(android.util.Log.DEBUG, tag, String.format(format, args), null);
    }

    public static void info(String tag, String msg) {
        println(android.util.Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        println(android.util.Log.INFO, tag, msg, tr);
    }

    public static void info(String tag, String format, Object... args) {
        println(android.util.Log.INFO, tag, String.format(format, args), null);
    }

    public static void warn(String tag, String msg) {
        println(android.util.Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        println(android.util.Log.WARN, tag, msg, tr);
    }

    public static void warn(String tag, String format, Object... args) {
        println(android.util.Log.WARN, tag, String.format(format, args), null);
    }

    public static void error(String tag, String msg) {
        println(android.util.Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        println(android.util.Log.ERROR, tag, msg, tr);
    }

    public static void error(String tag, String format, Object... args) {
        println(android.util.Log.ERROR, tag, String.format(format, args), null);
    }

    private static void println(int priority, String tag, String msg, Throwable tr) {
        String line = tr == null ? msg : msg + '\n' + getExceptionContent(tr);
        // The thresholds are independent, so one line can go to logcat, the file, both or neither.
        if (priority >= sLogLevel) {
            android.util.Log.println(priority, tag, line);
        }
        if (priority >= sWriteLevel) {
            // Maps priority 2..7 to a letter by indexing "VDIWEA" at priority-2; for example WARN
            // (5) gives index 3, 'W'. Any other priority makes substring throw.
            String level = "VDIWEA".substring(priority - 2, priority - 1);
            writeFile(LOG_FILE_NAME, getTimestamp() + " " + level + "/" + tag + ": " + line + "\n", true);
        }
    }

    /**
     * Shares the class lock with packLogs, so lines from different threads don't interleave. IO
     * failures are only reported to logcat.
     */
    private static synchronized void writeFile(String name, String content, boolean append) {
        if (sLogDir == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(sLogDir, name), append)) {
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            android.util.Log.w(TAG, "write " + name + " failed", e);
        }
    }

    /**
     * @param mode "w" starts the VPN info file afresh, "a" appends to it
     */
    public static void saveVpnInfo(String content, String mode) {
        // Any mode other than "a", null included, overwrites the file.
        writeFile(VPN_INFO_FILE_NAME, content, "a".equals(mode));
    }

    /**
     * Zips the log files into the folder path.
     *
     * @return {"path": the zip file, "files": the names packed}
     */
    public static synchronized String packLogs(String path) throws IOException, JSONException {
        // FileOutputStream truncates, so an earlier zip at this path is replaced, not added to.
        createDir(path);
        File zip = new File(path, PACK_FILE_NAME);
        JSONArray names = new JSONArray();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Walks the log folder recursively; before init the list is empty, yet an empty zip is
            // still written.
            for (File file : listLogFiles(sLogDir, new ArrayList<File>())) {
                // Entry names are relative to the log folder; for example sdklog/crash/x.log
                // becomes crash/x.log.
                String name = sLogDir.toURI().relativize(file.toURI()).getPath();
                out.putNextEntry(new ZipEntry(name));
                // copy closes the file stream but leaves the zip stream open for the next entry.
                copy(new FileInputStream(file), out);
                out.closeEntry();
                names.put(name);
            }
        }
        // For example {"path":".../sdklog.zip","files":["sdk.log","crash/java_crash_….log"]}.
        return new JSONObject().put("path", zip.getAbsolutePath()).put("files", names).toString();
    }

    private static List<File> listLogFiles(File dir, List<File> files) {
        // listFiles gives null for a missing folder or a read error, and that is treated as no
        // files.
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    listLogFiles(child, files);
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // The input is closed in the finally block even when a read or write fails; the output
            // is left for the caller.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Packs the logs and posts the zip to url.
     *
     * @return the server's reply
     */
    public static String uploadLogsToGarsadex(String url) throws Exception {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("upload url is empty");
        }
        // Packs into sdklog_pack beside the log folder, so the zip isn't among the files it
        // archives. sLogDir is dereferenced here, so init must have run.
        File packDir = new File(sLogDir.getParentFile(), LOG_DIR + "_pack");
        String packed = new JSONObject(packLogs(packDir.getAbsolutePath())).getString("path");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            copy(new FileInputStream(packed), connection.getOutputStream());
            // Closing the request body ends the upload. For an error status such as 500,
            // getInputStream throws IOException, which reaches the caller.
            connection.getOutputStream().close();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            copy(connection.getInputStream(), reply);
            return reply.toString("UTF-8");
        } finally {
            // Runs on every path, failures included.
            connection.disconnect();
        }
    }
}
