package com.garsadex.ssl.service.utils.logger;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Simple logging mechanism, provides buffered log-to-file and fetch-and-pack
 * function
 */
public class Log {
    private static final String TAG = Log.class.getSimpleName();

    private static final boolean PRINT_FILE_LINE = true;
    private static final boolean PRINT_TID = true;

    /**
     * Buffered lines are written to the file after every 20 entries, and also on explicit flush,
     * close or pack.
     */
    private static final int FLUSH_LOG_INTERVAL = 20;
    /**
     * 128 * 1024 = 131072. Size is checked only at flush or close, so the file can pass this by up
     * to one buffer before it rotates.
     */
    private static final long LOG_SIZE_LIMIT = 128 * 1024;
    private static final CharSequence LV_ERROR = "ERROR";
    /**
     * The leading space pads the label to five characters, matching ERROR and DEBUG so columns
     * line up.
     */
    private static final CharSequence LV_WARN = " WARN";
    private static final CharSequence LV_INFO = " INFO";
    private static final CharSequence LV_DEBUG = "DEBUG";
    private static final String LOG_FILE_NAME = "AndroidClient.log";
    private static final String OLD_LOG_FILE_NAME = "AndroidClient.old.log";
    /**
     * Levels rise with severity. A call is dropped when its level is below LEVEL, so the default
     * INFO drops only debug output.
     */
    public static final int ERROR = 4;
    public static final int WARN = 3;
    public static final int INFO = 2;
    public static final int DEBUG = 1;

    public static int LEVEL = INFO;

    private static Context mContext = null;
    private static FileOutputStream mLogFile = null;
    private static SimpleDateFormat mDateFormat = null;
    private static StringBuilder mLogBuffer = null;
    private static int mBufferCount = 0;
    private static long mLogFileSize = 0;

    /**
     * Initiate the log system
     * 
     * @param context
     *            Context used to create file
     * @throws FileNotFoundException
     */
    public static void init(Context context) throws FileNotFoundException {
        // Only the first call takes effect. shutdown does not clear mContext, so a later init call
        // does nothing.
        if (mContext == null) {
            mContext = context;
            mDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
            mLogBuffer = new StringBuilder(512);
            mBufferCount = 0;
            openLogFile(LOG_FILE_NAME);
            // Logged after openLogFile so that this line also reaches the file.
            info(TAG, "Log module initialized.");
        }
    }

    /** Shutdown log system */
    public static synchronized void shutdown() {
        closeLogFile();
    }

    /**
     * Output error level log
     * 
     * @param tag
     *            Log tag
     * @param msg
     *            Message to be output
     */
    public static void error(String tag, String msg) {
        if (ERROR < LEVEL) {
            return;
        }
        Throwable t = new Throwable();
        if (PRINT_FILE_LINE) {
            // Frame 0 is this method, where the Throwable was made, so frame 1 is the caller.
            // Example result: "msg {Foo.java:42}".
            msg = String.format("%s {%s:%d}", msg, t.getStackTrace()[1]
                    .getFileName(), t.getStackTrace()[1].getLineNumber());
        }
        if (PRINT_TID) {
            // Applied after file and line, giving for example "[tid=7] msg {Foo.java:42}".
            msg = String.format("[tid=%d] %s", Thread.currentThread().getId(),
                    msg);
        }
        // The prefix goes to both the other logger and the file.
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.error(tag, msg);
        writeLog(LV_ERROR, tag, msg);
    }

    /**
     * Output error level log
     * 
     * @param tag
     *            Log tag
     * @param msg
     *            Message to be output
     * @param tr
     *            Throwable instance
     */
    public static void error(String tag, String msg, Throwable tr) {
        if (ERROR < LEVEL) {
            return;
        }
        Throwable t = new Throwable();
        if (PRINT_FILE_LINE) {
            msg = String.format("%s {%s:%d}", msg, t.getStackTrace()[1]
                    .getFileName(), t.getStackTrace()[1].getLineNumber());
        }
        if (PRINT_TID) {
            msg = String.format("[tid=%d] %s", Thread.currentThread().getId(),
                    msg);
        }
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.error(tag, msg, tr);
        // Only the throwable's message goes to the file, not its stack trace. tr must be non-null
        // here.
        writeLog(LV_ERROR, tag, msg + ':' + tr.getMessage());
    }

