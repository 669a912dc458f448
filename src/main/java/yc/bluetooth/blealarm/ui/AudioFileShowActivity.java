/*
 * Lists the file names found in the app's external cache audio folder in a ListView through
 * AudioFileAdapter, and lets a long press delete an entry. A receiver registered in onCreate and
 * unregistered in onDestroy rebuilds the list each time an ACTION_RECORD_AUDIO_OVER broadcast
 * arrives.
 */
package yc.bluetooth.blealarm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.adapter.AudioFileAdapter;

public class AudioFileShowActivity extends ABaseAcitivity {

    private static final String TAG = "AudioFileShowActivity";

    private ListView lvAudioList;
    /**
     * One AudioModel per file name; this same list instance is cleared and refilled on every
     * reload.
     */
    private List<AudioModel> audioModels;
    private AudioFileAdapter adapter;

    private RecordNewAudioBrocast recordNewAudioBrocast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_file_show);

        setupActionBar();

        // initView has to run before initData, which attaches the adapter to lvAudioList.
        initView();

        initData();

        initBroadcast();

        initListener();
    }

    private void initListener() {
        lvAudioList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                showLongClickOption(position);
                return true;
            }
        });
    }

    private void showLongClickOption(final int position) {

        // The only option is delete, at index 0; removal goes through the adapter by list
        // position, and any exception from it is logged, not shown to the user.
        final CharSequence[] mentionsItems = new CharSequence[]{getString(R.string.delete)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(mentionsItems, new DialogInterface.OnClickListener() //创建列表对话框
        {
            @Override
            public void onClick(DialogInterface dialog, int which)   //设置列表项的单击处理
            {
                switch (which) {
                    case 0:

                        try {
                            adapter.remoeObjByposition(position);
                        } catch (Exception e) {
                            e.printStackTrace();

                            Log.d(TAG, "exception:" + e.getMessage());
                        }
                        break;
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void initBroadcast() {

        recordNewAudioBrocast = new RecordNewAudioBrocast();
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts carrying exactly this action string trigger a reload.
        intentFilter.addAction("ACTION_RECORD_AUDIO_OVER");

        registerReceiver(recordNewAudioBrocast, intentFilter);
    }

    private void initData() {

        if (null == audioModels) {
            audioModels = new ArrayList<>();
        }

        // Clearing and refilling in place, then creating the adapter once or notifying it, keeps
        // repeated broadcasts from duplicating entries.
        audioModels.clear();

        // Only bare file names are stored, not full paths; if the audio folder does not exist the
        // list stays empty.
        String audioDirPath = getExternalCacheDir()+"/audio/";
        File file = new File(audioDirPath);
        if (file.exists()) {

            Log.d(TAG, "file.exists()");

            String listFiles[] = file.list();

            for (String s : listFiles) {

                Log.d(TAG, "s:"+s);

                AudioModel audioModel = new AudioModel();
                audioModel.audioName = s;
                audioModels.add(audioModel);
            }
        }

        if (null == adapter) {

            adapter = new AudioFileAdapter(audioModels, AudioFileShowActivity.this);
            lvAudioList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void initView() {

        lvAudioList = findViewById(R.id.lv_show_record_audio_file);
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {

            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each matching broadcast simply rescans the folder through initData.
     */
    class RecordNewAudioBrocast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            initData();
        }
    }

    /**
     * audioName holds the file name only; isPlay starts false and is not changed anywhere in this
     * file.
     */
    public class AudioModel {

        public String audioName;
        public boolean isPlay = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Guarded because the receiver only exists once initBroadcast has run.
        if (null != recordNewAudioBrocast) {
            unregisterReceiver(recordNewAudioBrocast);
        }
    }
}
