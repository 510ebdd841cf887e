/*
 * Contract for an update screen. The presenter adds nothing to the base interface, and the view
 * receives a version name, a package URL and a description through initData.
 */
package cn.com.milania.magnitymx.update;

import cn.com.milania.magnitymx.base.IBasePresenter;
import cn.com.milania.magnitymx.base.IBaseView;

public interface IUpdateContract {
    interface IUpdateBasePresenter extends IBasePresenter {


    }

    interface IUpdateBaseView extends IBaseView<IUpdateBasePresenter> {

        /**
         * 更新UI对象
         * @param versionName
         * @param apkUrl
         * @param description
         */
        void initData(String versionName, String apkUrl, String description);
    }
}
