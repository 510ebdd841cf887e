/*
 * Runs the live camera screen. It finds the surface and visible-camera views, hands them to the
 * presenter, and answers presenter callbacks with a progress ring, a waiting overlay, a capture
 * flash and a stitch-cancel button. It also opens and closes the task child fragment with slide
 * animations and shows the ROI alarm dialog, passing the result back to the presenter.
 * setPresenter must run before initView, which uses the presenter at once. Playback restarts on
 * each resume and stops two minutes after the fragment stops, unless it resumes first.
 */
package cn.com.milania.magnitymx.live;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.milania.magnitymx.CameraInfoCompat;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.base.BaseFragment;
import cn.com.milania.magnitymx.dialog.DialogFragmentRoiAlarmTempAddEdit;
import cn.com.milania.magnitymx.dialog.FragmentTask;
import cn.com.milania.magnitymx.dialog.IRoiAlarmFeedback;
import cn.com.milania.magnitymx.util.log.LogUtils;

import com.dinuscxj.progressbar.CircleProgressBar;

public class LiveFragment extends BaseFragment implements ILiveContract.IView, IRoiAlarmFeedback {
    private LiveSurfaceView mLiveSurfaceView;
    private VisibleView mVisibleView;

    private ILiveContract.IPresenter mPresenter;

    /**
     * True only while the task container's slide-out animation runs; show and hide are ignored
     * meanwhile so the fragment is not added or removed twice.
     */
    private boolean mIsPlayingTasksRemoveAnim = false;

    private TextView mWaitingText;
    private View mWaiting;

    private ImageView mLiveSurfaceViewMask;

    private View mRootView;

    private CircleProgressBar mCircularProgressBar;

    private View mTasksView;
    private FragmentTask mTaskFragment;

    private ImageButton mStitchCancelButton;

    /**
     * Non-null exactly while a delayed stop posted by onStop is pending; onResume cancels it and
     * clears the field.
     */
    private Handler mDelayedStopHandler;

