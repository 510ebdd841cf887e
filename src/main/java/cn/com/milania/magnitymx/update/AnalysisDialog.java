/*
 * Dialog fragment offering to download a separate app package. The download button creates a
 * DownloadProgressDialog, lets a new DownloadPresenter attach itself to it, shows it and then
 * closes this dialog. The cancel button only closes this dialog. The progress dialog starts the
 * download itself once its view is created.
 */
package cn.com.milania.magnitymx.update;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.com.milania.magnitymx.C;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.update.IAnalysisContract.IAnalysisBasePresenter;
import cn.com.milania.magnitymx.update.IAnalysisContract.IAnalysisBaseView;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;

public class AnalysisDialog extends DialogFragment implements IAnalysisBaseView, View.OnClickListener {

    private TextView mDownloadView;
    private TextView mCancelView;
    private IAnalysisBasePresenter mPresenter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_analysis, container);
        Dialog dialog = getDialog();
        if (dialog != null) {
            // A window feature must be requested before the dialog's content is set, which happens
            // after onCreateView returns.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        mDownloadView = rootView.findViewById(R.id.thermoscope_download_button);
        mCancelView = rootView.findViewById(R.id.thermoscope_cancel_button);
        mDownloadView.setOnClickListener(this);
        mCancelView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            //宽高
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Full width and a quarter of the screen height, so a 1920-pixel-high display gives a
            // 480-pixel-high window.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (dm.heightPixels * 0.25));
        }

    }

    @Override
    public void setPresenter(IAnalysisBasePresenter presenter) {
        this.mPresenter = presenter;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.thermoscope_download_button) {
            final DownloadProgressDialog dialog = new DownloadProgressDialog();
            String fileName = C.AppUpdate.THERMOSCOPE_NAME;
            // The URL is the stored host setting (BASE_URL if none is stored), then "APPs/", then
            // the file name. The host value must end with a slash for the path to join correctly.
            String url = SharedPreferencesUtils.getString(C.AppUpdate.HOST_SETTING, C.AppUpdate.BASE_URL) + "APPs/" + fileName;
            // The presenter isn't kept here; its constructor calls the dialog's setPresenter, and
            // the dialog keeps the reference.
            new DownloadPresenter(dialog, fileName, url);
            FragmentManager manager = getFragmentManager();
            // With no fragment manager, the progress dialog is never shown and this dialog stays
            // open.
            if (manager != null) {
                dialog.show(manager, DownloadProgressDialog.class.getName());
                dismiss();
            }
        } else if (v.getId() == R.id.thermoscope_cancel_button) {
            dismiss();
        }
    }

}
