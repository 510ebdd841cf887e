package cn.com.milania.magnitymx.update;

import cn.com.milania.magnitymx.base.IBasePresenter;
import cn.com.milania.magnitymx.base.IBaseView;

public interface IUpdateContract {
    interface IUpdateBasePresenter extends IBasePresenter {


    }

    interface IUpdateBaseView extends IBaseView<IUpdateBasePresenter> {

        /**
         * 更新UI对象
         * @param version
         * @param size
         * @param updateLog
         */
        void initData(String version, String size, String updateLog);
    }
}
