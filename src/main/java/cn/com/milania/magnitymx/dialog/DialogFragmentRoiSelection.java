/*
 * Shows a dialog of three image buttons for choosing how a measurement region is added. A click
 * maps the button to a mode number and passes it to the host activity if that activity implements
 * IRoiSelectionChanged. It then schedules dismissal 200 ms later through a Handler and Runnable
 * that onPause can cancel. onStart styles the window from dimension resources.
 */
package cn.com.milania.magnitymx.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.LocalConfig;

// 测温点添加模式选择对话框
public class DialogFragmentRoiSelection extends DialogFragment {

    /**
     * Bound to the looper of the thread that constructs the fragment; the click listener and
     * onPause share this handler and mRunnable so a pending dismiss can be replaced or cancelled.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_fragment_roi_selection, null);
        ImageView iv_roi_line = (ImageView) view.findViewById(R.id.iv_roi_line);
        ImageView iv_roi_point = (ImageView) view.findViewById(R.id.iv_roi_point);
        ImageView iv_roi_rect = (ImageView) view.findViewById(R.id.iv_roi_rect);
        MagOnClickListener clickListener = new MagOnClickListener();
        iv_roi_line.setOnClickListener(clickListener);
        iv_roi_point.setOnClickListener(clickListener);
        iv_roi_rect.setOnClickListener(clickListener);

        // 码流类型为 4 时不显示线分析功能
        LocalConfig localConfig = MagApp.getLocalConfig();
        // GONE takes no layout space, so only the point and rectangle buttons remain.
        if (localConfig.getStreamType() == 4) {
            iv_roi_line.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        Dialog dialog = builder.create();
        // Window features must be requested before the dialog's content is shown, so this runs
        // right after create.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the dialog from onCreateDialog exists by then.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // apply dim amount and alpha from resources to the dialog window
        TypedValue valueDim = new TypedValue();
        // With resolveRefs true a referenced value is followed to its final value; getFloat needs
        // the resource to be float-typed.
        getResources().getValue(R.dimen.dialog_dim_amount, valueDim, true);
        TypedValue valueAlpha = new TypedValue();
        getResources().getValue(R.dimen.dialog_alpha_value, valueAlpha, true);
        params.dimAmount = valueDim.getFloat();
        params.alpha = valueAlpha.getFloat();
        window.setAttributes(params);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the pending dismiss so it cannot run after the fragment has left the resumed
        // state.
        mHandler.removeCallbacks(mRunnable);
    }

    private class MagOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int roiMode = -1;
            switch (view.getId()) {
                case R.id.iv_roi_point:
                    roiMode = 0;
                    break;
                case R.id.iv_roi_line:
                    roiMode = 2;
                    break;
                case R.id.iv_roi_rect:
                    roiMode = 1;
                    break;
            }

            // Without the callback interface the choice is dropped, but the dialog still closes.
            if (getActivity() instanceof IRoiSelectionChanged)
                ((IRoiSelectionChanged) getActivity()).onRoiSelectionChanged(roiMode);
            mHandler.removeCallbacks(mRunnable);
            // Removing before posting restarts the timer, so quick repeated clicks cause one
            // dismiss, 200 ms after the last click.
            mHandler.postDelayed(mRunnable, 200);
        }
    }

    // 返回模式选择回调
    public interface IRoiSelectionChanged {
        void onRoiSelectionChanged(int roiMode);
    }
}
