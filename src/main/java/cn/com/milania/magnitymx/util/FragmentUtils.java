/*
 * Fragment helpers start activities, set results and read them back, and hide the soft keyboard.
 * Any Parcelable payload travels under one shared extra key, so the getResult used by a receiver
 * must expect the type the sender put in. A null Parcelable adds no extra, and the overloads
 * differ only in whether data is attached.
 */
package cn.com.milania.magnitymx.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

/**
 * Fragment辅助类，提供：
 * 1.启动Activity/向上一个Activity返回Result
 * 2.隐藏输入键盘
 */
public final class FragmentUtils {
    private static final String PARCELABLE_EXTRA_KEY = "PARCELABLE_EXTRA_KEY";

    /**
     * 启动Activity
     *
     * @param fragment    Fragment
     * @param targetClazz 目标Activity Class
     */
    public static void startActivityForResult(Fragment fragment, Class<? extends Activity> targetClazz, int flags) {
        Intent intent = new Intent(fragment.getContext(), targetClazz);
        fragment.startActivityForResult(intent, flags);
    }

    /**
     * 启动Activity并携带输入数据
     *
     * @param fragment    Fragment
     * @param targetClazz 目标Activity Class
     * @param parcelable  输入数据
     */
    public static void startActivityForResult(Fragment fragment, Class<? extends Activity> targetClazz, int flags, Parcelable parcelable) {
        Intent intent = new Intent(fragment.getContext(), targetClazz);
        putParcelableExtra(intent, parcelable);
        fragment.startActivityForResult(intent, flags);
    }

    /**
     * 设置Result并返回Activity
     *
     * @param fragment    Fragment
     * @param targetClazz 目标Activity Class
     * @param parcelable  返回数据
     */
    public static void setResult(Fragment fragment, Class targetClazz, int flags, Parcelable parcelable) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, targetClazz);
        setFlags(intent, flags);
        putParcelableExtra(intent, parcelable);

        activity.setResult(flags, intent);
    }

    /**
     * The cast to T is unchecked, so a mismatched type fails where the caller uses the value; an
     * absent extra yields null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T getResult(Intent data) {
        return data.getParcelableExtra(PARCELABLE_EXTRA_KEY);
    }

    /**
     * 设置Intent Flags
     *
     * @param intent Intent
     * @param flags  Flags
     */
    private static void setFlags(Intent intent, int flags) {
        // A negative value leaves the intent's flags untouched.
        if (flags >= 0) {
            intent.setFlags(flags);
        }
    }

    /**
     * 放入Intent Parcelable
     *
     * @param intent     Intent
     * @param parcelable Parcelable
     */
    private static void putParcelableExtra(Intent intent, Parcelable parcelable) {
        if (parcelable != null) {
            intent.putExtra(PARCELABLE_EXTRA_KEY, parcelable);
        }
    }

    /**
     * 隐藏输入键盘
     *
     * @param context  Context
     * @param viewList 需要隐藏输入键盘的View列表
     */
    public static void hideSoftKeyboard(Context context, List<View> viewList) {
        if (viewList == null) {
            return;
        }

        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            for (View v : viewList) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

}
