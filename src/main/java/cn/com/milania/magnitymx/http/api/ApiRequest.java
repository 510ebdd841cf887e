/*
 * Wraps the server's account, device, task-file and upload endpoints behind one Retrofit client
 * built over OkHttp. The constructor settles the base URL and builds the client once, with request
 * logging and two cookie interceptors, and then creates the IApiRequest proxy that every method
 * here calls through. Most methods first read the CSRF token and user id from the shared
 * LocalConfig returned by MagApp.getLocalConfig(), and send nothing when either is missing.
 * Callback methods enqueue a Call and pass the body or the throwable to an ApiCallback. Rx methods
 * return an Observable, or one that completes at once. Cookies go round through LocalConfig:
 * responses store their Set-Cookie values there, and later requests send them back.
 */
package cn.com.milania.magnitymx.http.api;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.data.LocalConfig;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 本类封装了与服务器通信的API。
 */
public class ApiRequest {

    private static final String TAG = "ApiRequest";

    // 默认的服务器地址
    public final static String DEFAULT_BASE_URL = "https://cloudapi.vendor.example";

    // 服务器返回的通用状态码
    public final static int GENERAL_INVALID_DATA = 400000;

    // 服务器返回数据操作状态
    public final static int USER_LOGIN_SUCCESS = 200104;
    public final static int USER_LOGIN_FAILED = 400104;
    public final static int GENERAL_GET_SUCCESS = 200002;

    /**
     * After the constructor this is never null or empty, and Retrofit resolves every relative path
     * in IApiRequest against it.
     */
    private String mBaseUrl;

    private Retrofit mRetrofit;
    /**
     * Retrofit-generated implementation of IApiRequest; every network call in this class goes
     * through it.
     */
    private IApiRequest mRequest;

    /**
     * A null or empty baseUrl falls back to DEFAULT_BASE_URL, so new ApiRequest(null) and new
     * ApiRequest("") both target the default server.
     */
    public ApiRequest(String baseUrl) {
        if (baseUrl == null || baseUrl.equals("")) {
            mBaseUrl = DEFAULT_BASE_URL;
        }
        else {
            mBaseUrl = baseUrl;
        }
        if (mRetrofit == null) { init(); }
    }

    /**
     * Application interceptors run in the order they are added. Logging sees each request before
     * the Cookie header is attached, and on the way back ReceivedCookieInterceptor sees the
     * response first.
     */
    private void init(){
        // 使用http log interceptor，只记录请求行和状态，不记录头和正文（含密码、token、cookie）
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);

        // Both cookie interceptors share LocalConfig's cookie set: one copies it into each
        // outgoing request, and the other replaces it from each response's Set-Cookie headers.
        httpClient.addInterceptor(new AddCookieInterceptor());
        httpClient.addInterceptor(new ReceivedCookieInterceptor());

