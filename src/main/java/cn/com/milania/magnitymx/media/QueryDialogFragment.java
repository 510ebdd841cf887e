/*
 * Shows a two-button query dialog. The title, the button labels and the optional button colors
 * travel in the fragment arguments, so a recreated fragment rebuilds the same dialog. newInstance
 * fills the Bundle, onCreate reads it back into fields, and onCreateDialog builds an AlertDialog
 * from a custom layout. Either button reports 0 or 1, with the caller's id, to the host activity
 * if it implements DelegateQueryResult, and then dismisses the dialog.
 */
package cn.com.milania.magnitymx.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;

public class QueryDialogFragment extends DialogFragment {
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String BUTTONTEXTIDS = "btnTextIds";
    private static final String TEXTCOLORIDS = "textcolorIds";

    /**
     * The caller's id, handed back unchanged in onQueryResult so one activity can tell its dialogs
     * apart.
     */
    private int id_;
    /**
     * Holds either a String or an Integer string resource id, depending on which newInstance built
     * the fragment.
     */
    private Object title_;
    private int[] btnTextIds_, btnTextColorIds_;
    private MagOnClickListener magOnClickListener_;

    /**
     * Stores the title as an int under the same key that the String overload uses; onCreateDialog
     * tells the two apart by type.
     */
    public static QueryDialogFragment newInstance(int id, int titleId, int[] btnTextIds,int[] textColorIds){
        Bundle bundle = new Bundle();
        bundle.putInt(ID, id);
        bundle.putInt(TITLE, titleId);
        bundle.putIntArray(BUTTONTEXTIDS, btnTextIds);
        bundle.putIntArray(TEXTCOLORIDS, textColorIds);

        QueryDialogFragment dlg = new QueryDialogFragment();
        dlg.setArguments(bundle);

        return dlg;
    }
    public static QueryDialogFragment newInstance(int id, String title, int[] btnTextIds,int[] textColorIds){
        Bundle bundle = new Bundle();
        bundle.putInt(ID, id);
        bundle.putString(TITLE, title);
        bundle.putIntArray(BUTTONTEXTIDS, btnTextIds);
        bundle.putIntArray(TEXTCOLORIDS, textColorIds);

        QueryDialogFragment dlg = new QueryDialogFragment();
        dlg.setArguments(bundle);

        return dlg;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            id_ = bundle.getInt(ID);
            // Bundle.get returns the stored value as it is, a boxed Integer or a String, so both
            // overloads share one field.
            title_ = bundle.get(TITLE);
            btnTextIds_ = bundle.getIntArray(BUTTONTEXTIDS);
            btnTextColorIds_ = bundle.getIntArray(TEXTCOLORIDS);
        }
        magOnClickListener_ = new MagOnClickListener();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_query, null);
        Button btn1 = (Button)view.findViewById(R.id.id_btn1);
        Button btn2 = (Button)view.findViewById(R.id.id_btn2);

        TextView txtView = (TextView) view.findViewById(R.id.id_title);
        if(title_ instanceof String){
            txtView.setText((String)title_);
        }else {
            txtView.setText(((Integer)title_).intValue());
        }
        // With a null btnTextIds_ the NullPointerException is swallowed and the buttons keep their
        // layout text. Colors are set only when an array was given.
        try{
            btn1.setText(btnTextIds_[0]);
            btn2.setText(btnTextIds_[1]);
            if(btnTextColorIds_ != null) {
                // The color values are resource ids, resolved against the application context.
                btn1.setTextColor(ContextCompat.getColor(MagApp.getInstance(), btnTextColorIds_[0]));
                btn2.setTextColor(ContextCompat.getColor(MagApp.getInstance(), btnTextColorIds_[1]));
            }
        }catch (NullPointerException ignore) {}

        // One shared listener tells the two buttons apart by view id.
        btn1.setOnClickListener(magOnClickListener_);
        btn2.setOnClickListener(magOnClickListener_);

        builder.setView(view);
        return builder.create();
    }

    private class MagOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The result starts at 0, so an unexpected view id reports like the first button.
            int result = 0;
            switch (v.getId()) {
            case R.id.id_btn1:
                result = 0;
                break;
            case R.id.id_btn2:
                result = 1;
                break;
            default:
                break;
            }
            // Only the hosting activity is asked; a parent fragment implementing the interface is
            // not reached.
            if( getActivity() instanceof DelegateQueryResult) {
                ((DelegateQueryResult)getActivity()).onQueryResult(result, id_);
            }
            // The dialog closes after the click whether or not the activity received the result.
            QueryDialogFragment.this.dismiss();
        }
    }

    /**
     * buttonId is 0 for the first button and 1 for the second; id is the value given to
     * newInstance.
     */
    public interface DelegateQueryResult {
        public void onQueryResult(int buttonId, int id);
    }

}
