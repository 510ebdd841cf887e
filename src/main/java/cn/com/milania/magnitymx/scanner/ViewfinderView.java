/*
 * Draws the scan overlay over the preview: it darkens everything outside the framing rectangle,
 * outlines it in green, and marks candidate points as yellow dots. The decoder thread adds points
 * through addPossibleResultPoint; onDraw takes them on the UI thread and maps them from preview
 * coordinates onto the screen through the camera manager's rectangles and rotation.
 */
package cn.com.milania.magnitymx.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview: dims everything outside the scan window, frames the window and
 * marks the points the decoder reports as possible parts of a code.
 */
public class ViewfinderView extends View {

    /**
     * Only the latest 20 points are kept between two draws.
     */
    private static final int MAX_RESULT_POINTS = 20;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager mCameraManager;
    /**
     * The decoder thread and the UI thread share this list, so each use of it locks the list
     * itself.
     */
    private final List<ResultPoint> mPossibleResultPoints = new ArrayList<>();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        mCameraManager = cameraManager;
    }

    /**
     * Called on the decoder thread; the point is in the coordinates of the decoded window.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (mPossibleResultPoints) {
            mPossibleResultPoints.add(point);
            if (mPossibleResultPoints.size() > MAX_RESULT_POINTS) {
                // The oldest point is dropped to stay within the cap.
                mPossibleResultPoints.remove(0);
            }
        }
        // postInvalidate is used because this runs off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a camera manager is set and it has a framing rectangle.
        if (mCameraManager == null) {
            return;
        }
        Rect frame = mCameraManager.getFramingRect();
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x60000000);
        // The top band, the sides of the window and the bottom band together cover everything
        // outside the window exactly once.
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, width, height, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4f);
        mPaint.setColor(Color.GREEN);
        // The stroke is centred on the window's edge, so it reaches 2 px into the window and 2 px
        // out of it.
        canvas.drawRect(frame, mPaint);

        Rect preview = mCameraManager.getFramingRectInPreview();
        if (preview == null || preview.width() <= 0 || preview.height() <= 0) {
            return;
        }
        List<ResultPoint> points;
        synchronized (mPossibleResultPoints) {
            // The points are copied and cleared under the lock, so each point is drawn once, and
            // drawing happens outside the lock.
            points = new ArrayList<>(mPossibleResultPoints);
            mPossibleResultPoints.clear();
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.YELLOW);
        // Maps the preview-window point back onto the screen window the way
        // CameraManager.getFramingRectInPreview maps the window for each preview rotation.
        float sx = frame.width() / (float) preview.width();
        float sy = frame.height() / (float) preview.height();
        // At 90 and 270 degrees the preview axes are swapped, so screen width scales with preview
        // height. Example: a 600x400 window at rotation 90 with a 200x300 preview gives tx = 2 and
        // ty = 2, and the point (50, 30) lands at right - 60, top + 100.
        float tx = frame.width() / (float) preview.height();
        float ty = frame.height() / (float) preview.width();
        int rotation = mCameraManager.getPreviewRotation();
        for (ResultPoint p : points) {
            float x;
            float y;
            if (rotation == 0) {
                x = frame.left + p.getX() * sx;
                y = frame.top + p.getY() * sy;
            } else if (rotation == 90) {
                x = frame.right - p.getY() * tx;
                y = frame.top + p.getX() * ty;
            } else if (rotation == 180) {
                x = frame.left + p.getX() * sx;
                y = frame.bottom - p.getY() * sy;
            } else {
                x = frame.left + p.getY() * tx;
                y = frame.bottom - p.getX() * ty;
            }
            canvas.drawCircle(x, y, 6f, mPaint);
        }
    }
}
