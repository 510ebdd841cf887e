/*
 * Robolectric test that runs NetworkTask.doInBackground off the main thread on a two-item batch, a
 * download followed by an upload. The batch goes to the Cloud rule's server with no logged-in
 * session. The listener records each finished file with its status code. The test expects the call
 * to return true and only the refused upload to be reported.
 */
package cn.com.milania.magnitymx.asynctask;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import cn.com.milania.magnitymx.Cloud;
import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.media.NetworkItem;
import cn.com.milania.magnitymx.media.Shots;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class NetworkTaskTest {

    @Rule
    public final Cloud mCloud = new Cloud();

    /** A batch with a download among its uploads sends the uploads, and a refused one ends the batch. */
    @Test
    public void sendsTheUploadsOfAMixedBatchAndEndsOnARefusal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // no session: the server refuses the upload with its own code
        MagApp.getLocalConfig().setServerParameter("127.0.0.1", String.valueOf(mCloud.server.port()));
        String upload = Shots.save("B");
        // Synchronized because onFinished runs on the executor's thread while the test thread
        // reads the list afterwards.
        List<String> finished = Collections.synchronizedList(new ArrayList<>());
        NetworkTask task = new NetworkTask(new NetworkTask.NetworkTaskListener() {
            public void onFinished(int action, int statusCode, String filename) {
                finished.add(filename + " " + statusCode);
            }

            public void onProgress(int action, String filename, double progress, double totalProgress) {
            }
        });
        // The download item comes first, so the batch has to pass over it before it reaches the
        // upload.
        NetworkItem[] batch = {new NetworkItem(Shots.save("A"), NetworkItem.ACTION_DOWNLOAD, app),
                new NetworkItem(upload, NetworkItem.ACTION_UPLOAD, app)};
        // doInBackground is called directly on a single-thread executor so the test can bound it
        // with a 20-second get; a hang ends in TimeoutException. The true result shows the batch
        // returns normally even though the upload was refused.
        assertEquals(true, Executors.newSingleThreadExecutor().submit(() -> task.doInBackground(batch)).get(20, TimeUnit.SECONDS));
        // A singleton list means exactly one onFinished call. The download item produced no
        // callback, and the refused upload reported the server's code.
        assertEquals(Collections.singletonList(upload + " 400100"), finished);
    }
}