    /**
     * Output warn level log
     * 
     * @param tag
     *            Log tag
     * @param msg
     *            Message to be output
     */
    public static void warn(String tag, String msg) {
        if (WARN < LEVEL) {
            return;
        }
        Throwable t = new Throwable();
        if (PRINT_FILE_LINE) {
            msg = String.format("%s {%s:%d}", msg, t.getStackTrace()[1]
                    .getFileName(), t.getStackTrace()[1].getLineNumber());
        }
        if (PRINT_TID) {
            msg = String.format("[tid=%d] %s", Thread.currentThread().getId(),
                    msg);
        }
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.warn(tag, msg);
        writeLog(LV_WARN, tag, msg);
    }

    /**
     * Output warn level log
     * 
     * @param tag
     *            Log tag
     * @param msg
     *            Message to be output
     * @param tr
     *            Throwable instance
     */
    public static void warn(String tag, String msg, Throwable tr) {
        if (WARN < LEVEL) {
            return;
        }
        Throwable t = new Throwable();
        if (PRINT_FILE_LINE) {
            msg = String.format("%s {%s:%d}", msg, t.getStackTrace()[1]
                    .getFileName(), t.getStackTrace()[1].getLineNumber());
        }
        if (PRINT_TID) {
            msg = String.format("[tid=%d] %s", Thread.currentThread().getId(),
                    msg);
        }
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.warn(tag, msg, tr);
        writeLog(LV_WARN, tag, msg + ':' + tr.getMessage());
    }

    /**
     * Output info level log
     * 
     * @param tag
     *            Log tag
     * @param msg
     *            Message to be output
     */
    public static void info(String tag, String msg) {
        if (INFO < LEVEL) {
            return;
        }
        Throwable t = new Throwable();
        if (PRINT_FILE_LINE) {
            msg = String.format("%s {%s:%d}", msg, t.getStackTrace()[1]
                    .getFileName(), t.getStackTrace()[1].getLineNumber());
        }
        if (PRINT_TID) {
            msg = String.format("[tid=%d] %s", Thread.currentThread().getId(),
                    msg);
        }
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.info(tag, msg);
        writeLog(LV_INFO, tag, msg);
    }

    /**
     * Output info level log
     * 
     * @param tag
     *            Log tag
     * @param msg
     *            Message to be output
     * @param tr
     *            Throwable instance
     */
    public static void info(String tag, String msg, Throwable tr) {
        if (INFO < LEVEL) {
            return;
        }
        Throwable t = new Throwable();
        if (PRINT_FILE_LINE) {
            msg = String.format("%s {%s:%d}", msg, t.getStackTrace()[1]
                    .getFileName(), t.getStackTrace()[1].getLineNumber());
        }
        if (PRINT_TID) {
            msg = String.format("[tid=%d] %s", Thread.currentThread().getId(),
                    msg);
        }
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.info(tag, msg, tr);
        writeLog(LV_INFO, tag, msg + ':' + tr.getMessage());
    }

    /**
     * Output debug level log
     * 
     * @param tag
     *            Log tag
     * @param msg
     *            Message to be output
     */
    public static void debug(String tag, String msg) {
        if (DEBUG < LEVEL) {
            return;
        }
        Throwable t = new Throwable();
        String filename = t.getStackTrace()[1].getFileName();
        int linenum = t.getStackTrace()[1].getLineNumber();
        if (PRINT_FILE_LINE) {
            msg = String.format("%s {%s:%d}", msg, filename, linenum);
        }
        if (PRINT_TID) {
            msg = String.format("[tid=%d] %s", Thread.currentThread().getId(),
                    msg);
        }
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.debug(tag, msg);
        writeLog(LV_DEBUG, tag, msg);
    }

    /**
     * Output debug level log
     * 
     * @param tag
     *            Log tag
     * @param msg
     *            Message to be output
     * @param tr
     *            Throwable instance
     */
    public static void debug(String tag, String msg, Throwable tr) {

        if (DEBUG < LEVEL) {
            return;
        }

        Throwable t = new Throwable();
        String filename = t.getStackTrace()[1].getFileName();
        int linenum = t.getStackTrace()[1].getLineNumber();
        if (PRINT_FILE_LINE) {
            msg = String.format("%s {%s:%d}", msg, filename, linenum);
        }
        if (PRINT_TID) {
            msg = String.format("[tid=%d] %s", Thread.currentThread().getId(),
                    msg);
        }
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.debug(tag, msg, tr);
        writeLog(LV_DEBUG, tag, msg + ':' + tr.getMessage());
    }

