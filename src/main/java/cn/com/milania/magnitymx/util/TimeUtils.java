/*
 * Blocks the calling thread for the given number of milliseconds.
 */
package cn.com.milania.magnitymx.util;

public final class TimeUtils {

    /**
     * 在调用线程上等待
     *
     * @param ms 毫秒
     */
    public static void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see the interruption after the
            // sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
