/*
 * Makes pictures and drives the media screens for the media tests. save writes a small red JPEG
 * straight through the app's MDT saving path, while capture launches the main screen and presses
 * its capture button, finding each new picture by comparing the media file list before and after.
 * browse and answer move the main screen to the single-picture view and press buttons of dialog
 * fragments, idling the main looper around each step so that pending fragment work and clicks have
 * run.
 */
package cn.com.milania.magnitymx.media;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import cn.com.milania.coresdk.types.MDT;
import cn.com.milania.magnitymx.Cloud;
import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.live.LivePresenter;
import cn.com.milania.magnitymx.util.FileUtils;

/** Pictures for the media tests, made the app's own ways. */
public final class Shots {

    /** The media folder. */
    public static File dir() {
        return FileUtils.getMediaStorageDirectory(RuntimeEnvironment.getApplication());
    }

    /** Launches the app and takes n pictures with its capture button, each in its own second. */
    public static ActivityController<MainActivity> capture(int n) throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        LivePresenter presenter = Host.field(controller.get(), "mLivePresenter");
        // Waits up to 100 rounds of Host.run(100) for the live presenter to play; it goes on
        // without failing if playback never starts.
        for (int i = 0; i < 100 && !presenter.isPlaying(); i++) {
            Host.run(100);
        }
        for (int i = 0; i < n; i++) {
            capture(controller.get());
        }
        // getNextStartedActivity removes each intent it returns, so the empty loop drains every
        // start recorded so far, and later lookups see only new ones.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
            // drops the permission requests the host has answered
        }
        return controller;
    }

    /**
     * Second of the latest capture, kept across all calls because it is static.
     */
    private static long sLastCapture;

    /** Presses the capture button of the playing main screen and returns the new picture's name. */
    public static String capture(MainActivity activity) {
        // The file list from before the click is kept so the new picture can be picked out by
        // difference.
        ArrayList<String> before = new ArrayList<>();
        MediaUtils.updateFileList(activity, before);
        // Names carry the capture time in seconds: a second capture within the same second would replace the first.
        Cloud.until(() -> System.currentTimeMillis() / 1000 != sLastCapture, 2000);
        // Stored after the wait, so the next capture waits for a later second.
        sLastCapture = System.currentTimeMillis() / 1000;
        activity.findViewById(R.id.live_capture_btn).performClick();
        Host.grantPermissions(activity);
        ArrayList<String> after = new ArrayList<>();
        // Polls until the list has grown; the list is refilled from scratch each round.
        Cloud.until(() -> {
            after.clear();
            MediaUtils.updateFileList(activity, after);
            return after.size() > before.size();
        }, 20000);
        // Removing the old names leaves the new files, and the first of them is returned.
        after.removeAll(before);
        Host.run(500);
        return after.get(0);
    }

    /** Taps the browse button and starts the single view it asks for. */
    public static MediaSingleActivity browse(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.media_browse_btn).performClick();
        // The browse button only asks for the single view; the test builds that activity from the
        // recorded intent and idles the looper so it settles.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        MediaSingleActivity single = Robolectric.buildActivity(MediaSingleActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return single;
    }

    /** Presses a button of the query dialog shown under the tag. */
    public static void answer(FragmentActivity activity, String tag, int button) {
        // Idling first lets the transaction that shows the dialog finish, so findFragmentByTag
        // finds it; idling afterwards runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment query = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        query.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves a picture without camera data as the media model saves MDT files; returns its name. */
    public static String save(String task) {
        // A 64x48 solid red bitmap, compressed to JPEG at quality 90, is the MDT's picture; no
        // camera data is set.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.RED);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        MDT mdt = new MDT();
        mdt.jpgBuf = jpg.toByteArray();
        mdt.jpgSize = mdt.jpgBuf.length;
        // Its result is unused.
        dir();
        // The media path is generated from task with a .jpg suffix, and its file name is what save
        // returns.
        File file = FileUtils.generateMediaStoragePathName(RuntimeEnvironment.getApplication(), task, ".jpg");
        new DDTModel().saveMDT(mdt, file.getPath());
        // The host's graphics runtime sets up its JNI constants on the first decode; when that is
        // on the browser's parallel thumbnail threads it may abort ("Class not found:
        // java/nio/FloatBuffer"), so the first decode is done here, on the main thread.
        BitmapFactory.decodeFile(file.getPath());
        return file.getName();
    }
}
