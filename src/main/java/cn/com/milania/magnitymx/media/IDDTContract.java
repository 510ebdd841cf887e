/*
 * Ties the DDT view, presenter and model together. The presenter offers the same load, unload, MDT
 * and bitmap operations as the model plus setView, and the view is typed on this presenter through
 * IBaseView.
 */
package cn.com.milania.magnitymx.media;

import android.graphics.Bitmap;

import cn.com.milania.coresdk.types.MDT;
import cn.com.milania.magnitymx.base.IBasePresenter;
import cn.com.milania.magnitymx.base.IBaseView;

public interface IDDTContract {
    interface IPresenter extends IBasePresenter{
        void setView(IView view);

        boolean loadBufferDDT(byte[] buf);
        boolean loadDDT(String ddt);
        void unloadDDT();
        boolean loadMDT(String mediaPathName, MDT meta);
        boolean saveMDT(MDT meta, String filePath);

        Bitmap getBitmap();
    }

    interface IView extends IBaseView<IPresenter> {

    }

    /**
     * Implemented by DDTModel, which DDTPresenter calls one method per call.
     */
    interface IModel {

        boolean loadBufferDDT(byte[] buf);
        boolean loadDDT(String ddt);
        void unloadDDT();
        boolean loadMDT(String mediaPathName, MDT meta);
        boolean saveMDT(MDT meta, String filePath);

        Bitmap getBitmap();
    }
}
