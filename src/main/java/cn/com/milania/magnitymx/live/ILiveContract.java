package cn.com.milania.magnitymx.live;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;

import cn.com.milania.magnitymx.CameraInfoCompat;
import cn.com.milania.magnitymx.CorrectionParaCompat;
import cn.com.milania.magnitymx.MDTCompat;
import cn.com.milania.magnitymx.ROICompat;
import cn.com.milania.magnitymx.StatisticInfoCompat;
import cn.com.milania.magnitymx.base.IBasePresenter;
import cn.com.milania.magnitymx.base.IBaseView;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.task.TaskData;

import java.util.List;

/**
 * Model, view and presenter interfaces for the live screen. The presenter receives its four views
 * through setView and setSurfaceView.
 */
public interface ILiveContract {
    interface IModel {
        /**
         * data for display driver
         * @return
         */
        Bitmap getOutputVideoImage();

        /**
         * data for temperature
         * @return
         */
        Bitmap getOutputTempImage();

        /**
         * get colorbar image
         * @return
         */
        Bitmap getOutputColorBarImage();

        int getTemperatureProbe(int x, int y, int sensorSize);

        boolean getRectTemperatureInfo(int startX, int startY, int endX, int endY, int[] temp);

        boolean getLineTemperatureInfo(int row, int col, int endRow, int endCol, int[] data);

        boolean getCameraInfo(CameraInfoCompat para);

        boolean getFrameStatisticInfo(StatisticInfoCompat temp);

        boolean getCorrectionPara(CorrectionParaCompat friendlyParaCompat);
        /**
         * 设置误差修正值
         * @param para
         * @param isOrigin
         */
        float setCorrectionPara(CorrectionParaCompat para, boolean isOrigin);

        void pause();
        void resume();

        void lock();
        void unlock();

        boolean isPaused();
        boolean isPlaying();

        /**
         * 停止视频播放
         */
        void stopPlay();
        boolean startPlay();
        void delayedStartPlay(int mDelayedStop);

        /**
         * 设置色带
         * @param colorPalette 自定义色带
         */
        void setColorPalette(int colorPalette);

        /**
         * set special enhancement image
         * @param selectedEnhCameraMethod
         */
        boolean setEnhancementMethod(Object selectedEnhCameraMethod);

        DeviceInfo getDeviceInfo();
        void setDeviceInfo(DeviceInfo deviceInfo);

        void postInvalidate();

        /**
         * trigger camera's FFC
         */
        void triggerFFC();

        /**
         * compare with the given device info
         * @param originalDeviceInfo
         */
        boolean isSameDevice(DeviceInfo originalDeviceInfo);

        /**
         * save DDT
         */
        boolean saveDDT(String filePath);

        byte[] saveDDT2Buffer();

        /**
         * load MDT
         * @param filePath
         */
        boolean loadMDT(String filePath, MDTCompat mdt);

        void startMgsRecording(String recordFilePath);
        void stopMgsRecording();
        boolean isMgsRecording();

        boolean startStitching(int startDirect, int layoutW, int layoutH, int orientation);
        void stopStitching(boolean save);
        boolean isStitching();
        boolean triggrtStitching();

        /**
         * 计算出新的overlay位置
         * @param screenWidth TextureView view's width
         * @param screenHeight TextureView view's height
         * @return
         */
        int calculateNewImagePos(int screenWidth, int screenHeight);

        boolean copyBitmap(Bitmap srcImage, Bitmap destImage);

        boolean blendBitmap(Bitmap logoImage, Bitmap canvasImage, int screenWidth);

        boolean saveMDT(byte[] friendlyParaCompat, byte[] rawData, byte[] yuvTempData, ROICompat[] roiCompatList,
                        byte[] friendlyThermalProfileCompatList, byte[] friendlyStatisticInfoCompat, String filePath);

