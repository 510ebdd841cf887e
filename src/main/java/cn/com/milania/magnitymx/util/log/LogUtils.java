/*
 * All static state sits behind the class lock. Because init and log are both synchronized, no
 * message is written while the path or level is changing, and lines from different threads do not
 * interleave in the file.
 */
package cn.com.milania.magnitymx.util.log;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.com.milania.magnitymx.C;

/**
 * Levelled logger. Every message that passes the level goes to logcat and, once init has named a
 * file, is appended to that file. Before init (or without external storage) only logcat is used.
 * There is no WARN level in C.Log, so w() is logged at INFO.
 */
public final class LogUtils {
    private static final String TAG = "MagnityMx";

    private static String sLogFilePath = null;
    private static int sLevel = C.Log.LEVEL_TRACE;

    public static synchronized void init(String logFilePath, int level) {
        sLogFilePath = logFilePath;
        sLevel = level;
    }

    public static void t(String msg) {
        log(C.Log.LEVEL_TRACE, Log.VERBOSE, "T", msg);
    }

    public static void i(String msg) {
        log(C.Log.LEVEL_INFO, Log.INFO, "I", msg);
    }

    public static void w(String msg) {
        log(C.Log.LEVEL_INFO, Log.WARN, "W", msg);
    }

    public static void e(String msg) {
        log(C.Log.LEVEL_ERROR, Log.ERROR, "E", msg);
    }

    private static synchronized void log(int level, int priority, String mark, String msg) {
        // A message passes when its level constant is at least sLevel; the default is LEVEL_TRACE,
        // the level that t() uses.
        if (level < sLevel) {
            return;
        }
        // String.valueOf turns a null message into the text "null", because Log.println rejects a
        // null message.
        String text = String.valueOf(msg);
        Log.println(priority, TAG, text);

        if (sLogFilePath == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode for each message and closed right after. A write
        // failure goes to logcat only and never reaches the caller.
        try (FileWriter writer = new FileWriter(sLogFilePath, true)) {
            writer.write(time + " " + mark + "/" + Thread.currentThread().getName() + ": " + text + "\n");
        } catch (IOException e) {
            Log.e(TAG, "Fail to write log file " + sLogFilePath + ": " + e.getMessage());
        }
    }
}
