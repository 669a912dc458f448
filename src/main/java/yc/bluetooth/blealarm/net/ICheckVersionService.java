/*
 * Retrofit declaration of a GET to version/update, resolved against the base URL. It comes in two
 * overloads: one takes a map of query parameters, and the other takes platform and project as
 * named parameters.
 */
package yc.bluetooth.blealarm.net;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import yc.bluetooth.blealarm.model.CheckVersion;

public interface ICheckVersionService {
    @GET("version/update")
    Call<CheckVersion> checkVersionResult(@QueryMap Map<String, Object> options);

    @GET("version/update")
    Call<CheckVersion> checkVersionResult(@Query("platform") String platform ,@Query("project") String project);


}
