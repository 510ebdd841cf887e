/*
 * Rectangle stored by inclusive corners; only package code can construct it, while anyone can read
 * the edges.
 */
package cn.com.milania.sdk.types;

public class JRect {

    /**
     * Empty rectangle: right is left minus one, so width comes out zero.
     */
    JRect() {
        x1 = 0;
        y1 = 0;
        x2 = -1;
        y2 = -1;
    }

    JRect(int x, int y, int w, int h) {
        x1 = x;
        y1 = y;
        // Stores the last covered column: x=10, w=4 gives right 13; w=0 gives 9.
        x2 = x + w - 1;
        y2 = y + h - 1;
    }

    public int left() {
        return x1;
    }

    public int top() {
        return y1;
    }

    public int right() {
        return x2;
    }

    public int bottom() {
        return y2;
    }

    private int x1, y1, x2, y2;
}
