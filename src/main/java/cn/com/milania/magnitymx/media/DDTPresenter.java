/*
 * Forwards every media operation from the view side to a DDTModel and returns its results
 * unchanged. The model exists only from start() to stop(), so any load, save or bitmap call
 * outside that span dereferences null and throws NullPointerException.
 */
package cn.com.milania.magnitymx.media;

import android.graphics.Bitmap;

import cn.com.milania.coresdk.types.MDT;

public class DDTPresenter implements IDDTContract.IPresenter {
    private IDDTContract.IView mView;

    private IDDTContract.IModel mModel;

    @Override
    public void start() {
        mModel = new DDTModel();
    }

    @Override
    public void stop() {
        mModel = null;
        mView = null;
    }

    @Override
    public void setView(IDDTContract.IView view) {
        // Links the two both ways: the view gets this presenter back, and stop() later drops the
        // view reference.
        mView = view;

        mView.setPresenter(this);
    }

    @Override
    public boolean loadBufferDDT(byte[] buf) {
        return mModel.loadBufferDDT(buf);
    }

    @Override
    public boolean loadDDT(String ddt) {
        return mModel.loadDDT(ddt);
    }

    @Override
    public void unloadDDT() {
        mModel.unloadDDT();
    }

    @Override
    public boolean loadMDT(String mediaPathName, MDT meta) {
        return mModel.loadMDT(mediaPathName, meta);
    }

    @Override
    public boolean saveMDT(MDT meta, String filePath) {
        return mModel.saveMDT(meta,filePath);
    }

    @Override
    public Bitmap getBitmap() {
        return mModel.getBitmap();
    }
}
