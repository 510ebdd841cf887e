package cn.com.milania.magnitymx.live;

/**
 * Extreme temperatures of a frame and where they occur.
 */
public class CachedValue implements Cloneable  {
    public int mMaxTemp;
    /**
     * max temperature position
     */
    public int mMaxPos;

    /**
     * min temperature
     */
    public int mMinTemp;

    /**
     * min temperature position
     */
    public int mMinPos;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // All fields are ints, so the shallow copy from super.clone is a full copy.
        return super.clone();
    }
}
