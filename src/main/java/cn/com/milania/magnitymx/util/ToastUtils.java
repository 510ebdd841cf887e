/*
 * Shows short toasts through one reused Toast per instance, so a new message replaces the current
 * one instead of queueing behind it.
 */
package cn.com.milania.magnitymx.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    private Toast mToast = null;

    public void showText(Context context, int string_id) {
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(context, string_id, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void showText(Context context, String str) {

        // Later calls reuse the toast built on the first call, and with it the first call's
        // context.
        if(mToast == null){
            mToast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
        }else {
            mToast.setText(str);
            mToast.setDuration(Toast.LENGTH_SHORT);

        }
        mToast.show();
    }
}
