/*
 * Contract between a download presenter and its view. The view asks for download and install, and
 * the presenter reports back through start, byte progress, finish and error.
 */
package cn.com.milania.magnitymx.update;

import cn.com.milania.magnitymx.base.IBasePresenter;
import cn.com.milania.magnitymx.base.IBaseView;

public interface IDownloadContract {
    interface IDownloadBasePresenter extends IBasePresenter {


        void download();

        void install();
    }

    interface IDownloadBaseView extends IBaseView<IDownloadBasePresenter> {

        void start();

        /**
         * Both values are byte counts: the bytes received so far and the total size.
         */
        void progress(long currentByte, long totalByte);

        void finish();

        void error();
    }
}
