/*
 * Declares a Retrofit call that POSTs the given map as a JSON-labeled body to addBackNote/,
 * returning a NetResult.
 */
package yc.bluetooth.blealarm.net;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import yc.bluetooth.blealarm.model.NetResult;

public interface ISubmitSuggestService {
    /**
     * The map's encoding comes from the Retrofit instance's converter; this header only labels it.
     */
    @Headers("Content-Type:application/json")
    @POST("addBackNote/")
    Call<NetResult> submitSuggestResult(@Body Map<String, Object> options);

}
