/*
 * Lets the user pick one of twelve colour palettes, each shown as an image button with a label.
 * The selected tile is tinted and its label turned blue, and each new choice is sent to an
 * ISettingsFeedback activity as an Integer array holding the index. The same index order must hold
 * across PALETTE_NAMES_RESID, the fill order in initPalette, mapIndex2Id_ and mapId2Index_,
 * because a palette's index is looked up in one table and applied to the others. mIndex tracks the
 * current selection between clicks, and rootView_ gives later clicks access to the tiles.
 */
package cn.com.milania.magnitymx.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.milania.magnitymx.R;

import java.util.HashMap;

/**
 * 调色板
 */
public class DialogFragmentPalette extends DialogFragment implements View.OnClickListener {
    /**
     * mId is the setting id echoed back to the activity; mIndex is the selected palette index,
     * seeded from the arguments and replaced on each click.
     */
    private int mId, mIndex;
    /**
     * Label resource ids in palette index order. initPalette walks this array with i++, so its
     * order must match the order of the tile ids passed there.
     */
    public static final int[] PALETTE_NAMES_RESID = {R.string.paletteWhiteHot, R.string.paletteBlackHot, R.string.paletteIronBow, R.string.paletteRainBow, R.string.paletteGlowBow, R.string.paletteAutumn, R.string.paletteWinter, R.string.paletteHotMetal, R.string.paletteJet, R.string.paletteRedSaturation, R.string.paletteHighContrast, R.string.paletteRedHot};

    private static final String ARGS_ID = "id";
    private static final String ARGS_INDEX = "index";
    /**
     * Kept so that updateSelectionUi can find tiles when it is called from clicks, after
     * onCreateView has returned.
     */
    private View rootView_;

    public static DialogFragmentPalette newInstance(int id, int index) {
        DialogFragmentPalette dlg = new DialogFragmentPalette();

        Bundle args = new Bundle();
        args.putInt(ARGS_ID, id);
        args.putInt(ARGS_INDEX, index);
        dlg.setArguments(args);

        return dlg;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView_ = inflater.inflate(R.layout.dialog_fragment_palette, container);

        Bundle args = getArguments();
        // The index must lie in 0..11; any other value gets null from mapIndex2Id_ in
        // updateSelectionUi, and the (int) cast then throws NullPointerException.
        mIndex = args.getInt(ARGS_INDEX);
        mId = args.getInt(ARGS_ID);
        initPalette(rootView_, mIndex);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        // The window background comes from a colour resource, replacing the dialog's default
        // background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.colorListBackground)));

        return rootView_;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window attributes are applied in onStart, once the dialog's window exists. Dim amount
        // and alpha are float resources read through TypedValue with references resolved.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        TypedValue dimAmount = new TypedValue();
        getResources().getValue(R.dimen.dialog_dim_amount, dimAmount, true);
        TypedValue alphaValue = new TypedValue();
        getResources().getValue(R.dimen.dialog_alpha_value, alphaValue, true);
        windowParams.dimAmount = dimAmount.getFloat();
        windowParams.alpha = alphaValue.getFloat();
        window.setAttributes(windowParams);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initPalette(View rootView, int index) {
        int i = 0;
        fillPalette(rootView, R.id.paletteWhiteHot, R.mipmap.palette_white_hot, PALETTE_NAMES_RESID[i++]);
        fillPalette(rootView, R.id.paletteBlackHot, R.mipmap.palette_black_hot, PALETTE_NAMES_RESID[i++]);
        fillPalette(rootView, R.id.paletteIronBow, R.mipmap.palette_iron_bow, PALETTE_NAMES_RESID[i++]);
        fillPalette(rootView, R.id.paletteRainBow, R.mipmap.palette_rain_bow, PALETTE_NAMES_RESID[i++]);
        fillPalette(rootView, R.id.paletteGlowBow, R.mipmap.palette_glow_bow, PALETTE_NAMES_RESID[i++]);
        fillPalette(rootView, R.id.paletteAutumn, R.mipmap.palette_autumn, PALETTE_NAMES_RESID[i++]);
        fillPalette(rootView, R.id.paletteWinter, R.mipmap.palette_winter, PALETTE_NAMES_RESID[i++]);
        fillPalette(rootView, R.id.paletteHotMetal, R.mipmap.palette_hot_metal, PALETTE_NAMES_RESID[i++]);
        fillPalette(rootView, R.id.paletteJet, R.mipmap.palette_jet, PALETTE_NAMES_RESID[i++]);
        fillPalette(rootView, R.id.paletteRedSaturation, R.mipmap.palette_red_saturation, PALETTE_NAMES_RESID[i++]);
        fillPalette(rootView, R.id.paletteHighContrast, R.mipmap.palette_high_contrast, PALETTE_NAMES_RESID[i++]);
        fillPalette(rootView, R.id.paletteRedHot, R.mipmap.palette_red_hot, PALETTE_NAMES_RESID[i++]);

        // Passing 0 as the former selection clears tile 0, which fillPalette has already left
        // transparent. It then highlights the starting index; when that index is 0, the highlight
        // still applies because it is set last.
        updateSelectionUi(0, index);
    }

    private void fillPalette(View rootView, int viewId, int imgId, int tvId) {
        View v  = rootView.findViewById(viewId);
        // Every tile starts transparent, so only updateSelectionUi adds a tint.
        v.setBackgroundColor(Color.TRANSPARENT);
        ImageButton viewer =  (ImageButton) v.findViewById(R.id.id_palette_image);
        viewer.setImageResource(imgId);
        // All twelve buttons share this fragment as their click listener. They carry the same id,
        // R.id.id_palette_image, so onClick tells them apart by the tile that contains them.
        viewer.setOnClickListener(this);

        TextView tv =  (TextView) v.findViewById(R.id.id_palette_label);
        tv.setText(tvId);
    }

    /**
     * Clears the former tile and then marks the current one. Because clearing comes first, a call
     * with equal indexes ends with the tile highlighted. 0x3FFFFFFF is white with alpha 0x3F,
     * roughly a quarter opaque.
     */
    void updateSelectionUi(int formerSelected, int currentSelected) {
        View v;
        // 先清除原先选择的
        v  = rootView_.findViewById((int)mapIndex2Id_.get(formerSelected));
        v.setBackgroundColor(Color.TRANSPARENT);

        TextView tv;
        tv = (TextView) v.findViewById(R.id.id_palette_label);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryText));

