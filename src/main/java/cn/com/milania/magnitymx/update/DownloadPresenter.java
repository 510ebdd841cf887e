/*
 * Drives one file download on behalf of a download view. The constructor registers itself with the
 * view, then builds two callbacks. A listener forwards start and byte progress to the view, and an
 * RxJava observer turns an error into view.error() and completion into view.finish(). download()
 * reports start, then either reports finish at once when the file is already in the storage folder
 * or starts a DownloadRequest. install() passes the file name to Utils.installApk.
 */
package cn.com.milania.magnitymx.update;

import android.util.Log;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.http.download.DownloadRequest;
import cn.com.milania.magnitymx.http.download.FileDownloadListener;
import cn.com.milania.magnitymx.update.IDownloadContract.IDownloadBasePresenter;
import cn.com.milania.magnitymx.update.IDownloadContract.IDownloadBaseView;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.Utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;

public class DownloadPresenter implements IDownloadBasePresenter {

    private final String TAG = "DownloadPresenter";
    private String mFileName;
    private String mUrl;
    private IDownloadBaseView mView;
    private FileDownloadListener mListener;
    private Observer mObserver;

    public DownloadPresenter(IDownloadBaseView view, String fileName, String url) {
        mFileName = fileName;
        mUrl = url;
        mView = view;
        // setPresenter runs before the callbacks below are built, so the view must not call
        // download() from inside it.
        mView.setPresenter(this);
        mObserver = new Observer() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {

            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "onError");
                mView.error();
            }

            @Override
            public void onComplete() {
                mView.finish();
            }
        };
        mListener = new FileDownloadListener() {
            @Override
            public void onStart() {
                mView.start();
            }

            @Override
            public void onProgress(long current, long total) {
                mView.progress(current, total);
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFail(String errorInfo) {

            }
        };
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void download() {
        // Calls the listener directly, so the view shows its starting state even when the file
        // turns out to exist already.
        mListener.onStart();
        File path = FileUtils.getOthersStoragePath(MagApp.getInstance());
        File file = new File(path, mFileName);
        // Only the file's existence is checked; its size and content are not.
        if (file.exists()) {
            mView.finish();//文件已存在时，断言为下载完成
        } else {
            DownloadRequest request = new DownloadRequest("", mListener);
            // Progress reaches the view through mListener; the final error or completion arrives
            // through mObserver.
            request.download(mUrl, mFileName, path, mObserver);//下载
        }
    }

    @Override
    public void install() {
        Utils.installApk(MagApp.getInstance().getApplicationContext(), mFileName);
    }

}
