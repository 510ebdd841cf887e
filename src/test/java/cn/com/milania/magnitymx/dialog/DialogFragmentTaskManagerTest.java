/*
 * Robolectric tests of the task manager dialog on MainActivity against the Cloud rule's server.
 * They cover downloading the user's task files, listing them, choosing one so the task tree shows
 * it, and logging in from the prompt a download raises. They also cover a refused task list, two
 * downloads while the main thread is held, and closing the dialog mid-download. openTaskManager
 * opens the dialog and returns its view; toast polls for a given message; started steps the main
 * looper one message at a time. Downloaded files are compared byte for byte with the stubs under
 * stubs/cloud/data/tasks.
 */
package cn.com.milania.magnitymx.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import cn.com.milania.magnitymx.Cloud;
import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.database.cloud.CloudDeviceRoomDatabase;
import cn.com.milania.magnitymx.login.LoginDialog;
import cn.com.milania.magnitymx.task.TreeItem;
import cn.com.milania.magnitymx.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class DialogFragmentTaskManagerTest {

    @Rule
    public final Cloud mCloud = new Cloud();

    /**
     * The fragment is found by its class name used as tag, so the call throws NullPointerException
     * if the click added nothing.
     */
    private static View openTaskManager(MainActivity activity) {
        activity.findViewById(R.id.task_manager_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager()
                .findFragmentByTag(DialogFragmentTaskManager.class.getName()).getView();
    }

    @Test
    public void downloadsTheUsersTaskAndTheTaskPanelShowsIt() throws Exception {
        Cloud.login(mCloud.server);
        MainActivity activity = Host.launch().get();
        Host.run(1000);
        View dialog = openTaskManager(activity);
        ListView tasks = dialog.findViewById(R.id.task_list);

        dialog.findViewById(R.id.task_download).performClick();
        // The download runs off the main thread, so the test polls the latest toast under a bound
        // of 20000 instead of idling once.
        assertTrue(Cloud.until(() -> activity.getString(R.string.task_download_finished).equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The file lands in the external storage's milania/mx/tasks folder under the server's file
        // name.
        File task = new File(Environment.getExternalStorageDirectory(), "milania/mx/tasks/Substation-East.xml");
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloud/data/tasks/Substation-East.xml").toPath()), Files.readAllBytes(task.toPath()));
        assertEquals(1, tasks.getAdapter().getCount());
        assertEquals("Substation-East.xml", ((Map<?, ?>) tasks.getAdapter().getItem(0)).get("text"));

        // The switch is pressed before row 0 is clicked, and the click makes that row's file the
        // config's task file name.
        dialog.findViewById(R.id.task_switch).performClick();
        tasks.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Substation-East.xml", MagApp.getLocalConfig().getTaskFileName());

        activity.findViewById(R.id.toolbar_icon).performClick();
        ExpandableListView tree = activity.findViewById(R.id.tree);
        // The tree adapter is set some time after the toolbar click, so the test waits for it
        // before reading groups.
        assertTrue(Cloud.until(() -> tree.getExpandableListAdapter() != null, 10000));
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        // The stub task yields two top-level items, Transformer 1 and Breaker 3, with phase B as
        // the second child of the first.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Transformer 1", ((TreeItem) adapter.getGroup(0)).getName());
        assertEquals("phase B", ((TreeItem) adapter.getChild(0, 1)).getName());
        assertEquals("Breaker 3", ((TreeItem) adapter.getGroup(1)).getName());
        assertEquals("Substation East", MagApp.getLocalConfig().getTaskFirstName());
    }

    @Test
    public void aLoginFromTheDownloadPromptServesTheDownloadAndEachRowSelectsItsOwnFile() throws Exception {
        MainActivity activity = Host.launch().get();
        // Two local copies under different names are placed before the dialog opens, so the list
        // starts with two rows.
        for (String name : new String[]{"Substation-West.xml", "Substation-Central.xml"}) {
            Files.copy(new File("stubs/cloud/data/tasks/Substation-West.xml").toPath(),
                    new File(FileUtils.getTasksStoragePath(activity), name).toPath());
        }
        View dialog = openTaskManager(activity);
        dialog.findViewById(R.id.task_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first click had no session and raised LoginDialog; Cloud.type fills it with the
        // rule's server and these credentials.
        Cloud.type((LoginDialog) activity.getSupportFragmentManager().findFragmentByTag(LoginDialog.class.getName()),
                mCloud.server, "inspector", "inspect-123");
        assertTrue(Cloud.until(() -> MagApp.getLocalConfig().getUserInfo().isLogin(), 20000));

        // Clicked again once the login is confirmed, because the first click only raised the
        // prompt.
        dialog.findViewById(R.id.task_download).performClick();
        assertTrue(Cloud.until(() -> activity.getString(R.string.task_download_finished).equals(ShadowToast.getTextOfLatestToast()), 20000));
        // the downloaded file's row is appended, while the folder lists it in its own order
        ListView tasks = dialog.findViewById(R.id.task_list);
        // Two existing files plus the download give three rows.
        assertEquals(3, tasks.getAdapter().getCount());
        assertEquals("Substation-East.xml", ((Map<?, ?>) tasks.getAdapter().getItem(2)).get("text"));
        dialog.findViewById(R.id.task_switch).performClick();
        // Row 2 must select its own file, Substation-East.xml, even though the folder listing
        // orders the files differently.
        tasks.performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Substation-East.xml", MagApp.getLocalConfig().getTaskFileName());
    }

    /**
     * Shared wait used by the later tests: true once the given string is the latest toast, within
     * a bound of 20000.
     */
    private static boolean toast(MainActivity activity, int text) {
        return Cloud.until(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    /** Runs the main thread's messages one at a time until the download has started, and no further. */
    private static boolean started(MainActivity activity) throws InterruptedException {
        // Polls for up to 20000 ms of wall-clock time and stops as soon as the start toast is the
        // latest one, before any later message such as the finish toast can run. While the looper
        // is idle, the loop sleeps 20 ms so that background work can post more messages; otherwise
        // it runs exactly one of them.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            if (activity.getString(R.string.task_download_start).equals(ShadowToast.getTextOfLatestToast())) return true;
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // False means the start toast never appeared within the time limit.
        return false;
    }

    @Test
    public void aTaskListRefusedByTheServerShowsTheDownloadFailed() throws Exception {
        Cloud.login(mCloud.server);
        MainActivity activity = Host.launch().get();
        View dialog = openTaskManager(activity);
        // The session ends after login and after the dialog opens, so the app still counts as
        // logged in while the server refuses the task list.
        Cloud.endSession();
        dialog.findViewById(R.id.task_download).performClick();
        assertTrue(toast(activity, R.string.task_download_failed));
    }

    @Test
    public void eachOfTwoTasksDownloadedWhileTheMainThreadWaitsKeepsItsName() throws Exception {
        // Logs in through the login flow as a second user. Waiting for one stored device shows the
        // login has finished before the activity starts.
        Cloud.typeLogin(mCloud.server, "manager", "manage-456");
        assertTrue(Cloud.until(() -> CloudDeviceRoomDatabase.getInstance(MagApp.getInstance()).cloudDeviceDao().loadUserDevices(8).length == 1, 20000));
        MainActivity activity = Host.launch().get();
        openTaskManager(activity).findViewById(R.id.task_download).performClick();
        // From here on, the main looper is not run, so the downloads proceed while their
        // main-thread messages wait in the queue.
        assertTrue(started(activity));
        File dir = FileUtils.getTasksStoragePath(activity);
        // Waits at most 1000 × 20 ms for the second file to appear on disk while the main thread
        // is still held. The loop ends early once the file exists and does not fail by itself.
        for (int i = 0; i < 1000 && !new File(dir, "Substation-East.xml").exists(); i++) {
            Thread.sleep(20);
        }
        // Polling for the toast lets the queued messages run. Each file must then still hold its
        // own stub's bytes, so neither download was saved under the other's name.
        assertTrue(toast(activity, R.string.task_download_finished));
        for (String name : new String[]{"Substation-West.xml", "Substation-East.xml"}) {
            assertArrayEquals(name, Files.readAllBytes(new File("stubs/cloud/data/tasks", name).toPath()),
                    Files.readAllBytes(new File(dir, name).toPath()));
        }
    }

    @Test
    public void closingTheDialogDuringADownloadEndsIt() throws Exception {
        Cloud.login(mCloud.server);
        MainActivity activity = Host.launch().get();
        openTaskManager(activity).findViewById(R.id.task_download).performClick();
        assertTrue(started(activity));
        File task = new File(FileUtils.getTasksStoragePath(activity), "Substation-East.xml");
        // Waits, at most 1000 × 20 ms, until the file reaches the stub's length, so the dialog is
        // closed after the download has written data.
        for (int i = 0; i < 1000 && task.length() < new File("stubs/cloud/data/tasks", task.getName()).length(); i++) {
            Thread.sleep(20);
        }
        ((DialogFragmentTaskManager) activity.getSupportFragmentManager()
                .findFragmentByTag(DialogFragmentTaskManager.class.getName())).dismiss();
        // Applies the dismiss at once instead of on a later looper pass.
        activity.getSupportFragmentManager().executePendingTransactions();
        Host.run(500);
        // The first file in the log folder must hold no crash entry, which shows that closing
        // mid-download ended the work without an uncaught exception. A missing folder makes
        // listFiles return null and fails the test.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "milania/mx/log").listFiles();
        assertFalse(new String(Files.readAllBytes(logs[0].toPath())).contains("Crash in thread"));
    }
}
