/*
 * Checks a server for a newer app build. It builds a Retrofit client with full-body HTTP logging,
 * Gson conversion and an RxJava2 adapter, then fetches a fixed update path. One form hands back
 * the raw response Observable. The other parses the response as an AppUpdateItem, compares its
 * version code with the installed one, stores the result in shared preferences and delivers a
 * Boolean on the main thread.
 */
package cn.com.milania.magnitymx.http.update;

import android.support.annotation.Nullable;

import cn.com.milania.magnitymx.C;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;
import cn.com.milania.magnitymx.util.Utils;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class UpdateRequest {

    private IUpdateRequest mRequest;
    private Retrofit mRetrofit;

    /**
     * Chosen once in the constructor and read by init, so it stays fixed for the life of this
     * object.
     */
    private String mBaseUrl;

    public UpdateRequest(@Nullable String baseUrl) {
        // A null or empty argument falls back to the host stored in shared preferences, with a
        // built-in default when none is stored.
        if (baseUrl == null || baseUrl.equals("")) {
            mBaseUrl = SharedPreferencesUtils.getString(C.AppUpdate.HOST_SETTING, "https://updates.example/");
        } else {
            mBaseUrl = baseUrl;
        }

        init();
    }

    private void init() {

        //HTTP Logging Interceptor
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs headers and full bodies of each request and response, including the
        // update data.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        //Add the Interceptor to OkHttpClient
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.addInterceptor(loggingInterceptor);

        // baseUrl throws IllegalArgumentException if the string is not a valid HTTP URL or if its
        // path does not end in a slash.
        mRetrofit = new Retrofit.Builder().baseUrl(mBaseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClientBuilder.build())
            .build();

        mRequest = mRetrofit.create(IUpdateRequest.class);
    }

    /**
     * Returns the unscheduled Observable, so the caller picks the threads and reads the body. The
     * leading slash resolves against the host of the base URL and replaces any path the base URL
     * has.
     */
    public Observable<ResponseBody> checkForUpdate() {
        String url = "/APPs/mx";
        return mRequest.checkForUpdate(url);
    }

    /**
     * Network access and parsing run on the io scheduler, and the observer is called on the
     * Android main thread. The Observer is raw, so it receives the Boolean typed as Object.
     */
    public void checkForUpdate(Observer observer) {
        String url = "/APPs/mx";
        mRequest.checkForUpdate(url)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .flatMap(new Function<ResponseBody, ObservableSource<Boolean>>() {

                @Override
                public ObservableSource<Boolean> apply(ResponseBody responseBody) throws Exception {
                    if (responseBody != null) {
                        try {
                            // string() reads the whole body into memory, and a body can be
                            // consumed only once.
                            AppUpdateItem remoteUpdateItem =
                                new Gson().fromJson(responseBody.string(),
                                    AppUpdateItem.class);

                            int localVerCode = Utils.getVersionCode(
                                MagApp.getInstance().getApplicationContext());

                            // Strictly greater, so equal codes mean no update. Example: remote 12
                            // and local 11 give true; remote 11 and local 11 give false.
                            final boolean isHasNew = remoteUpdateItem.getVerCode()
                                > localVerCode;

                            // Every remote field and the flag are stored whether or not a newer
                            // version exists, so readers of these keys see the last server answer.
                            SharedPreferencesUtils.putInt("verCode", remoteUpdateItem.getVerCode());
                            SharedPreferencesUtils.putString("verName", remoteUpdateItem.getVerName());
                            SharedPreferencesUtils.putBoolean("forceUpgrade", remoteUpdateItem.isForceUpgrade());
                            SharedPreferencesUtils.putString("apkUrl", remoteUpdateItem.getApkUrl());
                            SharedPreferencesUtils.putString("description",remoteUpdateItem.getDescription());
                            SharedPreferencesUtils.putString("descriptionEn",remoteUpdateItem.getDescriptionEn());
                            SharedPreferencesUtils.putBoolean("mxHasNew",isHasNew);
                            SharedPreferencesUtils.commit();

                            // Emits the flag once and then completes, so the observer gets a
                            // single onNext.
                            return Observable.create(new ObservableOnSubscribe<Boolean>() {
                                @Override
                                public void subscribe(ObservableEmitter<Boolean> e)
                                    throws Exception {
                                    e.onNext(isHasNew);
                                    e.onComplete();
                                }
                            });
                        } catch (Exception e) {
                            // Any parse, I/O or preference exception reaches the observer as an
                            // error event instead of being thrown.
                            return Observable.error(e);
                        }
                    }

                    return null;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer);
    }
}
