/*
 * Checks uploading from the single-picture viewer against the Cloud rule's server. The page shown
 * when upload is pressed is sent even if the user pages on, its status becomes uploaded, and the
 * server holds identical bytes. After the session ends, the next upload is recorded as failed with
 * an unauthenticated toast. Upload status comes from the app's SQLite helper. Received files land
 * in mCloud.uploads, in the folder for user 7.
 */
package cn.com.milania.magnitymx.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import cn.com.milania.magnitymx.Cloud;
import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.MagSQLiteUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class MediaSingleUploadTest {

    @Rule
    public final Cloud mCloud = new Cloud();

    @Test
    public void uploadsShownPictureAndReportsAnEndedSession() throws Exception {
        MainActivity main = Shots.capture(0).get();
        // Two pictures are captured on one main screen before logging in, so that the uploads are
        // authorised.
        String first = Shots.capture(main);
        String second = Shots.capture(main);
        Cloud.login(mCloud.server);

        Intent intent = new Intent(main, MediaSingleActivity.class)
                .putStringArrayListExtra(MediaSingleActivity.MEDIANAMELIST, new ArrayList<>(Arrays.asList(first, second)));
        MediaSingleActivity activity = Robolectric.buildActivity(MediaSingleActivity.class, intent).setup().get();
        MagSQLiteUtils db = MagApp.getmMagSQLiteUtils();

        MediaViewPager pager = activity.findViewById(R.id.id_media_viewpager);
        // Pressing upload while page 0 is shown ties the upload to the first picture, and the page
        // turn below must not redirect it.
        activity.findViewById(R.id.id_btn_upload).performClick();
        // The user turns to the next page while the first one is sent.
        pager.setCurrentItem(1);
        assertTrue(Cloud.until(() -> db.getFileUploadStatus(first) == MagSQLiteUtils.STATUS_UPLOADED, 20000));
        assertEquals(activity.getString(R.string.fileUploadSuccess), ShadowToast.getTextOfLatestToast());
        // The second picture's status is untouched, which shows that only the pressed page was
        // sent.
        assertEquals(MagSQLiteUtils.STATUS_NOT_UPLOAD, db.getFileUploadStatus(second));
        assertEquals(1, pager.getCurrentItem());
        // The server's copy in user 7's folder must match the local media file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(FileUtils.getMediaStorageDirectory(activity), first).toPath()),
                Files.readAllBytes(new File(mCloud.uploads, "7/" + first).toPath()));

        // With the session ended, the upload of the now-shown second picture is refused and
        // recorded as failed.
        Cloud.endSession();
        activity.findViewById(R.id.id_btn_upload).performClick();
        assertTrue(Cloud.until(() -> db.getFileUploadStatus(second) == MagSQLiteUtils.STATUS_UPLOAD_FAILED, 20000));
        assertEquals(activity.getString(R.string.userUnauthenticated), ShadowToast.getTextOfLatestToast());
        // Only the first file ever reached the server.
        assertTrue(new File(mCloud.uploads, "7").list().length == 1);
    }
}
