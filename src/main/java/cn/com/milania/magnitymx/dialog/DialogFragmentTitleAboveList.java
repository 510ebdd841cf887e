/*
 * Shows a three-row single-choice list whose rows stand for the selection codes 2, 4 and 6, and
 * checks the row that matches the code passed in. onCreateView builds each row as a map of label
 * and check or uncheck drawable and binds the rows through a SimpleAdapter. A click turns the row
 * position into its code and reports it with the dialog id to the host activity through
 * ISettingsFeedback.onDataChanged; updateListAdapter then moves the check mark in the same row
 * maps. The list is disabled when a stored preference flag is set. onStart applies dim and alpha
 * values from resources, and onDismiss passes the dismissal on to a listening parent fragment.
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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogFragmentTitleAboveList extends DialogFragment {

    private static final String ARGS_ID = "id";
    private static final String ARGS_CURRENT_SELECTION = "currentSelection";
    private static final String ARGS_IS_CLOUD = "isCloud";

    /**
     * Column keys shared by every row map and by the adapter's from-array: index 0 is the label
     * text, index 1 the drawable id that updateListAdapter rewrites in place.
     */
    private static String[] KEYS = {"text", "img"};

    public DialogFragmentTitleAboveList() {
    }

    /**
     * The id is echoed back unchanged in onDataChanged; currentSelection must be 2, 4 or 6 to
     * check a row, and any other value leaves all three rows unchecked.
     */
    public static DialogFragmentTitleAboveList newInstance(int id, int currentSelection) {
        DialogFragmentTitleAboveList dlg = new DialogFragmentTitleAboveList();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGS_ID, id);
        bundle.putInt(ARGS_CURRENT_SELECTION, currentSelection);
        dlg.setArguments(bundle);
        return dlg;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_title_above_list, container);

        // Requested here because onCreateView runs before the dialog's content is set, and a
        // window feature must be requested before that.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        Bundle args = getArguments();
        final int currentSelection = args.getInt(ARGS_CURRENT_SELECTION);
        final int dialogId = args.getInt(ARGS_ID);
        // Read from shared preferences, not from the arguments, so newInstance cannot set it.
        final boolean isCloud = SharedPreferencesUtils.getBoolean("mIsSelectedDeviceCloud", false);

        ListView listView = (ListView) rootView.findViewById(R.id.selection_list);
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        Map<String, Object> tempItem = new HashMap<String, Object>();
        tempItem.put(KEYS[0], getResources().getString(R.string.settingsStreamTemp));
        // The codes per row are 2, 4 and 6, so for example currentSelection 4 checks only the
        // second row.
        tempItem.put(KEYS[1], currentSelection == 2 ? R.drawable.check : R.drawable.uncheck);
        items.add(tempItem);

        Map<String, Object> videoItem = new HashMap<String, Object>();
        videoItem.put(KEYS[0], getResources().getString(R.string.settingsStreamVideo));
        videoItem.put(KEYS[1], currentSelection == 4 ? R.drawable.check : R.drawable.uncheck);
        items.add(videoItem);

        Map<String, Object> mixItem = new HashMap<String, Object>();
        mixItem.put(KEYS[0], getResources().getString(R.string.settingsStreamMix));
        mixItem.put(KEYS[1], currentSelection == 6 ? R.drawable.check : R.drawable.uncheck);
        items.add(mixItem);

        // SimpleAdapter binds KEYS[0] to listItemText and the integer drawable id under KEYS[1] to
        // listItemImage.
        final SimpleAdapter adapter = new SimpleAdapter(getContext(), items,
                R.layout.fragment_device_list_item,
                KEYS,
                new int[]{R.id.listItemText,
                        R.id.listItemImage});
        listView.setAdapter(adapter);

        if (isCloud) {
            // A disabled ListView delivers no item clicks, so neither the callback nor the
            // check-mark update below can run.
            listView.setEnabled(false);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof ISettingsFeedback) {
                    int sel;
                    // Position 1 maps to 4, position 2 to 6, and the default branch covers
                    // position 0 (code 2), the reverse of the mapping used when the rows were
                    // built.
                    switch (position) {
                        case 1:
                            sel = 4;
                            break;
                        case 2:
                            sel = 6;
                            break;
                        default:
                            sel = 2;
                            break;
                    }
                    ((ISettingsFeedback) fragmentActivity).onDataChanged(dialogId, "", sel);
                }

                // Runs whether or not the activity implements ISettingsFeedback, so the check mark
                // moves even when nobody is told.
                updateListAdapter(position, adapter);
            }
        });

        return rootView;
    }

    /**
     * Walks the rows from last to first and rewrites the drawable in the very maps the adapter
     * holds (getItem returns the row map, built as a HashMap above), checking only the clicked
     * position; the adapter is then told to redraw.
     */
    private void updateListAdapter(int position, Adapter adapter) {
        for (int i = adapter.getCount() - 1; i != -1; i--) {
            HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(i);
            if (i == position) {
                item.put(KEYS[1], R.drawable.check);
            } else {
                item.put(KEYS[1], R.drawable.uncheck);
            }
        }

        // Only a SimpleAdapter is refreshed; any other Adapter would keep showing the old
        // drawables.
        if (adapter instanceof SimpleAdapter) {
            ((SimpleAdapter) adapter).notifyDataSetChanged();
        }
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

        // Applied after super.onStart, once the dialog window exists; getFloat reads the float
        // stored in each dimen resource, and the attributes take effect only when set back on the
        // window.
        Window window = getDialog().getWindow();
        if (window != null) {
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
