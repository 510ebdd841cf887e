/*
 * Couples a view that is shown a locale string and can close itself with a presenter that saves a
 * chosen locale code.
 */
package cn.com.milania.magnitymx.settings.language;

import cn.com.milania.magnitymx.base.IBasePresenter;
import cn.com.milania.magnitymx.base.IBaseView;

public interface ILanguageContract {
    interface ILanguageBaseView extends IBaseView<ILanguageBasePresenter> {

        void initData(String locale);

        void exit();

    }

    interface ILanguageBasePresenter extends IBasePresenter {

        void save(String code);

    }
}
