/*
 * Reads the stored rotation when constructed and hands it to the view, and writes a new rotation
 * on save; both steps use the "rotate" key.
 */
package cn.com.milania.magnitymx.settings.camera;

import android.util.Log;

import cn.com.milania.magnitymx.util.SharedPreferencesUtils;

public class CameraPresenter implements ICameraContract.ICameraBasePresenter {
    public static final String TAG = "CameraPresenter";

    private ICameraContract.ICameraBaseView mView;


    public CameraPresenter(ICameraContract.ICameraBaseView view) {
        mView = view;
        view.setPresenter(this);

        // 4 comes back when nothing is stored yet, and the view reduces it to 0 with modulo 4.
        int currentRotate = SharedPreferencesUtils.getInt("rotate", 4); //初始化值为4，便于识别是否有SharedPref

        // init data
        mView.initData(currentRotate);
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void save(int rotate) {
        Log.d("MainActivityCx", "rotate save");
        SharedPreferencesUtils.putIntWithCommit("rotate", rotate);
    }
}
