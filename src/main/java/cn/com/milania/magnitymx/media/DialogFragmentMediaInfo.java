/*
 * Shows a dialog of media file details taken from a string list passed in the fragment arguments.
 * newInstance stores the list in the Bundle, onCreate reads it back, and onCreateDialog fills
 * labelled rows in a fixed positional order: video flag, name, time, size, duration, resolution,
 * path. For non-video media the duration row is hidden, but its slot in the list is still used up,
 * so later fields keep their positions. A parse or index failure is logged and the dialog shows
 * the rows filled so far. The OK button dismisses it.
 */
package cn.com.milania.magnitymx.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.util.ArrayList;

public class DialogFragmentMediaInfo extends DialogFragment {
    private static final String MEDIAFILEINFO = "mediaFileInfo";

    private ArrayList<String> mediaInfos_;

    private MagOnClickListener magOnClickListener_;

    /**
     * The list goes in the fragment arguments rather than a field, so it is still there when the
     * fragment is recreated.
     */
    public static DialogFragmentMediaInfo newInstance(ArrayList<String> info) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(MEDIAFILEINFO, info);
        DialogFragmentMediaInfo dlg = new DialogFragmentMediaInfo();
        dlg.setArguments(bundle);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // With no arguments, mediaInfos_ stays null and onCreateDialog's catch block absorbs the
        // failure.
        if (bundle != null) {
            mediaInfos_ = bundle.getStringArrayList(MEDIAFILEINFO);
        }

        magOnClickListener_ = new MagOnClickListener();
    }

    private class MagOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.id_btn_ok:
                    DialogFragmentMediaInfo.this.dismiss();
                    break;
            }
        }
    }

    /**
     * catigory is a string resource id shown on the left, and val is the text on the right. The id
     * must point to a row view that contains both text views.
     */
    private void fillCatigory(View rootView, int id, int catigory, String val) {
        View item = rootView.findViewById(id);

        TextView left = (TextView) item.findViewById(R.id.id_text_item_left);
        left.setText(catigory);

        TextView right = (TextView) item.findViewById(R.id.id_text_item_right);
        right.setText(val);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The root is null because the view is handed to the dialog builder rather than attached
        // to a parent.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_media_info, null);

        {
            Button btnOk = (Button) view.findViewById(R.id.id_btn_ok);
            btnOk.setOnClickListener(magOnClickListener_);
        }

        try {
            int i = 0;
            // Index 0 is an integer string: "0" means not video and any other integer means video.
            // A non-integer throws here, before any row is filled.
            boolean isVideo = Integer.parseInt(mediaInfos_.get(i++)) != 0;

            fillCatigory(view, R.id.id_media_info_name, R.string.mediaInfoName, mediaInfos_.get(i++));
            fillCatigory(view, R.id.id_media_info_time, R.string.mediaInfoTime, mediaInfos_.get(i++));
            fillCatigory(view, R.id.id_media_info_size, R.string.mediaInfoSize, mediaInfos_.get(i++));

            if (isVideo) {
                fillCatigory(view, R.id.id_media_info_duration, R.string.mediaInfoDuration, mediaInfos_.get(i++));
            } else {
                view.findViewById(R.id.id_media_info_duration).setVisibility(View.GONE);
                // the duration entry is still present in the list, skip it
                i++;
            }

            // Example, a photo: the flag, name, time and size use indexes 0 to 3, the skip moves i
            // from 4 to 5, resolution reads index 5 and path reads index 6. The list therefore
            // needs seven entries.
            fillCatigory(view, R.id.id_media_info_resolution, R.string.mediaInfoResolution, mediaInfos_.get(i++));
            fillCatigory(view, R.id.id_media_info_path, R.string.mediaInfoPath, mediaInfos_.get(i++));
        } catch (Exception e) {
            LogUtils.w("Fail to get media info");
        }

        builder.setView(view);

        return builder.create();
    }
}