        /**
         * Overload with a distance argument. The three-argument form below leaves distance out.
         * The presenter declares the same pair.
         */
        int correctTemperature(int temp, float emissivity, int reflect, int distance);

        int correctTemperature(int temp, float emissivity, int reflect);
    }

    interface IVisibleView extends IBaseView<IPresenter> {
        /**
         * 设置视频的透明度
         * @param alpha
         */
        void setVisibleAlpha(float alpha);
        void calculateNewImagePos(int startX, int endX, int widthScaled, int heightScaled);
        byte[] capturePicture();
        boolean capturePicture(String pathName);
        void show(boolean showOrHide);
        boolean pause();
        boolean resume();
    }
    interface ISurfaceView extends IBaseView<IPresenter>{
        void calculateNewImagePos(int startX, int endX, int widthScaled, int heightScaled);
        int getParentWidth();
        int getParentHeight();
        int getLiveImageWidth();
        int getLiveImageHeight();
        void onDraw(int mWidth, int mHeight, int mProgress, int mDuration);
        void fillSignedPicture(Bitmap bitmapWatermark);
        void lockRefBitmap();
        void unlockRefBitmap();
        void onIrDrawingStart();
        void onIrDrawingStopped();
    }
    /**
     * Implemented by LiveFragment.
     */
    interface IView extends IBaseView<IPresenter> {
        /**
         * Hides the prepare bar and releases the orientation lock.
         */
        void hidePrepareProgressBar();
        /**
         * Below 100 the bar is shown and orientation is locked. At 100 or more the bar is hidden
         * and rotation is released.
         */
        void onPrepareProgressChanged(int progress);
        void showWaitingDialog();
        void hideWaitingDialog();
        /**
         * Only makes the stitching cancel button visible.
         */
        void onChangeToStitchingMode();
        /**
         * LiveFragment forwards this to MainActivity while attached to an activity.
         */
        void onDeviceConnectedChanged(boolean status);
        void playCapturePhotoAnim();
        /**
         * LiveFragment handles only type 1, the task panel. Any other type does nothing here and
         * in showChildFragment.
         */
        void hideChildFragment(int type);
        void showChildFragment(int type);
        boolean isChildFragmentVisible(int type);
        /**
         * Screen coordinates of the panel's root view, or null while that view does not exist.
         */
        Rect getChildFragmentPos(int type);
        void updateBrowseBtnImage(String pathName);
        /**
         * LiveFragment opens the alarm threshold dialog for this index and model name.
         */
        void onRoiAdd(int index,String cameraModelName);
    }
    interface IMainView extends IBaseView<IPresenter> {
        void onStitchingStarted();
        void onStitchingStopped();
    }
    /**
     * Called from LiveFragment. setSurfaceView runs in initView before setDeviceInfo.
     */
    interface IPresenter extends IBasePresenter {
        DeviceInfo getDeviceInfo();
        /**
         * Receives the fragment's saved state, which is null on a first start. saveDeviceInfo
         * writes into the bundle that comes back here after recreation.
         */
        void setDeviceInfo(Bundle deviceInfo);
        void saveDeviceInfo(Bundle deviceInfo);

        Object getDeviceState();

        LocalConfig getLocalConfig();

        void onPrepareProgressInBackground(int currentProgress, int totalProgress);

        void unlock();
        void lock();

        boolean isPlaying();
        boolean isPause();

        /**
         * When this returns false, LiveFragment.onResume falls back to autoPlayUsbDeviceIfCan.
         */
        boolean startPlay();
        /**
         * LiveFragment calls this two minutes after onStop unless onResume comes first.
         */
        void stopPlay();
        void delayedStartPlay(int delayedStop);

        void startVisibleCamera();
        void stopVisibleCamera();

        void setView(IMainView mainView, IView view);

        /**
         * set views
         * @param liveSurfaceView
         * @param visibleView
         */
        void setSurfaceView(ISurfaceView liveSurfaceView, IVisibleView visibleView);

