/*
 * Holds one region of interest (a point, rectangle or line) that is drawn as a begin point and an
 * end point, along with the temperature statistics and alarm limits reported for it. Drawing calls
 * setBeginPoint, then setEndPoint one or more times, and each call re-runs the MIN_LIMIT size
 * check; setFinished then marks the shape done. translate moves both corners together. isPointIn
 * does hit-testing, with a tolerance for points and lines. A single lock shared by every instance
 * is reached through the static lock and unlock methods.
 */
package cn.com.milania.magnitymx.live;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RoiInfo {
    public static final int TYPE_POINT = 0;
    public static final int TYPE_RECT = 1;
    public static final int TYPE_LINE = 2;
    public static final int TYPE_NONE = -1;
    /**
     * Threshold in pixels: each side of a rectangle and the length of a line must exceed it, and
     * it is also the hit tolerance for points and lines.
     */
    public static final int MIN_LIMIT = 16;

    private int type_;
    private int x0_;
    private int y0_;
    private int x1_;
    private int y1_;
    private String name_;
    private boolean isFinished_;
    private boolean isBigEnouth_;
    private boolean isTempValid_;
    private int maxTemp_;
    private int minTemp_;
    private int maxTempPos_;
    private int minTempPos_;
    private int lowerAlarmTemp;
    private int higherAlarmTemp;
    private int aveTemp_;

    /**
     * Static, so one lock guards every instance. Callers must pair lock with unlock, since
     * ReentrantLock.unlock throws when the calling thread does not hold it.
     */
    private static volatile Lock lock = new ReentrantLock();

    public RoiInfo(int type) {
        type_ = type;
        isFinished_ = false;
        isBigEnouth_ = false;
        isTempValid_ = false;
    }

    public void setBeginPoint(int x0, int y0) {
        x0_ = x0;
        y0_ = y0;
        // A new begin point restarts the shape, so both flags are cleared until setEndPoint and
        // setFinished set them again.
        isBigEnouth_ = false;
        isFinished_ = false;
    }

    public void translate(int dx, int dy) {
        x0_ += dx;
        y0_ += dy;
        x1_ += dx;
        y1_ += dy;
    }

    public void setEndPoint(int x1, int y1) {
        x1_ = x1;
        y1_ = y1;

        // A point collapses both corners onto the latest position and always counts as big enough.
        // Any other type value, such as TYPE_NONE, leaves the flag as it was.
        if (type_ == TYPE_POINT) {
            x0_ = x1;
            y0_ = y1;
            isBigEnouth_ = true;
        } else if (type_ == TYPE_RECT) {
            // Both sides must exceed 16: a drag of 17 by 20 passes, while 16 by 200 fails.
            isBigEnouth_ = !(Math.abs(x1_ - x0_) <= MIN_LIMIT || Math.abs(y1_ - y0_) <= MIN_LIMIT);
        } else if (type_ == TYPE_LINE) {
            // Squared length is compared with 2 * 16^2 = 512, so no square root is needed: a drag
            // of (16, 16) gives 512 and fails, while (17, 16) gives 545 and passes.
            double length = (Math.pow(x1_ - x0_, 2) + Math.pow(y1_ - y0_, 2));
            isBigEnouth_ = length > Math.pow(MIN_LIMIT, 2) * 2;
        }
    }

    public void setTempInfo(int minTemp, int maxTemp, int aveTemp, int minPos, int maxPos) {
        maxTemp_ = maxTemp;
        minTemp_ = minTemp;
        aveTemp_ = aveTemp;
        maxTempPos_ = maxPos;
        minTempPos_ = minPos;
        isTempValid_ = true;
    }

    public void setAlarmTempInfo(int lowerAlarmTemp, int higherAlarmTemp) {
        this.lowerAlarmTemp = lowerAlarmTemp;
        this.higherAlarmTemp = higherAlarmTemp;
    }

    public boolean isPointIn(int x, int y) {
        int tolerance = 0;

        if (type_ == TYPE_POINT || type_ == TYPE_LINE) {
            tolerance = MIN_LIMIT;
        }

        boolean isIn;

        if (type_ == TYPE_LINE) {
            // Squared distance from (x, y) to the full line through both ends: the squared
            // distance to the end point minus the squared projection onto the line's direction. A
            // zero-length line makes this 0/0, which is NaN, so no point hits it.
            double distance = (Math.pow(x - x1_, 2) + Math.pow(y - y1_, 2) -
                    Math.pow((x1_ - x0_) * (x1_ - x) + (y1_ - y0_) * (y1_ - y), 2) /
                            (Math.pow(x0_ - x1_, 2) + Math.pow(y0_ - y1_, 2)));

            isIn = distance < Math.pow(tolerance, 2);
        } else {
            // Bounds are strict, so with zero tolerance a rectangle's edge pixels miss. A point at
            // (100, 100) accepts x from 85 to 115.
            isIn = x < Math.max(x0_, x1_) + tolerance && x > Math.min(x0_, x1_) - tolerance &&
                    y < Math.max(y0_, y1_) + tolerance && y > Math.min(y0_, y1_) - tolerance;
        }

        return isIn;
    }

    public void setFinished() {
        isFinished_ = true;
    }

    public int getBeginPointX() {
        // Points and rectangles report the smaller coordinate as the begin and the larger as the
        // end, whatever the drag direction; lines keep the order they were drawn in.
        return type_ == TYPE_LINE ? x0_ : (x0_ > x1_ ? x1_ : x0_);
    }

    public int getBeginPointY() {
        return type_ == TYPE_LINE ? y0_ : (y0_ > y1_ ? y1_ : y0_);
    }

    public int getEndPointX() {
        return type_ == TYPE_LINE ? x1_ : (x0_ > x1_ ? x0_ : x1_);
    }

    public int getEndPointY() {
        return type_ == TYPE_LINE ? y1_ : (y0_ > y1_ ? y0_ : y1_);
    }

    public int getType() {
        return type_;
    }

    public void setType(int type) {
        type_ = type;
    }

    public int getMaxTemp() {
        return maxTemp_;
    }

    public int getMinTemp() {
        return minTemp_;
    }

    public int getAveTemp() {
        return aveTemp_;
    }

    public int getLowerAlarmTemp() {
        return lowerAlarmTemp;
    }

    public int getHigherAlarmTemp() {
        return higherAlarmTemp;
    }

    public int getMaxPos() {
        return maxTempPos_;
    }

    public int getMinPos() {
        return minTempPos_;
    }

    public String getName() {
        return name_;
    }

    public void setName(String name) {
        name_ = name;
    }

    public boolean isFinished() {
        return isFinished_;
    }

    public boolean isBigEnouth() {
        return isBigEnouth_;
    }

    public boolean isTempValid() {
        return isTempValid_;
    }

    public static void lock() {
        lock.lock();
    }

    public static void unlock() {
        lock.unlock();
    }
}
