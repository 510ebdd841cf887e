/*
 * Declares the HTTP endpoints that Retrofit implements at runtime, each relative path resolved
 * against the base URL set up in ApiRequest. Several endpoints appear twice with identical paths
 * and parameters: once returning Call, for enqueue with a callback, and once returning Observable,
 * for RxJava. Endpoints that need a session take the CSRF token as an X-CSRFToken header.
 */
package cn.com.milania.magnitymx.http.api;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 封装API服务接口
 */
public interface IApiRequest {

    @POST("v1/account/login")
    Call<LoginResponse> userLogin(@Body LoginRequest request);

    @POST("v1/account/login")
    Observable<LoginResponse> userLoginRx(@Body LoginRequest request);

    @POST("v1/account/logout")
    Call<CommonResponse> userLogout(@Header("X-CSRFToken")String token,
                                          @Body LogoutRequest request);

    @Multipart
    @POST("v1/file/users/{userId}")
    Call<UploadFileResponse> userFileUpload(@Header("X-CSRFToken")String token,
                                            @Path("userId")int userId,
                                            @Query("method") String upload,
                                            @Part MultipartBody.Part file,
                                            @Part("task_id") RequestBody TaskId,
                                            @Part("parent_path") RequestBody ParentPath,
                                            @Part("name") RequestBody name
                                            );

    @GET("v1/device/users/{userId}")
    Call<GetUserDevicesResponse> userDevicesGet(
            @Header("X-CSRFToken") String token,
            @Path("userId")int userId);

    @GET("v1/device/users/{userId}")
    Observable<GetUserDevicesResponse> userDevicesGetRx(
            @Header("X-CSRFToken") String token,
            @Path("userId")int userId);

    /**
     * is_set=1 is fixed in the path, so every task-list request carries it.
     */
    @GET("v1/account/users/{userId}/taskfiles?is_set=1")
    Call<GetUserTaskListResponse> userTaskListGet(
            @Header("X-CSRFToken") String token,
            @Path("userId")int userId);

    @GET("v1/account/users/{userId}/taskfiles?is_set=1")
    Observable<GetUserTaskListResponse> userTaskListGetRx(
            @Header("X-CSRFToken") String token,
            @Path("userId")int userId);

    /**
     * Returns the raw body with no Gson conversion, so the bytes reach the caller unchanged.
     */
    @GET("v1/account/taskfiles/{taskId}")
    Call<ResponseBody> userTaskDownload(
            @Header("X-CSRFToken") String token,
            @Path("taskId")int taskId);

    @GET("v1/account/taskfiles/{taskId}")
    Observable<ResponseBody> userTaskDownloadRx(
            @Header("X-CSRFToken") String token,
            @Path("taskId")int taskId);

}
