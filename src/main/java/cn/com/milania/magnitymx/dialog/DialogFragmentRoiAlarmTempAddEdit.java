/*
 * Collects an ROI name and a lower and higher alarm temperature in a dialog, then hands them to
 * the parent fragment. The ROI index and name come in through newInstance arguments and seed the
 * name field. The name row is hidden when MagApp.mIsRoiNameEditable is false. Giving a temperature
 * field focus clears it. OK parses both temperatures, scales them by 1000 to ints and calls
 * IRoiAlarmFeedback.onAlarmTempAdded with the index and name before dismissing, while Cancel only
 * dismisses.
 */
package cn.com.milania.magnitymx.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;

/**
 * Dialog for adding or editing the alarm temperature range of an ROI
 */
public class DialogFragmentRoiAlarmTempAddEdit extends DialogFragment implements View.OnClickListener, View.OnFocusChangeListener {
    private static final String TAG = "RoiAlarmTempAddEdit";
    private static final String ARGS_ROI_INDEX = "index";
    private static final String ARGS_ROI_NAME = "name";

    /**
     * These defaults remain when the dialog has no arguments.
     */
    private int mRoiIndex = 0;
    private String mRoiName = "";
    private EditText mLowerTempEditText;
    private EditText mHigherTempEditText;
    private EditText mRoiNameEditText;

    public static DialogFragmentRoiAlarmTempAddEdit newInstance(int index, String name) {
        DialogFragmentRoiAlarmTempAddEdit dialog = new DialogFragmentRoiAlarmTempAddEdit();

        Bundle args = new Bundle();
        args.putInt(ARGS_ROI_INDEX, index);
        args.putString(ARGS_ROI_NAME, name);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mRoiIndex = args.getInt(ARGS_ROI_INDEX);
            mRoiName = args.getString(ARGS_ROI_NAME);
        }

        // The view is inflated with no parent; DialogFragment places the returned view into its
        // dialog.
        View rootView = inflater.inflate(R.layout.fragment_roi_alarm_temp_add_edit, null);

        mRoiNameEditText = (EditText) rootView.findViewById(R.id.roi_name);
        mRoiNameEditText.setText(mRoiName);
        // The hidden field still holds mRoiName, so OK then reports the name unchanged.
        if (!MagApp.mIsRoiNameEditable) {
            ((LinearLayout)rootView.findViewById(R.id.alarm_roi_name_layout)).setVisibility(View.GONE);
        }
        mLowerTempEditText = (EditText) rootView.findViewById(R.id.alarm_lower_temp);
        mLowerTempEditText.setOnFocusChangeListener(this);
        // Puts the cursor after any text the layout preloads.
        mLowerTempEditText.setSelection(mLowerTempEditText.length());
        mHigherTempEditText = (EditText) rootView.findViewById(R.id.alarm_higher_temp);
        mHigherTempEditText.setOnFocusChangeListener(this);
        mHigherTempEditText.setSelection(mHigherTempEditText.length());
        TextView alarmCancelTextView = (TextView) rootView.findViewById(R.id.alarm_temp_cancel);
        alarmCancelTextView.setOnClickListener(this);
        TextView alarmOkTextView = (TextView) rootView.findViewById(R.id.alarm_temp_ok);
        alarmOkTextView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dim amount and alpha are read from float resources and applied once the dialog's window
        // exists; the null check skips this when there is no window.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams windowParams = window.getAttributes();
            TypedValue dimAmount = new TypedValue();
            getResources().getValue(R.dimen.dialog_dim_amount, dimAmount, true);
            windowParams.dimAmount = dimAmount.getFloat();
            TypedValue alphaValue = new TypedValue();
            getResources().getValue(R.dimen.dialog_alpha_value, alphaValue, true);
            windowParams.alpha = alphaValue.getFloat();
            window.setAttributes(windowParams);
        }
    }

    @Override
    public void onClick(View v) {
        // Only OK reports the values; Cancel just dismisses.
        switch (v.getId()) {
            case R.id.alarm_temp_cancel:
                // cancel the DialogFragment
                dismiss();
                break;
            case R.id.alarm_temp_ok:
                reportValues();
                dismiss();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "onFocusChange");
        switch (v.getId()) {
            case R.id.alarm_higher_temp:
                if (hasFocus) {
                    mHigherTempEditText.setText("");
                }
                break;
            case R.id.alarm_lower_temp:
                if (hasFocus) {
                    mLowerTempEditText.setText("");
                }
                break;
        }
    }

    private void reportValues() {
        // Both fields are read when OK is clicked, so the values are whatever is on screen at that
        // moment.
        String lowerTempStr = mLowerTempEditText.getText().toString();
        String higherTempStr = mHigherTempEditText.getText().toString();
        // Text without a digit (empty, or a sign or decimal point alone) becomes 0.0.
        double lowerTempDouble = lowerTempStr.matches("\\D*") ? 0.0 : Double.parseDouble(lowerTempStr);
        double higherTempDouble = higherTempStr.matches("\\D*") ? 0.0 : Double.parseDouble(higherTempStr);
        // Temperatures are sent as thousandths, and the cast truncates toward zero: "36.5" becomes
        // 36500, and "12.3456" gives 12345.6, which becomes 12345.
        int lowerTempInt = (int) (lowerTempDouble * 1000);
        int higherTempInt = (int) (higherTempDouble * 1000);

        String roiName = mRoiNameEditText.getText().toString();
        // An emptied name field falls back to the name passed in, so the reported name is never
        // blanked by clearing the field.
        if (roiName.equals("")) {
            roiName = mRoiName;
        }

        // notify the parent fragment
        Fragment parentFragment = getParentFragment();
        // Only the parent fragment is notified, and only if it implements IRoiAlarmFeedback;
        // otherwise the values are dropped, although onClick still dismisses the dialog.
        if (parentFragment instanceof IRoiAlarmFeedback) {
            ((IRoiAlarmFeedback) parentFragment).onAlarmTempAdded(mRoiIndex, roiName, lowerTempInt, higherTempInt);
        }
    }
}
