/*
 * Shows a dialog with a titled range slider and an on/off switch for one setting identified by an
 * integer id. All initial values come from the argument bundle built by newInstance. Slider
 * values, including the initial ones, go to the host activity through
 * ISettingsFeedback.onDataChanged with that id. Toggling the switch calls onFunctionOpened, and on
 * opening a returned pair replaces the selection. Dismissal is forwarded to the activity when it
 * is a dismiss listener.
 */
package cn.com.milania.magnitymx.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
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

// 范围滑动条对话框
public class DialogFragmentSlider extends DialogFragment {

    /**
     * Keys into the fragment arguments, which the framework restores when the fragment is
     * recreated, so the dialog rebuilds with the same values.
     */
    private static final String ARGS_TITLE = "title";
    private static final String ARGS_ON = "on";
    private static final String ARGS_MIN = "min";
    private static final String ARGS_MAX = "max";
    private static final String ARGS_LOW = "low";
    private static final String ARGS_HIGH = "high";
    private static final String ARGS_ID = "id";

    public static final int MAX_VALUE = 150;
    public static final int MIN_VALUE = -20;

    /**
     * Kept as a field so the switch listener can move the selection after onCreateView has
     * returned.
     */
    RangeSeekBar rangeSeekBar;

    /**
     * min and max bound the slider, low and high are the initial selection, on is the switch
     * state, and title is a string resource used for both header and caption. id is echoed back in
     * every callback so the activity can tell which setting changed.
     */
    public static DialogFragmentSlider newInstance(int id, boolean on, int min, int max, int low, int high, int title) {
        DialogFragmentSlider fragment = new DialogFragmentSlider();
        Bundle args = new Bundle();
        args.putInt(ARGS_ID, id);
        args.putBoolean(ARGS_ON, on);
        args.putInt(ARGS_MIN, min);
        args.putInt(ARGS_MAX, max);
        args.putInt(ARGS_LOW, low);
        args.putInt(ARGS_HIGH, high);
        args.putInt(ARGS_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hosts that do not implement ISettingsFeedback receive nothing.
     */
    private void notifyDataChanged(int id, Object min, Object max) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ISettingsFeedback) {
            ((ISettingsFeedback) activity).onDataChanged(id, "", min, max);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_slider, container);
        // Requested here because the inflated view becomes the dialog content only after
        // onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        final Bundle args = getArguments();
        final int id = args.getInt(ARGS_ID);
        boolean on = args.getBoolean(ARGS_ON);
        int min = args.getInt(ARGS_MIN);
        int max = args.getInt(ARGS_MAX);
        int low = args.getInt(ARGS_LOW);
        int high = args.getInt(ARGS_HIGH);
        int caption = args.getInt(ARGS_TITLE);

        TextView title = (TextView) view.findViewById(R.id.slider_title);
        title.setText(caption);

        TextView itemName = (TextView) view.findViewById(R.id.slider_item_caption);
        itemName.setText(caption);

        rangeSeekBar = (RangeSeekBar) view.findViewById(R.id.range_seek_bar);
        rangeSeekBar.setRangeValues(min, max);
        rangeSeekBar.setSelectedMaxValue(high);
        rangeSeekBar.setSelectedMinValue(low);

        // Reports the starting range once per view creation, before any drag; newInstance with low
        // 20 and high 80 leads to onDataChanged(id, "", 20, 80).
        notifyDataChanged(id, low, high);

        // Values are reported continuously during a drag, not only on release.
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                notifyDataChanged(id, minValue, maxValue);
            }
        });

        SlideSwitch slideSwitch = (SlideSwitch) view.findViewById(R.id.slider_switch);
        slideSwitch.setState(on);
        slideSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void open() {
                FragmentActivity activity = getActivity();
                if (activity instanceof ISettingsFeedback) {
                    // Index 0 is the new low and index 1 the new high; a null result keeps the
                    // current selection.
                    int[] feedbackValue = ((ISettingsFeedback) activity).onFunctionOpened(id, "", true);
                    if (feedbackValue != null) {
                        rangeSeekBar.setSelectedMaxValue(feedbackValue[1]);
                        rangeSeekBar.setSelectedMinValue(feedbackValue[0]);
                        // Reported again so the activity sees the restored range like any slider
                        // change.
                        notifyDataChanged(id, feedbackValue[0], feedbackValue[1]);
                    }
                }
            }

            @Override
            public void close() {
                // Closing only informs the activity; the returned value is not used and the slider
                // stays as it is.
                FragmentActivity activity = getActivity();
                if (activity instanceof ISettingsFeedback) {
                    ((ISettingsFeedback) activity).onFunctionOpened(id, "", false);
                }
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Lets the activity react however the dialog closes, including a touch outside it.
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // The window is only styled when one exists.
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // apply dim amount and alpha from resources to the dialog window
            TypedValue valueDim = new TypedValue();
            getResources().getValue(R.dimen.dialog_dim_amount, valueDim, true);
            TypedValue valueAlpha = new TypedValue();
            getResources().getValue(R.dimen.dialog_alpha_value, valueAlpha, true);
            params.dimAmount = valueDim.getFloat();
            params.alpha = valueAlpha.getFloat();
            window.setAttributes(params);
        }
    }
}
