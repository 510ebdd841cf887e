/*
 * Draws one bitmap fitted to the view and lets the user pan it with one finger and pinch-zoom it
 * with two. onMeasure fits the bitmap with its aspect ratio kept and stores the result as the
 * initial rectangle, which later zooming may not shrink below and panning may not uncover. Each
 * gesture rewrites the displayed rectangle from a snapshot taken when a finger goes down, and
 * onDraw stretches the whole bitmap into that rectangle. A listener must be set before the first
 * touch, since finger down calls start on it unguarded. stop is called when a pan hits an edge or
 * the gesture ends, so a parent can take the touch back.
 */
package cn.com.milania.magnitymx.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MediaSingleView extends View {

    private static final int FINGER_ACTION_NONE = -1;
    private static final int FINGER_ACTION_TRANSLATE = 0;
    private static final int FINGER_ACTION_ZOOM = 1;

    private Bitmap mBitmap; // Bitmap 引用
    private Rect mBitmapRect = new Rect(); // 显示区域
    private Rect mOldBitmapRect = new Rect(); // 手指按下时的显示区域
    private int mOldFingerX0; // 手指按下时的横坐标
    private int mOldFingerY0; // 手指按下时的纵坐标
    private int mOldFingerX1;
    private int mOldFingerY1;

    private Rect mInitialBitmapRect = new Rect(); // 初始显示区域

    /**
     * Reset to NONE when one of two fingers lifts, so later moves do nothing until a new
     * ACTION_DOWN or ACTION_POINTER_DOWN.
     */
    private int mFingerAction = FINGER_ACTION_NONE;

    private OnChildActionListener mChildActionListner;

    public MediaSingleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildActionListener(OnChildActionListener l) {
        mChildActionListner = l;
    }

    private void startAction() {
        mChildActionListner.start();
    }

    private void stopAction() {
        mChildActionListner.stop();
    }

    public void setImageBitmap(Bitmap bmp) {
        // A null bitmap recycles and drops the current one without redrawing; the view then draws
        // nothing.
        if (bmp == null) { // TODO:解码失败的图片
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
            return;
        }
        mBitmap = bmp;
        // The next measure pass fits the rectangles to this bitmap's aspect ratio.
        requestLayout();
        invalidate();
    }

    /**
     * Undoes zoom and pan by returning to the rectangle fitted at the last measure.
     */
    public void restore() {
        mBitmapRect.set(mInitialBitmapRect);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            // A null source rect draws the whole bitmap scaled into mBitmapRect, so zooming only
            // has to grow the destination.
            canvas.drawBitmap(mBitmap, null, mBitmapRect, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Both finger slots start at the first finger, so a move has a defined baseline
                // before any second finger arrives.
                mOldFingerX0 = mOldFingerX1 = (int) event.getX(0);
                mOldFingerY0 = mOldFingerY1 = (int) event.getY(0);
                // Moves are computed from this snapshot, not step by step, so integer rounding
                // does not build up over a drag.
                mOldBitmapRect.set(mBitmapRect);
                startAction();
                mFingerAction = FINGER_ACTION_TRANSLATE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mOldFingerX0 = (int) event.getX(0);
                mOldFingerY0 = (int) event.getY(0);
                mOldFingerX1 = (int) event.getX(1);
                mOldFingerY1 = (int) event.getY(1);
                // A fresh snapshot when the second finger lands makes the zoom start from the
                // current pan.
                mOldBitmapRect.set(mBitmapRect);
                mFingerAction = FINGER_ACTION_ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                int newFingerX0 = (int) event.getX(0);
                int newFingerY0 = (int) event.getY(0);
                switch (mFingerAction) {
                    case FINGER_ACTION_ZOOM: {
                        int newFingerX1 = (int) event.getX(1);
                        int newFingerY1 = (int) event.getY(1);
                        // 计算新的两手指距离
                        float newDistance = calcDistance(
                                newFingerX0, newFingerY0,
                                newFingerX1, newFingerY1);
                        // 计算旧的两手指距离
                        float oldDistance = calcDistance(
                                mOldFingerX0, mOldFingerY0,
                                mOldFingerX1, mOldFingerY1);
                        // 计算缩放比例
                        float zoomRatio = newDistance / oldDistance;
                        // Scales the snapshot about finger 0: each edge keeps its distance from
                        // that finger, times the ratio, and follows the finger's new position.
                        // Example: a rect 0..400 with finger 0 at x 100, fingers spread from 100
                        // to 200 px apart (ratio 2), finger 0 still at 100, gives left -100 and
                        // right 700.
                        mBitmapRect.set(
                                (int) (newFingerX0 - (mOldFingerX0 - mOldBitmapRect.left) * zoomRatio),
                                (int) (newFingerY0 - (mOldFingerY0 - mOldBitmapRect.top) * zoomRatio),
                                (int) (newFingerX0 + (mOldBitmapRect.right - mOldFingerX0) * zoomRatio),
                                (int) (newFingerY0 + (mOldBitmapRect.bottom - mOldFingerY0) * zoomRatio)
                        );
                        // Anything smaller than the fitted size in either dimension snaps back to
                        // the fitted rectangle; zooming in has no upper bound.
                        if (mBitmapRect.width() < mInitialBitmapRect.width()
                                || mBitmapRect.height() < mInitialBitmapRect.height()) {
                            mBitmapRect.set(mInitialBitmapRect);
                        }
                        break;
                    }
                    case FINGER_ACTION_TRANSLATE: {
                        // Offsets are measured from the down position, so the image follows the
                        // finger one to one.
                        int offsetX = newFingerX0 - mOldFingerX0;
                        int offsetY = newFingerY0 - mOldFingerY0;
                        mBitmapRect.set(
                                mOldBitmapRect.left + offsetX,
                                mOldBitmapRect.top + offsetY,
                                mOldBitmapRect.right + offsetX,
                                mOldBitmapRect.bottom + offsetY
                        );
                        // Each edge is clamped so no gap opens inside the fitted rectangle, and
                        // the opposite edge moves by the same amount to keep the size. Example:
                        // fitted left 0, a pan giving 30..1030 becomes 0..1000. Each clamp calls
                        // stop, which lets a parent pager take over the swipe.
                        if (mBitmapRect.left > mInitialBitmapRect.left) {
                            mBitmapRect.right -= (mBitmapRect.left - mInitialBitmapRect.left);
                            mBitmapRect.left = mInitialBitmapRect.left;
                            stopAction();
                        }
                        if (mBitmapRect.right < mInitialBitmapRect.right) {
                            mBitmapRect.left -= (mBitmapRect.right - mInitialBitmapRect.right);
                            mBitmapRect.right = mInitialBitmapRect.right;
                            stopAction();
                        }
                        if (mBitmapRect.top > mInitialBitmapRect.top) {
                            mBitmapRect.bottom -= (mBitmapRect.top - mInitialBitmapRect.top);
                            mBitmapRect.top = mInitialBitmapRect.top;
                            stopAction();
                        }
                        if (mBitmapRect.bottom < mInitialBitmapRect.bottom) {
                            mBitmapRect.top -= (mBitmapRect.bottom - mInitialBitmapRect.bottom);
                            mBitmapRect.bottom = mInitialBitmapRect.bottom;
                            stopAction();
                        }
                        break;
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the child action; mFingerAction stays as it was until the next ACTION_DOWN
                // resets it.
                stopAction();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Without this reset, a move after one of two fingers lifts would still take the
                // zoom branch and call getX(1) on a single-pointer event.
                mFingerAction = FINGER_ACTION_NONE;
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private float calcDistance(int x0, int y0, int x1, int y1) {
        return (float) Math.sqrt((double) (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Every measure pass resets zoom and pan to the fitted rectangle. Without a bitmap the
        // fitted rectangle is kept as it was.
        if (mBitmap != null) {
            // Without a bitmap the stored fitted rectangle is left as it was.
            getPreferredBitmapRect(viewWidth, viewHeight, mInitialBitmapRect);
        }
        mBitmapRect.set(mInitialBitmapRect);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Fits the bitmap inside the view with its aspect ratio kept and centres it on the spare axis;
     * cross-multiplying compares the two ratios without division. Example: a 1000x500 bitmap in a
     * 1080x1920 view takes the else branch, giving width 1080, height 540 and top 690.
     */
    private void getPreferredBitmapRect(int viewWidth, int viewHeight, Rect dstRect) {
        int dstWidth, dstHeight;
        int dstLeft, dstTop;
        if (mBitmap.getHeight() * viewWidth > mBitmap.getWidth() * viewHeight) {
            dstWidth = mBitmap.getWidth() * viewHeight / mBitmap.getHeight();
            dstHeight = viewHeight;
            dstLeft = (viewWidth - dstWidth) / 2;
            dstTop = 0;
        } else {
            dstWidth = viewWidth;
            dstHeight = mBitmap.getHeight() * viewWidth / mBitmap.getWidth();
            dstLeft = 0;
            dstTop = (viewHeight - dstHeight) / 2;
        }
        dstRect.set(dstLeft, dstTop, dstLeft + dstWidth, dstTop + dstHeight);
    }

}
