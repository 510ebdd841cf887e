/*
 * A custom View holding one boolean. setState and a click both change it and redraw, but only a
 * click calls the SlideListener, choosing open or close from the new value. onMeasure asks for 48
 * by 28 dp, and onDraw derives the track and thumb from the current size and padding on every
 * frame.
 */
package cn.com.milania.magnitymx.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn in code: a rounded track, green when on and grey when off, with a white
 * thumb at the right (on) or left (off) end. A click toggles it and tells the listener.
 */
public class SlideSwitch extends View {
    private static final int COLOR_ON = 0xFF43A047;
    private static final int COLOR_OFF = 0xFF9E9E9E;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();
    private boolean mOn = false;
    private SlideListener mListener;

    public interface SlideListener {
        void open();

        void close();
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /**
     * Sets the state without telling the listener.
     */
    public void setState(boolean on) {
        mOn = on;
        invalidate();
    }

    public void setSlideListener(SlideListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        mOn = !mOn;
        invalidate();
        if (mListener != null) {
            if (mOn) {
                mListener.open();
            } else {
                mListener.close();
            }
        }
        // super.performClick still runs any OnClickListener and sends the accessibility click
        // event, and its result is passed on.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps 48x28 dp when the spec is UNSPECIFIED, caps it under AT_MOST and takes
        // the given size under EXACTLY; at density 2 the request is 96x56 px.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mTrack.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // Half the track height makes both ends fully round. The thumb's centre sits one radius in
        // from an end so it fills that round end, and its radius of 0.8 of that leaves a coloured
        // rim around it.
        float radius = mTrack.height() / 2;
        mPaint.setColor(mOn ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);

        float cx = mOn ? mTrack.right - radius : mTrack.left + radius;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, mTrack.centerY(), radius * 0.8f, mPaint);
    }
}
