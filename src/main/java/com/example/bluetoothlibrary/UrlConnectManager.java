/*
 * Sends HTTP GET and POST requests, each on its own new background thread, and reports the outcome
 * through OnRequestResultCallBack. Each request method builds its payload from a String map and
 * opens an HttpURLConnection with 5-second connect and read timeouts. On status 200 it reads the
 * body through streamToString and calls requestSuccess; any other status, or any exception on the
 * way, goes to requestFailure instead. Callbacks run on that worker thread, not on the caller's.
 * The header map is read only by the GET path; the POST path sets its two headers directly.
 */
package com.example.bluetoothlibrary;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class UrlConnectManager {


    private static final String TAG = "UrlConnectManager";
    /**
     * These are the default headers. addHeader swaps out this whole map and does not merge into it.
     * Only requestGet reads this map.
     */
    private HashMap<String, String> headerParams = new HashMap<>();

    public UrlConnectManager() {
        headerParams.put("Content-Type", "application/json; charset=UTF-8");
        headerParams.put("accept", "application/json");
    }

    /**
     * 任务请求
     */
    private void requestGet(final String url, final HashMap<String, String> paramsMap, final OnRequestResultCallBack onRequestResultCallBack) {

        // The whole request runs on a fresh thread so the caller returns at once; Android does not
        // allow network access on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 进行参数的拼接
                    StringBuilder stringBuilder = new StringBuilder();

                    // i counts the appended pairs so that "&" goes before every pair but the
                    // first; {a=1, b=x y} yields a=1&b=x+y, in HashMap iteration order, which is
                    // not fixed.
                    int i = 0;
                    for (String key : paramsMap.keySet()) {
                        if (i > 0) {
                            stringBuilder.append("&");
                        }
                        String value = paramsMap.get(key);
                        // Only the value is URL-encoded; the key is inserted as is. A null value
                        // makes URLEncoder throw, which lands in the catch and is reported as a
                        // failure.
                        stringBuilder.append(String.format("%s=%s", key, URLEncoder.encode(value, "utf-8")));
                        i++;
                    }

                    // 拼接URL
                    String finalUrl = url + stringBuilder.toString();
                    Log.d(TAG, "\nUrl:" + finalUrl + "\n");

                    // 实例化URL对象
                    URL getUrl = new URL(finalUrl);
                    // 获取连接对象，此时未建立连接
                    HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();
                    // 设置请求超时时间和响应事件，单位ms
                    connection.setConnectTimeout(5 * 1000);
                    connection.setReadTimeout(5 * 1000);
                    // 是否使用缓存
                    connection.setUseCaches(true);
                    // 设置请求方法，默认为GET
                    connection.setRequestMethod("GET");
                    // 设置请求属性
                    connection.setRequestProperty("Content-Type", headerParams.get("Content-Type"));
                    connection.addRequestProperty("Connection", headerParams.get("Connection"));
                    // 建立连接
                    connection.connect();

                    // getResponseCode sends the request if it has not gone yet and blocks until
                    // the status line arrives; a 5 s read timeout throws and reaches the catch.
                    int resCode = connection.getResponseCode();

                    // HttpURLConnection.HTTP_OK = 200
                    if (resCode == HttpURLConnection.HTTP_OK) {

                        // Only status 200 counts as success; other 2xx codes such as 201 go to
                        // requestFailure with the code.
                        String result = streamToString(connection.getInputStream());
                        Log.d(TAG, "\nUrl:" + url + "\n params:" + stringBuilder.toString() + "\n Get方式请求成功，result--->" + result);

                        if (onRequestResultCallBack != null) {
                            onRequestResultCallBack.requestSuccess(result);
                        }
                    } else {

                        Log.d(TAG, "\nUrl:" + url + "\n params:" + stringBuilder.toString() + "\n Get方式请求失败");
                        if (onRequestResultCallBack != null) {
                            onRequestResultCallBack.requestFailure("Url:" + url + "\n params:" + stringBuilder.toString() + "\n Get方式请求失败,responseCode:" + resCode);
                        }
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // Any exception, whether from URL parsing, encoding, connecting or reading, is
                    // reported only through requestFailure with its toString text; with a null
                    // callback it is just logged.
                    Log.e(TAG, e.toString());

                    if (onRequestResultCallBack != null) {
                        onRequestResultCallBack.requestFailure(e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * 任务请求
     */
    public void requestPost(final String url, final HashMap<String, String> paramsMap, final OnRequestResultCallBack onRequestResultCallBack) {

        // Same threading and callback rules as the GET path, but the parameters travel in the body
        // as JSON.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // 进行参数的拼接
                    StringBuilder stringBuilder = new StringBuilder();
                    int i = 0;
                    for (String key : paramsMap.keySet()) {
                        if (i > 0) {
                            stringBuilder.append("&");
                        }
                        String value = paramsMap.get(key);
                        stringBuilder.append(String.format("%s=%s", key, URLEncoder.encode(value, "utf-8")));
                        i++;
                    }

                    // 将参数转成json
                    JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(paramsMap));
                    Log.d(TAG, "\nUrl:" + url + "\n params:" + jsonObject.toString());


                    byte[] data = jsonObject.toString().getBytes();

                    URL postUrl = new URL(url);
                    // 获取连接对象，此时未建立连接
                    HttpURLConnection conn = (HttpURLConnection) postUrl.openConnection();
                    // 设置请求超时时间和响应事件，单位ms
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(5 * 1000);
                    // 设置为Post请求
                    conn.setDoOutput(true); // 设置此方法，允许向服务器输出内容
                    conn.setDoInput(true); // 设置此方法,允许从服务器获取内容
                    conn.setUseCaches(false); // Post 请求不使用缓存
                    conn.setRequestMethod("POST");
                    conn.setInstanceFollowRedirects(true);
                    // 设置请求属性。
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("accept", "application/json");

                    conn.connect();

                    // 获取输出流
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    out.write(data); // 将参数输出
                    out.flush();
                    out.close();

                    int resCode = conn.getResponseCode();

                    if (resCode == HttpURLConnection.HTTP_OK) {

                        String requestResult = streamToString(conn.getInputStream());
                        Log.d(TAG, "\nUrl:" + url + "\n params:" + jsonObject.toString() + "\n Post方式请求成功，result--->" + requestResult);
                        if (onRequestResultCallBack != null) {
                            onRequestResultCallBack.requestSuccess(requestResult);
                        }
                    } else {

                        if (onRequestResultCallBack != null) {
                            // Unlike the GET path, this failure message carries only the status
                            // code, not the URL or the parameters.
                            onRequestResultCallBack.requestFailure("Post方式请求失败,resposeCode:" + resCode);
                        }
                        Log.d(TAG, "\nUrl:" + url + "\n params:" + jsonObject.toString() + "\n Post方式请求失败");
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());

                    if (onRequestResultCallBack != null) {
                        onRequestResultCallBack.requestFailure(e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * 将输入流转换成字符串
     *
     * @param inputStream 从网络获取的输入流
     * @return String
     */
    public String streamToString(InputStream inputStream) {
        // Reads the stream in 1024-byte chunks until read returns -1, then closes it and decodes
        // all bytes with the platform default charset. On an I/O error it logs and returns null,
        // so requestSuccess can receive null.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            baos.close();
            inputStream.close();
            byte[] byteArray = baos.toByteArray();
            return new String(byteArray);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * Returns this so the call can be chained straight into a request, as YCBlutooth does.
     */
    public UrlConnectManager addHeader(HashMap<String, String> headerParams) {
        this.headerParams = headerParams;
        return this;
    }

    /**
     * Both methods are called on the request's worker thread. Success gets the response body;
     * failure gets either a message with the status code or the exception's text.
     */
    public interface OnRequestResultCallBack {
        void requestSuccess(String requestContent);

        void requestFailure(String requestContent);
    }

}