    @Override
    protected void setBeforeLayout() {

    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_live;
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        if (MagApp.mIsInDeveloping) {
            LogUtils.i("LiveFragment::initView");
        }

        mRootView = root;

        mLiveSurfaceView = obtainView(root, R.id.live_surfaceview);
        mVisibleView = obtainView(root, R.id.visible_view);

        mCircularProgressBar = obtainView(root, R.id.prepareProgress);

        // Both views must be looked up before this call so the presenter receives them here.
        mPresenter.setSurfaceView(mLiveSurfaceView, mVisibleView);

        mStitchCancelButton = obtainView(root, R.id.stitch);
        // capture mode 1: stitching
        if (mPresenter.getLocalConfig().getCaptureMode() == 1) {
            mStitchCancelButton.setVisibility(View.VISIBLE);
        } else {
            mStitchCancelButton.setVisibility(View.INVISIBLE);
        }
        // Leaves stitching mode by setting capture mode 0 and hiding the button;
        // onChangeToStitchingMode shows it again.
        mStitchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.setCaptureMode(0);
                mStitchCancelButton.setVisibility(View.INVISIBLE);
            }
        });
        mWaiting = obtainView(root, R.id.waiting);
        mWaitingText = obtainView(mWaiting, R.id.waiting_text);
        // The waiting overlay gets no other text in this class.
        mWaitingText.setText(R.string.stitchSaveing);

        mLiveSurfaceViewMask = obtainView(root, R.id.surfaceview_mask);

        mTasksView = obtainView(mRootView, R.id.task_container);
        // Picks up a task fragment the child manager already holds in the container and gives it
        // the presenter; otherwise the field stays null and type 1 counts as not visible.
        mTaskFragment = (FragmentTask) getChildFragmentManager()
            .findFragmentById(R.id.task_container);
        if (mTaskFragment != null) {
            mTaskFragment.setPresenter(mPresenter);
        }

        // savedInstanceState is null on a first creation; otherwise it holds what
        // onSaveInstanceState stored through saveDeviceInfo.
        mPresenter.setDeviceInfo(savedInstanceState);
    }

    private void orientationLocked(boolean isLocked) {
        // Forced landscape wins over any lock or unlock request.
        if (MagApp.mIsForceLandscape) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        }

        if (isLocked) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @Override
    public void hidePrepareProgressBar() {
        // The bar is null before initView runs, and the call is then ignored.
        if (mCircularProgressBar != null) {
            mCircularProgressBar.setVisibility(View.INVISIBLE);
            orientationLocked(false);
        }
    }

    @Override
    public void onPrepareProgressChanged(int progress) {
        if (mCircularProgressBar != null) {
            // Below 100 the bar shows and rotation is locked; 100 or more hides the bar and
            // unlocks rotation. Example: 40 shows 40 with rotation locked; 100 hides the bar and
            // unlocks.
            if (progress < 100) {
                orientationLocked(true);
                if (mCircularProgressBar.getVisibility() != View.VISIBLE) {
                    mCircularProgressBar.setVisibility(View.VISIBLE);
                }
                mCircularProgressBar.setProgress(progress);
            } else {
                mCircularProgressBar.setVisibility(View.INVISIBLE);
                orientationLocked(false);
            }
        }
    }

    @Override
    public void showWaitingDialog() {
        mWaiting.setVisibility(View.VISIBLE);
        mWaiting.requestLayout();
    }

    @Override
    public void hideWaitingDialog() {
        mWaiting.setVisibility(View.INVISIBLE);
        mWaiting.requestLayout();
    }

    @Override
    public void onChangeToStitchingMode() {
        if (mStitchCancelButton.getVisibility() != View.VISIBLE) {
            mStitchCancelButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        hidePrepareProgressBar();

        // Unlocks directly as well, since hidePrepareProgressBar unlocks only when the bar exists.
        orientationLocked(false);

        super.onStop();

        // Only one delayed stop is scheduled: a second onStop without an onResume in between keeps
        // the first timer. 2 * 60 * 1000 = 120000 ms, that is two minutes.
        if (mDelayedStopHandler == null) {
            // new Handler() binds to the calling thread's Looper, here the main thread that runs
            // lifecycle callbacks.
            mDelayedStopHandler = new Handler();

            mDelayedStopHandler.postDelayed(() -> mPresenter.stopPlay(), 2 * 60 * 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancels the pending stop, so returning within two minutes keeps the earlier playback
        // state.
        if (mDelayedStopHandler != null) {
            mDelayedStopHandler.removeCallbacksAndMessages(null);
            mDelayedStopHandler = null;
        }

        // When startPlay returns false, the presenter is asked to auto-play a USB device if it
        // can.
        if (!mPresenter.startPlay()) {
            mPresenter.autoPlayUsbDeviceIfCan();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (MagApp.mIsInDeveloping) {
            LogUtils.i("LiveFragment::onSaveInstanceState");
        }

        // Restored through setDeviceInfo in initView.
        mPresenter.saveDeviceInfo(outState);
    }

    @Override
    public void setPresenter(ILiveContract.IPresenter presenter) {
        mPresenter = presenter;
    }

    private void clearMask() {
        mLiveSurfaceViewMask.clearAnimation();
        mLiveSurfaceViewMask.invalidate();
        mLiveSurfaceViewMask.setVisibility(View.INVISIBLE);
    }

    @Override
    public void playCapturePhotoAnim() {
        // Clears any running flash first, so a quick second capture restarts the animation from
        // the beginning.
        clearMask();
        Animation animator = AnimationUtils.loadAnimation(getContext(), R.anim.photo_capture);
        mLiveSurfaceViewMask.startAnimation(animator);
    }

    @Override
    public void hideChildFragment(int type) {
        // Only type 1 is acted on, and removal is skipped while a slide-out is already running.
        if (isChildFragmentVisible(type)) {
            switch (type) {
                case 1:
                    if (!mIsPlayingTasksRemoveAnim) {
                        removeTasksFragment();
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public void showChildFragment(int type) {
        if (!isChildFragmentVisible(type)) {
            switch (type) {
                case 1:
                    // Skips while the slide-out runs or when the fragment is detached, since
                    // getChildFragmentManager needs an attached fragment.
                    if (!mIsPlayingTasksRemoveAnim && isAdded()) {
                        CameraInfoCompat camInfo = mPresenter.getCameraInfo();

                        if (mPresenter.isPlaying()) {
                            // The task fragment is added only while playing and only for camera
                            // types other than C1ProLt and C1.
                            if (!camInfo.type.equals("C1ProLt") && !camInfo.type.equals("C1")) {
                                mTaskFragment = new FragmentTask();
                                mTaskFragment.setPresenter(mPresenter);

                                FragmentManager childFragManager = getChildFragmentManager();
                                FragmentTransaction childFragTrans = childFragManager
                                    .beginTransaction();

                                childFragTrans
                                    .setCustomAnimations(R.anim.left_in, R.anim.left_out);
                                // commitNow adds the fragment synchronously instead of queueing
                                // the transaction.
                                childFragTrans.add(R.id.task_container, mTaskFragment)
                                    .commitNow();
                            }
                        }
                    }

                    break;

                default:
            }
        }
    }

    @Override
    public boolean isChildFragmentVisible(int type) {
        boolean isVisible = false;

        switch (type) {
            case 1:
                // Visibility follows the field, not the view: a task fragment counts as shown from
                // creation until its removal animation ends.
                isVisible = mTaskFragment != null;
                break;
        }

        return isVisible;
    }

    /**
     * mask is used as the enter animation with no exit animation; the call does nothing when the
     * fragment is detached.
     */
    public void showFragment(Fragment fragment, int mask) {
        if (!isAdded()) {
            return;
        }

        FragmentManager childFragManager = getChildFragmentManager();
        FragmentTransaction childFragTrans = childFragManager.beginTransaction();

        childFragTrans.setCustomAnimations(mask, 0);
        childFragTrans.show(fragment).commitNow();
    }

    @Override
    public void onDeviceConnectedChanged(boolean status) {
        // Skipped when detached; the host activity must be a MainActivity for the cast.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).onDeviceConnectedChanged(status);
        }
    }

    public void removeTasksFragment() {
        if (!mIsPlayingTasksRemoveAnim) {
            // The container view slides out first, and the fragment is removed only when the
            // animation ends.
            Animation animator = AnimationUtils.loadAnimation(getContext(), R.anim.left_out);
            animator.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The flag is set when the animation starts, not when this method is called.
                    mIsPlayingTasksRemoveAnim = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    FragmentManager childFragManager = getChildFragmentManager();
                    FragmentTransaction childFragTrans = childFragManager.beginTransaction();
                    // Removing the fragment, clearing the field and clearing the flag all happen
                    // at animation end, so showChildFragment can add a new fragment only after
                    // that.
                    childFragTrans.remove(mTaskFragment).commitNow();

                    mTaskFragment = null;

                    mIsPlayingTasksRemoveAnim = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mTasksView.startAnimation(animator);
        }
    }

    @Override
    public Rect getChildFragmentPos(int type) {
        Rect rect = new Rect();
        View view = null;

        switch (type) {
            case 1:
                view = mTaskFragment.getView();
                break;
        }

        // Types other than 1, or a fragment without a view, give null. Example: a view at screen
        // (10, 50) sized 200x300 gives Rect(10, 50, 210, 350).
        if (view == null) {
            rect = null;
        } else {
            int[] tempArray = new int[2];
            view.getLocationOnScreen(tempArray);
            rect.set(tempArray[0], tempArray[1], tempArray[0] + view.getWidth(),
                tempArray[1] + view.getHeight());
        }

        return rect;
    }

    @Override
    public void updateBrowseBtnImage(String pathName) {
        ((MainActivity) getActivity()).updateBrowseBtnImage(pathName);
    }

    @Override
    public void onRoiAdd(int index,String roiName) {
        // The dialog's class name serves as its fragment tag.
        DialogFragmentRoiAlarmTempAddEdit dialog = DialogFragmentRoiAlarmTempAddEdit.newInstance(index,roiName);
        FragmentManager fragmentManager = getChildFragmentManager();
        if(fragmentManager!=null) {
            dialog.show(fragmentManager,dialog.getClass().toString());
        }
    }


    @Override
    public void onAlarmTempAdded(int index,String roiName, int lowerTemp, int higherTemp) {
        // Receives the limits through IRoiAlarmFeedback for the same index and name that onRoiAdd
        // opened the dialog with.
        mPresenter.setRoiAlarmTemp(index,roiName,lowerTemp,higherTemp);
    }
}
