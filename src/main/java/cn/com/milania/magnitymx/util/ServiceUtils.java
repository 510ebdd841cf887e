/*
 * Reports whether any running service's class name contains the given text, checking at most 30
 * services returned by ActivityManager.
 */
package cn.com.milania.magnitymx.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtils {

    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;

        // Null or empty text returns false.
        if ("".equals(className) || className == null) {
            return isRunning;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
        if (!(serviceList.size() > 0)) {
            return isRunning;
        }

        for (int i = 0; i < serviceList.size(); i++) {
            // Substring match, so "Sync" matches "com.x.SyncService".
            if (serviceList.get(i).service.getClassName().contains(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
