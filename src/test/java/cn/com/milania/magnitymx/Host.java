/*
 * Fills in host behaviour for Robolectric runs and holds state that spans tests. Storage runs
 * before each application is created: it clears the default crash handler and the cached
 * singletons of the listed classes, turns on real service binding, and points external storage at
 * a fresh temporary directory. HostSurfaceView and BitmapHolder give each SurfaceView a bitmap to
 * draw into and count the frames posted to it; launch, createSurfaces, framesPosted and screenshot
 * build on them. run pumps the main looper for the other helpers and the tests.
 */
package cn.com.milania.magnitymx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.TempDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.milania.magnitymx.database.cloud.CloudDeviceRoomDatabase;
import cn.com.milania.magnitymx.database.local.DeviceInfoRoomDatabase;
import cn.com.milania.magnitymx.util.MsgBus;
import cn.com.milania.magnitymx.util.database.MagDatabaseManager;

/**
 * The host's part that Robolectric leaves out: mounted storage, the user's answer to permission
 * requests, the compositor that gives each SurfaceView a surface to draw on, and the running main looper.
 */
public final class Host {

    /**
     * Mounts storage, with DCIM in it, before Robolectric creates the application, as a device has it
     * before any app starts (registered in META-INF/services). The app's process starts with no crash
     * handler, no open database and no message bus of an earlier app in it, and binding creates a service as the system does.
     */
    public static class Storage implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            // A handler left by an earlier test's application would otherwise stay in place for
            // this one.
            Thread.setDefaultUncaughtExceptionHandler(null);
            // Static fields keep their values between tests that share a Robolectric sandbox. For
            // that reason each listed class's static field of its own type is set back to null, so
            // the new application builds a fresh instance.
            for (Class<?> single : Arrays.asList(MagDatabaseManager.class, CloudDeviceRoomDatabase.class, DeviceInfoRoomDatabase.class,
                    MsgBus.class, LocalBroadcastManager.class)) {
                for (Field field : single.getDeclaredFields()) {
                    // Only fields declared with exactly the class's own type qualify; other static
                    // fields keep their values.
                    if (field.getType() == single && Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        try {
                            field.set(null, null);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            // A bind that no test has set up creates the service and gets its binder, as the system does.
            System.setProperty("robolectric.bindRealServices", "true");
            // A new temporary directory for each application gives every test empty storage, and
            // the public directory is pointed at the same root.
            Path storage = new TempDirectory("external-storage").getBasePath();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowEnvironment.setExternalStorageDirectory(storage);
            ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        }
    }

    /** A SurfaceView whose holder draws into a bitmap of the view's size, as a compositor would. */
    @Implements(SurfaceView.class)
    public static class HostSurfaceView extends ShadowSurfaceView {
        final BitmapHolder holder = new BitmapHolder();

        @Implementation
        protected SurfaceHolder getHolder() {
            // The real view is recorded on each call because lockCanvas takes the bitmap's size
            // from it. Every call returns the same holder, so callbacks added through it stay
            // together.
            holder.view = realView;
            return holder;
        }
    }

    static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        View view;
        Bitmap surface;
        /**
         * volatile because frames can be posted from a drawing thread while the test thread reads
         * the count.
         */
        volatile int posted;

        @Override
        public synchronized Canvas lockCanvas() {
            // Before layout the view has no size. A null canvas is what a SurfaceHolder returns
            // when no surface is ready, so drawing code skips that frame.
            if (view.getWidth() <= 0 || view.getHeight() <= 0) return null;
            // The bitmap is replaced only when the view's size changes, for example from 800x480
            // to 480x800, so earlier drawing stays in place across frames of the same size.
            if (surface == null || surface.getWidth() != view.getWidth() || surface.getHeight() != view.getHeight()) {
                surface = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(surface);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // The canvas has already drawn into surface, so posting only counts the frame.
            posted++;
        }
    }

    /** Launches the launcher activity through its life cycle, allows what it asks for and creates its surfaces. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent from the package manager carries the MAIN action and LAUNCHER
        // category that the system would send.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        grantPermissions(controller.get());
        // Requests made during onCreate or onResume are answered first. Then 300 ms let posted
        // work and layout finish, so the surfaces are created with the views' final sizes.
        run(300);
        createSurfaces(controller.get().getWindow().getDecorView());
        return controller;
    }

    /** Starts the services that the app asked for, as the system does. */
    public static List<ServiceController<? extends Service>> startServices() throws Exception {
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The class comes from the intent's component, and asSubclass throws
            // ClassCastException when it is not a Service.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each service gets onCreate and then onStartCommand with flags 0 and start id 1, as
            // on a first start.
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
        return services;
    }

    /** Reads a private field of the app's object. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so an inherited field throws
        // NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Answers the activity's pending permission requests as a user who allows them. */
    private static ShadowActivity.PermissionsRequest answered;

    public static void grantPermissions(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request;
        // The loop stops when no request is pending or when the last request is the one already
        // answered. A new request made inside onRequestPermissionsResult is answered on the next
        // pass, and because answered is static, a later call never answers the same request twice.
        while ((request = shadow.getLastRequestedPermission()) != null && request != answered) {
            answered = request;
            // Granting through the application's shadow makes later checkSelfPermission calls
            // return granted, which matches the results passed to the callback.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** Creates the surface of every SurfaceView in the window, as the window manager does after layout. */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            HostSurfaceView shadow = org.robolectric.shadow.api.Shadow.extract(view);
            for (SurfaceHolder.Callback callback : shadow.holder.getCallbacks()) {
                callback.surfaceCreated(shadow.holder);
                // Each registered callback gets surfaceCreated and then surfaceChanged with format
                // 0 and the view's current size. A SurfaceView added after this call gets no
                // surface unless the call runs again.
                callback.surfaceChanged(shadow.holder, 0, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                createSurfaces(group.getChildAt(i));
            }
        }
    }

    /** Frames posted to the SurfaceViews of the window so far. */
    public static int framesPosted(View view) {
        if (view instanceof SurfaceView) {
            // A SurfaceView is not a ViewGroup, so its own count ends the recursion.
            return ((HostSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).holder.posted;
        }
        int frames = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                frames += framesPosted(((ViewGroup) view).getChildAt(i));
            }
        }
        return frames;
    }

    /** Runs the main looper for the given real time, so that work posted from other threads is done. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass advances the main looper's clock by 20 ms and runs what is due, then
            // sleeps 20 ms of real time so other threads can post; run(100) therefore makes about
            // five passes.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Draws the window, with what each surface shows, and writes it as a PNG. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The view tree's draw does not include what the surfaces hold, so each surface bitmap is
        // drawn onto the canvas afterwards at its window position.
        drawSurfaces(root, canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void drawSurfaces(View view, Canvas canvas) {
        if (view instanceof SurfaceView && view.isShown()) {
            BitmapHolder holder = ((HostSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).holder;
            // A surface that was never locked has no bitmap and is left out, and SurfaceViews that
            // are not shown are skipped.
            if (holder.surface != null) {
                int[] xy = new int[2];
                view.getLocationInWindow(xy);
                canvas.drawBitmap(holder.surface, xy[0], xy[1], null);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }
}