        // Gson maps JSON to the request and response classes by field name. The RxJava2 adapter
        // lets IApiRequest methods return Observable as well as Call.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(mBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient.build())
                .build();
        mRequest = mRetrofit.create(IApiRequest.class);
    }

    /**
     * Sends the credentials and location without any token check, because login is what produces
     * the session. Every HTTP status, error statuses included, reaches success; only transport or
     * conversion failures reach fail.
     */
    public void userLogin(String name, String pass,
                          String latitude, String longitude, String altitude, String location,
                          final ApiCallback callback){
        // 构造请求
        LoginRequest loginRequest = new LoginRequest(name, pass,
                latitude, longitude, altitude, location);
        Call<LoginResponse> loginResponseCall = mRequest.userLogin(loginRequest);
        // 设置回调
        loginResponseCall.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginResponse body = response.body();
                // 注意在这里获取state等数值存在空指针问题
                callback.success(body);
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                callback.fail(t);
            }
        });

    }

    /**
     * Nothing is sent until the returned Observable is subscribed, and each new subscription sends
     * another login request.
     */
    public Observable<LoginResponse> userLoginRx(String name, String pass,
                          String latitude, String longitude, String altitude, String location){
        // 构造请求
        LoginRequest loginRequest = new LoginRequest(name, pass,
                latitude, longitude, altitude, location);
        return mRequest.userLoginRx(loginRequest);
    }

    /**
     * Sends the stored token in the X-CSRFToken header. With a null or empty token the method
     * returns without touching the callback, so the caller receives neither success nor fail.
     */
    public void userLogout(String latitude, String longitude, String altitude, String location,
                          final ApiCallback callback){
        LogoutRequest logoutRequest = new LogoutRequest(latitude, longitude, altitude, location);
        // 先获取全局配置信息
        LocalConfig config = MagApp.getLocalConfig();
        String token = config.getmCsrfToken();
        // 没有token时不发请求
        if (token != null && !token.equals("")) {
            Call<CommonResponse> logoutResponseCall = mRequest.userLogout(token, logoutRequest);
            // 设置回调
            logoutResponseCall.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    CommonResponse body = response.body();
                    // 注意在这里获取state等数值存在空指针问题
                    callback.success(body);
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    callback.fail(t);
                }
            });
        }

    }

    public void userFileUpload(File file, String task_id, String parent_path, String name,
                           final ApiCallback callback){
        // 先获取全局配置信息
        LocalConfig config = MagApp.getLocalConfig();
        String token = config.getmCsrfToken();
        int userId = config.getUserInfo().getUserId();
        // 未登录时不发请求
        if (token != null && !token.equals("") && userId != 0) {
            MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain");
            MediaType MEDIA_TYPE_BINARY = MediaType.parse("application/octet-stream");

            // The file is read from disk when OkHttp writes the request body, not here.
            RequestBody fileBody = RequestBody.create(MEDIA_TYPE_BINARY, file);
            // Part.create adds no Content-Disposition name to the file part; the three text parts
            // take their names from the @Part annotations in IApiRequest.
            MultipartBody.Part filePart =  MultipartBody.Part.create(fileBody);

            RequestBody taskIdBody =
                    RequestBody.create(MEDIA_TYPE_PLAIN, task_id);
            RequestBody parentPathBody =
                    RequestBody.create(MEDIA_TYPE_PLAIN, parent_path);
            RequestBody nameBody =
                    RequestBody.create(MEDIA_TYPE_PLAIN, name);

            // The literal "upload" goes out as the method query parameter, for example POST
            // v1/file/users/42?method=upload for user 42.
            Call<UploadFileResponse> uploadFileResponseCall = mRequest
                    .userFileUpload(token, userId, "upload", filePart,
                            taskIdBody, parentPathBody, nameBody);
            // 设置回调
            uploadFileResponseCall.enqueue(new Callback<UploadFileResponse>() {
                @Override
                public void onResponse(Call<UploadFileResponse> call, Response<UploadFileResponse> response) {
                    UploadFileResponse body = response.body();
                    // 注意在这里获取state等数值存在空指针问题
                    callback.success(body);
                }

                @Override
                public void onFailure(Call<UploadFileResponse> call, Throwable t) {
                    callback.fail(t);
                }
            });
        }

    }

    /**
     * The login check uses the stored user's id, while the request path uses the userId argument.
     */
    public void userDevicesGet(int userId, final ApiCallback apiCallback){
        LocalConfig config = MagApp.getLocalConfig();
        int selfId = config.getUserInfo().getUserId();
        String token = config.getmCsrfToken();
        // 未登录时不发请求
        if (token != null && !token.equals("") && selfId != 0) {
            Call<GetUserDevicesResponse> getUserDevicesResponseCall =
                    mRequest.userDevicesGet(token, userId);
            // 设置回调
            getUserDevicesResponseCall.enqueue(new Callback<GetUserDevicesResponse>() {
                @Override
                public void onResponse(Call<GetUserDevicesResponse> call, Response<GetUserDevicesResponse> response) {
                    GetUserDevicesResponse body = response.body();
                    // 注意在这里获取state等数值存在空指针问题
                    apiCallback.success(body);
                }

                @Override
                public void onFailure(Call<GetUserDevicesResponse> call, Throwable t) {
                    apiCallback.fail(t);
                }
            });
        }

    }

    /**
     * This guard tests the userId argument, not the stored id. With no token or a zero id,
     * subscribers get onComplete with no item and no error.
     */
    public Observable<GetUserDevicesResponse> userDevicesGetRx(int userId){
        LocalConfig config = MagApp.getLocalConfig();
        String token = config.getmCsrfToken();
        // 未登录时返回一个直接结束的Observable
        if (token == null || token.equals("") || userId == 0) {
            return Observable.create(e -> {
                e.onComplete();
            });
        }
        return mRequest.userDevicesGetRx(token, userId);
    }


    /**
     * The path uses the stored user id, so this lists the signed-in user's own task files.
     */
    public void userTaskListGet(final ApiCallback apiCallback){
        LocalConfig config = MagApp.getLocalConfig();
        int userId = config.getUserInfo().getUserId();
        String token = config.getmCsrfToken();
        // 未登录时不发请求
        if (token != null && !token.equals("") && userId != 0) {
            Call<GetUserTaskListResponse> getUserTaskListResponseCall =
                    mRequest.userTaskListGet(token, userId);
            // 设置回调
            getUserTaskListResponseCall.enqueue(new Callback<GetUserTaskListResponse>() {
                @Override
                public void onResponse(Call<GetUserTaskListResponse> call, Response<GetUserTaskListResponse> response) {
                    GetUserTaskListResponse body = response.body();
                    // 注意在这里获取state等数值存在空指针问题
                    apiCallback.success(body);
                }

                @Override
                public void onFailure(Call<GetUserTaskListResponse> call, Throwable t) {
                    apiCallback.fail(t);
                }
            });
        }
    }

    public Observable<GetUserTaskListResponse> userTaskListGetRx(){
        LocalConfig config = MagApp.getLocalConfig();
        int userId = config.getUserInfo().getUserId();
        String token = config.getmCsrfToken();
        // 未登录时返回一个直接结束的Observable
        if (token == null || token.equals("") || userId == 0) {
            // A source that only calls onComplete acts like Observable.empty(): onNext and onError
            // are never called.
            return Observable.create(e -> {
                e.onComplete();
            });
        }
        return mRequest.userTaskListGetRx(token, userId);
    }

    /**
     * fileId fills the taskId path segment. The ResponseBody comes back unparsed, so the
     * subscriber must read it and close it to release the connection.
     */
    public Observable<ResponseBody> userTaskDownloadRx(int fileId) {
        LocalConfig config = MagApp.getLocalConfig();
        int userId = config.getUserInfo().getUserId();
        String token = config.getmCsrfToken();
        // 未登录时返回一个直接结束的Observable
        if (token == null || token.equals("") || userId == 0) {
            return Observable.create(e -> {
                e.onComplete();
            });
        }
        return mRequest.userTaskDownloadRx(token, fileId);
    }

    /**
     * success receives the base CommonResponse type, so receivers cast it to the concrete
     * response, such as GetUserDevicesResponse, to reach its data.
     */
    public interface ApiCallback {
        void success(CommonResponse response);
        void fail(Throwable e);
        void error();
    }

    /**
     * Builds one Cookie header from the stored Set-Cookie strings, keeping only the text before
     * each string's first "; " so attributes such as Path or Expires are dropped. For example,
     * {"a=1; Path=/", "b=2; HttpOnly"} becomes "a=1; b=2", in HashSet iteration order.
     */
    class AddCookieInterceptor implements Interceptor {

        @Override
        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            HashSet<String> cookies = MagApp.getLocalConfig().getmCookiesSet();
            // A null or empty store adds no Cookie header at all.
            if (cookies != null && !cookies.isEmpty()) {
                StringBuilder cookieHeader = new StringBuilder();
                Iterator<String> iterator = cookies.iterator();
                while (iterator.hasNext()) {
                    String[] params = iterator.next().split("; ");
                    if (params.length > 0) {
                        cookieHeader.append(params[0]);
                    }
                    // The separator goes only between entries, so the header never ends in "; ".
                    if (iterator.hasNext())
                        cookieHeader.append("; ");
                }
                builder.addHeader("Cookie", cookieHeader.toString());
            }
            return chain.proceed(builder.build());
        }
    }

    /**
     * Any response with at least one Set-Cookie header replaces the whole stored set instead of
     * merging into it, so cookies the server does not resend are lost. Responses without
     * Set-Cookie leave the store as it was.
     */
    class ReceivedCookieInterceptor implements Interceptor {

        @Override
        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
            okhttp3.Response originalResponse = chain.proceed(chain.request());
            List<String> cookies = originalResponse.headers("Set-Cookie");

            if (!cookies.isEmpty()) {
                HashSet<String> cookiesSet = new HashSet<>();
                // Repeated header values collapse into one entry.
                cookiesSet.addAll(cookies);
                MagApp.getLocalConfig().setmCookiesSet(cookiesSet);
            }

            return originalResponse;
        }
    }
}
