/*
 * Static helpers that share no state: a permission check that asks only for what is still missing,
 * a one-step fragment add, an activity start that can carry one Parcelable, and a window opacity
 * and dim setter. PARCELABLE_EXTRA_KEY is the link between overlay and the code that reads the
 * extra back.
 */
package cn.com.milania.magnitymx.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity辅助类，提供：
 * 1.运行时权限申请
 * 2.添加Fragment
 * 3.启动Activity并携带数据（FragmentUtils.getResult读取）
 * 4.窗口透明度和背景变暗
 */
public final class ActivityUtils {
    /**
     * The reader of the extra must look it up under this same text, so changing it breaks that
     * pairing.
     */
    private static final String PARCELABLE_EXTRA_KEY = "PARCELABLE_EXTRA_KEY";

    /**
     * 申请运行时权限
     *
     * @return 全部已授权时为true；否则申请未授权的权限（结果在onRequestPermissionsResult中）并返回false
     */
    public static boolean requestRuntimePermission(Activity activity, String[] permissions, int requestCode) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            return true;
        }
        // Only the permissions not yet granted are requested. For {CAMERA, RECORD_AUDIO} with
        // CAMERA already granted, the system asks for RECORD_AUDIO alone, and its answer comes
        // back under requestCode.
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * 把Fragment添加到容器中
     *
     * @param addToBackStack 是否加入返回栈
     */
    public static void addFragmentToActivity(FragmentManager fragmentManager, Fragment fragment,
                                             int containerId, boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(containerId, fragment);
        if (addToBackStack) {
            // A null name puts the transaction on the back stack unnamed, so Back undoes the add
            // and removes the fragment.
            transaction.addToBackStack(null);
        }
        // commit runs the transaction later on the main thread, and it throws if the activity has
        // already saved its state.
        transaction.commit();
    }

    /**
     * 启动Activity并携带输入数据
     *
     * @param parcelable 输入数据，为null时不携带
     */
    public static void overlay(Context context, Class<? extends Activity> targetClazz, int flags, Parcelable parcelable) {
        Intent intent = new Intent(context, targetClazz);
        // The flags are added to the intent's own, so 0 adds none; a start from a non-Activity
        // context needs FLAG_ACTIVITY_NEW_TASK here.
        intent.addFlags(flags);
        if (parcelable != null) {
            intent.putExtra(PARCELABLE_EXTRA_KEY, parcelable);
        }
        context.startActivity(intent);
    }

    /**
     * 设置窗口透明度和背景变暗程度
     */
    public static void setEffect(Activity activity, float alpha, float dimAmount) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // alpha is the whole window's opacity from 0 to 1, and dimAmount is how dark the content
        // behind it becomes, from 0 to 1; the dimming shows only when the window has
        // FLAG_DIM_BEHIND.
        params.alpha = alpha;
        params.dimAmount = dimAmount;
        window.setAttributes(params);
    }
}
