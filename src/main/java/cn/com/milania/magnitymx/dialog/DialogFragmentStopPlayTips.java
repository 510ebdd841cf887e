/*
 * Shows a prompt with cancel and resume buttons once video playback stops. Either button reports
 * the choice to the host activity and dismisses the dialog.
 */
package cn.com.milania.magnitymx.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.milania.magnitymx.R;

// video play stop pop-up dialog
public class DialogFragmentStopPlayTips extends DialogFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_stop_play_tips, container);
        TextView cancel = (TextView) view.findViewById(R.id.play_cancel);
        TextView play = (TextView) view.findViewById(R.id.play_resume);
        cancel.setOnClickListener(this);
        play.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // The choice is sent as a one-element Boolean array, keyed by this dialog's layout
        // resource id instead of a setting id.
        FragmentActivity activity = getActivity();
        // Dismissal sits inside this check, so if the activity lacks ISettingsFeedback, a click
        // neither reports nor closes the dialog.
        if (activity instanceof ISettingsFeedback) {
            // Only the resume button yields true; cancel leaves it false.
            boolean onResumePlay = false;
            if (view.getId() == R.id.play_resume) {
                onResumePlay = true;
            }
            ((ISettingsFeedback) activity).onDataChanged(R.layout.dialog_fragment_stop_play_tips, "", new Boolean[]{onResumePlay});
            dismiss();
        }
    }
}
