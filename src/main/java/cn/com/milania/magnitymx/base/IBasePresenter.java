/*
 * Presenter contract with start and stop calls.
 */
package cn.com.milania.magnitymx.base;

public interface IBasePresenter {
    void start();
    void stop();
}
