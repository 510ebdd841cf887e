/*
 * Retrofit GET of update data at a URL given per call, returned as a raw response body.
 */
package cn.com.milania.magnitymx.http.update;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface IUpdateRequest {
    @GET
    Observable<ResponseBody> checkForUpdate(@Url String url);
}
