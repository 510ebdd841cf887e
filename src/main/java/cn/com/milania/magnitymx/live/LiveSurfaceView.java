/*
 * Draws the live camera image onto a transparent SurfaceView and paints overlays on it: a colour
 * bar with min and max labels, the task name, a max-temperature marker, regions of interest, a
 * recording sign, a battery icon and, in developer mode, frame rates. Each frame runs through
 * onDraw, which reads the image rectangle under mImagePosLock, fills the margins, then calls
 * drawImage; drawImage takes the frame and a clone of the cached values under the presenter's lock
 * and draws everything after releasing it. fillSignedPicture runs a reduced form of the same path
 * on a captured bitmap, using the capture paints and capture OSDParam. The paints and sound pool
 * come from surfaceCreated and the OSD bitmaps from onIrDrawingStart, so both must run before any
 * drawing; onIrDrawingStopped frees them again. Touches are clamped to the image and turned into
 * sensor coordinates, which either build and delete ROIs or, in show type 1, change the visible
 * alpha by vertical drag.
 */
package cn.com.milania.magnitymx.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.util.ScreenUtils;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Works both as the surface callback and as the view side of the live contract; the presenter must
 * be set before the surface is created, because the callbacks call it without a null check.
 */
public class LiveSurfaceView extends SurfaceView implements SurfaceHolder.Callback, ILiveContract.ISurfaceView {

    private static final int ALARM_COLOR = 0xffff0000;
    /**
     * Live colour-bar width in pixels, rounded down to a multiple of 4 in the constructor;
     * OSDParam copies it for live drawing.
     */
    public static int LIVE_COLORBAR_WIDTH;
    /**
     * Pixels of vertical drag per 0.1 change of visible alpha, taken from the screen height in the
     * constructor.
     */
    private static int mAlphaStep;
    private Paint mPaint;
    private Paint mCapturePaint;
    private Paint mAlarmPaint;
    private Paint mCaptureAlarmPaint;
    private Paint mBatteryPaint;
    private Paint mCurrentMaxPaint;
    private PaintFlagsDrawFilter mPfd;
    private SurfaceHolder mHolder;
    private Canvas mBlendCanvas;
    /**
     * Held by drawImage while it reads and blends the reference bitmap; lockRefBitmap and
     * unlockRefBitmap expose the same lock to other callers.
     */
    private Lock mRefBitmapLock;
    /**
     * Image rectangle inside the view, written by calculateNewImagePos; onDraw reads it under
     * mImagePosLock, while onTouchEvent reads the volatile fields directly.
     */
    private volatile int mLiveImgWidth, mLiveImgHeight, mLiveImgDx, mLiveImgDy;
    private Lock mImagePosLock;
    /**
     * ROI being drawn by the current touch gesture, from ACTION_DOWN until it is handed to the
     * presenter on ACTION_UP; access goes through RoiInfo's static lock.
     */
    private RoiInfo mRoiInfo;
    /**
     * Scratch rectangle for the live path, reused as the draw destination and for text bounds, so
     * its contents only last until the next call that fills it.
     */
    private Rect mLiveRect;
    private Rect mRecRect;
    private Rect mCapRect;
    /**
     * Touch-down position and alpha, used as the base for the alpha drag in show type 1.
     */
    private int mStartX, mStartY;
    private float mStartVisibleAlpha;
    private OSDParam mOsdParam;
    private OSDParam mCaptureOSDParam;
    private SoundPool mSoundPool;
    /**
     * Stream id returned by SoundPool.play; 0 means no alarm is playing, and playOrStopAlarmSound
     * relies on that value.
     */
    private int mStreamId;
    private int mBatteryIconWidth, mBatteryIconHeight, mBatteryExtraWidth;
    private ILiveContract.IPresenter mPresenter;
    /**
     * Frame copy kept across frames so drawImage does not allocate each frame, and so reference
     * blending changes the copy and not the presenter's bitmap; onIrDrawingStopped recycles it.
     */
    private Bitmap mImageCopy;

