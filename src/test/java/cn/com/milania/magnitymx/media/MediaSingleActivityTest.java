/*
 * Tests the single-picture viewer. It covers paging by swipe, the info dialog and deletion. It
 * covers opening a map at the picture's stored location and sharing as a picture or as an .mdt
 * file. It also covers setting a task reference image, returning from the analysis app, and
 * fitting or blanking undecodable pictures. Pictures are either captured through the main screen
 * or saved straight into Shots.dir(). The viewer is opened with Shots.browse or built from an
 * intent that carries the name list and start index. Private state such as the current page view,
 * its bitmap and its fitted rect is read with Host.field.
 */
package cn.com.milania.magnitymx.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.com.milania.coresdk.types.MDT;
import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.util.LocationUtils;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.MsgBus;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class MediaSingleActivityTest {

    /**
     * Media names in reverse lexical order, which is the order in which the viewer pages through
     * them.
     */
    private static String[] newestFirst() {
        String[] names = Shots.dir().list();
        Arrays.sort(names, Collections.reverseOrder());
        return names;
    }

    /**
     * Reads the right-hand text of one info dialog row; the row is found by its view id.
     */
    private static String info(DialogFragment dialog, int row) {
        return ((TextView) dialog.getDialog().findViewById(row).findViewById(R.id.id_text_item_right)).getText().toString();
    }

    /** A finger drawn from right to left across the pager. */
    private static void swipeLeft(View pager) {
        // All six events share one down time and are spaced 20 apart. The x position falls from
        // nine tenths to four tenths of the width, so a pager 1000 px wide is dragged from 900 to
        // 400.
        long down = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action, pager.getWidth() * (9 - i) / 10f, y, 0));
        }
        // Running the main looper's pending work applies the page change before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensSwipesShowsInfoAndDeletes() throws Exception {
        // Two captures give the viewer two pages, and it opens on the first of them.
        ActivityController<MainActivity> main = Shots.capture(2);
        String[] names = newestFirst();
        MediaSingleActivity single = Shots.browse(main);
        assertEquals("Media 1/2", single.getTitle().toString());
        ViewPager pager = single.findViewById(R.id.id_media_viewpager);
        // The current page's decoded bitmap is 640 wide, which matches the "640 x 480" resolution
        // the info dialog shows later.
        Bitmap shown = Host.field(Host.field(single, "mCurrentPageView"), "mBitmap");
        assertEquals(640, shown.getWidth());

        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Media 2/2", single.getTitle().toString());
        single.findViewById(R.id.media_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The info dialog is looked up by its fragment tag after the looper has run the
        // transaction that adds it.
        DialogFragment info = (DialogFragment) single.getSupportFragmentManager().findFragmentByTag("dialogFragmentMediaInfo");
        assertEquals(names[1], info(info, R.id.id_media_info_name));
        assertEquals("640 x 480", info(info, R.id.id_media_info_resolution));
        info.dismiss();

        single.findViewById(R.id.id_btn_media_delete).performClick();
        // Confirming removes the second page's file, leaving only names[0], and the title
        // renumbers to 1/1.
        Shots.answer(single, "deleteMedia", R.id.id_btn2);
        assertArrayEquals(new String[]{names[0]}, Shots.dir().list());
        assertEquals("Media 1/1", single.getTitle().toString());
        main.pause().stop().destroy();
    }

    @Test
    public void showsTheLocationAndSharesAsPictureOrMdtFile() throws Exception {
        // A main screen that an earlier test left open still holds the location singleton.
        LocationUtils.getInstance(RuntimeEnvironment.getApplication()).unregisterListener();
        // One picture is captured before any location is known, and a second is captured after the
        // fix below. The newest page therefore carries coordinates and the older one does not.
        ActivityController<MainActivity> main = Shots.capture(1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        location.setAltitude(12);
        location.setTime(System.currentTimeMillis());
        // Delivers a GPS fix through the shadow location manager; Host.run(1000) gives the app
        // time to receive it before the next capture.
        shadowOf((LocationManager) main.get().getSystemService(LocationManager.class)).simulateLocation(location);
        Host.run(1000);
        main.get().findViewById(R.id.live_capture_btn).performClick();
        Host.run(100);
        String[] names = newestFirst();
        MediaSingleActivity single = Shots.browse(main);

        single.findViewById(R.id.id_btn_media_map).performClick();
        Intent map = shadowOf(single).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI carries latitude, longitude and altitude as stored with the picture,
        // followed by the query q=mark.
        assertEquals("geo:31.25,121.5,12.0?q=mark", map.getDataString());
        ((ViewPager) single.findViewById(R.id.id_media_viewpager)).setCurrentItem(1);
        single.findViewById(R.id.id_btn_media_map).performClick();
        // The older picture has no location, so no activity starts and a toast says so instead.
        assertNull(shadowOf(single).getNextStartedActivity());
        assertEquals(single.getString(R.string.jpgNoLocationInfo), ShadowToast.getTextOfLatestToast());

        // Both share buttons are tried on the older page. The started intent wraps the actual send
        // intent in EXTRA_INTENT.
        for (int button : new int[]{R.id.share_pic, R.id.share_file}) {
            single.findViewById(R.id.id_btn_social_share).performClick();
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            Intent send = shadowOf(single).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The file option sends the picture under its .mdt name, so X.jpg becomes X.mdt. The
            // bytes read through the URI must still equal the .jpg file's bytes.
            String sent = button == R.id.share_pic ? names[1] : names[1].replace(".jpg", ".mdt");
            assertEquals(button == R.id.share_pic ? "image/*" : "application/octet-stream", send.getType());
            assertEquals(sent, uri.getLastPathSegment());
            try (InputStream in = single.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(Files.readAllBytes(new File(Shots.dir(), names[1]).toPath()), in.readAllBytes());
            }
        }
        ArrayList<String> listed = new ArrayList<>();
        // After both shares, the list that updateFileList builds still equals the two captured
        // names, newest first.
        MediaUtils.updateFileList(single, listed);
        assertEquals(Arrays.asList(names), listed);
        main.pause().stop().destroy();
    }

    @Test
    public void setsTheCapturedPictureAsTheTaskReference() throws Exception {
        LocalConfig config = MagApp.getLocalConfig();
        // Task names Bay3 and T01, with tasks enabled, give the reference file name Bay3-T01.jpg
        // that is checked below.
        config.setTaskFirstName("Bay3");
        config.setTaskLastName("T01");
        config.setTaskEnabled(true);
        ActivityController<MainActivity> main = Shots.capture(1);
        List<String> overlays = new ArrayList<>();
        // Records the path carried by each UPDATE_TASK_REFIMAGE_OVERLAY broadcast; exactly one
        // broadcast must arrive, carrying the reference file's path.
        MsgBus.getInstance().register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                overlays.add(intent.getStringExtra("PARAMETER1"));
            }
        }, "UPDATE_TASK_REFIMAGE_OVERLAY");
        MediaSingleActivity single = Shots.browse(main);
        single.findViewById(R.id.id_btn_media_reference).performClick();
        // id_btn2 confirms the "dlgSetRef" dialog.
        Shots.answer(single, "dlgSetRef", R.id.id_btn2);

        File reference = FileUtils.getCurrentTaskFile(single);
        assertEquals("Bay3-T01.jpg", reference.getName());
        assertEquals(Collections.singletonList(reference.getPath()), overlays);
        assertEquals(single.getString(R.string.setReferenceSucc, "T01"), ShadowToast.getTextOfLatestToast());
        // The reference file is read back as an MDT. Its ddtBuf must load into a DDTModel and its
        // visBuf must stay null. Its jpgBuf must decode to a picture as wide as the model's
        // bitmap.
        MDT mdt = new MDT();
        DDTModel model = new DDTModel();
        assertTrue(model.loadMDT(reference.getPath(), mdt));
        assertTrue(model.loadBufferDDT(mdt.ddtBuf));
        assertNull(mdt.visBuf);
        assertEquals(model.getBitmap().getWidth(), BitmapFactory.decodeByteArray(mdt.jpgBuf, 0, mdt.jpgSize).getWidth());
        main.pause().stop().destroy();
    }

    @Test
    public void refusesForeignNamesAndPicturesWithoutCameraData() throws Exception {
        // The two copies hold the same bytes under names that are refused outright. The saved name
        // passes the name check, so only its content can make it fail.
        String plain = Shots.save("Bay3 - T01");
        ArrayList<String> names = new ArrayList<>(Arrays.asList("IMG_0001.jpg", "A-1-T01.jpg", plain));
        for (int i = 0; i < 2; i++) {
            Files.copy(new File(Shots.dir(), plain).toPath(), new File(Shots.dir(), names.get(i)).toPath());
        }
        // Opens the viewer directly on the three names.
        Intent intent = new Intent(MagApp.getInstance(), MediaSingleActivity.class)
                .putExtra("mediaWindowFlag", 1).putStringArrayListExtra("mediaNameList", names);
        MediaSingleActivity single = Robolectric.buildActivity(MediaSingleActivity.class, intent).setup().get();
        ViewPager pager = single.findViewById(R.id.id_media_viewpager);
        for (int i = 0; i < names.size(); i++) {
            pager.setCurrentItem(i);
            // Resetting the toasts each round means the assertion sees only the message from this
            // click.
            ShadowToast.reset();
            single.findViewById(R.id.id_btn_media_reference).performClick();
            // Only the acceptable name gets as far as the confirm dialog, and the failure then
            // comes from the file format.
            if (i == 2) {
                Shots.answer(single, "dlgSetRef", R.id.id_btn2);
            }
            assertEquals(single.getString(i < 2 ? R.string.setReferenceFailForWrongFilename
                    : R.string.setReferenceFailForWrongFileformat), ShadowToast.getTextOfLatestToast());
        }
        // None of the attempts may leave a file in the task storage folder.
        assertEquals(0, FileUtils.getTasksStoragePath(single).list().length);
    }

    @Test
    public void theAnalysisAppsAnswerByIndexShowsThatPicture() throws Exception {
        // Two plain saved pictures, A and B, become pages 0 and 1.
        ArrayList<String> names = new ArrayList<>(Arrays.asList(Shots.save("A"), Shots.save("B")));
        Intent intent = new Intent(MagApp.getInstance(), MediaSingleActivity.class)
                .putStringArrayListExtra(MediaSingleActivity.MEDIANAMELIST, names);
        MediaSingleActivity single = Robolectric.buildActivity(MediaSingleActivity.class, intent).setup().get();
        single.findViewById(R.id.id_btn_media_analysis).performClick();
        // The analysis button starts an activity for a result. Answering it with MEDIAINDEX 1 must
        // move the pager to page 1 and load that page's bitmap.
        Intent open = shadowOf(single).getNextStartedActivityForResult().intent;
        shadowOf(single).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra(MediaSingleActivity.MEDIAINDEX, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) single.findViewById(R.id.id_media_viewpager)).getCurrentItem());
        assertNotNull(Host.field(Host.field(single, "mCurrentPageView"), "mBitmap"));
    }

    @Test
    public void aPictureThatDoesNotDecodeShowsBlankAndANewPictureIsFittedAgain() throws Exception {
        String good = Shots.save("A");
        // Three bytes that are not an image become page 0, while MEDIAINDEX 1 opens the viewer on
        // the good picture.
        Files.write(new File(Shots.dir(), "damaged.jpg").toPath(), new byte[]{1, 2, 3});
        Intent intent = new Intent(MagApp.getInstance(), MediaSingleActivity.class).putExtra(MediaSingleActivity.MEDIAINDEX, 1)
                .putStringArrayListExtra(MediaSingleActivity.MEDIANAMELIST, new ArrayList<>(Arrays.asList("damaged.jpg", good)));
        MediaSingleActivity single = Robolectric.buildActivity(MediaSingleActivity.class, intent).setup().get();
        MediaSingleView view = Host.field(single, "mCurrentPageView");
        Rect fitted = new Rect((Rect) Host.field(view, "mBitmapRect"));
        // The good picture is fitted at 4:3, so four times the height equals three times the width
        // within 3 px. A 640 by 480 rect gives 1920 on both sides.
        assertEquals(4 * fitted.height(), 3 * fitted.width(), 3);

        // A 48 by 96 bitmap, twice as tall as it is wide, must be refitted: the rect keeps its
        // height and its width shrinks to half of that, within 2 px.
        view.setImageBitmap(Bitmap.createBitmap(48, 96, Bitmap.Config.ARGB_8888));
        Host.run(100);
        Rect refitted = Host.field(view, "mBitmapRect");
        assertEquals(fitted.height(), refitted.height());
        assertEquals(2 * refitted.width(), refitted.height(), 2);

        ((ViewPager) single.findViewById(R.id.id_media_viewpager)).setCurrentItem(0);
        Host.run(100);
        // Turning to the damaged file leaves that page without a bitmap instead of failing.
        assertNull(Host.field(Host.field(single, "mCurrentPageView"), "mBitmap"));
        // Drawing the blank page into a screenshot must not throw; the temporary file is deleted
        // straight away.
        Host.screenshot(single, File.createTempFile("blank", ".png")).delete();
    }
}
