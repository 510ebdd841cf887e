package cn.com.milania.magnitymx.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.service.MilaniaNetworkService;

/** The upload manager: the queue of the uploads started from the media browser, paused and cancelled. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class NetworkManagerActivityTest {

    @Test
    public void listsTheQueuedUploadsAndPausesResumesAndCancelsThem() throws Exception {
        // a server that takes the uploads and never answers, so that they stay queued
        try (ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            String[] names = {Shots.save("A"), Shots.save("B")};
            LocalConfig config = MagApp.getLocalConfig();
            config.setServerParameter("127.0.0.1", String.valueOf(server.getLocalPort()));
            UserInfo user = config.getUserInfo();
            user.set("inspector", "inspect-123", 1, "inspectors", 7, 1);
            user.setLoginStatus(true);
            user.save();

            // the host runs the service the app started and binds its clients to it
            Application app = RuntimeEnvironment.getApplication();
            MilaniaNetworkService service = (MilaniaNetworkService) Host.startServices().stream()
                    .map(c -> c.get()).filter(s -> s instanceof MilaniaNetworkService).findFirst().get();
            ComponentName component = new ComponentName(app, MilaniaNetworkService.class);
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = component;
            shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
            shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent()));

            MediaActivity browser = Robolectric.buildActivity(MediaActivity.class).setup().get();
            Host.run(100);
            GridView grid = browser.findViewById(R.id.id_photowall);
            grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
            grid.performItemClick(grid.getChildAt(1), 1, 0);
            browser.findViewById(R.id.id_btn_upload).performClick();
            assertEquals(2, service.getUploadItems().length);

            shadowOf(browser).clickMenuItem(R.id.id_download_upload_manager);
            NetworkManagerActivity manager = Robolectric.buildActivity(NetworkManagerActivity.class,
                    shadowOf(browser).getNextStartedActivity()).setup().get();
            Host.run(100);
            RecyclerView list = manager.findViewById(R.id.upload_recycler_view);
            HashSet<String> shown = new HashSet<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                shown.add(((TextView) list.getChildAt(i).findViewById(R.id.network_manager_item_name)).getText().toString());
            }
            assertEquals(new HashSet<>(Arrays.asList(names)), shown);

            Button pause = manager.findViewById(R.id.pause_all);
            pause.performClick();
            assertEquals("继续全部", pause.getText().toString());
            for (NetworkItem item : service.getUploadItems()) {
                assertEquals(NetworkItem.STATUS_PAUSE, item.getmStatus());
            }
            pause.performClick();
            assertEquals("暂停全部", pause.getText().toString());
            assertEquals(NetworkItem.STATUS_WAITING, service.getUploadItems()[1].getmStatus());

            manager.findViewById(R.id.cancel_all).performClick();
            assertEquals(0, service.getUploadItems().length);
            assertEquals(View.GONE, list.getVisibility());
            assertEquals(View.VISIBLE, manager.findViewById(R.id.upload_hint).getVisibility());
        }
    }
}