    public static void SCOV() {

    }

    /** Flush log to file */
    public static void flush() {
        try {
            // Uses the class lock shared with writeLog and packLogs. When called from writeLog it
            // re-enters a lock the thread already holds. It needs init first, because mLogBuffer
            // and mLogFile are null before then.
            synchronized (Log.class) {
                // Write buffer to file
                if (mLogBuffer.length() > 0) {
                    mLogFile.write(mLogBuffer.toString().getBytes());
                    mLogFileSize += mLogBuffer.length();
                    mLogBuffer.setLength(0);
                    mBufferCount = 0;
                }
                mLogFile.flush();

                // If log file size is over the predefined limit, rotate it
                if (mLogFileSize >= LOG_SIZE_LIMIT) {
                    // Rotation keeps two generations: the old file is deleted, the current file is
                    // renamed to it, and a fresh file is opened. Disk use stays near twice the
                    // limit.
                    mLogFile.close();
                    mContext.deleteFile(OLD_LOG_FILE_NAME);
                    File oldLogFile = new File(mContext.getFilesDir(),
                            OLD_LOG_FILE_NAME);
                    mContext.getFileStreamPath(LOG_FILE_NAME).renameTo(
                            oldLogFile);
                    // After the rename the current name no longer exists, so openLogFile restarts
                    // the size count at 0.
                    openLogFile(LOG_FILE_NAME);
                }
            }
        } catch (IOException e) {
            com.garsadex.bugreport.logger.Log.warn(TAG, "Unable to flush log file!", e);
        }
    }

    /**
     * Write log string to file, if necessary flush file
     * 
     * @param level
     *            Level string
     * @param tag
     *            Log tag
     * @param msg
     *            Message to be write
     */
    private static void writeLog(CharSequence level, String tag, String msg) {
        // Before init the message still went to the other logger but is not buffered for the file.
        if (mLogFile == null) {
            return;
        }
        // Appending and counting happen under the class lock, so lines from different threads are
        // never interleaved in the buffer.
        synchronized (Log.class) {
            // Example line: "03-14 09:26:53 [ INFO] [SFSDK_Net] [tid=7] msg {Foo.java:42}".
            String dateStr = mDateFormat.format(new Date());
            mLogBuffer.append(dateStr).append(" [").append(level).append("] [")
                    .append(tag).append("] ").append(msg).append('\n');
            mBufferCount += 1;
            if (mBufferCount >= FLUSH_LOG_INTERVAL) {
                // If buffer time exceed some predefined interval, flush it
                flush();
            }
        }
    }

