/*
 * Throws from a plain thread named "worker" and expects the first file in the app's log folder to
 * contain the crash text. This shows that the default uncaught-exception handler set up when the
 * app starts writes to the log file.
 */
package cn.com.milania.magnitymx;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void logFileGetsTheCrashOfAnyThread() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("broken");
        }, "worker");
        thread.start();
        thread.join();
        File[] logs = new File(Environment.getExternalStorageDirectory(), "milania/mx/log").listFiles();
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("Crash in thread worker"));
    }
}
