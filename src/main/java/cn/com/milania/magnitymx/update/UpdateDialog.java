/*
 * The dialog asks the user whether to install a new app version and then hands off to the
 * download. It acts as the update view: UpdatePresenter injects the presenter and the version, URL
 * and description before the dialog is shown. onCreateView fills the title and description, and
 * onStart sizes the window to the screen. Pressing the button builds a DownloadProgressDialog and
 * a DownloadPresenter for the target file, shows the progress dialog and closes this one. The
 * three fields go through the saved-state Bundle so a recreated dialog can show the same text.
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
import android.widget.Button;
import android.widget.TextView;

import cn.com.milania.magnitymx.C;
import cn.com.milania.magnitymx.R;

/**
 * 升级对话框
 */
public class UpdateDialog extends DialogFragment implements View.OnClickListener,
        IUpdateContract.IUpdateBaseView {

    private static final String TAG = "UpdateDialog";

    /**
     * Assigned by setPresenter, which UpdatePresenter calls from its own constructor.
     */
    private IUpdateContract.IUpdateBasePresenter mPresenter;
    private String mVersionName; // 升级后的版本号
    private String mApkUrl; // 升级包在服务器上的下载地址
    private String mDescription; // 升级描述

    @Override
    public void setPresenter(IUpdateContract.IUpdateBasePresenter presenter) {
        mPresenter = presenter;
    }

    /**
     * Must run before onCreateView, which reads these fields to fill the views; UpdatePresenter
     * calls it at the end of its constructor.
     */
    @Override
    public void initData(String versionName, String apkUrl, String description) {
        mVersionName = versionName;
        mApkUrl = apkUrl;
        mDescription = description;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A recreated fragment starts with empty fields, so they are read back under the keys
        // written in onSaveInstanceState; a missing key yields "".
        if (savedInstanceState != null) {
            mVersionName = savedInstanceState.getString("mVersionName", "");
            mApkUrl = savedInstanceState.getString("mApkUrl", "");
            mDescription = savedInstanceState.getString("mDescription", "");
        }

        View rootView = inflater.inflate(R.layout.dialog_fragment_update, container);
        // The version name fills the format placeholder of the update_dialog_title resource.
        String title = String.format(getString(R.string.update_dialog_title), mVersionName); // 标题
        TextView titleTextView = rootView.findViewById(R.id.update_title);
        TextView contentTextView = rootView.findViewById(R.id.update_description);
        titleTextView.setText(title);
        contentTextView.setText(mDescription);

        Button updateButton = rootView.findViewById(R.id.update_button);
        updateButton.setOnClickListener(this);
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Removing the title bar has to happen before the dialog's content is set, and the
            // dialog exists but has no content yet at this point.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // 设置对话框尺寸为当前设备宽度的0.75、高度的0.5
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The fractions are cast down to whole pixels, for example a 1080 x 1920 display gives
            // a window of 810 x 960.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.75), (int) (dm.heightPixels * 0.5));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_button:
                DownloadProgressDialog downloadProgressDialog = new DownloadProgressDialog();
                // The local APK file name comes from the target version, so each version downloads
                // to its own file.
                String fileName = String.format(C.AppUpdate.MX_APK_NAME_FORMAT, mVersionName); // 升级包名
                // No reference is kept here; the presenter receives the progress dialog, the file
                // name and the download URL.
                new DownloadPresenter(downloadProgressDialog, fileName, mApkUrl);
                FragmentManager fragmentManager = getFragmentManager();
                // Without a fragment manager nothing is shown and this dialog is not dismissed, so
                // the user stays on the update prompt.
                if (fragmentManager != null) {
                    downloadProgressDialog.show(fragmentManager, DownloadProgressDialog.class.getName());
                    dismiss(); // 销毁当前对话框
                }

                break;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // These keys must match the ones read back in onCreateView.
        outState.putString("mVersionName", mVersionName);
        outState.putString("mApkUrl", mApkUrl);
        outState.putString("mDescription", mDescription);
        super.onSaveInstanceState(outState);
    }
}
