/*
 * Drives the live screen as a user would, through MainActivity's buttons, the tunebar dialogs, and
 * touches and seek-bar drags on the live view. Results are checked against the SimCamera behind
 * the presenter, the stored LocalConfig, the rendered bitmaps and the files in media storage. The
 * touch helpers turn fractions of the live image into window coordinates from the view's image
 * offset and size, so the same fractions hold whatever the layout. Linking shadows the SDK's
 * MagDevice to record the arguments of each network link while it still links through the shadow
 * it extends.
 */
package cn.com.milania.magnitymx.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.MDTCompat;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.dialog.DialogFragmentEmissivity;
import cn.com.milania.magnitymx.dialog.DialogFragmentPalette;
import cn.com.milania.magnitymx.dialog.DialogFragmentRoiAlarmTempAddEdit;
import cn.com.milania.magnitymx.dialog.DialogFragmentRoiSelection;
import cn.com.milania.magnitymx.dialog.DialogFragmentSlider;
import cn.com.milania.magnitymx.dialog.DialogFragmentValue;
import cn.com.milania.magnitymx.online.EnumOnlineDeviceTask;
import cn.com.milania.magnitymx.settings.camera.CameraActivity;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.MsgBus;
import cn.com.milania.sim.ShadowMagDevice;
import cn.com.milania.sim.SimCamera;

