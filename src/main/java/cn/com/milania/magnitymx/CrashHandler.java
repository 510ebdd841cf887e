/*
 * Installs one shared handler for uncaught exceptions. The handler logs the throwable's stack
 * trace, with the thread name and app version, through LogUtils, then passes the same throwable to
 * whatever default handler was set before init ran.
 */
package cn.com.milania.magnitymx;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

import cn.com.milania.magnitymx.util.log.LogUtils;

/**
 * Process-wide handler of uncaught exceptions. It logs the stack trace through LogUtils (logcat,
 * and the log file once LogUtils.init has run) and then hands the throwable to the handler that
 * was installed before, so the process still ends as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipped when this is already the default, so a second init never records this object as
        // its own predecessor, which would make uncaughtException call itself without end.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        LogUtils.e("Crash in thread " + thread.getName() + " (version " + BuildConfig.VERSION_NAME
                + "): " + writer);

        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
