/*
 * Pairs the login presenter and view: the view forwards typed input and the remember choice, while
 * the presenter preloads stored credentials into it and reports each login outcome as an int code.
 */
package cn.com.milania.magnitymx.login;

import cn.com.milania.magnitymx.base.IBasePresenter;
import cn.com.milania.magnitymx.base.IBaseView;

public interface ILoginContract {
    interface ILoginPresenter extends IBasePresenter {
        void login(String userName, String userPwd, String serverAddr, int serverPort);
        void remember(boolean isRemember);
        void saveData();

    }

    interface ILoginView extends IBaseView<ILoginPresenter> {
        void initData(String userName, String userPwd, String serverAddr, int serverPort, boolean isRemember);
        void onResponse(int response);
    }
}
