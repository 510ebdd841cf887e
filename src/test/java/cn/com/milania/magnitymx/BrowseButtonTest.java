/*
 * Checks the browse button's thumbnail and its click over one picture's life: first no picture,
 * then one taken with the capture button, then that file deleted. The bitmaps the ImageView shows
 * are compared with the first one, the placeholder, rather than with a fixed image.
 */
package cn.com.milania.magnitymx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Collections;

import cn.com.milania.magnitymx.media.MediaSingleActivity;
import cn.com.milania.magnitymx.media.Shots;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class BrowseButtonTest {

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void browseButtonShowsTheNewestPictureAndOpensIt() throws Exception {
        ActivityController<MainActivity> controller = Shots.capture(0);
        MainActivity activity = controller.get();
        ImageView browse = activity.findViewById(R.id.media_browse_btn);
        Bitmap placeholder = shown(browse);
        browse.performClick();
        // With the folder empty, a click must start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.live_capture_btn).performClick();
        // Host.run lets work posted to the main looper finish before the folder is listed.
        Host.run(100);
        String[] names = Shots.dir().list();
        assertEquals(1, names.length);
        // A width of 56 pixels that differs from the placeholder shows that the thumbnail now
        // comes from the new picture.
        assertEquals(56, shown(browse).getWidth());
        assertFalse(shown(browse).sameAs(placeholder));
        browse.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaSingleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Collections.singletonList(names[0]), intent.getStringArrayListExtra("mediaNameList"));
        // A default of -1 makes a missing extra fail this check, where a default of 0 would let it
        // pass.
        assertEquals(0, intent.getIntExtra("mediaIndex", -1));

        assertTrue(new File(Shots.dir(), names[0]).delete());
        // After the file is deleted, a pause and resume must bring the placeholder back, so the
        // button has to re-read the folder on resume.
        controller.pause().resume();
        assertTrue(shown(browse).sameAs(placeholder));
        controller.pause().stop().destroy();
    }
}
