package cn.com.milania.magnitymx.service;

import static org.junit.Assert.assertArrayEquals;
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
import cn.com.milania.magnitymx.media.NetworkItem;
import cn.com.milania.magnitymx.media.NetworkServiceListener;
import cn.com.milania.magnitymx.media.Shots;
import cn.com.milania.magnitymx.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class MilaniaNetworkServiceTest {

    @Rule
    public final Cloud mCloud = new Cloud();

    @Test
    public void queueUploadsCapturedPictureUnchangedAndFailsOnEndedSession() throws Exception {
        MainActivity activity = Shots.capture(0).get();
        String name = Shots.capture(activity);
        String second = Shots.capture(activity);
        Cloud.login(mCloud.server);

        MilaniaNetworkService service = Robolectric.buildService(MilaniaNetworkService.class).create().get();
        int[] result = {0, -1};
        service.addListener(new NetworkServiceListener() {
            public void onProgressUpdate(int action, String n, double progress, double totalProgress, int remainedNum) {
            }

            public void onFinished(int action, String n, int resultCode, int remainedNum) {
                result[0] = resultCode;
                result[1] = remainedNum;
            }

            public void onItemsAdded(int action, int newNum, int oldNum, int sucNum, int failNum) {
            }
        });
        service.addUploadItems(new NetworkItem[]{new NetworkItem(name, NetworkItem.ACTION_UPLOAD, activity)}, 0, 0);
        assertTrue(Cloud.until(() -> result[0] != 0, 20000));

        assertEquals(200302, result[0]);
        assertEquals(0, result[1]);
        File local = new File(FileUtils.getMediaStorageDirectory(activity), name);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(mCloud.uploads, "7/" + name).toPath()));
        assertEquals(1, MagApp.getmMagSQLiteUtils().getFileUploadStatus(name));

        // A refused upload is reported and ends the item, so the queue does not wait for it forever.
        Cloud.endSession();
        result[0] = 0;
        service.addUploadItems(new NetworkItem[]{new NetworkItem(second, NetworkItem.ACTION_UPLOAD, activity)}, 0, 0);
        assertTrue(Cloud.until(() -> result[0] != 0, 20000));
        assertEquals(400100, result[0]);
        assertEquals(0, service.getUploadItems().length);
        assertEquals(-2, MagApp.getmMagSQLiteUtils().getFileUploadStatus(second));
    }
}
