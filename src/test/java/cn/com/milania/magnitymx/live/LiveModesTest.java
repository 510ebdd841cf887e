/*
 * Drives the live screen's capture modes and image options through the simulated camera. Each test
 * starts from launch() in LiveScreen and steps the main looper with Host.run, so frames made on
 * other threads reach the views. Stitching and MGS recording are checked through the files they
 * leave in external storage. The max trace mark and the base image are checked through pixels read
 * back from the shadowed surface bitmap. The stream type and the shutter are checked against the
 * SimCamera behind the presenter, and a new LocalConfig shows what was stored.
 */
package cn.com.milania.magnitymx.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.dialog.DialogFragmentTaskManager;
import cn.com.milania.magnitymx.dialog.DialogFragmentTitleAboveList;
import cn.com.milania.magnitymx.dialog.DialogFragmentValue;
import cn.com.milania.magnitymx.media.Shots;
import cn.com.milania.magnitymx.online.EnumOnlineDeviceTask;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.MsgBus;
import cn.com.milania.sim.SimCamera;

/** The live screen's capture modes (panorama stitching, MGS recording), stream type, max trace, base image and FFC. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class LiveModesTest extends LiveScreen {

    /**
     * Plays the first device that the online enumeration returns by posting the device-changed
     * message on the bus, then waits up to ten seconds.
     */
    private void playNetworkCamera() {
        MsgBus.getInstance().postMsg("SELECTED_DEVICE_CHANGED", "PARAMETER1",
                new EnumOnlineDeviceTask(activity).loadInBackground().get(0), "PARAMETER2", 1);
        // The name check is needed because isPlaying alone already holds for the camera played at
        // launch.
        until(() -> presenter.isPlaying() && SimCamera.NET_NAME.equals(presenter.getCameraInfo().name), 10000);
    }

    /**
     * Lists the pictures named stitch, then digits, then .jpg, sorted by name so the tests can
     * index them in a fixed order.
     */
    private static File[] stitched() {
        // The milania folder must exist: listFiles returns null otherwise and the sort would
        // throw.
        File[] files = new File(Environment.getExternalStorageDirectory(), "milania").listFiles((d, n) -> n.matches("stitch\\d+\\.jpg"));
        Arrays.sort(files);
        return files;
    }

    @Test
    public void stitchingModeAppendsFramesToAPanoramaUntilTheCameraOrTheUserEndsIt() throws Exception {
        launch();
        // One click on the capture option button sets capture mode 1, the stitching mode, and
        // shows the stitch button.
        click(R.id.live_capture_opt_btn);
        assertEquals(1, presenter.getLocalConfig().getCaptureMode());
        assertEquals(View.VISIBLE, view(R.id.stitch).getVisibility());
        // the answer to the storage request made at start starts no stitching
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(presenter.isStitching());

        // the user stops it with the capture button
        click(R.id.live_capture_btn);
        // The capture button starts stitching, and the media browse button stays hidden while it
        // runs.
        assertTrue(presenter.isStitching());
        assertEquals(View.INVISIBLE, view(R.id.media_browse_btn).getVisibility());
        // About 1.2 s of frames lets a few panorama steps be written before the second press, so
        // this run is cut short long before the camera completes it.
        Host.run(1200);
        click(R.id.live_capture_btn);
        // The stop ends asynchronously, so the wait covers both the flag clearing and the browse
        // button returning.
        until(() -> !presenter.isStitching() && view(R.id.media_browse_btn).getVisibility() == View.VISIBLE, 5000);
        // Counts the files of the first run; in the sorted list the second run's files start at
        // this index.
        int early = stitched().length;
        // The user-stopped run must have written between 1 and 7 pictures.
        assertTrue(early > 0 && early < 8);

        // the camera ends it when its panorama is complete; each picture is the panorama so far
        click(R.id.live_capture_btn);
        // Nothing stops this run but the camera, so the wait ends once the browse button is back.
        until(() -> view(R.id.media_browse_btn).getVisibility() == View.VISIBLE, 10000);
        assertFalse(presenter.isStitching());
        File[] files = stitched();
        // The camera-ended run must write at least two pictures.
        assertTrue(files.length > early + 1);
        for (int i = early; i < files.length; i++) {
            Bitmap panorama = BitmapFactory.decodeFile(files[i].getPath());
            // Each picture of the second run is one 160-pixel frame wider than the previous one at
            // a constant 120 rows, so its first is 160x120 and its third is 480x120.
            assertArrayEquals(new int[]{(i - early + 1) * 160, 120}, new int[]{panorama.getWidth(), panorama.getHeight()});
        }

        // leaving the mode makes the capture button take pictures again
        click(R.id.stitch);
        // The mode is read from a new LocalConfig, so leaving stitching must have been stored and
        // not only applied.
        assertEquals(0, new LocalConfig().getCaptureMode());
        click(R.id.live_capture_btn);
        // The press now adds one ordinary picture to the media folder and no stitch picture.
        assertEquals(1, FileUtils.getMediaStorageDirectory(activity).list().length);
        assertEquals(files.length, stitched().length);
    }

    @Test
    public void longPressRecordsAnMgsFileUntilCaptureIsPressedButNotTheVideoStream() throws Exception {
        launch();
        // The network camera is played first, so the recording is tried on the stream it plays
        // before any switch.
        playNetworkCamera();
        File media = FileUtils.getMediaStorageDirectory(activity);
        // performLongClick returns true only when the long press is consumed, and here that press
        // starts recording.
        assertTrue(view(R.id.live_capture_btn).performLongClick());
        assertTrue(presenter.isMgsRecording());
        Host.run(1000);
        click(R.id.live_capture_btn);
        assertFalse(presenter.isMgsRecording());
        File[] files = media.listFiles();
        assertEquals(1, files.length);
        // The name goes in the failure message so a mismatch shows the actual name.
        assertTrue(files[0].getName(), files[0].getName().matches("01-\\d{12}-milania\\.mgs"));
        // Once recording stops, the file must be non-empty and keep the same length over another
        // 300 ms, so nothing writes to it afterwards.
        long length = files[0].length();
        assertTrue(length > 0);
        Host.run(300);
        assertEquals(length, files[0].length());

        // the stream type dialog of the tunebar switches the camera to its video stream
        click(R.id.action_tune);
        // The tunebar is expanded before its stream entry is clicked.
        click(R.id.tunebar_expand_indicator);
        click(R.id.code_stream_layout);
        DialogFragmentTitleAboveList dialog = (DialogFragmentTitleAboveList) activity.getSupportFragmentManager()
                .findFragmentByTag(DialogFragmentTitleAboveList.class.getName());
        // Item 1 of the dialog's list is the choice that the next checks show as the video stream,
        // stored as stream type 4.
        shadowOf((ListView) dialog.getView().findViewById(R.id.selection_list)).performItemClick(1);
        // Waits until the presenter plays again, then lets 300 ms of frames pass before the
        // camera's stream type is read.
        until(() -> presenter.isPlaying(), 10000);
        Host.run(300);
        assertEquals(SimCamera.STREAM_VIDEO, camera().streamType());
        assertEquals(4, new LocalConfig().getStreamType());
        // On the video stream the presenter produces an output video image.
        assertTrue(presenter.getOutputVideoImage() != null);
        // which cannot be recorded
        view(R.id.live_capture_btn).performLongClick();
        // The refused long press leaves recording off, shows the recording_fail toast and adds no
        // file.
        assertFalse(presenter.isMgsRecording());
        assertEquals(activity.getString(R.string.recording_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, media.list().length);
    }

    @Test
    public void maxTraceActionHidesTheMarkOfTheHottestPoint() throws Exception {
        launch();
        // Pausing keeps the hottest point and the pixel under it fixed between the two reads.
        click(R.id.live_pause_btn);
        Bitmap mark = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.max_trace);
        // The reference colour is the centre pixel of the max_trace mark, compared with the
        // surface pixel at the hottest point.
        int color = mark.getPixel(mark.getWidth() / 2, mark.getHeight() / 2);
        assertTrue(near(color, hottestPixel()));

        // Max trace is on at launch, since its mark is found, so this click turns it off and
        // stores that.
        click(R.id.action_max_trace);
        Host.run(300);
        assertFalse(new LocalConfig().isMaxTraceOn());
        assertFalse(near(color, hottestPixel()));
    }

    /** Colours alike but for the smoothing of a scaled bitmap. */
    private static boolean near(int a, int b) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha; each may
        // differ by at most 8. For example 0xFFFF0000 and 0xFFF80808 pass (differences 7, 8, 8),
        // while 0xFFF00000 fails with a red difference of 15.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 8) return false;
        }
        return true;
    }

    /** The pixel of the live surface at the hottest point of the image. */
    private int hottestPixel() throws Exception {
        SurfaceView view = activity.findViewById(R.id.live_surfaceview);
        // Converts the cached maximum position from sensor coordinates to coordinates in the live
        // image at the size read from the view; surfacePixel then adds the image's offset.
        int[] xy = presenter.sensorPos2ScreenXY(presenter.getCachedValueModel().mMaxPos,
                Host.field(view, "mLiveImgWidth"), Host.field(view, "mLiveImgHeight"));
        return surfacePixel(view, xy[0], xy[1]);
    }

    /** The pixel of the live surface at fractions of the image's width and height. */
    private int pixel(float fx, float fy) throws Exception {
        SurfaceView view = activity.findViewById(R.id.live_surfaceview);
        // Fractions are truncated toward zero, so 0.25 of a 480-pixel-wide image gives column 120.
        return surfacePixel(view, (int) (fx * Host.<Integer>field(view, "mLiveImgWidth")), (int) (fy * Host.<Integer>field(view, "mLiveImgHeight")));
    }

    /**
     * Reads the bitmap the shadowed surface holder draws into, through the shadow's holder field
     * and then its surface field.
     */
    private static int surfacePixel(SurfaceView view, int x, int y) throws Exception {
        Bitmap surface = Host.field(Host.field(Shadow.extract(view), "holder"), "surface");
        // Adds mLiveImgDx and mLiveImgDy because the image starts at that offset inside the view.
        return surface.getPixel(Host.<Integer>field(view, "mLiveImgDx") + x, Host.<Integer>field(view, "mLiveImgDy") + y);
    }

    @Test
    public void baseImageBlendsTheTaskReferenceIntoTheLiveImage() throws Exception {
        // A task is named and enabled before launch, so the screen starts with it as the current
        // task.
        LocalConfig config = MagApp.getLocalConfig();
        config.setTaskFirstName("Bay3");
        config.setTaskLastName("T01");
        config.setTaskEnabled(true);
        File red = new File(Shots.dir(), Shots.save("R")); // a plain red picture
        // A saved shot that is plain red becomes the current task's file and so serves as the
        // task's reference picture.
        Files.move(red.toPath(), FileUtils.getCurrentTaskFile(RuntimeEnvironment.getApplication()).toPath());
        launch();
        click(R.id.live_pause_btn);
        // Before the blend, the point at 0.25 of the width and 0.75 of the height is not red.
        assertFalse(near(0xFFFF0000, pixel(0.25f, 0.75f)));

        click(R.id.action_tune);
        click(R.id.base_image_layout);
        View dialog = ((DialogFragmentValue) activity.getSupportFragmentManager()
                .findFragmentByTag(DialogFragmentValue.class.getName())).getView();
        // The dialog's switch turns the reference overlay on.
        dialog.findViewById(R.id.on_off_witch).performClick();
        View bar = dialog.findViewById(R.id.range_seek_bar);
        // Touch x is the padding plus a fraction of the span inside it, and y is the bar's
        // vertical middle.
        float pad = Host.<Float>field(bar, "padding"), span = bar.getWidth() - 2 * pad, y = bar.getHeight() / 2f;
        // A press at 30 % and a release at the far end drag the thumb to the top of the range,
        // which gives alpha 1.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad + 0.3f * span, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pad + span, y, 0));
        Host.run(300);
        assertTrue(config.isIrRefOn());
        assertEquals(1f, config.getRefAlpha(), 0);
        // At alpha 1 the red reference shows through at the sampled point.
        assertTrue(near(0xFFFF0000, pixel(0.25f, 0.75f)));
    }

    /** Opens the task manager and taps its first task file, switching tasks on first if asked. */
    private void chooseFirstTaskFile(boolean switchOn) {
        click(R.id.task_manager_layout);
        View dialog = dialog(DialogFragmentTaskManager.class).getView();
        if (switchOn) {
            dialog.findViewById(R.id.task_switch).performClick();
        }
        ((ListView) dialog.findViewById(R.id.task_list)).performItemClick(null, 0, 0);
        Host.run(300);
    }

    @Test
    public void choosingTheTaskFileAgainShowsTheReferenceOfItsFirstTask() throws Exception {
        launch();
        File tasks = FileUtils.getTasksStoragePath(activity);
        // Files.copy throws if the target already exists, so the tasks folder must not hold this
        // file yet.
        Files.copy(new File("stubs/cloud/data/tasks/Substation-East.xml").toPath(), new File(tasks, "Substation-East.xml").toPath());
        chooseFirstTaskFile(true);
        // The first choice shows no reference because the current task has no picture yet.
        assertNull(presenter.getReferenceBitmap());
        // The saved red shot then becomes the current task's file.
        Files.move(new File(Shots.dir(), Shots.save("R")).toPath(), FileUtils.getCurrentTaskFile(activity).toPath());
        chooseFirstTaskFile(false);
        // Choosing the same file again loads that picture, 64 pixels wide, as the reference.
        assertEquals(64, presenter.getReferenceBitmap().getWidth());
    }

    @Test
    public void tappingTheTitleClosesTheShutterForAMoment() throws Exception {
        launch();
        view(R.id.toolbar_title).performClick();
        // After 60 ms the statistics are held; they must stay the same for the next 250 ms and
        // change within another second, once frames come again.
        Host.run(60);
        int[] held = camera().statistics();
        Host.run(250);
        assertArrayEquals(held, camera().statistics());
        Host.run(1000);
        assertNotEquals(held[0], camera().statistics()[0]);
    }
}
