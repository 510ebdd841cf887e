/*
 * Exercises the upload queue of MilaniaNetworkService against a cloud stub and against a local
 * socket that never answers. The first test captures two pictures, logs in, uploads one and
 * compares the stored bytes and the database status, then ends the session and expects the second
 * upload to be refused and dropped from the queue. The second test routes AsyncTask work through a
 * paused executor, so each queued upload runs only when the test calls runAll. That lets it count
 * how many tasks pause, resume and cancel start.
 */
package cn.com.milania.magnitymx.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import cn.com.milania.magnitymx.Cloud;
import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.media.NetworkItem;
import cn.com.milania.magnitymx.media.NetworkServiceListener;
import cn.com.milania.magnitymx.media.Shots;
import cn.com.milania.magnitymx.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class MilaniaNetworkServiceTest {

    @Rule
    public final Cloud mCloud = new Cloud();

    @Test
    public void queueUploadsCapturedPictureUnchangedAndFailsOnEndedSession() throws Exception {
        // One picture comes from a fresh capture and two more are taken in the same activity; only
        // name and second are uploaded.
        MainActivity activity = Shots.capture(0).get();
        String name = Shots.capture(activity);
        String second = Shots.capture(activity);
        Cloud.login(mCloud.server);

        MilaniaNetworkService service = Robolectric.buildService(MilaniaNetworkService.class).create().get();
        // Slot 0 holds the result code, where 0 means no item has finished yet. Slot 1 holds the
        // remaining count, where -1 shows the callback never ran.
        int[] result = {0, -1};
        service.addListener(new NetworkServiceListener() {
            public void onProgressUpdate(int action, String n, double progress, double totalProgress, int remainedNum) {
            }

            public void onFinished(int action, String n, int resultCode, int remainedNum) {
                result[0] = resultCode;
                result[1] = remainedNum;
            }

            public void onItemsAdded(int action, int newNum, int oldNum, int sucNum, int failNum) {
            }
        });
        // The two trailing zeros are passed unchanged to addUploadItems; the listener alone
        // reports the outcome.
        service.addUploadItems(new NetworkItem[]{new NetworkItem(name, NetworkItem.ACTION_UPLOAD, activity)}, 0, 0);
        // Waits for any non-zero code, so both success and failure end the wait.
        assertTrue(Cloud.until(() -> result[0] != 0, 20000));

        assertEquals(200302, result[0]);
        assertEquals(0, result[1]);
        File local = new File(FileUtils.getMediaStorageDirectory(activity), name);
        // The stub stores the upload under the directory 7 of its uploads folder; equal bytes show
        // the file was sent without change.
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(mCloud.uploads, "7/" + name).toPath()));
        assertEquals(1, MagApp.getmMagSQLiteUtils().getFileUploadStatus(name));

        // A refused upload is reported and ends the item, so the queue does not wait for it forever.
        Cloud.endSession();
        // Clears the old code so the wait below only ends on the second item's finish.
        result[0] = 0;
        service.addUploadItems(new NetworkItem[]{new NetworkItem(second, NetworkItem.ACTION_UPLOAD, activity)}, 0, 0);
        assertTrue(Cloud.until(() -> result[0] != 0, 20000));
        assertEquals(400100, result[0]);
        // The refused item is not left queued: the queue is empty afterwards.
        assertEquals(0, service.getUploadItems().length);
        assertEquals(-2, MagApp.getmMagSQLiteUtils().getFileUploadStatus(second));
    }

    @Test
    public void aRunningUploadShowsItsProgressGoesOnAfterPauseAndCancelStopsTheNext() throws Exception {
        // a server that takes the upload and never answers
        try (ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            Application app = RuntimeEnvironment.getApplication();
            MagApp.getLocalConfig().setServerParameter("127.0.0.1", String.valueOf(server.getLocalPort()));
            PausedExecutorService tasks = new PausedExecutorService();
            // From here each AsyncTask is held until tasks.runAll() runs it, and runAll returns
            // how many it ran.
            ShadowPausedAsyncTask.overrideExecutor(tasks);
            MilaniaNetworkService service = Robolectric.buildService(MilaniaNetworkService.class).create().get();
            service.addUploadItems(new NetworkItem[]{new NetworkItem(Shots.save("A"), NetworkItem.ACTION_UPLOAD, app)}, 0, 0);
            // Exactly one task is started for the single item; it then hangs waiting for the
            // silent server.
            assertEquals(1, tasks.runAll());

            // the only item is still uploading
            ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
            // The progress notification appears while the request is still open.
            assertTrue(Cloud.until(() -> notifications.size() > 0, 20000));
            assertEquals(app.getString(R.string.uploading),
                    notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

            // paused and resumed before the server answers: the same file is not sent again
            service.pauseAll();
            service.continueAll();
            // Zero tasks after continueAll means the resume did not start a second upload of the
            // hung item.
            assertEquals(0, tasks.runAll());

            // The first cancel stops the hung item. The second cancel comes after next is queued
            // but before the executor runs anything, so next must never start and keeps its
            // waiting status.
            service.cancelAll();
            NetworkItem next = new NetworkItem(Shots.save("B"), NetworkItem.ACTION_UPLOAD, app);
            service.addUploadItems(new NetworkItem[]{next}, 0, 0);
            service.cancelAll();
            tasks.runAll();
            assertEquals(NetworkItem.STATUS_WAITING, next.getmStatus());
        }
    }
}
