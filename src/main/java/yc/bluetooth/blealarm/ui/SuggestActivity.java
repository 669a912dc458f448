/*
 * Collects feedback text and posts it, together with the platform name "Android", through Retrofit
 * to the service at Config.baseUrl. The asynchronous callbacks turn each outcome into a message
 * code for the handler. Code 100 carries the parsed body, 200 a transport failure, and 300 an HTTP
 * error or an empty body. The handler closes the loading dialog and shows a toast for each code,
 * and it closes the screen only when the server answers "ok".
 */
package yc.bluetooth.blealarm.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.model.NetResult;
import yc.bluetooth.blealarm.net.ISubmitSuggestService;
import yc.bluetooth.blealarm.utils.Config;
import yc.bluetooth.blealarm.utils.StatueBarUtils;

/**
 * Message codes exchanged between the Retrofit callbacks and the handler.
 */
public class SuggestActivity extends ABaseAcitivity {
    private Button btnSubmit;
    private EditText etContent;
    private static final int HANDLER_NET_REQUEST_SUBMIT_SUGGEST_SUCCESS = 100;
    private static final int HANDLER_NET_REQUEST_SUBMIT_SUGGEST_FAILURE = 200;
    private static final int HANDLER_NET_REQUEST_SUBMIT_SUGGEST_ERROR = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        // Show the Up button in the action bar.
        setupActionBar();
        etContent = (EditText) findViewById(R.id.et_suggest_content);
        btnSubmit = (Button) findViewById(R.id.btn_submit_suggest);
        addListenner();
        StatueBarUtils.set6SystemStatueBarModel(this);
    }

    private void addListenner() {
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = etContent.getText().toString();
                // Only an empty string is rejected; text made of spaces alone is still sent.
                if (content == null || content.equals("")) {
                    Toast.makeText(SuggestActivity.this, R.string.check_content_isnone, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d("SuggestActivity", "content:" + content);
                showLoadingDialog(getString(R.string.requesting));
                // A new Retrofit client is built on every tap, with Gson turning the JSON reply
                // into NetResult.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(Config.baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())//设置数据解析器
                        .build();

                ISubmitSuggestService suggestService =
                        retrofit.create(ISubmitSuggestService.class);
                // The request body has two fields, backContent with the user's text and platform
                // fixed to "Android".
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("backContent", content);
                map.put("platform", "Android");
                Call<NetResult> call = suggestService.submitSuggestResult(map);
                call.enqueue(new retrofit2.Callback<NetResult>() {
                    @Override
                    public void onResponse(Call<NetResult> call, Response<NetResult> response) {
                        Log.d("SuggestActivity", "response.code():" + response.code());
                        Log.d("SuggestActivity", "response.headers():" + response.headers().toString());
                        // isSuccessful means an HTTP 2xx status; any other status is reported as
                        // code 300.
                        if (response.isSuccessful()) {
                            // 服务器正常返回数据
                            final NetResult netResult = response.body();
                            if (netResult == null) {
                                // An empty answer counts as a failed submission.
                                handler.sendEmptyMessage(HANDLER_NET_REQUEST_SUBMIT_SUGGEST_ERROR);
                                return;
                            }
                            Log.d("SuggestActivity", "netResult:" + netResult.toString());
                            Message message = handler.obtainMessage();
                            message.obj = netResult;
                            message.what = HANDLER_NET_REQUEST_SUBMIT_SUGGEST_SUCCESS;
                            handler.sendMessage(message);
                        } else {
                            // 服务器返回失败数据
                            Message message = handler.obtainMessage();
                            // The handler's error case shows a toast only and does not read this
                            // response object.
                            message.obj = response;
                            message.what = HANDLER_NET_REQUEST_SUBMIT_SUGGEST_ERROR;
                            handler.sendMessage(message);
                        }
                    }

                    @Override
                    // 网络请求异常
                    public void onFailure(Call<NetResult> call, Throwable throwable) {
                        // Transport problems such as no network land here and lead the user to
                        // check the connection.
                        Message message = handler.obtainMessage();
                        message.obj = throwable;
                        message.what = HANDLER_NET_REQUEST_SUBMIT_SUGGEST_FAILURE;
                        handler.sendMessage(message);

                    }
                });

            }
        });
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The title comes from the string resource for suggestion feedback.
        setTitle(getString(R.string.suggestion_feedback));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_NET_REQUEST_SUBMIT_SUGGEST_SUCCESS:
                    closeLoadingDialog();
                    NetResult result = (NetResult) msg.obj;
                    // The comparison ignores case, so "OK" and "ok" both count as success and
                    // close the screen.
                    if (result.msg.equalsIgnoreCase("ok")) {
                        Toast.makeText(SuggestActivity.this, R.string.submit_success, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(SuggestActivity.this, R.string.submit_failure, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case HANDLER_NET_REQUEST_SUBMIT_SUGGEST_FAILURE:
                    closeLoadingDialog();
                    Toast.makeText(SuggestActivity.this, R.string.check_net_state, Toast.LENGTH_SHORT).show();
                    break;

                case HANDLER_NET_REQUEST_SUBMIT_SUGGEST_ERROR:
                    closeLoadingDialog();
                    Toast.makeText(SuggestActivity.this, R.string.submit_exception, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

}