        // 选择当前项
        v  = rootView_.findViewById((int)mapIndex2Id_.get(currentSelected));
        v.setBackgroundColor(0x3FFFFFFF);

        tv = (TextView) v.findViewById(R.id.id_palette_label);
        tv.setTextColor(Color.BLUE);
    }

    // key, index; value, id
    private HashMap<Object, Object> mapIndex2Id_ = new HashMap<Object, Object>() {
        {
            put(0, R.id.paletteWhiteHot);
            put(1, R.id.paletteBlackHot);
            put(2, R.id.paletteIronBow);
            put(3, R.id.paletteRainBow);
            put(4, R.id.paletteGlowBow);
            put(5, R.id.paletteAutumn);
            put(6, R.id.paletteWinter);
            put(7, R.id.paletteHotMetal);
            put(8, R.id.paletteJet);
            put(9, R.id.paletteRedSaturation);
            put(10, R.id.paletteHighContrast);
            put(11, R.id.paletteRedHot);
        }
    };

    // key, id; value, index
    private HashMap<Object, Object> mapId2Index_ = new HashMap<Object, Object>() {
        {
            put(R.id.paletteWhiteHot, 0);
            put(R.id.paletteBlackHot, 1);
            put(R.id.paletteIronBow, 2);
            put(R.id.paletteRainBow, 3);
            put(R.id.paletteGlowBow, 4);
            put(R.id.paletteAutumn, 5);
            put(R.id.paletteWinter, 6);
            put(R.id.paletteHotMetal, 7);
            put(R.id.paletteJet, 8);
            put(R.id.paletteRedSaturation, 9);
            put(R.id.paletteHighContrast, 10);
            put(R.id.paletteRedHot, 11);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_palette_image:
                // The tile id is read from two levels above the clicked button, so the layout must
                // keep the button at that depth below the view that carries the palette id.
                final ViewGroup parent = (ViewGroup) v.getParent().getParent();
                if(parent != null) {
                    int index =  (int)mapId2Index_.get(parent.getId());
                    // The old mIndex is needed to clear the previous highlight, so it is replaced
                    // only after updateSelectionUi runs.
                    updateSelectionUi(mIndex, index);
                    mIndex = index;
                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity instanceof ISettingsFeedback) {
                        ((ISettingsFeedback)fragmentActivity).onDataChanged(mId, "", new Integer[]{index});
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // As with the emissivity dialog, the dismissal is forwarded to a parent fragment that
        // implements OnDismissListener.
        super.onDismiss(dialog);

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)parentFragment).onDismiss(dialog);
        }
    }
}
