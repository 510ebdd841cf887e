/*
 * Robolectric tests of the task tree panel fed by a task file. The first writes a small SQLite
 * task database and selects it in the task manager. It then picks an item in the tree and presses
 * capture twice, checking picture names, the capture_status column, the config's current task ids
 * and names, and the adapter's selection. The second points the config at an unparseable XML task.
 * It checks that a task-tree update message leaves the parse-failure notice shown. writeTask,
 * captureStatus and capture build the database, read back its status column, and find the newest
 * picture.
 */
package cn.com.milania.magnitymx.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.adapter.TaskExpandableListViewAdapter;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.live.LivePresenter;
import cn.com.milania.magnitymx.task.TreeItem;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.MsgBus;

/** Capturing the items of a (SQLite) inspection task from the task panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class FragmentTaskTest {

    /** A substation (province, city, area, station) with bays 1 and 2 and three items: tasks 11, 12 in bay 1, 13 in bay 2. */
    private static void writeTask(File file) {
        // The tables are created without IF NOT EXISTS, so the file must not already hold them.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE region (id INTEGER, name TEXT, voltage_id INTEGER, parent_id INTEGER)");
        // order is quoted because ORDER is an SQL keyword.
        db.execSQL("CREATE TABLE task (id INTEGER, region_id INTEGER, device_id INTEGER, phase_id INTEGER, part_id INTEGER, capture_status INTEGER, `order` INTEGER)");
        db.execSQL("CREATE TABLE device (id INTEGER, name TEXT, devicetype_id INTEGER, voltage_id INTEGER)");
        for (String table : new String[]{"voltage", "device_type", "phase", "part"}) {
            db.execSQL("CREATE TABLE " + table + " (id INTEGER, name TEXT)");
        }
        // Each row is a table name followed by column values. Region parents chain Province 1,
        // City 2, Area 3 and Station 4, and both bays hang from Station. Task rows are id, region,
        // device, phase, part, capture_status and order, and all three start with capture_status
        // 0.
        Object[][] rows = {{"region", 1, "Province", 0, 0}, {"region", 2, "City", 0, 1}, {"region", 3, "Area", 0, 2},
                {"region", 4, "Station", 1, 3}, {"region", 5, "Bay 1", 1, 4}, {"region", 6, "Bay 2", 1, 4},
                {"task", 11, 5, 1, 1, 1, 0, 1}, {"task", 12, 5, 1, 2, 1, 0, 2}, {"task", 13, 6, 1, 1, 1, 0, 3},
                {"device", 1, "Breaker", 1, 1}, {"voltage", 1, "110kV"}, {"device_type", 1, "CB"},
                {"phase", 1, "A"}, {"phase", 2, "B"}, {"part", 1, "Contact"}};
        for (Object[] row : rows) {
            Object[] values = Arrays.copyOfRange(row, 1, row.length);
            // Builds one placeholder per value, so a four-value row gives (?,?,?,?) and the values
            // are bound as parameters.
            db.execSQL("INSERT INTO " + row[0] + " VALUES (?" + ",?".repeat(values.length - 1) + ")", values);
        }
        db.close();
    }

    /**
     * Results come in id order, so index 0, 1 and 2 are tasks 11, 12 and 13.
     */
    private static List<Integer> captureStatus(File file) {
        List<Integer> status = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT capture_status FROM task ORDER BY id", null)) {
            while (c.moveToNext()) {
                status.add(c.getInt(0));
            }
        }
        db.close();
        return status;
    }

    /** Presses capture and returns the name of the new picture. */
    private static String capture(MainActivity activity) {
        // The folder is listed before and after the press, and the new picture is the one name not
        // seen before.
        List<String> before = Arrays.asList(FileUtils.getMediaStorageDirectory(activity).list());
        activity.findViewById(R.id.live_capture_btn).performClick();
        Host.run(300);
        for (String name : FileUtils.getMediaStorageDirectory(activity).list()) {
            if (!before.contains(name)) return name;
        }
        // Reached when no new file appeared within the run after the press.
        throw new AssertionError("no picture");
    }

    @Test
    public void capturingTheChosenItemNamesThePictureMarksItCapturedAndMovesOn() throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        LivePresenter presenter = Host.field(activity, "mLivePresenter");
        File task = new File(FileUtils.getTasksStoragePath(activity), "Station.db");
        writeTask(task);
        // Waits up to 100 rounds for playback, then goes on without failing.
        for (int i = 0; i < 100 && !presenter.isPlaying(); i++) {
            Host.run(100);
        }

        activity.findViewById(R.id.task_manager_layout).performClick();
        Host.run(100);
        View dialog = activity.getSupportFragmentManager().findFragmentByTag(DialogFragmentTaskManager.class.getName()).getView();
        dialog.findViewById(R.id.task_switch).performClick();
        ((ListView) dialog.findViewById(R.id.task_list)).performItemClick(null, 0, 0);
        Host.run(100);
        LocalConfig config = MagApp.getLocalConfig();
        // The first name joins the region chain from province to station with " - ", with the
        // station's voltage placed before the station.
        assertEquals("Province - City - Area - 110kV - Station", config.getTaskFirstName());
        // Ids are {region, task}: choosing the file selects bay 1, region 5, and its first task,
        // 11.
        assertArrayEquals(new long[]{5, 11}, config.getTaskIds());

        activity.findViewById(R.id.toolbar_icon).performClick();
        ExpandableListView tree = activity.findViewById(R.id.tree);
        for (int i = 0; i < 100 && tree.getExpandableListAdapter() == null; i++) {
            Host.run(100);
        }
        TaskExpandableListViewAdapter adapter = (TaskExpandableListViewAdapter) tree.getExpandableListAdapter();
        // Child 1 of group 0 is task 12: voltage 110kV, device Breaker, phase B, part Contact.
        assertEquals("110kV - Breaker - B - Contact", ((TreeItem) adapter.getChild(0, 1)).getName());
        // Flat positions run group row 0, then its children at 1 and 2, so position 2 is task 12.
        tree.performItemClick(null, 2, 0); // bay 1, second item
        Host.run(100);
        assertArrayEquals(new long[]{5, 12}, config.getTaskIds());

        String name = capture(activity);
        // The name is 01-, then twelve digits, then the station chain and the item path joined by
        // hyphens.
        assertTrue(name, name.matches("01-\\d{12}-Province-City-Area-110kV-Station-110kV-Bay 1-110kV-CB-Breaker-B-Contact\\.jpg"));
        // Only task 12 becomes captured, and the selection moves to the next uncaptured item, task
        // 13 in bay 2 (region 6).
        assertEquals(Arrays.asList(0, 1, 0), captureStatus(task));
        assertArrayEquals(new long[]{6, 13}, config.getTaskIds());
        assertEquals("110kV - Bay 2 - 110kV - CB - Breaker - A - Contact", config.getTaskLastName());
        assertEquals(1, ((TreeItem) adapter.getChild(0, 1)).getUserData());
        // The adapter's selection follows to group 1, child 0, which is bay 2's only item.
        assertArrayEquals(new int[]{1, 0}, new int[]{adapter.getSelectedGroupPos(), adapter.getSelectedChildPos()});

        // the last item stays chosen once captured
        name = capture(activity);
        assertTrue(name, name.endsWith("-110kV-Bay 2-110kV-CB-Breaker-A-Contact.jpg"));
        // All three tasks are now captured.
        assertEquals(Arrays.asList(0, 1, 1), captureStatus(task));
        assertArrayEquals(new long[]{6, 13}, config.getTaskIds());
        assertEquals(1, ((TreeItem) adapter.getChild(1, 0)).getUserData());
        controller.pause().stop().destroy();
    }

    @Test
    public void aCaptureReportedToAPanelWhoseFileCannotBeReadChangesNothing() throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        LivePresenter presenter = Host.field(activity, "mLivePresenter");
        // The target's id is not a number, so the panel can't read this file and shows
        // taskParseFail.
        Files.write(new File(FileUtils.getTasksStoragePath(activity), "Broken.xml").toPath(),
                "<task><target><id>one</id></target></task>".getBytes());
        MagApp.getLocalConfig().setTaskFileName("Broken.xml");
        MagApp.getLocalConfig().setTaskEnabled(true);
        for (int i = 0; i < 100 && !presenter.isPlaying(); i++) {
            Host.run(100);
        }

        activity.findViewById(R.id.toolbar_icon).performClick();
        TextView info = activity.findViewById(R.id.txt_info);
        for (int i = 0; i < 100 && info.getVisibility() != View.VISIBLE; i++) {
            Host.run(100);
        }
        assertEquals(activity.getString(R.string.taskParseFail), info.getText().toString());
        // Reports a capture with two id pairs to a panel that holds no parsed task; it must leave
        // the failure notice shown.
        MsgBus.getInstance().postMsg("ACTION_UPDATE_TASK_TREE", "PARAMETER1", new long[]{1, 1}, "PARAMETER2", new long[]{1, 2});
        Host.run(100);
        assertEquals(View.VISIBLE, info.getVisibility());
        controller.pause().stop().destroy();
    }
}
