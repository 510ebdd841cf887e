/*
 * Drives the upload manager screen end to end under Robolectric. Pictures are saved or captured, a
 * user is logged in to a loopback socket or to the Cloud rule's server, and the network service is
 * started and bound. The media browser then selects pictures, uploads them and opens the manager
 * from its menu. The helpers keep an order: login sets the server port the uploads use; runService
 * comes before the screens that are to reach the running service; holdTasks comes before the
 * upload button, so the upload's background task waits until runAll. Each test then checks the
 * service's queue against what the screens show.
 */
package cn.com.milania.magnitymx.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.Supplier;

import cn.com.milania.magnitymx.Cloud;
import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.service.MilaniaNetworkService;

/** The upload manager: the queue of the uploads started from the media browser, paused and cancelled. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class NetworkManagerActivityTest {

    /**
     * Serves the tests that log in with Cloud.login: its server takes their uploads, and the
     * stored files are read back from its uploads folder.
     */
    @Rule
    public final Cloud mCloud = new Cloud();

    /** The host runs the service the app started and binds its clients to it. */
    private static MilaniaNetworkService runService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Host.startServices yields suppliers, and the one that gives a MilaniaNetworkService is
        // taken; findFirst().get() throws if no such service was started.
        MilaniaNetworkService service = (MilaniaNetworkService) Host.startServices().stream()
                .map(c -> c.get()).filter(s -> s instanceof MilaniaNetworkService).findFirst().get();
        ComponentName component = new ComponentName(app, MilaniaNetworkService.class);
        // Makes the ActivityManager shadow report this component as a running service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = component;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        // Binding to the component hands clients the binder from this instance's onBind, so the
        // screens and the test work on the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent()));
        return service;
    }

    /** The user counts as logged in to a server at the port. */
    private static void login(int port) {
        LocalConfig config = MagApp.getLocalConfig();
        config.setServerParameter("127.0.0.1", String.valueOf(port));
        UserInfo user = config.getUserInfo();
        user.set("inspector", "inspect-123", 1, "inspectors", 7, 1);
        user.setLoginStatus(true);
        user.save();
    }

    private static ActivityController<MediaActivity> browse() {
        // setup() carries the browser through create, start and resume; Host.run(100) follows
        // before any test reads the grid's children.
        ActivityController<MediaActivity> browser = Robolectric.buildActivity(MediaActivity.class).setup();
        Host.run(100);
        return browser;
    }

    private static NetworkManagerActivity queue(int count) {
        // Opens a fresh browser and queues its first count pictures; only the manager is returned.
        return queue(browse().get(), count).get();
    }

    /** Selects the first pictures in the media browser, uploads them and opens the upload manager from its menu. */
    private static ActivityController<NetworkManagerActivity> queue(MediaActivity browser, int count) {
        GridView grid = browser.findViewById(R.id.id_photowall);
        // The long press on the first picture selects it, and the later pictures are added by
        // plain clicks; count must not exceed the pictures shown in the grid.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        for (int i = 1; i < count; i++) {
            grid.performItemClick(grid.getChildAt(i), i, 0);
        }
        browser.findViewById(R.id.id_btn_upload).performClick();
        shadowOf(browser).clickMenuItem(R.id.id_download_upload_manager);
        // Robolectric records the activity the menu item started, and the manager is built from
        // that intent, so it gets whatever extras the browser sent.
        ActivityController<NetworkManagerActivity> manager = Robolectric.buildActivity(NetworkManagerActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup();
        Host.run(100);
        return manager;
    }

    /** Holds the app's background tasks (uploads among them) until the returned executor runs them. */
    private static PausedExecutorService holdTasks() {
        // PausedExecutorService keeps submitted work until runAll is called, and overrideExecutor
        // routes the app's AsyncTasks to it, so an upload is queued but not started until a test
        // calls runAll.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        return tasks;
    }

    @Test
    public void listsTheQueuedUploadsAndPausesResumesAndCancelsThem() throws Exception {
        // a server that takes the uploads and never answers, so that they stay queued
        try (ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            String[] names = {Shots.save("A"), Shots.save("B")};
            // Port 0 lets the system pick a free port, read back here for the login; with a
            // backlog of 8 and no accept, connections are still completed and then wait
            // unanswered.
            login(server.getLocalPort());

            MilaniaNetworkService service = runService();
            NetworkManagerActivity manager = queue(2);
            assertEquals(2, service.getUploadItems().length);
            RecyclerView list = manager.findViewById(R.id.upload_recycler_view);
            // Row names are collected into a set, so the order of the rows is not checked.
            HashSet<String> shown = new HashSet<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                shown.add(((TextView) list.getChildAt(i).findViewById(R.id.network_manager_item_name)).getText().toString());
            }
            assertEquals(new HashSet<>(Arrays.asList(names)), shown);

            Button pause = manager.findViewById(R.id.pause_all);
            // Pausing all switches the button to its resume text and marks every queued item
            // paused; a second click switches the text back.
            pause.performClick();
            assertEquals("继续全部", pause.getText().toString());
            for (NetworkItem item : service.getUploadItems()) {
                assertEquals(NetworkItem.STATUS_PAUSE, item.getmStatus());
            }
            pause.performClick();
            assertEquals("暂停全部", pause.getText().toString());
            // Only the second item is checked after resuming: it is back to waiting.
            assertEquals(NetworkItem.STATUS_WAITING, service.getUploadItems()[1].getmStatus());

            // Cancelling all empties both the service's queue and the list's adapter, and the
            // empty list is hidden in favour of the hint.
            manager.findViewById(R.id.cancel_all).performClick();
            assertEquals(0, service.getUploadItems().length);
            assertEquals(0, list.getAdapter().getItemCount());
            assertEquals(View.GONE, list.getVisibility());
            assertEquals(View.VISIBLE, manager.findViewById(R.id.upload_hint).getVisibility());
        }
    }

    @Test
    public void aTurnedBrowserShowsProgressInItsOwnWindowAndClosedScreensHearNoMore() throws Exception {
        // a server that takes the upload and never answers
        try (ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            Shots.save("A");
            login(server.getLocalPort());
            MilaniaNetworkService service = runService();
            // Tasks are held so the upload can start only after the recreated browser and the
            // manager are up.
            PausedExecutorService tasks = holdTasks();
            ActivityController<MediaActivity> browser = browse();
            // recreate() replaces the browser activity as a turned screen does; from here on
            // browser.get() returns the new instance.
            browser.recreate();
            Host.run(100);
            ActivityController<NetworkManagerActivity> manager = queue(browser.get(), 1);
            // Releasing the held tasks starts the upload; its progress dialog must belong to the
            // new browser, not to the destroyed one.
            tasks.runAll();
            assertTrue(Cloud.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 20000));
            // The dialog's context wraps the activity, so its base context is compared with the
            // current browser.
            assertSame(browser.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());

            // With both screens destroyed, another queued upload must add no toast.
            manager.pause().stop().destroy();
            browser.pause().stop().destroy();
            int toasts = ShadowToast.shownToastCount();
            service.addUploadItems(new NetworkItem[]{new NetworkItem(Shots.save("B"), NetworkItem.ACTION_UPLOAD, service)}, 0, 0);
            Host.run(100);
            assertEquals(toasts, ShadowToast.shownToastCount());
            // Cancels the queued uploads so none is left in the service when the test ends.
            service.cancelAll();
        }
    }

    @Test
    public void aBrowserOpenedBeforeTheServiceRunsQueuesItsUpload() throws Exception {
        Shots.save("A");
        // Port 1 has no server, and the held tasks keep the upload from being sent, so only its
        // queuing is checked.
        login(1);
        holdTasks();
        // runService is never called here: the browser starts with no service running, and the
        // toast with the count of added files shows that the upload was still queued.
        MediaActivity browser = browse().get();
        GridView grid = browser.findViewById(R.id.id_photowall);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        browser.findViewById(R.id.id_btn_upload).performClick();
        Host.run(100);
        assertEquals(String.format(browser.getString(R.string.newFilesAdded), 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadsEveryQueuedPictureWhileTheListShowsThem() throws Exception {
        // capture(0) launches the main screen and waits for its live view without taking a
        // picture; the three captures follow on that screen, each in its own second.
        MainActivity main = Shots.capture(0).get();
        String[] names = {Shots.capture(main), Shots.capture(main), Shots.capture(main)};
        Cloud.login(mCloud.server);
        runService();
        PausedExecutorService tasks = holdTasks();
        NetworkManagerActivity manager = queue(names.length);
        RecyclerView list = manager.findViewById(R.id.upload_recycler_view);
        assertEquals(names.length, list.getChildCount());
        // runAll returns how many tasks ran, never a negative number, so the >= 0 test only makes
        // each poll release the held uploads; the list hides once every upload is done.
        assertTrue(Cloud.until(() -> tasks.runAll() >= 0 && list.getVisibility() == View.GONE, 20000));
        // The server's folder "7" must hold exactly the captured names.
        assertEquals(new HashSet<>(Arrays.asList(names)), new HashSet<>(Arrays.asList(new File(mCloud.uploads, "7").list())));
    }

    @Test
    public void aRefusedUploadOffersRetryAndTheRetryReachesTheServer() throws Exception {
        String name = Shots.capture(Shots.capture(0).get());
        Cloud.login(mCloud.server);
        runService();
        PausedExecutorService tasks = holdTasks();
        // a server whose session has ended, and that answers once the list has shown all progress
        try (ServerSocket ended = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The upload is queued while the config points at the Cloud server, then repointed at
            // the ended socket before its held task runs, so that is where the upload goes.
            RecyclerView list = queue(1).findViewById(R.id.upload_recycler_view);
            MagApp.getLocalConfig().setServerParameter("127.0.0.1", String.valueOf(ended.getLocalPort()));
            // a changed row may be shown by another view, so the row shown now is looked up each time
            Supplier<View> retry = () -> list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.network_manager_item_retry);
            tasks.runAll();
            // accept throws after 20 seconds instead of blocking the test for good when no upload
            // arrives.
            ended.setSoTimeout(20000);
            try (Socket upload = ended.accept()) {
                DataInputStream request = new DataInputStream(upload.getInputStream());
                int length = 0;
                // Headers are read up to the blank line; "content-length:" is 15 characters, so
                // "Content-Length: 2048" gives 2048.
                for (String line; !(line = request.readLine()).isEmpty(); ) {
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                // The body is read in full so that the client has sent everything before the reply
                // comes.
                request.readFully(new byte[length]);
                Host.run(300);
                // The reply's Content-Length of 15 matches the body {"code":400100} exactly, and
                // Connection: close ends the exchange after it.
                upload.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 15\r\nConnection: close\r\n\r\n{\"code\":400100}".getBytes());
            }
            assertTrue(Cloud.until(() -> retry.get().getVisibility() == View.VISIBLE, 10000));

            // Pointing the config back at the Cloud server before the retry makes the second
            // attempt land in its uploads folder, polled while held tasks are released each round.
            MagApp.getLocalConfig().setServerParameter("127.0.0.1", String.valueOf(mCloud.server.port()));
            retry.get().performClick();
            assertTrue(Cloud.until(() -> tasks.runAll() >= 0 && new File(mCloud.uploads, "7/" + name).exists(), 20000));
        }
    }
}