    /**
     * Get Android system log string
     * 
     * @return Android system log string
     */
    public static String getLogcat() {
        // Sized for about 64 KiB of logcat output to limit regrowth. Returns null if the command
        // cannot be read.
        StringBuilder strLog = new StringBuilder(64 * 1024 + 512);
        try {
            // -d dumps the current buffer and exits instead of streaming, so readLine eventually
            // returns null and the loop ends.
            Process process = Runtime.getRuntime().exec(
                    "logcat -d -v threadtime");
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    strLog.append(line).append('\n');
                }
            } finally {
                in.close();
                process.destroy();
            }
        } catch (IOException e) {
            com.garsadex.bugreport.logger.Log.error(TAG, "Unable to fetch system logcat!", e);
            return null;
        }
        return strLog.toString();
    }

    /**
     * Get Android device information string, when fetch exception or problem
     * 
     * @return Android device information string
     */
    public static String getDeviceInfo() {
        // Labels are padded so the values line up in one column.
        return String
                .format(
                        "Android version: %s(%s), API: %d\nManufacturer:    %s\nModel:           %s\nProduct:         %s\nID:              %s\nBoard/CPU:       %s/%s\n",
                        android.os.Build.VERSION.RELEASE,
                        android.os.Build.VERSION.INCREMENTAL,
                        android.os.Build.VERSION.SDK_INT,
                        android.os.Build.MANUFACTURER,
                        android.os.Build.MODEL, android.os.Build.PRODUCT,
                        android.os.Build.ID, android.os.Build.BOARD,
                        android.os.Build.CPU_ABI);
    }

    /**
     * Pack log files to specific file, including log file, system logcat and
     * device information; and reopen log file
     * 
     * @param file
     *            File to be packed into
     * @throws IOException
     */
    public static void packLogs(File file) throws IOException {
        OutputStream fos = null;
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        int rlen = 0;
        byte[] buf = new byte[8192];
        try {
            synchronized (Log.class) {
                // Close log file
                closeLogFile();
                // false truncates any existing target rather than appending to it.
                fos = new FileOutputStream(file, false);
                zos = new ZipOutputStream(new BufferedOutputStream(fos));
                // Write current log file, if it exists
                if (mContext.getFileStreamPath(LOG_FILE_NAME).exists()) {
                    zos.putNextEntry(new ZipEntry(LOG_FILE_NAME));
                    fis = mContext.openFileInput(LOG_FILE_NAME);
                    while ((rlen = fis.read(buf)) > 0) {
                        zos.write(buf, 0, rlen);
                    }
                    zos.flush();
                    zos.closeEntry();
                    fis.close();
                }
                // Write old log file, if it exists
                if (mContext.getFileStreamPath(OLD_LOG_FILE_NAME).exists()) {
                    zos.putNextEntry(new ZipEntry(OLD_LOG_FILE_NAME));
                    fis = mContext.openFileInput(OLD_LOG_FILE_NAME);
                    while ((rlen = fis.read(buf)) > 0) {
                        zos.write(buf, 0, rlen);
                    }
                    zos.flush();
                    zos.closeEntry();
                    fis.close();
                }
                // Write Android system logcat
                try {
                    Process process = Runtime.getRuntime().exec(
                            "logcat -d -v threadtime");
                    InputStream is = process.getInputStream();
                    try {
                        zos.putNextEntry(new ZipEntry("logcat.log"));
                        while ((rlen = is.read(buf)) > 0) {
                            zos.write(buf, 0, rlen);
                        }
                        zos.flush();
                        zos.closeEntry();
                    } finally {
                        is.close();
                        process.destroy();
                    }
                } catch (IOException e) {
                    com.garsadex.bugreport.logger.Log.error(TAG, "Unable to get system logcat.", e);
                }
                // Write device information
                String deviceInfo = getDeviceInfo();
                if (deviceInfo != null) {
                    zos.putNextEntry(new ZipEntry("DeviceInfo.log"));
                    zos.write(deviceInfo.getBytes());
                    zos.flush();
                    zos.closeEntry();
                }
                // finish writes the zip's closing directory, without which the archive cannot be
                // read.
                zos.finish();
                zos.close();
                // Reopen log file
                openLogFile(LOG_FILE_NAME);
            }
        } catch (IOException e) {
            com.garsadex.bugreport.logger.Log.error(TAG, "Unable to pack log files!", e);
            // The log file closed above is reopened, so later lines still reach it.
            synchronized (Log.class) {
                if (mLogFile == null) {
                    openLogFile(LOG_FILE_NAME);
                }
            }
            throw e;
        } finally {
            if (zos != null) {
                zos.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

    /** Open a log file, specified by given name */
    private static void openLogFile(String filename)
            throws FileNotFoundException {
        // Starting from the existing length keeps the count across restarts, so appended content
        // still counts toward rotation.
        mLogFileSize = mContext.getFileStreamPath(LOG_FILE_NAME).length();
        // MODE_APPEND keeps earlier runs' lines in the same file.
        mLogFile = mContext.openFileOutput(filename, Context.MODE_APPEND);
    }

    /** Close the log file, rotating it if it is over the size limit */
    private static void closeLogFile() {
        // When no file is open the buffer is left untouched and nothing rotates.
        if (mLogFile == null) {
            com.garsadex.bugreport.logger.Log.warn(TAG, "Trying to close file pointer null, not initialized?!");
            return;
        }
        try {
            // Write buffer to file
            if (mLogBuffer.length() > 0) {
                mLogFile.write(mLogBuffer.toString().getBytes());
                mLogFileSize += mLogBuffer.length();
                mLogBuffer.setLength(0);
                mBufferCount = 0;
            }
            mLogFile.flush();
            mLogFile.close();
            // Cleared so that writeLog stops buffering to the file until it is reopened.
            mLogFile = null;
        } catch (IOException e) {
            com.garsadex.bugreport.logger.Log.warn(TAG, "Unable to close log file!", e);
        }
        // If log file size is over the predefined limit, rotate it
        if (mLogFileSize >= LOG_SIZE_LIMIT) {
            mContext.deleteFile(OLD_LOG_FILE_NAME);
            mContext.getFileStreamPath(LOG_FILE_NAME).renameTo(
                    mContext.getFileStreamPath(OLD_LOG_FILE_NAME));
        }
    }

}
