/*
 * Both methods read the default display of the context's window service; getScreenSize fills a
 * fresh DisplayMetrics with that display's pixel size and density.
 */
package cn.com.milania.magnitymx.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Size and rotation of the default display.
 */
public final class ScreenUtils {

    public static DisplayMetrics getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics leaves out the area taken by system decorations such as the navigation bar,
        // so the height can be smaller than the panel's real size.
        getDisplay(context).getMetrics(dm);
        return dm;
    }

    /**
     * @return Surface.ROTATION_0 .. Surface.ROTATION_270
     */
    public static int getRotation(Context context) {
        return getDisplay(context).getRotation();
    }

    private static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }
}
