/*
 * Runs one Retrofit call, chosen by method name through reflection, and reports the outcome to a
 * Handler. The constructor builds Retrofit with Config.baseUrl and a Gson converter. requestNet
 * adds the platform parameter, builds the call through getCall and enqueues it. Each callback
 * fills the shared RequestResult and sends it as message.obj. The message's what field is set to
 * one of the three HANDLER_NET_REQUEST codes.
 */
package yc.bluetooth.blealarm.net;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import yc.bluetooth.blealarm.utils.Config;

public class NetManager<K,T> {

    /**
     * 请求成功
     */
    public static final int HANDLER_NET_REQUEST_SUCCESS = 1001;
    /**
     * 请求接口有返回，但返回错误
     */
    public static final int HANDLER_NET_REQUEST_FAILIRE = 1011;
    /**
     * 失败
     */
    public static final int HANDLER_NET_REQUEST_ERROR = 1021;

    //平台
    public static final String platform = "Android";

    /**
     * One RequestResult per NetManager, reused by every response: each callback overwrites only
     * the fields for its own case, and the Handler receives the same object each time.
     */
    private  NetManager<K, T>.RequestResult requestResult;

    private Handler handler;
    private Retrofit retrofit;
    private String method;

    public NetManager(Handler handler, String method){
        this.handler = handler;
        this.method = method;
        if(requestResult==null){
            requestResult = new RequestResult();
            requestResult.method = method;
        }

        // Retrofit requires the base URL to end in a slash; relative paths such as version/update
        // are resolved against it.
        retrofit = new Retrofit.Builder()
                .baseUrl(Config.baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

    }

    /**
     * options must be mutable because platform is put into it. Any reflection failure in getCall
     * is thrown to the caller before anything is enqueued.
     */
    public void requestNet(Map<String, Object> options, Class<K> serviceClazz) throws Throwable {
        if(retrofit==null){
            throw new Throwable("初始化失败！");
        }
        //全部保护平台字段
        options.put("platform",platform);


        Call<T> call = getCall(options,serviceClazz);
        if(call==null){
            return;
        }

        // enqueue runs the request off the calling thread; results reach the caller only as
        // Messages handled on the Handler's looper.
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                Message message = handler.obtainMessage();
                // isSuccessful is true for HTTP 2xx; only then is the Gson-parsed body set, and
                // otherwise the raw errorBody is kept.
                if(response.isSuccessful()){
                    //请求成功
                    requestResult.isSuccessful = true;
                    requestResult.body = response.body();
                    message.obj = requestResult;
                    message.what = HANDLER_NET_REQUEST_SUCCESS;
                }else{
                    //请求失败
                    requestResult.isSuccessful = false;
                    requestResult.errorBody = response.errorBody();
                    message.obj = requestResult;
                    message.what = HANDLER_NET_REQUEST_FAILIRE;
                }

                handler.sendMessage(message);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Message message = handler.obtainMessage();
                //请求失败
                requestResult.isSuccessful = false;
                requestResult.errorInfor = t.getMessage();
                message.obj = requestResult;
                message.what = HANDLER_NET_REQUEST_ERROR;
                handler.sendMessage(message);
            }
        });

    }

    private Call<T> getCall(Map<String, Object> options, Class<K> serviceClazz) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        K service = retrofit.create(serviceClazz);
        Method serviceMethod = service.getClass().getMethod(method,Map.class);
        return (Call<T>) serviceMethod.invoke(service,options);
    }

    /**
     * Non-static inner class, so body is typed with the enclosing NetManager's T.
     */
    public class RequestResult{

        /**
         * 判断是否是成功的
         * ture表示成功
         * false表示失败，可能是请求了服务器，但是有问题，或者本地到服务器网络通信是问题
         */
        public boolean isSuccessful;

        /**
         * 接口返回的对象
         */
        public T body;

        /**
         * 接口请求到了服务端，但是有问题
         */
        public ResponseBody errorBody;

        /**
         * 请求服务器遇到了错误
         */
        public String errorInfor;

        /**
         * 接口名字
         */
        public String method;

    }

}
