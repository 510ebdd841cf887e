/*
 * Declares two no-argument hooks, stop and start.
 */
package cn.com.milania.magnitymx.media;

public interface OnChildActionListener {
    public void stop();
    public void start();
}
