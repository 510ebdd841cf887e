/*
 * View contract that is handed its presenter of type T.
 */
package cn.com.milania.magnitymx.base;

public interface IBaseView<T> {
    void setPresenter(T presenter);
}
