/*
 * Base activity that fixes the creation order for subclasses: the locale from ElementActivity, no
 * title bar, a pre-layout hook, the layout, jump-cut rotation, then view setup.
 */
package cn.com.milania.magnitymx.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public abstract class BaseActivity extends ElementActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested in both support and framework forms, and before setContentView, because window
        // features cannot be requested once content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setBeforeLayout();
        setContentView(getActivityLayoutId());
        disableRotationAnimation();
        initView(savedInstanceState);
    }

    public <T extends View> T obtainView(int viewId) {
        // Unchecked cast: a wrong target type fails with ClassCastException where the result is
        // assigned.
        return (T) findViewById(viewId);
    }

    public <T extends View> T obtainView(View rootView, int viewId) {
        return (T) rootView.findViewById(viewId);
    }

    /**
     * Disable rotation animation of the window.
     */
    private void disableRotationAnimation() {
        final Window window = getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.rotationAnimation = android.view.WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        window.setAttributes(lp);
    }

    protected abstract void setBeforeLayout();

    protected abstract int getActivityLayoutId();

    protected abstract void initView(Bundle savedInstanceState);
}
