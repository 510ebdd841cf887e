/*
 * Shows a fixed table of materials and their emissivity values in a title-less dialog, plus a
 * range seek bar, and reports the user's choice to the hosting activity through ISettingsFeedback.
 * The id and val given to newInstance travel in the arguments Bundle; onCreateView reads them
 * once, and each report carries that id so the activity can tell which setting changed. Clicking a
 * row reports that row's value and closes the dialog, while each seek bar move reports its
 * selected max value and leaves the dialog open. On any dismissal, a parent fragment that listens
 * for dismissal is told as well.
 */
package cn.com.milania.magnitymx.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.milania.magnitymx.R;

import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 发射率
 */

public class DialogFragmentEmissivity extends DialogFragment {
    /**
     * Material names as string resource ids, kept in the same order as mTableValueList so that one
     * position gives both a row's label and its emissivity; both lists hold 36 entries.
     */
    private List<Object> mTableNameList = new ArrayList(){
        {
            add(R.string.blackbody);
            add(R.string.humanbody);
            add(R.string.water);
            add(R.string.dimBlackPaint);
            add(R.string.ice);
            add(R.string.roughSteel);
            add(R.string.dimBlackPaper);
            add(R.string.oilPaint);
            add(R.string.rubber);
            add(R.string.quartz);
            add(R.string.frozenEarth);
            add(R.string.glass);
            add(R.string.clay);
            add(R.string.whitePaper);
            add(R.string.glossBlackPaper);
            add(R.string.ceramic);
            add(R.string.oxidativeSteel);
            add(R.string.whitePaint);
            add(R.string.glossBlackPaint);
            add(R.string.snow);
            add(R.string.oxidativeIron);
            add(R.string.oxidativeLead);
            add(R.string.roughBronze);
            add(R.string.concrete);
            add(R.string.silverPaint);
            add(R.string.polishedIron);
            add(R.string.oxidativeAluminium);
            add(R.string.polishedChrome);
            add(R.string.polishedBronze);
            add(R.string.mercury);
            add(R.string.polishedLead);
            add(R.string.roughAluminium);
            add(R.string.polishedAluminium);
            add(R.string.nickel);
            add(R.string.tungsten);
            add(R.string.polishedTin);

        }
    };

    /**
     * Emissivity for each material at the same index as mTableNameList, e.g. position 1 pairs
     * R.string.humanbody with 0.98. Since getCount uses only the name list's size, a new row must
     * be added to both lists at the same position. The boxed Float is passed on unchanged when a
     * row is clicked.
     */
    private List<Object> mTableValueList = new ArrayList(){
        {
            add(1.00f);
            add(0.98f);
            add(0.98f);
            add(0.97f);
            add(0.97f);
            add(0.96f);
            add(0.94f);
            add(0.94f);
            add(0.93f);
            add(0.93f);
            add(0.93f);
            add(0.92f);
            add(0.91f);
            add(0.90f);
            add(0.90f);
            add(0.90f);
            add(0.88f);
            add(0.87f);
            add(0.87f);
            add(0.80f);
            add(0.74f);
            add(0.63f);
            add(0.55f);
            add(0.54f);
            add(0.31f);
            add(0.28f);
            add(0.25f);
            add(0.10f);
            add(0.10f);
            add(0.10f);
            add(0.08f);
            add(0.07f);
            add(0.05f);
            add(0.05f);
            add(0.05f);
            add(0.05f);
        }
    };

    /**
     * Holds a recycled row's two text views so that getView skips findViewById when a row is
     * reused.
     */
    private static class ViewHolder {
        private TextView name;
        private TextView value;
    }

    /**
     * Bundle keys: the id is echoed back in every onDataChanged call, and val seeds the seek bar's
     * selected max value.
     */
    private static final String ARGS_ID = "id";
    private static final String ARGS_VAL = "val";

    /**
     * Builds the dialog with id and val stored as arguments; onCreateView reads them back through
     * getArguments, so these arguments must be set before the view is created.
     */
    public static DialogFragmentEmissivity newInstance(int id, float val) {
        DialogFragmentEmissivity dlg = new DialogFragmentEmissivity();

        Bundle args = new Bundle();
        args.putInt(ARGS_ID, id);
        args.putFloat(ARGS_VAL, val);
        dlg.setArguments(args);

        return dlg;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_emissivity, container);
        // Removing the title is done here, before DialogFragment places the returned view into its
        // dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        // Declared final so that the click and seek bar listeners created below can read id and
        // val whenever they fire.
        final Bundle args = getArguments();

        ListView listView = (ListView) rootView.findViewById(R.id.emissivity_table_list);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The row count comes from the name list alone.
                return mTableNameList.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;

                // A row is inflated only when ListView has none to recycle; it is built against
                // the parent with attachToRoot false so that ListView attaches it itself. The text
                // colour is set once here because it is the same for every row.
                if(convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.emissivity_list_item, parent, false);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.name_text);
                    viewHolder.value = (TextView) convertView.findViewById(R.id.value_text);
                    viewHolder.name.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSettingsItemCaptionText));
                    viewHolder.value.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSettingsItemCaptionText));
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // The cast to Integer selects the setText overload that takes a resource id. The
                // Locale.ENGLISH format always uses a dot and two decimals, e.g. 0.98f shows as
                // "0.98" and 1.00f as "1.00".
                viewHolder.name.setText((Integer)mTableNameList.get(position));
                viewHolder.value.setText(String.format(Locale.ENGLISH, "%.2f", mTableValueList.get(position)));

                return convertView;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentActivity fragmentActivity = getActivity();
                // The value is reported only if the activity implements ISettingsFeedback; either
                // way, the dialog is dismissed after a click.
                if (fragmentActivity instanceof ISettingsFeedback) {
                    Object val = mTableValueList.get(position);
                    ((ISettingsFeedback)fragmentActivity).onDataChanged(args.getInt(ARGS_ID), "", val);
                }
                dismiss();
            }
        });

        // Only the selected max thumb matters here: it starts at the val argument, and each change
        // reports maxValue under the same id, with the min value ignored.
        RangeSeekBar<Float> rangeSeekBar = (RangeSeekBar<Float>) rootView.findViewById(R.id.range_seek_bar);
        rangeSeekBar.setSelectedMaxValue(args.getFloat(ARGS_VAL));
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Float>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Float minValue, Float maxValue) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof ISettingsFeedback) {
                    ((ISettingsFeedback)fragmentActivity).onDataChanged(args.getInt(ARGS_ID), "", maxValue);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // After normal dismissal handling, the dismissal is forwarded to a parent fragment that
        // implements OnDismissListener, whether the dialog closed by a row click, an outside touch
        // or otherwise.
        super.onDismiss(dialog);

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)parentFragment).onDismiss(dialog);
        }
    }
}
