/*
 * Shows download progress and triggers installation. The presenter has to be set before the view
 * is created, because onCreateView starts the download only when a presenter is present. start
 * shows an indeterminate bar, progress updates the bar and the megabyte text, and reaching 100
 * percent or a finish call installs once and dismisses. error dismisses and shows a timeout toast.
 */
package cn.com.milania.magnitymx.update;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.update.IDownloadContract.IDownloadBasePresenter;
import cn.com.milania.magnitymx.update.IDownloadContract.IDownloadBaseView;
import cn.com.milania.magnitymx.util.ToastUtils;

public class DownloadProgressDialog extends DialogFragment implements IDownloadBaseView {

    private static final String TAG = "DownloadProgressDialog";
    private IDownloadBasePresenter mPresenter;
    private ProgressBar mProgressBar;
    private TextView mProgressTextView;
    /**
     * Guards against a second install, since finish can arrive both from progress reaching 100 and
     * from the presenter's completion callback.
     */
    private boolean isInstalled;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_download_progress, container);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        mProgressBar = rootView.findViewById(R.id.download_progress_indicator);
        mProgressTextView = rootView.findViewById(R.id.download_progress_text);
        if (null != mPresenter) {
            mPresenter.download();
        }
        isInstalled = false;
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // Taps outside the dialog don't close it, so the download view stays up until it
            // finishes or fails.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void setPresenter(IDownloadBasePresenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void start() {
        mProgressBar.setIndeterminate(true);
        // Zero is passed for both values so the text reads 0 of 0 before the total size is known.
        double value = 0f;
        String progressFormat = String.format(getString(R.string.update_progress_format),
                value, value);
        mProgressTextView.setText(progressFormat);
    }

    @Override
    public void progress(long currentByte, long totalByte) {
        mProgressBar.setIndeterminate(false);
        // The float casts avoid integer division truncating to 0. For example, 5,242,880 of
        // 10,485,760 bytes gives 0.5 times 100, which is 50.
        int progress = (int) (((float) (currentByte)/(float)(totalByte)) * 100);
        mProgressBar.setProgress(progress);
        // Divides by 1,048,576 to get megabytes, so 5,242,880 bytes shows as 5.0.
        double currentMb = (currentByte / (1024 * 1024.0));
        double totalMb = totalByte / (1024 * 1024.0);
        String progressFormat = String.format(getString(R.string.update_progress_format),
                currentMb, totalMb);
        mProgressTextView.setText(progressFormat);
        // Completion can be seen here before the observer's onComplete fires; finish() handles
        // whichever call comes first.
        if (progress == 100) {
            finish();
        }
    }

    @Override
    public void finish() {
        // The first call installs and dismisses; any later call does nothing.
        if (!isInstalled) {
            mPresenter.install();
            dismiss();
            isInstalled = true;
        }
    }

    @Override
    public void error() {
        dismiss();
        ToastUtils toastUtils = new ToastUtils();
        toastUtils.showText(getContext(), R.string.requestTimeout);
    }
}
