/*
 * Defines the live-view contract: a model interface for camera images, temperature queries,
 * playback, files, recording and stitching; four view interfaces; and one presenter interface.
 * Each view extends IBaseView typed on IPresenter. The presenter receives its views through
 * setView and setSurfaceView and exposes many of the model's calls under matching signatures, so
 * it sits between the views and the model.
 */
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

public interface ILiveContract {
    /**
     * Model side, reached through the presenter, which declares matching forms of many of these
     * calls.
     */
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

        /**
         * Takes a point and a radius and returns the temperature as an int.
         */
        int getTemperatureProbe(int x, int y, int radius);

        /**
         * The caller supplies the int array for the rectangle from (startX, startY) to (endX,
         * endY), and the boolean is the outcome; the line query below follows the same pattern.
         */
        boolean getRectTemperatureInfo(int startX, int startY, int endX, int endY, int[] temp);

        boolean getLineTemperatureInfo(int startX, int startY, int endX, int endY, int[] data);

        /**
         * Takes a compat object from the caller instead of returning a new one; the next two calls
         * do the same.
         */
        boolean getCameraInfo(CameraInfoCompat para);

        boolean getFrameStatisticInfo(StatisticInfoCompat temp);

        boolean getCorrectionPara(CorrectionParaCompat para);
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
        /**
         * Returns whether playback started; LiveFragment falls back to autoPlayUsbDeviceIfCan on
         * false through the presenter.
         */
        boolean startPlay();
        /**
         * The delay is in milliseconds.
         */
        void delayedStartPlay(int delayMs);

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

        /**
         * Returns the DDT as a byte array instead of writing it to a file path.
         */
        byte[] saveDDT2Buffer();

        /**
         * load MDT
         * @param filePath
         */
        boolean loadMDT(String filePath, MDTCompat mdt);

        void startMgsRecording(String recordFilePath);
        void stopMgsRecording();
        boolean isMgsRecording();

        /**
         * Takes the module height, CMOS width, focus length and pixel size as ints; the presenter
         * declares the same signature.
         */
        boolean startStitching(int moduleHeight, int cmosWidth, int focusLength, int pixelSize);
        /**
         * The flag chooses whether the stitched result is kept on stopping.
         */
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

        /**
         * The destination comes first in both bitmap calls; the blend alpha is an int, while
         * setVisibleAlpha takes a float.
         */
        boolean copyBitmap(Bitmap dst, Bitmap src);

        boolean blendBitmap(Bitmap dst, Bitmap src, int alpha);

        /**
         * Takes the JPEG, DDT, visible, text and audio buffers together with the ROI array, and
         * targets mdtPath.
         */
        boolean saveMDT(byte[] jpgBuf, byte[] ddtBuf, byte[] visBuf, ROICompat[] roiCompats,
                        byte[] txtBuf, byte[] audBuf, String mdtPath);

        /**
         * Overload with the position as x and y. The three-argument form below takes it as one
         * index. The presenter declares the same pair.
         */
        int correctTemperature(int temp, float emissivity, int x, int y);