/** The live screen as the user drives it: MainActivity's buttons, the tunebar dialogs and touches on the live view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class LiveScreenTest extends LiveScreen {
    /** A tunebar entry: the tune action opens the tunebar, the entry its dialog. */
    private void tune(int id) {
        // Each click already runs the looper for 200 ms, so the tunebar entry is on screen when it
        // is clicked.
        click(R.id.action_tune);
        click(id);
    }

    /** Touches the live image at fractions of its width and height, as a finger on the screen. */
    private void touch(int action, float fx, float fy) throws Exception {
        View view = activity.findViewById(R.id.live_surfaceview);
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // Window x is the view's left in the window, plus the image offset inside the view, plus
        // the fraction of the image width; for a view at 0 with offset 0, 0.5 of a 480-wide image
        // gives x 240.
        float x = xy[0] + Host.<Integer>field(view, "mLiveImgDx") + fx * Host.<Integer>field(view, "mLiveImgWidth");
        float y = xy[1] + Host.<Integer>field(view, "mLiveImgDy") + fy * Host.<Integer>field(view, "mLiveImgHeight");
        // Dispatching to the activity sends the touch through the window's normal dispatch to the
        // view under it.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        // 50 ms lets each touch step be handled before the next one.
        Host.run(50);
    }

    /**
     * Opens the region picker, picks the shape by its option id, then draws with a press, a move
     * to the midpoint and a release; a point passes the same start and end.
     */
    private void drawRoi(int optionId, float x0, float y0, float x1, float y1) throws Exception {
        click(R.id.live_roi_btn);
        dialog(DialogFragmentRoiSelection.class).getDialog().findViewById(optionId).performClick();
        Host.run(300);
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** Drags the thumb of a seek bar from one fraction of its range to another. */
    private static void slide(View bar, double from, double to) throws Exception {
        float pad = Host.<Float>field(bar, "padding");
        // With padding 10 and width 220 the span is 200, so fraction 0.5 maps to x 110.
        float span = bar.getWidth() - 2 * pad;
        // Only a press at from and a release at to are sent, with no move events between them.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad + (float) from * span, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pad + (float) to * span, bar.getHeight() / 2f, 0));
        Host.run(300);
    }

    private void pause() {
        click(R.id.live_pause_btn);
    }

    @Test
    public void liveTemperaturesAreTheCamerasStatistics() throws Exception {
        launch();
        // Pausing keeps the camera's statistics equal to those the presenter last cached.
        pause();
        int[] stats = camera().statistics();
        CachedValue shown = presenter.getCachedValueModel();
        // Statistics indexes 0, 1, 3 and 4 are compared with the shown maximum, minimum, maximum
        // position and minimum position; index 2 is not checked.
        assertArrayEquals(new int[]{stats[0], stats[1], stats[3], stats[4]},
                new int[]{shown.mMaxTemp, shown.mMinTemp, shown.mMaxPos, shown.mMinPos});
    }

    @Test
    public void pauseFreezesTheFrameAndResumeGoesOn() throws Exception {
        launch();
        pause();
        assertTrue(presenter.isPause());
        int[] frozen = camera().statistics();
        // 500 ms while paused must leave the camera's statistics unchanged, so the camera's own
        // frame is frozen and not just the display.
        Host.run(500);
        assertArrayEquals(frozen, camera().statistics());
        pause();
        assertFalse(presenter.isPause());
        Host.run(500);
        // After resuming, the maximum must change within 500 ms.
        assertNotEquals(frozen[0], camera().statistics()[0]);
    }

    @Test
    public void regionsDrawnOnTheImageGiveTheirTemperaturesAndATouchDeletesOne() throws Exception {
        launch();
        pause();
        // Draws a rectangle over the middle half, a horizontal line through the middle and a point
        // near the bottom.
        drawRoi(R.id.iv_roi_rect, 0.25f, 0.25f, 0.75f, 0.75f);
        drawRoi(R.id.iv_roi_line, 0.1f, 0.5f, 0.9f, 0.5f);
        drawRoi(R.id.iv_roi_point, 0.5f, 0.9f, 0.5f, 0.9f);
        Host.run(300);
        List<RoiInfo> rois = presenter.getRoiList();
        assertEquals(3, rois.size());
        // 160x120 sensor shown 480x360, sensor row 0 at the bottom
        int[][] expected = {{1, 40, 29, 120, 89}, {2, 16, 59, 144, 59}, {0, 80, 11, 80, 11}};
        // Names are numbered per shape.
        String[] names = {"Rt1", "Ln1", "Pt1"};
        SimCamera camera = camera();
        for (int i = 0; i < 3; i++) {
            RoiInfo roi = rois.get(i);
            assertArrayEquals(expected[i], new int[]{roi.getType(), roi.getBeginPointX(), roi.getBeginPointY(), roi.getEndPointX(), roi.getEndPointY()});
            assertEquals(names[i], roi.getName());
            // The camera computes the same region into t as min, max, average, min position and
            // max position, using line for lines and rect otherwise (a point is a rect with equal
            // corners), and the region must match it exactly.
            int[] t = new int[5];
            if (roi.getType() == RoiInfo.TYPE_LINE) {
                camera.line(roi.getBeginPointX(), roi.getBeginPointY(), roi.getEndPointX(), roi.getEndPointY(), t);
            } else {
                camera.rect(roi.getBeginPointX(), roi.getBeginPointY(), roi.getEndPointX(), roi.getEndPointY(), t);
            }
            assertArrayEquals(t, new int[]{roi.getMinTemp(), roi.getMaxTemp(), roi.getAveTemp(), roi.getMinPos(), roi.getMaxPos()});
        }
        // a touch inside the rectangle deletes it
        touch(MotionEvent.ACTION_DOWN, 0.4f, 0.4f);
        touch(MotionEvent.ACTION_UP, 0.4f, 0.4f);
        // rois is the presenter's own list, so the deletion shows in it without reading it again.
        assertEquals(2, rois.size());
        // The rectangle, first in the list, is gone and the line moves to index 0.
        assertEquals("Ln1", rois.get(0).getName());
    }

    @Test
    public void alarmSoundsWhileTheMaximumExceedsTheSetTemperature() throws Exception {
        launch();
        tune(R.id.temperature_alarm_layout);
        DialogFragmentValue dialog = dialog(DialogFragmentValue.class);
        dialog.getView().findViewById(R.id.on_off_witch).performClick();
        View bar = dialog.getView().findViewById(R.id.range_seek_bar);
        // The bar spans 520 degrees from −20, so 220/520 is where the thumb sits at 200.
        slide(bar, 220.0 / 520, 0); // 200 -> -20 degC
        assertEquals(activity.getString(R.string.settingsAlarmName),
                ((TextView) dialog.getView().findViewById(R.id.item_caption)).getText().toString());
        LocalConfig config = presenter.getLocalConfig();
        assertTrue(config.isAlarmOn());
        assertEquals(-20, config.getAlarmTemp());
        LiveSurfaceView view = activity.findViewById(R.id.live_surfaceview);
        // A non-zero stream id means the alarm sound is playing; the wait covers frames arriving
        // from other threads.
        until(() -> streamId(view) != 0);
        assertTrue(shadowOf((SoundPool) Host.field(view, "mSoundPool")).wasResourcePlayed(R.raw.alarm));

        slide(bar, 0, 1); // 500 degC: above the scene
        assertEquals(500, config.getAlarmTemp());
        // The id returns to 0 once the maximum no longer exceeds the alarm temperature.
        until(() -> streamId(view) == 0);
    }

    /** The alarm sound playing on the live view, 0 when silent. */
    private static int streamId(LiveSurfaceView view) {
        // Host.field throws a checked exception, so it is wrapped here to let the helper be called
        // from a BooleanSupplier lambda.
        try {
            return Host.field(view, "mStreamId");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aPaletteChosenInItsDialogRendersTheImageAndIsStored() throws Exception {
        launch();
        tune(R.id.color_palette_layout);
        View item = dialog(DialogFragmentPalette.class).getView().findViewById(R.id.paletteWhiteHot);
        // Clicking the white-hot item's image selects it, and it is stored as palette index 0.
        item.findViewById(R.id.id_palette_image).performClick();
        Host.run(500);
        assertEquals(0, new LocalConfig().getPaletteIndex());
        Bitmap image = presenter.getOutputTempImage();
        // Samples every seventh pixel in both directions, and each sample must be grey, with equal
        // red, green and blue.
        for (int x = 0; x < image.getWidth(); x += 7) {
            for (int y = 0; y < image.getHeight(); y += 7) {
                int c = image.getPixel(x, y);
                assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
            }
        }
    }

    /** Opens a range dialog of the tunebar, switches it on and drags the upper thumb from 0 to 100 degC. */
    private void openRangeTo100(int id) throws Exception {
        tune(id);
        View view = dialog(DialogFragmentSlider.class).getView();
        view.findViewById(R.id.slider_switch).performClick();
        // From an unset range the bar spans −10 to 100, 110 degrees, so 10/110 is the thumb at 0,
        // and releasing at the end sets 100.
        slide(view.findViewById(R.id.range_seek_bar), 10.0 / 110, 1); // -10..0 (from an unset range) -> -10..100
    }

    @Test
    public void manualRangeFromTheTunebarStretchesTheImageAndEndsTheIsotherm() throws Exception {
        launch();
        openRangeTo100(R.id.isothermy_layout);
        // The isotherm is set and its dialog dismissed first, so opening the manual stretch
        // afterwards shows that it ends the isotherm.
        dialog(DialogFragmentSlider.class).dismiss();
        openRangeTo100(R.id.manual_stretch_layout);
        SimCamera camera = camera();
        assertArrayEquals(new int[]{-10, 100}, presenter.getLocalConfig().getEnlargeTemp());
        // The camera holds limits in thousandths of a degree, so −10 and 100 become −10000 and
        // 100000.
        assertArrayEquals(new int[]{1, -10000, 100000}, new int[]{camera.manual ? 1 : 0, camera.low, camera.high});
        assertFalse(presenter.getLocalConfig().isIsoOn());
        // The centre pixel (80, 60) of the 160x120 output is no longer the pure green that the
        // isotherm paints there.
        assertNotEquals(0xFF00FF00, presenter.getOutputTempImage().getPixel(80, 60));
    }

    @Test
    public void isothermFromTheTunebarColoursItsRange() throws Exception {
        launch();
        openRangeTo100(R.id.isothermy_layout);
        SimCamera camera = camera();
        assertArrayEquals(new int[]{-10, 100}, presenter.getLocalConfig().getIsoTemp());
        assertArrayEquals(new int[]{1, -10000, 100000}, new int[]{camera.iso ? 1 : 0, camera.isoLow, camera.isoHigh});
        // With the isotherm on, the centre pixel falls in its range and is painted pure green.
        assertEquals(0xFF00FF00, presenter.getOutputTempImage().getPixel(80, 60));
    }

    @Test
    public void emissivityPickedFromTheTableGoesToTheCameraAndIsStored() throws Exception {
        launch();
        tune(R.id.emissivity_layout);
        ListView list = dialog(DialogFragmentEmissivity.class).getView().findViewById(R.id.emissivity_table_list);
        shadowOf(list).performItemClick(20); // oxidised iron, 0.74
        Host.run(300);
        // The chosen value reaches the camera's correction slot 1 and the stored fix parameter.
        assertEquals(0.74f, camera().correction(1), 1e-6);
        assertEquals(0.74f, new LocalConfig().getFixParam(), 1e-6);
    }

    @Test
    public void captureWritesAJpegWhoseMdtLoadsBackWithItsRegions() throws Exception {
        launch();
        // Pausing keeps the statistics and regions equal to those in the captured frame.
        pause();
        drawRoi(R.id.iv_roi_rect, 0.25f, 0.25f, 0.75f, 0.75f);
        drawRoi(R.id.iv_roi_line, 0.1f, 0.5f, 0.9f, 0.5f);
        // The regions are written as text before the capture, to compare with those reloaded from
        // the file.
        String rois = describe(presenter.getRoiList());
        int[] stats = camera().statistics();
        click(R.id.live_capture_btn);
        File[] files = FileUtils.getMediaStorageDirectory(activity).listFiles();
        assertEquals(1, files.length);
        String path = files[0].getPath();
        assertTrue(path, files[0].getName().matches("01-\\d{12}-milania\\.jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(path);
        // The single JPEG in the media folder is 640x480.
        assertArrayEquals(new int[]{640, 480}, new int[]{jpeg.getWidth(), jpeg.getHeight()});

        // the file as a task reference: the live view loads its picture and regions through loadMDT
        MsgBus.getInstance().postMsg("UPDATE_TASK_REFIMAGE_OVERLAY", "PARAMETER1", path);
        Host.run(200);
        // The reference picture is loaded from the JPEG at its full width of 640.
        assertEquals(640, presenter.getReferenceBitmap().getWidth());
        // The regions reloaded from the file must equal the drawn ones in the same order.
        assertEquals(rois, describe(presenter.getRoiList()));
        // and its DDT is the captured frame
        MDTCompat mdt = new MDTCompat();
        assertTrue(((ILiveContract.IModel) Host.field(presenter, "mModel")).loadMDT(path, mdt));
        // The MDT's ddtBuf is loaded into a new SDK reader, and its frame statistics must lie
        // within 10 of the camera's maximum and minimum at capture; the reader is unloaded at the
        // end.
        cn.com.milania.sdk.MagDevice reader = new cn.com.milania.sdk.MagDevice();
        assertTrue(reader.loadBufferedDDT(0, 0, mdt.ddtBuf, null, null));
        cn.com.milania.sdk.types.StatisticInfo info = new cn.com.milania.sdk.types.StatisticInfo();
        assertTrue(reader.getFrameStatisticInfo(info));
        assertEquals(stats[0], info.intMaxTemperature, 10);
        assertEquals(stats[1], info.intMinTemperature, 10);
        reader.unloadDDT();
    }

    @Test
    public void aCaptureRefusedWhileStorageIsUnmountedDoesNotBlockTheNext() throws Exception {
        launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(R.id.live_capture_btn);
        // The first press under unmounted storage only shows the sdNotMounted toast.
        assertEquals(activity.getString(R.string.sdNotMounted), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(R.id.live_capture_btn);
        // After the storage is mounted again, the second press must write exactly one file, so the
        // refused press left nothing pending.
        assertEquals(1, FileUtils.getMediaStorageDirectory(activity).listFiles().length);
    }

    @Test
    public void pictureInPictureStaysOnWhenTheCameraIsAllowedAtConnection() throws Exception {
        LocalConfig config = MagApp.getLocalConfig();
        // Show type 1 is set before launch, so the check below sees whether connecting the camera
        // keeps it.
        config.setShowType(1);
        launch();
        // Permissions are granted after launch, then the looper runs so the camera's connection is
        // handled.
        Host.grantPermissions(activity);
        Host.run(300);
        assertEquals(1, config.getShowType());
        assertEquals(View.VISIBLE, view(R.id.visible_view).getVisibility());
    }

    /** Types a name and limits into the dialog that a new rectangle opens, and presses the button. */
    private void answerRectangle(int button, String lower, String higher) {
        View dialog = dialog(DialogFragmentRoiAlarmTempAddEdit.class).getView();
        ((EditText) dialog.findViewById(R.id.roi_name)).setText("Motor");
        ((EditText) dialog.findViewById(R.id.alarm_lower_temp)).setText(lower);
        ((EditText) dialog.findViewById(R.id.alarm_higher_temp)).setText(higher);
        // All three fields are filled before the given button is pressed, so OK and cancel differ
        // only in the button.
        dialog.findViewById(button).performClick();
        Host.run(200);
    }

    @Test
    public void onlyOkOfTheNewRectangleDialogNamesItAndSetsItsLimits() throws Exception {
        launch();
        pause();
        drawRoi(R.id.iv_roi_rect, 0.05f, 0.05f, 0.4f, 0.4f);
        // The cancelled rectangle keeps its default name Rt1 and zero limits.
        answerRectangle(R.id.alarm_temp_cancel, "5", "9");
        drawRoi(R.id.iv_roi_rect, 0.6f, 0.05f, 0.95f, 0.4f);
        // OK stores the name Motor and the limits 5 and 9 as 5000 and 9000, thousandths of a
        // degree.
        answerRectangle(R.id.alarm_temp_ok, "5", "9");
        // a sign or a point alone counts as an empty field
        drawRoi(R.id.iv_roi_rect, 0.05f, 0.6f, 0.4f, 0.95f);
        answerRectangle(R.id.alarm_temp_ok, "-", ".");
        List<RoiInfo> rois = presenter.getRoiList();
        assertEquals(3, rois.size());
        // The third rectangle gets zero for both limits; its name is not checked.
        assertArrayEquals(new int[]{0, 0}, new int[]{rois.get(2).getLowerAlarmTemp(), rois.get(2).getHigherAlarmTemp()});
        assertEquals("Rt1", rois.get(0).getName());
        assertArrayEquals(new int[]{0, 0}, new int[]{rois.get(0).getLowerAlarmTemp(), rois.get(0).getHigherAlarmTemp()});
        assertEquals("Motor", rois.get(1).getName());
        assertArrayEquals(new int[]{5000, 9000}, new int[]{rois.get(1).getLowerAlarmTemp(), rois.get(1).getHigherAlarmTemp()});
    }

    private static String describe(List<RoiInfo> rois) {
        StringBuilder s = new StringBuilder();
        for (RoiInfo r : rois) {
            // Writes each region's name and type, then both corner points, separated by commas and
            // ending in a semicolon, so two lists compare equal only with the same regions in the
            // same order; Rt1 of type 1 from (40, 29) to (120, 89) gives "Rt11,40,29,120,89;".
            s.append(r.getName()).append(r.getType()).append(',').append(r.getBeginPointX()).append(',').append(r.getBeginPointY())
                    .append(',').append(r.getEndPointX()).append(',').append(r.getEndPointY()).append(';');
        }
        return s.toString();
    }

    @Test
    public void selectingTheNetworkCameraPlaysIt() throws Exception {
        launch();
        DeviceInfo mx = new EnumOnlineDeviceTask(activity).loadInBackground().get(0);
        MsgBus.getInstance().postMsg("SELECTED_DEVICE_CHANGED", "PARAMETER1", mx, "PARAMETER2", 1);
        // The name check tells the network camera apart from the camera already playing at launch.
        until(() -> presenter.isPlaying() && SimCamera.NET_NAME.equals(presenter.getCameraInfo().name));
        // The count of frames posted to the decor view must grow over 500 ms, so the network
        // camera keeps drawing.
        int frames = Host.framesPosted(activity.getWindow().getDecorView());
        Host.run(500);
        assertTrue(Host.framesPosted(activity.getWindow().getDecorView()) > frames);
        pause();
        int[] stats = camera().statistics();
        // After pausing, the shown maximum equals the network camera's own statistic.
        assertEquals(stats[0], presenter.getCachedValueModel().mMaxTemp);
    }

    /** The native side of the SDK, noting each network link: address, ports, cloud account, serial, camera account. */
    @Implements(value = cn.com.milania.sdk.MagDevice.class, isInAndroidSdk = false)
    public static class Linking extends ShadowMagDevice {
        /**
         * A static list shared across tests, which is why the test clears it; it is thread-safe
         * because the test reads it while links are added.
         */
        static final List<String> links = new CopyOnWriteArrayList<>();

        @Implementation
        protected int LinkCamera(String ip, int cmdPort, int imgPort, String cloudUser, String cloudPwd, int devID,
                                 String camUser, String camPwd, int timeout) {
            // Records every argument except the timeout, joined with spaces, then links as the
            // base shadow does.
            links.add(String.join(" ", ip, "" + cmdPort, "" + imgPort, cloudUser, cloudPwd, "" + devID, camUser, camPwd));
            return super.LinkCamera(ip, cmdPort, imgPort, cloudUser, cloudPwd, devID, camUser, camPwd, timeout);
        }
    }

    @Test
    @Config(shadows = Linking.class)
    public void aCameraIsLinkedAtItsOwnPortsWithItsAccountAndSerial() throws Exception {
        launch();
        // Cleared after launch so the launch's own link is not counted.
        Linking.links.clear();
        DeviceInfo online = new DeviceInfo("MX", 20481, SimCamera.NET_IP, 0, "", 0, 0);
        online.setmIsCloud(true);
        DeviceInfo[] devices = {
                new DeviceInfo("cam", 0, SimCamera.NET_IP, 40000, 40001, "admin", "secret", 0, 0, 0, "", "", false),
                new DeviceInfo("cloud", 7, 0, 0, 0, "", "", SimCamera.NET_IP, 40002, 40003, "inspector", "inspect-123", true),
                online};
        for (DeviceInfo device : devices) {
            // to this presenter alone: presenters of earlier tests' screens may still listen on the bus
            Host.<BroadcastReceiver>field(presenter, "mReceiver").onReceive(activity, new Intent("SELECTED_DEVICE_CHANGED")
                    .putExtra("PARAMETER1", (android.os.Parcelable) device).putExtra("PARAMETER2", 1));
            // Waits until one more link exists for each device sent, so the links come in device
            // order.
            until(() -> Linking.links.size() == Arrays.asList(devices).indexOf(device) + 1);
        }
        // Each entry must match exactly and in order. The second device is linked with a camera
        // account other than the one it was built with, and the online device with an address and
        // ports other than those it was built with.
        assertEquals(Arrays.asList(
                "127.0.0.1 40000 40001 cloud_user CLOUD_PASSWORD_PLACEHOLDER 0 admin secret",
                "127.0.0.1 40002 40003 inspector inspect-123 7 admin admin123",
                "203.0.113.10 33596 33597 cloud_user CLOUD_PASSWORD_PLACEHOLDER 20481 admin admin123"), Linking.links);
    }

    @Test
    public void theCameraRotationSettingTurnsTheLiveImage() throws Exception {
        // The rotation is chosen in the camera settings screen, which is torn down before the live
        // screen launches.
        ActivityController<CameraActivity> settings = Robolectric.buildActivity(CameraActivity.class).setup();
        settings.get().findViewById(R.id.camera_rotate_90).performClick();
        settings.pause().stop().destroy();
        launch(); // the USB camera is turned when it is linked
        // Turning by 90 degrees swaps the 160x120 sensor to 120 wide and 160 high.
        assertArrayEquals(new int[]{120, 160}, new int[]{presenter.getCameraInfo().fpaWidth, presenter.getCameraInfo().fpaHeight});
        View view = activity.findViewById(R.id.live_surfaceview);
        // The image keeps a height of 360, so its width becomes 120/160 × 360 = 270.
        assertArrayEquals(new int[]{270, 360}, new int[]{Host.<Integer>field(view, "mLiveImgWidth"), Host.<Integer>field(view, "mLiveImgHeight")});
    }
}
