/*
 * Downloads a file by url with Retrofit and RxJava and saves it under a chosen folder and name.
 * The constructor picks the base url and builds the client once; download then streams the body to
 * disk through save, which reports progress through the listener on the main thread. The file
 * itself, or the error, reaches the caller's Observer on the main thread.
 */
package cn.com.milania.magnitymx.http.download;

import android.support.annotation.Nullable;

import cn.com.milania.magnitymx.C;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadRequest {

    private IDownloadRequest mRequest;
    private Retrofit mRetrofit;

    private String mBaseUrl;
    private FileDownloadListener mListener;

    /**
     * A null or empty baseUrl falls back to the default update host. An absolute url given to
     * download overrides it.
     */
    public DownloadRequest(@Nullable String baseUrl, FileDownloadListener listener) {
        // An empty string counts as no base url, just as null does.
        if (baseUrl == null || baseUrl.equals("")) {
            mBaseUrl = C.AppUpdate.BASE_URL;
        } else {
            mBaseUrl = baseUrl;
        }
        mListener = listener;

        // The client is built once per instance, so the base url cannot change afterwards.
        init();
    }

    private void init() {

        //HTTP Logging Interceptor
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // HEADERS only: BODY level would read the whole file into memory before it is streamed.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);

        //Add the Interceptor to OkHttpClient
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.addInterceptor(loggingInterceptor);

        // Retrofit rejects a base url whose path does not end in '/', so such a value fails here,
        // in the constructor.
        mRetrofit = new Retrofit.Builder().baseUrl(mBaseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClientBuilder.build())
            .build();

        mRequest = mRetrofit.create(IDownloadRequest.class);
    }

    /**
     * Streams url into dir/fileName on the io scheduler. The bytes go to a ".tmp" file that is
     * renamed only when complete, so dir/fileName exists only as a whole download. Progress and
     * the result (onNext with the file, then onComplete, or onError) arrive on the main thread.
     */
    public void download(String url, final String fileName, final File dir, Observer observer) {
        // The request and the write both run on the io scheduler, so the main thread never blocks
        // on the network or the disk.
        mRequest.download(url)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map(body -> save(body, new File(dir, fileName)))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer);
    }

    private File save(ResponseBody body, File file) throws IOException {
        // The partial data goes to the target path with ".tmp" added, in the same folder, so the
        // later rename stays inside one folder.
        File tmp = new File(file.getPath() + ".tmp");
        // OkHttp gives -1 when the length is unknown; total > 0 then turns off the percentage
        // reports.
        long total = body.contentLength();
        long count = 0;
        long percent = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                count += len;
                // Report once per whole percent, below 100: the full count is reported only
                // after the rename, since the view installs on 100%.
                if (total > 0 && count * 100 / total > percent && count < total) {
                    percent = count * 100 / total;
                    progress(count, total);
                }
            }
        } catch (IOException e) {
            // The partial file is removed before the error is rethrown, and the error then reaches
            // the Observer's onError.
            tmp.delete();
            throw e;
        }
        // When the rename fails, the whole download is discarded and reported as an IOException.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("rename failed: " + file);
        }
        // With an unknown length, count is sent as the total too, so the final report still reads
        // 100%.
        progress(count, total > 0 ? total : count);
        return file;
    }

    private void progress(final long count, final long total) {
        // The listener is always called on the main thread, whichever thread save runs on.
        AndroidSchedulers.mainThread().scheduleDirect(() -> mListener.onProgress(count, total));
    }
}
