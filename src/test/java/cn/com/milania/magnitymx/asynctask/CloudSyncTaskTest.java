/*
 * Robolectric test of the cloud sync that MilaniaNetworkService runs. It captures two pictures and
 * seeds the Cloud rule's upload folder with an exact copy of one and a different file under the
 * other's name. It then logs in against the rule's server, starts the service, and polls the
 * database until the exact copy is marked uploaded. The altered file must stay not uploaded, which
 * shows that a matching name alone is not enough.
 */
package cn.com.milania.magnitymx.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import cn.com.milania.magnitymx.Cloud;
import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.media.Shots;
import cn.com.milania.magnitymx.service.MilaniaNetworkService;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.MagSQLiteUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class CloudSyncTaskTest {

    @Rule
    public final Cloud mCloud = new Cloud();

    /** Only a file the server holds with the same name and MD5 counts as uploaded. */
    @Test
    public void syncMarksFilesTheServerHoldsUnchanged() throws Exception {
        // The later captures reuse this activity, so all three pictures land in the same media
        // directory.
        MainActivity activity = Shots.capture(0).get();
        String same = Shots.capture(activity);
        String changed = Shots.capture(activity);
        File media = FileUtils.getMediaStorageDirectory(activity);
        File stored = new File(mCloud.uploads, "7");
        stored.mkdirs();
        Files.copy(new File(media, same).toPath(), new File(stored, same).toPath());
        // Three bytes can't match the captured picture's content, so its MD5 differs while the
        // name still matches.
        Files.write(new File(stored, changed).toPath(), new byte[]{1, 2, 3});
        Cloud.login(mCloud.server);

        // The app starts this service when it starts; it syncs for a logged-in user.
        Robolectric.buildService(MilaniaNetworkService.class).create().startCommand(0, 1);
        MagSQLiteUtils db = MagApp.getmMagSQLiteUtils();
        // Capture stored both as not uploaded (0); the newest file is checked first.
        assertTrue(Cloud.until(() -> db.getFileUploadStatus(same) == MagSQLiteUtils.STATUS_UPLOADED, 20000));
        // Taken by the user's cloud camera 16001 but not uploaded as it is.
        assertEquals(MagSQLiteUtils.STATUS_NOT_UPLOAD, db.getFileUploadStatus(changed));
    }
}