        void onNewFrameCome(int frameWidth, int frameHeight, int lastFrameDataSize, int frameIndex);

        void pause();
        void resume();

        /**
         * 设置发射率
         * @param emissivity 发射率
         */
        void setEmissivity(float emissivity);
        void setAlarmTemp(int alarmH);

        void onNewImagePosCalculated(int[] imageRect);

        /**
         * when device connected changed, use this function to notify presenter
         * @param isDeviceConnected
         */
        void onDeviceConnectedChanged(boolean isDeviceConnected);

        /**
         * use to automatically play the usb device
         */
        void autoPlayUsbDeviceIfCan();

        void setEnlargeParam(int type, int value);

        void setIsoParam(int type, int value);

        /**
         * Paired with surfaceCreated and surfaceDestroyed below.
         */
        boolean isSurfaceCreated();
        /**
         * trigger camera's FFC
         */
        void triggerFFC();

        void updateOrderForTaskData(int order);
        TaskData getTaskData();
        void setTaskData(TaskData taskData);

        int correctTemperature(int temp, float emissivity, int reflect);
        int correctTemperature(int temp, float emissivity, int reflect, int distance);

        boolean copyBitmap(Bitmap srcBitmap,Bitmap distBitmap);

        void hideChildFragment(int type);

        void showChildFragment(int type);

        void surfaceCreated();
        void surfaceDestroyed();

        void startMgsRecording();
        void stopMgsRecording();
        boolean isMgsRecording();
        /**
         * 用于navigation 的view 获取当前界面活动的界面的 root view 尺寸
         * @param type
         * @return
         */
        Rect getChildFragmentPos(int type);

        boolean isChildFragmentVisible(int type);

        boolean isRecording();

        void setStreamType(int type);

        /**
         * Capture mode 1 is stitching. The stitching cancel button sets 0.
         */
        void setCaptureMode(int captureMode);

        boolean startStitching(int startDirect, int layoutW, int layoutH, int orientation);
        void stopStitching(boolean save);

        /**
         * 检测拼接功能是否打开
         * @return true 表示拼接正在进行中
         */
        boolean isStitching();
        /**
         * 触发拼接过程
         * @return true 触发成功
         */
        boolean triggrtStitching();

        int calculateNewImagePos();
        void postInvalidate(boolean isPlaying);

        Bitmap getColorBarImage();

        Bitmap getOutputVideoImage();

        Bitmap getOutputTempImage();

        void fillSignedPicture(Bitmap bitmapWatermark);

        CameraInfoCompat getCameraInfo();

        int[] sensorXY2ScreenXY(int sensorX, int sensorY, int screenWidth, int screenHeight);
        int[] screenXY2SensorXY(int screenX, int screenY);

        boolean addRoi(RoiInfo roiInfoView, boolean isInitialize);
        boolean delRoi(int index, int type);

        List<RoiInfo> getRoiList();

        void showWaitMessage();

        Bitmap getReferenceBitmap();
        void setRefAlpha(float progress);
        void openRef(boolean isChecked);

        void setVisibleAlpha(float alpha);

        int[] sensorPos2ScreenXY(int index, int resultWidth, int resultHeight);

        void setRoiType(int roiType);

        boolean setRoiAlarmTemp(int index, String alarmName, int alarmTh, int alarmTl);

        CachedValue getCachedValueModel();

        void timeElapsedBegin();
        long timeElapsedEnd();
        void timeElapsedEnd(Canvas canvas, int directionMask, int devider, Paint paint);

        int[] openIso(boolean isChecked);
        void capturePhoto(boolean isVideoRecording);
        boolean captureVideo(boolean isVideoRecording);

        int[] openManualEnlarge(boolean isChecked);
        boolean blendBitmap(Bitmap logoImage, Bitmap canvasImage, int logoPos);
        void openAlarm(boolean isChecked);
    }

}
