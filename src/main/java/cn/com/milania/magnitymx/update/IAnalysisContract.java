/*
 * Pairs an analysis view with its presenter type; neither adds anything to the base interfaces, so
 * the view only needs setPresenter.
 */
package cn.com.milania.magnitymx.update;

import cn.com.milania.magnitymx.base.IBasePresenter;
import cn.com.milania.magnitymx.base.IBaseView;

public interface IAnalysisContract {
    interface IAnalysisBasePresenter extends IBasePresenter {


    }

    interface IAnalysisBaseView extends IBaseView<IAnalysisBasePresenter> {


    }
}