        int correctTemperature(int temp, float emissivity, int pos);
    }

    /**
     * View for the visible camera's image, which the presenter controls through startVisibleCamera
     * and stopVisibleCamera; its pause and resume return booleans, unlike the model's.
     */
    interface IVisibleView extends IBaseView<IPresenter> {
        /**
         * 设置视频的透明度
         * @param alpha
         */
        void setVisibleAlpha(float alpha);
        void calculateNewImagePos(int dx, int dy, int width, int height);
        /**
         * Two capture forms: one returns the picture bytes, the other takes a target path and
         * returns a boolean.
         */
        byte[] capturePicture();
        boolean capturePicture(String pathName);
        void show(boolean showOrHide);
        boolean pause();
        boolean resume();
    }
    /**
     * Surface that draws the live image; onDraw takes the same four values as the presenter's
     * onNewFrameCome.
     */
    interface ISurfaceView extends IBaseView<IPresenter>{
        void calculateNewImagePos(int dx, int dy, int width, int height);
        int getParentWidth();
        int getParentHeight();
        int getLiveImageWidth();
        int getLiveImageHeight();
        void onDraw(int frameIndex, int cameraState, int recvFps, int drawFps);
        void fillSignedPicture(Bitmap bitmapWatermark);
        /**
         * Declared as a pair, lock before unlock, around use of the reference bitmap.
         */
        void lockRefBitmap();
        void unlockRefBitmap();
        void onIrDrawingStart();
        void onIrDrawingStopped();
    }
    /**
     * Implemented by LiveFragment.
     */
    interface IView extends IBaseView<IPresenter> {
        void hidePrepareProgressBar();
        void onPrepareProgressChanged(int progress);
        void showWaitingDialog();
        void hideWaitingDialog();
        void onChangeToStitchingMode();
        void onDeviceConnectedChanged(boolean status);
        void playCapturePhotoAnim();
        /**
         * LiveFragment handles only type 1, the task fragment; it treats every other type as not
         * visible.
         */
        void hideChildFragment(int type);
        void showChildFragment(int type);
        boolean isChildFragmentVisible(int type);
        /**
         * LiveFragment returns the rectangle in screen coordinates, or null when there is no view.
         */
        Rect getChildFragmentPos(int type);
        void updateBrowseBtnImage(String pathName);
        /**
         * LiveFragment opens the alarm threshold dialog for this index and ROI name.
         */
        void onRoiAdd(int index,String roiName);
    }
    interface IMainView extends IBaseView<IPresenter> {
        void onStitchingStarted();
        void onStitchingStopped();
    }
    interface IPresenter extends IBasePresenter {
        DeviceInfo getDeviceInfo();
        /**
         * LiveFragment passes the Bundle from initView, which is null on a first creation;
         * saveDeviceInfo receives the bundle from onSaveInstanceState.
         */
        void setDeviceInfo(Bundle deviceInfo);
        void saveDeviceInfo(Bundle deviceInfo);

        Object getDeviceState();

        LocalConfig getLocalConfig();

        /**
         * Progress is given as current out of total.
         */
        void onPrepareProgressInBackground(int currentProgress, int totalProgress);

        void unlock();
        void lock();

        boolean isPlaying();
        boolean isPause();

        boolean startPlay();
        void stopPlay();
        void delayedStartPlay(int delayMs);

        void startVisibleCamera();
        void stopVisibleCamera();

        /**
         * Receives the main view and the live fragment view; setSurfaceView supplies the drawing
         * views.
         */
        void setView(IMainView mainView, IView view);

        /**
         * set views
         * @param liveSurfaceView
         * @param visibleView
         */
        void setSurfaceView(ISurfaceView liveSurfaceView, IVisibleView visibleView);

        /**
         * Carries the same four values as ISurfaceView.onDraw.
         */
        void onNewFrameCome(int frameIndex, int cameraState, int recvFps, int drawFps);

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

        /**
         * Both setters take a min and max pair.
         */
        void setEnlargeParam(int min, int max);

        void setIsoParam(int min, int max);

        boolean isSurfaceCreated();
        /**
         * trigger camera's FFC
         */
        void triggerFFC();

        void updateOrderForTaskData(int order);
        TaskData getTaskData();
        void setTaskData(TaskData taskData);

        int correctTemperature(int temp, float emissivity, int pos);
        int correctTemperature(int temp, float emissivity, int x, int y);

        boolean copyBitmap(Bitmap dst,Bitmap src);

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
         * LiveFragment treats 1 as stitching and sets 0 when the user cancels stitching.
         */
        void setCaptureMode(int captureMode);

        boolean startStitching(int moduleHeight, int cmosWidth, int focusLength, int pixelSize);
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

        /**
         * Takes no sizes, unlike the model form, which takes the TextureView width and height.
         */
        int calculateNewImagePos();
        void postInvalidate(boolean isPlaying);

        Bitmap getColorBarImage();

        Bitmap getOutputVideoImage();

        Bitmap getOutputTempImage();

        void fillSignedPicture(Bitmap bitmapWatermark);

        CameraInfoCompat getCameraInfo();

        /**
         * Converts between sensor and screen coordinates; only the sensor-to-screen form takes a
         * screen size.
         */
        int[] sensorXY2ScreenXY(int sensorX, int sensorY, int screenWidth, int screenHeight);
        int[] screenXY2SensorXY(int screenX, int screenY);

        /**
         * Adds an ROI, with a flag for a manual add; delRoi identifies its target by a sensor
         * point, not by an index.
         */
        boolean addRoi(RoiInfo roiInfo, boolean isManual);
        boolean delRoi(int sensorX, int sensorY);

        List<RoiInfo> getRoiList();

        void showWaitMessage();

        Bitmap getReferenceBitmap();
        void setRefAlpha(float progress);
        void openRef(boolean isChecked);

        void setVisibleAlpha(float alpha);

        /**
         * Takes a single index for the position, like the model's pos overload of
         * correctTemperature.
         */
        int[] sensorPos2ScreenXY(int index, int resultWidth, int resultHeight);

        void setRoiType(int roiType);

        /**
         * LiveFragment calls this with the limits returned by the alarm dialog.
         */
        boolean setRoiAlarmTemp(int index, String roiName, int lowerTemp, int higherTemp);

        /**
         * Returns a CachedValue, which holds the max and min temperatures with their positions and
         * supports clone.
         */
        CachedValue getCachedValueModel();

        /**
         * Begin comes first; end has a form that returns a long and a form that draws onto a
         * Canvas at left and top with the given Paint.
         */
        void timeElapsedBegin();
        long timeElapsedEnd();
        void timeElapsedEnd(Canvas canvas, int left, int top, Paint paint);

        int[] openIso(boolean isChecked);
        void capturePhoto(boolean isVisible);
        boolean captureVideo(boolean isVideoRecording);

        int[] openManualEnlarge(boolean isChecked);
        boolean blendBitmap(Bitmap dst, Bitmap src, int alpha);
        void openAlarm(boolean isChecked);
    }

}
