/*
 * Shows a dialog with a title, a caption, an on/off switch and a range seek bar, all filled in
 * from the arguments that newInstance packs. Switch changes are reported through
 * ISettingsFeedback.onFunctionOpened with true or false. Seek bar changes are reported through
 * onDataChanged with the selected upper value. Both calls carry the dialog id and reach the host
 * only if the activity implements the interface. As in the list dialog, onStart sets dim and alpha
 * from dimen resources, and onDismiss passes the dismissal on to a listening parent fragment.
 */
package cn.com.milania.magnitymx.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.util.SlideSwitch;

import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

public class DialogFragmentValue extends DialogFragment {

    private static final String ARGS_ID = "id";
    private static final String ARGS_ON = "on";
    private static final String ARGS_VALUE = "value";
    private static final String ARGS_MIN = "min";
    private static final String ARGS_MAX = "max";
    private static final String ARGS_TITLE = "title";
    private static final String ARGS_NAME = "name";

    public DialogFragmentValue() {
    }

    /**
     * titleId and nameId are string resource ids passed later to setText(int); value is placed on
     * the bar's upper thumb within the range min to max.
     */
    public static DialogFragmentValue newInstance(int id, int titleId, boolean on, int nameId, int value, int min, int max) {
        DialogFragmentValue dlg = new DialogFragmentValue();
        Bundle args = new Bundle();
        args.putInt(ARGS_ID, id);
        args.putInt(ARGS_TITLE, titleId);
        args.putBoolean(ARGS_ON, on);
        args.putInt(ARGS_NAME, nameId);
        args.putInt(ARGS_VALUE, value);
        args.putInt(ARGS_MIN, min);
        args.putInt(ARGS_MAX, max);
        dlg.setArguments(args);
        return dlg;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_value, container);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        // Final so the listeners below can read the dialog id from it each time they fire.
        final Bundle args = getArguments();

        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(args.getInt(ARGS_TITLE));

        TextView caption = (TextView) rootView.findViewById(R.id.item_caption);
        caption.setText(args.getInt(ARGS_NAME));

        SlideSwitch slideSwitch = (SlideSwitch) rootView.findViewById(R.id.on_off_witch);
        slideSwitch.setState(args.getBoolean(ARGS_ON));
        slideSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void open() {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof ISettingsFeedback) {
                    ((ISettingsFeedback) fragmentActivity)
                            .onFunctionOpened(args.getInt(ARGS_ID), "", true);
                }
            }

            @Override
            public void close() {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof ISettingsFeedback) {
                    ((ISettingsFeedback) fragmentActivity)
                            .onFunctionOpened(args.getInt(ARGS_ID), "", false);
                }
            }
        });

        RangeSeekBar rangeSeekBar = (RangeSeekBar) rootView.findViewById(R.id.range_seek_bar);
        // The range is set before the selected value because the bar positions that value relative
        // to its absolute minimum and maximum.
        rangeSeekBar.setRangeValues(args.getInt(ARGS_MIN), args.getInt(ARGS_MAX));
        rangeSeekBar.setSelectedMaxValue(args.getInt(ARGS_VALUE));
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof ISettingsFeedback) {
                    ((ISettingsFeedback) fragmentActivity)
                            .onDataChanged(args.getInt(ARGS_ID), "", maxValue);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwarded so a parent fragment that listens for dismissal learns when this dialog
        // closes.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) parentFragment).onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after super.onStart, once the dialog window exists, and writes the resource dim and
        // alpha values back through setAttributes.
        Window window = getDialog().getWindow();
        if (window != null){
            WindowManager.LayoutParams windowParams = window.getAttributes();

            TypedValue dimAmount = new TypedValue();
            getResources().getValue(R.dimen.dialog_dim_amount, dimAmount, true);
            TypedValue alphaValue = new TypedValue();
            getResources().getValue(R.dimen.dialog_alpha_value, alphaValue, true);

            windowParams.dimAmount = dimAmount.getFloat();
            windowParams.alpha = alphaValue.getFloat();

            window.setAttributes(windowParams);
        }
    }

}
