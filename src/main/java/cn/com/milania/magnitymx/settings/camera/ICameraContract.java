/*
 * Couples a view that is shown an integer rotation and can close itself with a presenter that
 * saves a chosen rotation.
 */
package cn.com.milania.magnitymx.settings.camera;

import cn.com.milania.magnitymx.base.IBasePresenter;
import cn.com.milania.magnitymx.base.IBaseView;

public interface ICameraContract {
    interface ICameraBaseView extends IBaseView<ICameraBasePresenter> {

        void initData(int rotate);

        void exit();
    }

    interface ICameraBasePresenter extends IBasePresenter {

        void save(int rotate);

    }
}