    @SuppressWarnings("deprecation")
    public LiveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHolder = getHolder();
        mHolder.addCallback(this);
        // A transparent pixel format on the holder lets anything behind the surface show through
        // where the frame does not draw.
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        mRefBitmapLock = new ReentrantLock();
        mImagePosLock = new ReentrantLock();
        // Turns on bitmap filtering and anti-aliasing for every canvas this filter is set on,
        // which smooths the scaled frame.
        mPfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Clearing the low two bits rounds down to a multiple of 4, e.g. a 30 px dimension becomes
        // 28.
        LIVE_COLORBAR_WIDTH = MagApp.getInstance().getResources().getDimensionPixelSize(R.dimen.live_colorbar_width) & (~3);
        DisplayMetrics dm = ScreenUtils.getScreenSize(MagApp.getInstance());
        // Half the screen height split into 20 steps, e.g. 1920 px gives 48 px per step.
        mAlphaStep = dm.heightPixels / 2 / 20;
        //init rect
        mLiveRect = new Rect();
        mRecRect = new Rect();
        mCapRect = new Rect();
    }

    @Override
    public void lockRefBitmap() {
        mRefBitmapLock.lock();
    }

    @Override
    public void unlockRefBitmap() {
        mRefBitmapLock.unlock();
    }

    @Override
    public void setPresenter(ILiveContract.IPresenter presenter) {
        this.mPresenter = presenter;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each surface size change asks the presenter to recompute where the image sits; this call
        // has no null check on mPresenter.
        mPresenter.calculateNewImagePos();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (MagApp.mIsInDeveloping) {
            LogUtils.i("live surfaceCreated");
        }
        // Paints are created before postInvalidate so a redraw started by it finds them ready.
        initPainter();
        if (mPresenter != null) {
            mPresenter.postInvalidate(true);
        }
        mBlendCanvas = new Canvas();
        mBlendCanvas.setDrawFilter(mPfd);
        //init sound pool
        SoundPool.Builder builder = new SoundPool.Builder();
        // 传入音频数量
        builder.setMaxStreams(1);
        // AudioAttributes是一个封装音频各种属性的方法
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        // 设置音频流的合适的属性  这里为 Music
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        // 加载一个AudioAttributes
        builder.setAudioAttributes(attrBuilder.build());
        mSoundPool = builder.build();
        // The sample loads asynchronously; playOrStopAlarmSound later plays sound id 1.
        mSoundPool.load(getContext(), R.raw.alarm, 1);  //R.raw.alarm为声音的id
        // Battery icon sizes are read here and used only by drawBattery.
        mBatteryIconWidth = getResources().getDimensionPixelSize(R.dimen.battery_icon_width);
        mBatteryIconHeight = getResources().getDimensionPixelSize(R.dimen.battery_icon_height);
        mBatteryExtraWidth = getResources().getDimensionPixelSize(R.dimen.battery_icon_extra_width);

        // Unlike the postInvalidate call above, this call assumes mPresenter is already set.
        mPresenter.surfaceCreated();
    }

    /**
     * Text paints survive surface recreation because of the null checks, while the battery paint
     * is rebuilt each time; resetting mCurrentMaxPaint means the max label's alarm blinking starts
     * again from the normal colour.
     */
    private void initPainter() {
        // init paint
        if (mPaint == null) {
            // Live paints use a thicker stroke and wider shadow than the smaller capture paints;
            // alarm paints differ from their normal pair only in colour.
            mPaint = createPaint(getColor(R.color.colorLiveText), getResources().getDimensionPixelSize(R.dimen.live_text_size),
                    2.0f, 5.0f, getColor(R.color.colorLiveTextShadow));
        }
        // init capture paint
        if (mCapturePaint == null) {
            mCapturePaint = createPaint(getColor(R.color.colorLiveText), getResources().getDimensionPixelSize(R.dimen.capture_text_size),
                    1.5f, 3.0f, getColor(R.color.colorLiveTextShadow));
        }
        if (mAlarmPaint == null) {
            mAlarmPaint = createPaint(ALARM_COLOR, getResources().getDimensionPixelSize(R.dimen.live_text_size),
                    2.0f, 5.0f, getColor(R.color.colorLiveTextShadow));
        }
        if (mCaptureAlarmPaint == null) {
            mCaptureAlarmPaint = createPaint(ALARM_COLOR, getResources().getDimensionPixelSize(R.dimen.capture_text_size),
                    1.5f, 3.0f, getColor(R.color.colorLiveTextShadow));
        }
        mBatteryPaint = new Paint();
        mCurrentMaxPaint = mPaint;
    }

    @SuppressWarnings("SameParameterValue")
    private Paint createPaint(int color, float textSize, float strokeWidth, float shadowRadius, int shadowColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);  //设置绘制的颜色
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextAlign(Paint.Align.LEFT);  //坐标点为文字的左下角
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        return paint;
    }

    private int getColor(int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (MagApp.mIsInDeveloping) {
            LogUtils.i("live surfaceDestroyed");
        }
        // Releasing the pool stops any alarm, and the stream id is reset so that after the next
        // surfaceCreated the alarm starts again from zero.
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        mStreamId = 0;
        mPresenter.surfaceDestroyed();
    }

    @Override
    public void onIrDrawingStart() {
        if (mOsdParam == null) {
            mOsdParam = new OSDParam(false);
        }

        if (mCaptureOSDParam == null) {
            mCaptureOSDParam = new OSDParam(true);
        }
    }

    @Override
    public void onIrDrawingStopped() {
        if (mOsdParam != null) {
            mOsdParam.release();
            mOsdParam = null;
        }

        if (mCaptureOSDParam != null) {
            mCaptureOSDParam.release();
            mCaptureOSDParam = null;
        }

        if (mImageCopy != null) {
            if (!mImageCopy.isRecycled()) {
                mImageCopy.recycle();
            }
            mImageCopy = null;
        }
    }

    @Override
    public int getParentWidth() {
        return getWidth();
    }

    @Override
    public int getParentHeight() {
        return getHeight();
    }

    @Override
    public int getLiveImageWidth() {
        return mLiveImgWidth;
    }

    @Override
    public int getLiveImageHeight() {
        return mLiveImgHeight;
    }

    @Override
    public void calculateNewImagePos(int dx, int dy, int width, int height) {
        mImagePosLock.lock();
        try {
            mLiveImgDx = dx;
            mLiveImgDy = dy;
            mLiveImgWidth = width;
            mLiveImgHeight = height;
        } finally {
            mImagePosLock.unlock();
        }
    }

    @Override
    public void fillSignedPicture(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(mPfd);
        drawImageForSnap(canvas, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0, mCaptureOSDParam, mCapRect, mCapturePaint, mCaptureAlarmPaint);
    }

    @Override
    public void onDraw(int frameIndex, int cameraState, int recvFps, int drawFps) {
        // Frames that arrive while not playing are skipped before the canvas is locked, so no
        // buffer is posted.
        if (!mPresenter.isPlaying()) {
            return;
        }
        // lockCanvas returns null when the surface is not available; after a successful lock the
        // buffer is always posted below, even when drawImage returns early without drawing the
        // frame.
        Canvas canvas = mHolder.lockCanvas();
        if (canvas == null) return;
        //block calculate live image position
        int dx, dy, width, height;
        // Copies the image rectangle under the lock so this frame uses one consistent set of
        // values.
        mImagePosLock.lock();
        try {
            dx = mLiveImgDx;
            dy = mLiveImgDy;
            width = mLiveImgWidth;
            height = mLiveImgHeight;
        } finally {
            mImagePosLock.unlock();
        }
        //clear background
        drawMarginBackground(canvas, mPaint, dx, dy, width, height);
        // draw image
        drawImage(canvas, dx, dy, width, height, frameIndex, mOsdParam, mLiveRect, mPaint, mAlarmPaint);
        // draw recv fps
        if (MagApp.mIsInDeveloping) {
            drawFps(canvas, mPaint, dx, dy, width, height, recvFps, drawFps);
        }
        //draw battery
        if ((((cameraState >> 15) & 0x1) == 1)) {
            drawBattery(canvas, dx, dy, width, height, mOsdParam, mLiveRect, mBatteryPaint, cameraState);
        }
        //post the buffer to display
        mHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * Writes both rates in green at text size 20 from the image's top-left corner, with the second
     * line one text height plus 2 px below the first.
     */
    private void drawFps(Canvas canvas, Paint paint, int dx, int dy, int width, int height, int recvFps, int drawFps) {
        Paint p = new Paint();
        p.setColor(Color.GREEN);
        p.setTextSize(20);
        String info = String.format("接收帧率:%s", recvFps);
        Rect r = new Rect();
        p.getTextBounds(info, 0, info.length(), r);
        canvas.drawText(info, dx + 2, dy + r.height() + 2, p);
        info = String.format("显示帧率:%s", drawFps);
        canvas.drawText(info, dx + 2, dy + (r.height() + 2) * 2, p);
    }

    private void drawBattery(Canvas canvas, int dx, int dy, int width, int height, OSDParam osdParam, Rect rect, Paint p, int cameraState) {
        final int margin = 10;
        // Places the icon 10 px in from the image's top-right corner, leaving room for the
        // terminal nub to its right.
        int aimDx = dx + width - mBatteryIconWidth - mBatteryExtraWidth - margin;
        int aimDy = dy + margin;
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        // A white 2 px outline with a black outline one pixel inside it keeps the icon visible on
        // both light and dark images.
        canvas.drawRoundRect(aimDx, aimDy, aimDx + mBatteryIconWidth, aimDy + mBatteryIconHeight, 4, 4, p);
        p.setColor(Color.BLACK);
        canvas.drawRoundRect(aimDx + 1, aimDy + 1, aimDx + mBatteryIconWidth - 1, aimDy + mBatteryIconHeight - 1, 4, 4, p);
        p.setStyle(Paint.Style.FILL);
        if ((((cameraState >> 14) & 0x1) != 0)) { //charging
            // Bit 14 set selects the charging bitmap, inset by a quarter of the width on each side
            // and a twentieth of the height top and bottom.
            rect.set(mBatteryIconWidth / 4, mBatteryIconHeight / 20, mBatteryIconWidth * 3 / 4, mBatteryIconHeight * 19 / 20);
            rect.offset(aimDx, aimDy);
            canvas.drawBitmap(osdParam.getBatteryChargingBitmap(), null, rect, null);
        } else { //use battery
            p.setColor(Color.GREEN);
            // Bits 11 to 13 give a level from 0 to 7 that scales the green fill, e.g. a 40 px icon
            // at level 5 fills (40-6)*5/7 = 24 px.
            canvas.drawRoundRect(aimDx + 3, aimDy + 3, aimDx + 3 + (mBatteryIconWidth - 6) * ((cameraState >> 11) & 7) / 7,
                    aimDy + mBatteryIconHeight - 3, 2, 2, p);
        }
        p.setColor(0xffDDDDDD);
        // The terminal nub is 3/5 of the icon height, centred vertically and placed 2 px to the
        // right of the body.
        int eh = mBatteryIconHeight * 3 / 5;
        aimDx += mBatteryIconWidth + 2;
        aimDy += (mBatteryIconHeight - eh) / 2;
        canvas.drawRoundRect(aimDx, aimDy, aimDx + mBatteryExtraWidth, aimDy + eh, 3, 3, p);
    }

    /**
     * Fills the four strips around the image rectangle with the background colour; the corners are
     * painted twice, which does not change the result. The shared text paint's colour and style
     * are restored afterwards because the same paint draws text later in the frame.
     */
    private void drawMarginBackground(Canvas canvas, Paint paint, int dx, int dy, int width, int height) {
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        paint.setColor(getColor(R.color.colorLiveBackground));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, dx, getHeight(), paint);
        canvas.drawRect(0, 0, getWidth(), dy, paint);
        canvas.drawRect(dx + width, 0, getWidth(), getHeight(), paint);
        canvas.drawRect(0, dy + height, getWidth(), getHeight(), paint);
        paint.setColor(oldColor);
        paint.setStyle(oldStyle);
    }

    /**
     * Unlike drawImage, this draws no reference blend, colour bar, task name or recording sign,
     * draws the max trace whatever isMaxTraceOn says, plays no alarm, and works on a fresh copy
     * that is recycled at once.
     */
    private void drawImageForSnap(Canvas canvas, int dx, int dy, int width, int height, int frameIndex, OSDParam osdParam, Rect rect, Paint paint, Paint alarmPaint) {
        LocalConfig localConfig = mPresenter.getLocalConfig();
        // The presenter's lock is held from fetching the frame until the cached values are cloned,
        // so both are read together; every exit path releases it.
        mPresenter.lock();
        Bitmap bmpTemp = mPresenter.getOutputVideoImage();
        // Falls back to the temp image and draws nothing when both images are null.
        if (bmpTemp == null) {
            bmpTemp = mPresenter.getOutputTempImage();
            if (bmpTemp == null) {
                mPresenter.unlock();
                return;
            }
        }
        Bitmap bmpCopy = Bitmap.createBitmap(bmpTemp);
        mPresenter.copyBitmap(bmpCopy, bmpTemp);
        CachedValue cachedValue;
        try {
            //noinspection CloneDoesntCallSuperClone
            cachedValue = (CachedValue) mPresenter.getCachedValueModel().clone();
        } catch (CloneNotSupportedException e) {
            mPresenter.unlock();
            return;
        }
        mPresenter.unlock();
        rect.set(dx, dy, width + dx, height + dy);
        //draw bitmap
        canvas.drawBitmap(bmpCopy, null, rect, null);
        bmpCopy.recycle();
        //draw water mark
        Bitmap bmp = osdParam.getWaterMarkBitmap();
        if (bmp != null) {
            canvas.drawBitmap(bmp, dx + width - bmp.getWidth() - 8, dy + 8, null);
        }
        //画最高温点及温定格
        Bitmap maxTrace = osdParam.getMaxTraceBitmap();
        if (maxTrace != null) {
            // correctTemperature returns milli-degrees, e.g. 36520 becomes the label 36.5.
            int maxFixedTemp = mPresenter.correctTemperature(cachedValue.mMaxTemp, localConfig.getFixParam(), cachedValue.mMaxPos);
            drawMaxTrace(canvas, dx, dy, width, height, maxTrace, cachedValue, rect, frameIndex, localConfig, maxFixedTemp, alarmPaint, paint);
            drawRois(canvas, dx, dy, width, height, maxTrace, rect, paint);
        }
    }

    /**
     * 绘制画面
     *
     * @param canvas       画布
     * @param width        图片宽度
     * @param height       图片高度
     * @param dx           横坐标偏移
     * @param dy           纵坐标偏移
     * @param frameIndex   帧序号
     * @param rect         用来绘画
     * @param paint        画笔
     * @param osdParam     osd
     * @param alarmPaint   报警画笔
     */
    private void drawImage(Canvas canvas, int dx, int dy, int width, int height, int frameIndex, OSDParam osdParam, Rect rect, Paint paint, Paint alarmPaint) {
        // bmpBar is only set when the frame comes from the temp image, so the colour bar and its
        // labels appear only in that case.
        Bitmap bmpBar = null;
        LocalConfig localConfig = mPresenter.getLocalConfig();
        mPresenter.lock();
        Bitmap bmpTemp = mPresenter.getOutputVideoImage();
        if (bmpTemp == null) {
            bmpTemp = mPresenter.getOutputTempImage();
            if (bmpTemp == null) {
                mPresenter.unlock();
                return;
            }
            bmpBar = mPresenter.getColorBarImage();
        }
        // The first frame allocates the copy and later frames copy pixels into it, so the
        // presenter's bitmap is not changed by the blend below.
        if (mImageCopy == null) {
            mImageCopy = Bitmap.createBitmap(bmpTemp);
        } else {
            mPresenter.copyBitmap(mImageCopy, bmpTemp);
        }
        CachedValue cachedValue;
        try {
            //noinspection CloneDoesntCallSuperClone
            cachedValue = (CachedValue) mPresenter.getCachedValueModel().clone();
        } catch (CloneNotSupportedException e) {
            mPresenter.unlock();
            return;
        }

        mPresenter.unlock();
        // The filter set here is removed again at the end of the method.
        canvas.setDrawFilter(mPfd);
        //绘制图像
        mRefBitmapLock.lock();
        rect.set(dx, dy, dx + width, dy + height);
        Bitmap taskRefBitmap = mPresenter.getReferenceBitmap();
        if (localConfig.isIrRefOn() && (taskRefBitmap != null)) {
            //blend
            mPresenter.blendBitmap(mImageCopy, taskRefBitmap, (int) (localConfig.getRefAlpha() * 32));
            //draw new bitmap
            canvas.drawBitmap(mImageCopy, null, rect, null);
        } else {
            canvas.drawBitmap(mImageCopy, null, rect, null);
        }
        mRefBitmapLock.unlock();
        int maxFixedTemp = mPresenter.correctTemperature(cachedValue.mMaxTemp, localConfig.getFixParam(), cachedValue.mMaxPos);
        if (bmpBar != null) {
            //绘画色条
            int barWidth = osdParam.getColorbarWidth();
            // The bar takes 4/5 of the image height rounded down to a multiple of 4, e.g. 478 px
            // gives 382, then 380.
            int barHeight = (height * 4 / 5) & (~3);
            // The bar sits 2 px from the image's right edge and is centred vertically.
            int aimDx = dx + width - barWidth - 2;
            int aimDy = dy + (height - barHeight) / 2;
            rect.set(aimDx, aimDy, aimDx + barWidth, aimDy + barHeight);
            canvas.drawBitmap(bmpBar, null, rect, null);

            // Values are in milli-degrees and are formatted with an English locale so the decimal
            // point stays a dot; the max label goes just above the bar, the min label just below.
            String strMax = String.format(Locale.ENGLISH, "%.1f", maxFixedTemp * 0.001f);
            paint.getTextBounds(strMax, 0, strMax.length(), rect);
            canvas.drawText(strMax, dx + width - rect.width() - 6, aimDy - 6, paint);
            int minFixedTemp = mPresenter.correctTemperature(cachedValue.mMinTemp, localConfig.getFixParam(), cachedValue.mMinPos);
            String strMin = String.format(Locale.ENGLISH, "%.1f", minFixedTemp * 0.001f);
            paint.getTextBounds(strMin, 0, strMin.length(), rect);
            canvas.drawText(strMin, dx + width - rect.width() - 6, aimDy + barHeight + rect.height() + 6, paint);
        }
        // The task name is drawn centred near the top only when tasks are enabled and the last
        // task name is not empty.
        if (!localConfig.getTaskLastName().isEmpty() && localConfig.isTaskEnabled()) {
            String str = localConfig.getTaskName();
            // Bounds are measured before the separators and null parts are stripped, so the line
            // count comes from the raw name's width.
            paint.getTextBounds(str, 0, str.length(), rect);
            str = str.replace(" - ", "-");
            str = str.replace("-null", "");
            str = str.replace("null-", "");
            // The line count is how many times the text width fits into 4/5 of the image width,
            // plus one, e.g. 500 px of text in a 400 px image gives 500/320+1 = 2 lines, and a
            // 30-character name is split into lines of 15.
            int lines = rect.width() / (width * 4 / 5) + 1;
            int len = str.length() / lines;
            for (int i = 0; i < lines; i++) {
                String s;
                if (i != (lines - 1)) {
                    s = str.substring(i * len, (i + 1) * len);
                } else {
                    s = str.substring(i * len);
                }
                paint.getTextBounds(s, 0, s.length(), rect);
                canvas.drawText(s, (width - rect.width()) / 2 + dx, (i + 1) * (rect.height() + 10) + dy, paint);
            }
        }
        // draw max trace bitmap
        Bitmap maxTrace = osdParam.getMaxTraceBitmap();
        if (maxTrace != null) {
            //draw max trace
            if (localConfig.isMaxTraceOn() && (localConfig.getStreamType() != 4)) {
                drawMaxTrace(canvas, dx, dy, width, height, maxTrace, cachedValue, rect, frameIndex, localConfig, maxFixedTemp, alarmPaint, paint);
            }
            //draw ROIs
            drawRois(canvas, dx, dy, width, height, maxTrace, rect, paint);
        }
        //draw recording sign
        if (mPresenter.isMgsRecording()) {
            drawRecordingSign(canvas, dx, dy, width, height, rect, paint);
        }
        //播放报警声音
        playOrStopAlarmSound(cachedValue, localConfig);
        canvas.setDrawFilter(null);
    }

    /**
     * Holds RoiInfo's static lock, which onTouchEvent also takes, while it draws the ROI in
     * progress (only once isBigEnouth is true) and then each ROI from the presenter's list.
     */
    private void drawRois(Canvas canvas, int dx, int dy, int width, int height, Bitmap maxTrace, Rect rect, Paint paint) {
        RoiInfo.lock();
        if (mRoiInfo != null) {
            if (mRoiInfo.isBigEnouth()) {
                drawRoi(canvas, dx, dy, width, height, maxTrace, rect, mRoiInfo, paint);
            }
        }
        List<RoiInfo> listRoi = mPresenter.getRoiList();
        for (RoiInfo roiInfo : listRoi) {
            drawRoi(canvas, dx, dy, width, height, maxTrace, rect, roiInfo, paint);
        }
        RoiInfo.unlock();
    }

    /**
     * Centres the trace bitmap on the maximum's screen position and writes the corrected
     * temperature next to it, with coordinates relative to the image and offset by dx and dy when
     * drawn.
     */
    private void drawMaxTrace(Canvas canvas, int dx, int dy, int width, int height, Bitmap maxTrace, CachedValue cachedValue, Rect rect, int frameIndex, LocalConfig localConfig, int maxFixedTemp, Paint alarmPaint, Paint paint) {
        // The label gap is a sixth of the trace bitmap width, e.g. 36 px gives 6.
        int pad = maxTrace.getWidth() / 6;
        int[] coor = mPresenter.sensorPos2ScreenXY(cachedValue.mMaxPos, width, height);
        canvas.drawBitmap(maxTrace, coor[0] - maxTrace.getWidth() / 2 + dx,
                coor[1] - maxTrace.getHeight() / 2 + dy,
                paint);
        String str = String.format(Locale.ENGLISH, "%.1f℃", maxFixedTemp * 0.001f);
        paint.getTextBounds(str, 0, str.length(), rect);
        int cx = rect.width();
        int cy = rect.height();
        int x = coor[0] + pad;
        int y = coor[1] + cy + pad;
        // The label goes below and to the right of the marker, and flips to the left or above when
        // it would pass the image's right or bottom edge.
        if (x > width - cx) {
            x = coor[0] - pad - cx;
        }
        if (y > height) {
            y = coor[1] - pad - cy;
        }
        // The alarm compares the configured degrees with the raw, uncorrected max, e.g. a 40.0
        // threshold and 41200 count as an alarm.
        if (localConfig.isAlarmOn() && (localConfig.getAlarmTemp() < (cachedValue.mMaxTemp * 0.001f))) {
            // While the alarm lasts, the label switches between the normal and alarm paints every
            // 16 frames by comparing the current paint's colour with the normal one.
            if ((frameIndex & 0x0f) == 0) {
                if (mCurrentMaxPaint.getColor() == paint.getColor()) {
                    mCurrentMaxPaint = alarmPaint;
                } else {
                    mCurrentMaxPaint = paint;
                }
            }
        } else {
            mCurrentMaxPaint = paint;
        }
        canvas.drawText(str, x + dx, y + dy, mCurrentMaxPaint);
    }

    /**
     * Keeps looping playback in step with the same alarm condition drawMaxTrace uses; mStreamId
     * stops play from starting twice and tells whether there is a stream to stop.
     */
    private void playOrStopAlarmSound(CachedValue cachedValue, LocalConfig localConfig) {
        if (localConfig.getStreamType() == 4) {
            if (mStreamId != 0) {
                mSoundPool.stop(mStreamId);
                mStreamId = 0;
            }
        } else if (localConfig.isAlarmOn() && (localConfig.getAlarmTemp() < (cachedValue.mMaxTemp * 0.001f))) {
            if (mStreamId == 0) {
                // Looping forever (-1) means the sound runs until a later frame calls stop.
                mStreamId = mSoundPool.play(
                        1,         //音频id, 即Sound对象的id
                        1,       //左音量
                        1,       //右音量
                        0,         //流的优先级, 暂时无效
                        -1,        //是否循环, 0不循环, -1永远循环
                        1f        //回放速度, 范围在0.5到2.0之间, 1为正常速度播放
                );
            }
        } else {
            if (mStreamId != 0) {
                mSoundPool.stop(mStreamId);
                mStreamId = 0;
            }
        }
    }

    /**
     * A point ROI is marked with the trace bitmap at its begin point, while rectangles and lines
     * are drawn with the stroke text paint between the converted begin and end points.
     */
    private void drawRoi(Canvas canvas, int dx, int dy, int width, int height, Bitmap maxTrace, Rect rect, RoiInfo roiInfo, Paint paint) {
        int pad = maxTrace.getWidth() / 6;
        int[] coor;
        switch (roiInfo.getType()) {
            case RoiInfo.TYPE_POINT:
                coor = mPresenter.sensorXY2ScreenXY(roiInfo.getBeginPointX(), roiInfo.getBeginPointY(), width, height);
                canvas.drawBitmap(maxTrace, coor[0] - maxTrace.getWidth() / 2 + dx, coor[1] - maxTrace.getHeight() / 2 + dy, paint);
                break;
            case RoiInfo.TYPE_RECT: {
                coor = mPresenter.sensorXY2ScreenXY(roiInfo.getBeginPointX(), roiInfo.getBeginPointY(), width, height);
                int[] coor2 = mPresenter.sensorXY2ScreenXY(roiInfo.getEndPointX(), roiInfo.getEndPointY(), width, height);
                canvas.drawRect(coor[0] + dx, coor[1] + dy, coor2[0] + dx, coor2[1] + dy, paint);
                break;
            }
            case RoiInfo.TYPE_LINE: {
                coor = mPresenter.sensorXY2ScreenXY(roiInfo.getBeginPointX(), roiInfo.getBeginPointY(), width, height);
                int[] coor2 = mPresenter.sensorXY2ScreenXY(roiInfo.getEndPointX(), roiInfo.getEndPointY(), width, height);
                canvas.drawLine(coor[0] + dx, coor[1] + dy, coor2[0] + dx, coor2[1] + dy, paint);
                break;
            }
            default:
                break;
        }

        // For any ROI with a valid temperature, a marker is added at its maximum, except for
        // points, which already have one at their begin point; the label uses the same placement
        // and flipping as drawMaxTrace.
        if (roiInfo.isTempValid()) {
            coor = mPresenter.sensorPos2ScreenXY(roiInfo.getMaxPos(), width, height);
            if (roiInfo.getType() != RoiInfo.TYPE_POINT) {
                canvas.drawBitmap(maxTrace, coor[0] - maxTrace.getWidth() / 2 + dx,
                        coor[1] - maxTrace.getHeight() / 2 + dy,
                        paint);
            }
            // The same correction as the main maximum is applied, using the ROI's own maximum
            // position.
            int maxFixedTemp = mPresenter.correctTemperature(roiInfo.getMaxTemp(), mPresenter.getLocalConfig().getFixParam(), roiInfo.getMaxPos());
            String str = String.format(Locale.ENGLISH, "%.1f℃", maxFixedTemp * 0.001f);
            paint.getTextBounds(str, 0, str.length(), rect);
            int cx = rect.width();
            int cy = rect.height();
            int x = coor[0] + pad;
            int y = coor[1] + cy + pad;
            if (x > width - cx) {
                x = coor[0] - pad - cx;
            }
            if (y > height) {
                y = coor[1] - pad - cy;
            }
            canvas.drawText(str, x + dx, y + dy, paint);
        }
    }

    /**
     * 绘制录制标记
     *
     * @param canvas 画布
     * @param x      左点坐标，横坐标
     * @param y      左点坐标，纵坐标
     * @param width  绘制宽度
     * @param height 绘制高度
     * @param rect   rect
     * @param paint  paint
     */
    private void drawRecordingSign(Canvas canvas, int x, int y, int width, int height, Rect rect, Paint paint) {
        String text = getResources().getString(R.string.recording);
        paint.getTextBounds(text, 0, text.length(), rect);
        x += (width - rect.width()) / 2;
        y += height - rect.height() - 2;
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LocalConfig localConfig = mPresenter.getLocalConfig();
        if (mPresenter.isPlaying()) {
            int px = (int) event.getX();
            // Clamps the touch to the image rectangle before converting it, e.g. with the image at
            // x 100 and 400 px wide, a touch at 50 becomes 100, which is sensor-relative 0.
            if (px < mLiveImgDx) {
                px = mLiveImgDx;
            } else if (px > (mLiveImgDx + mLiveImgWidth)) {
                px = mLiveImgDx + mLiveImgWidth;
            }
            int py = (int) event.getY();
            if (py < mLiveImgDy) {
                py = mLiveImgDy;
            } else if (py > (mLiveImgDy + mLiveImgHeight)) {
                py = mLiveImgDy + mLiveImgHeight;
            }
            int[] sensorCoor = mPresenter.screenXY2SensorXY(px - mLiveImgDx, py - mLiveImgDy);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Show type 1 outside visible-adjusting mode turns the gesture into an alpha
                    // drag; every other mode edits ROIs.
                    if ((localConfig.getShowType() == 1) && !localConfig.isInVisibleAdjustingMode()) {
                        mStartX = (int) event.getX();
                        mStartY = (int) event.getY();
                        mStartVisibleAlpha = localConfig.getVisibleAlpha();
                    } else {
                        RoiInfo.lock();
                        // A DOWN on an existing ROI deletes it; otherwise it starts a new ROI of
                        // the configured type at that point.
                        if (!mPresenter.delRoi(sensorCoor[0], sensorCoor[1])) {
                            mRoiInfo = new RoiInfo(mPresenter.getLocalConfig().getRoiType());
                            mRoiInfo.setBeginPoint(sensorCoor[0], sensorCoor[1]);
                        }
                        RoiInfo.unlock();
                        mPresenter.postInvalidate(false);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if ((localConfig.getShowType() == 1) && !localConfig.isInVisibleAdjustingMode()) {
                        int dx = (int) event.getX() - mStartX;
                        // The alpha follows vertical movement only while horizontal drift from the
                        // DOWN point stays under 100 px.
                        if (Math.abs(dx) < 100) {
                            int dy = (int) event.getY() - mStartY;
                            // Integer division gives whole steps, each worth 0.1 alpha, e.g. a 100
                            // px downward drag with a 48 px step gives 2 and lowers alpha by 0.2.
                            dy /= mAlphaStep;
                            mPresenter.setVisibleAlpha(mStartVisibleAlpha - dy * 0.1f);
                        }
                    } else {
                        RoiInfo.lock();
                        if (mRoiInfo != null) {
                            // MOVE only updates the end point of the ROI in progress; nothing
                            // happens if the DOWN deleted an ROI instead of starting one.
                            mRoiInfo.setEndPoint(sensorCoor[0], sensorCoor[1]);
                        }
                        RoiInfo.unlock();
                        mPresenter.postInvalidate(false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if ((localConfig.getShowType() == 1) && !localConfig.isInVisibleAdjustingMode()) {
                    } else {
                        RoiInfo.lock();
                        if (mRoiInfo != null) {
                            // UP fixes the end point, marks the ROI finished and hands it to the
                            // presenter; clearing mRoiInfo stops drawRois drawing it a second time
                            // as the in-progress ROI.
                            mRoiInfo.setEndPoint(sensorCoor[0], sensorCoor[1]);
                            mRoiInfo.setFinished();
                            mPresenter.addRoi(mRoiInfo, true);
                            mRoiInfo = null;
                        }
                        RoiInfo.unlock();
                        mPresenter.postInvalidate(true);
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Holds the bitmaps and colour-bar width for one output: the live set adds the
     * battery-charging bitmap and uses LIVE_COLORBAR_WIDTH, while the capture set uses
     * capture-sized bitmaps and a bar width rounded down to a multiple of 4.
     */
    private class OSDParam {
        private Bitmap mMaxTraceBitmap;
        private Bitmap mWaterMarkBitmap;
        private Bitmap mBatteryChargingBitmap;
        private int mColorBarWidth;

        private OSDParam(boolean forCapture) {
            switch ("mag") {
                case "mag":
                    mWaterMarkBitmap = loadBitmap(R.mipmap.water_mark);
                    break;
                case "hidelogo":
                case "zhongxing":
                    mWaterMarkBitmap = null;
                    break;
                case "skld":
                    mWaterMarkBitmap = loadBitmap(R.mipmap.water_mark_skld);
                    break;
                default:
                    break;
            }
            if (forCapture) {
                mMaxTraceBitmap = loadBitmap(R.mipmap.max_trace_capture);
                mColorBarWidth = MagApp.getInstance().getResources().getDimensionPixelSize(R.dimen.capture_colorbar_width) & (~3);
            } else {
                mMaxTraceBitmap = loadBitmap(R.mipmap.max_trace);
                mBatteryChargingBitmap = loadBitmap(R.mipmap.battery_charging);
                mColorBarWidth = LIVE_COLORBAR_WIDTH;
            }
        }

        private Bitmap loadBitmap(int id) {
            return BitmapFactory.decodeResource(LiveSurfaceView.this.getResources(), id);
        }

        private Bitmap getMaxTraceBitmap() {
            return mMaxTraceBitmap;
        }

        private Bitmap getWaterMarkBitmap() {
            return mWaterMarkBitmap;
        }

        private Bitmap getBatteryChargingBitmap() {
            return mBatteryChargingBitmap;
        }

        public int getColorbarWidth() {
            return mColorBarWidth;
        }

        /**
         * Recycles each bitmap not yet recycled and clears its field, so calling this a second
         * time does nothing.
         */
        public void release() {
            if ((mMaxTraceBitmap != null) && !mMaxTraceBitmap.isRecycled()) {
                mMaxTraceBitmap.recycle();
                mMaxTraceBitmap = null;
            }
            if ((mWaterMarkBitmap != null) && !mWaterMarkBitmap.isRecycled()) {
                mWaterMarkBitmap.recycle();
                mWaterMarkBitmap = null;
            }
            if ((mBatteryChargingBitmap != null) && !mBatteryChargingBitmap.isRecycled()) {
                mBatteryChargingBitmap.recycle();
                mBatteryChargingBitmap = null;
            }
        }
    }
}
