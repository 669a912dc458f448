/*
 * Shows the settings screen: a double-click switch, links to the audio list and suggestion
 * screens, a map-type picker, and an update check. The check goes through NetManager, whose
 * results arrive as messages to handler on the main thread. A newer version leads to downLoadApk,
 * which fetches the APK on a worker thread and keeps it in file only if its package name and
 * signatures match the installed app. checkIsAndroidO, onRequestPermissionsResult and
 * onActivityResult then share INSTALL_PACKAGES_REQUESTCODE and repeat the permission step until
 * installApk can launch the system installer.
 */
package yc.bluetooth.blealarm.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.model.CheckVersion;
import yc.bluetooth.blealarm.net.DownLoadManager;
import yc.bluetooth.blealarm.net.ICheckVersionService;
import yc.bluetooth.blealarm.net.NetManager;
import yc.bluetooth.blealarm.utils.APKVersionCodeUtils;
import yc.bluetooth.blealarm.utils.Config;

/**
 * 设置
 */
public class AppSettingsActivity extends ABaseAcitivity {

    private static final String TAG = "AppSettingsActivity";

    private LinearLayout llLookAudioFile;
    private SwitchCompat scDoubleclick;
    /**
     * Preferences file named by Config.SharePreKey, opened lazily in initView and used here only
     * for the double-click value; the map settings live in the separate "blealarm" file.
     */
    private SharedPreferences sp;
    private LinearLayout llVersionName;
    private TextView tvVersionName;
    /**
     * The three codes are spaced by 100, giving 100, 200 and 300.
     */
    private final static int HANDLER_HTTP_REQUEST_CHECK_VERSION_SUCCESS = 100;
    private final static int HANDLER_HTTP_REQUEST_CHECK_VERSION_FALURE = HANDLER_HTTP_REQUEST_CHECK_VERSION_SUCCESS+100;
    private final static int HANDLER_HTTP_REQUEST_CHECK_VERSION_ERROR = HANDLER_HTTP_REQUEST_CHECK_VERSION_FALURE + 100;
    private LinearLayout llUserSuggest;
    private LinearLayout llSelectMap;
    /**
     * Map code last picked in the dialog: 2 for the gaode entry, 1 for the google entry, the same
     * codes stored under "map".
     */
    private int selMapType;
    private TextView tvCurrentMap;
    /**
     * Language and country of the first system locale joined by a dash, for example "zh-CN";
     * filled by initData and read later when the map dialog opens.
     */
    private String language;
    private Locale locale;

    /**
     * Request code shared by the install-permission request, the unknown-sources settings screen
     * and both of their callbacks.
     */
    private static final int INSTALL_PACKAGES_REQUESTCODE = 18;
    /**
     * APK from downLoadApk, assigned only after hasMatchingSignature passes; installApk does
     * nothing while it is null.
     */
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);
        registerBroadcast();

        setupActionBar();

        isCanAlert = true;
        // Storage access is a runtime permission from API 23, so the request is only made from
        // there on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //权限申请
            showConfirmAppPermissions(this);
        }

        // At this point no download has happened, so file is null and installApk returns at once;
        // on API 26+ without install permission the permission request is still sent from here.
        checkIsAndroidO();
        // initView must come first: initListener and initData use the views and sp it sets up, and
        // initData fills language, which the map dialog reads when clicked.
        initView();
        initListener();
        initData();
    }

    /**
     * 弹出窗口确定申请权限
     * @param context
     */
    @TargetApi(Build.VERSION_CODES.M)
    public  void showConfirmAppPermissions(Context context) {

        // (step 1)检查是否已经有该权限
        int checkCallPhonePermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Nothing happens if write access is already granted or if the system asks for a
        // rationale; only otherwise are the three permissions requested with code 1, which
        // onRequestPermissionsResult leaves to super.
        if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //(step 2)如果没有权限, 就判断是否需要向用户解释, 显示为什么要这个权限

            } else {
                // (step 3)申请权限
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1);
            }
        }
    }

    private void initView() {

        scDoubleclick = findViewById(R.id.sc_setting_double_click);
        llLookAudioFile = findViewById(R.id.ll_setting_audiorecord_list);
        llVersionName = findViewById(R.id.ll_setting_current_version);
        tvVersionName = findViewById(R.id.tv_current_version);
        llUserSuggest = findViewById(R.id.ll_setting_suggest);
        llSelectMap = findViewById(R.id.ll_setting_select_map);
        tvCurrentMap = findViewById(R.id.tv_cur_map);

        if (null == sp) {
            sp = getSharedPreferences(Config.SharePreKey, Context.MODE_PRIVATE);
        }

        // Stored 200 means on and 100 means off; -1 (nothing stored) or any other value also shows
        // the switch off.
        int doubleClickValue = sp.getInt(Config.DoubleClicke, -1);

        if (doubleClickValue == 100) {

            scDoubleclick.setChecked(false);
        } else if (doubleClickValue == 200){

            scDoubleclick.setChecked(true);
        } else {

            scDoubleclick.setChecked(false);
        }

        tvVersionName.setText(APKVersionCodeUtils.getVerName(this));
    }

    private void initListener() {

        // Each toggle writes 200 (on) or 100 (off) to preferences and to the static
        // Config.curDoubleClickValue, so code reading the static sees the change without
        // reloading; commit writes synchronously.
        scDoubleclick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = sp.edit();
                if (isChecked) {

                    editor.putInt(Config.DoubleClicke, 200);
                    Config.curDoubleClickValue = 200;
                } else {

                    editor.putInt(Config.DoubleClicke, 100);
                    Config.curDoubleClickValue = 100;
                }
                editor.commit();
            }
        });

        llLookAudioFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AppSettingsActivity.this, AudioFileShowActivity.class);
                startActivity(intent);
            }
        });

        llVersionName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The loading dialog is closed by handler when NetManager reports back, or in the
                // catch below if the request cannot be started.
                showLoadingDialog(getString(R.string.checking_to_update));

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("project", Config.project);

                // Passing handler makes the outcome arrive as a message whose what is one of the
                // NetManager.HANDLER_NET_REQUEST_* codes.
                NetManager manager = new NetManager(handler, "checkVersionResult");
                try {

                    manager.requestNet(params, ICheckVersionService.class);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    closeLoadingDialog();
                }
            }
        });

        llUserSuggest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AppSettingsActivity.this, SuggestActivity.class);
                startActivity(intent);
            }
        });

        llSelectMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dialog index 0 is the gaode entry and index 1 the google entry, while the stored
                // codes run 2 and 1, hence the translation below.
                final String[] mapArray = new String[] {getString(R.string.gaode_map), getString(R.string.google_map)};
                final SharedPreferences sp = getSharedPreferences("blealarm", MODE_PRIVATE);
                int sel = sp.getInt("map", 1);
                final SharedPreferences.Editor editor = sp.edit();

                // Before the user has ever chosen (isReset false) the preselection follows the
                // language, so "zh-CN" gives index 0 and "en-US" index 1, matching what initData
                // stored. After a choice, stored 2 maps to index 0, 1 to index 1, and anything
                // else to -1, which checks no item.
                boolean isReset = sp.getBoolean("isReset", false);
                if (!isReset) {
                    if (language.trim().startsWith("zh")) {
                        sel = 0;
                    } else {
                        sel = 1;
                    }
                } else {
                    if (sel == 2) {
                        sel = 0;
                    } else if (sel == 1) {
                        sel = 1;
                    } else {
                        sel = -1;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AppSettingsActivity.this).setSingleChoiceItems(
                        mapArray, sel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Matches on the label text rather than on which, so the stored
                                // code follows the entry shown; selMapType keeps its old value if
                                // neither label matches.
                                if (TextUtils.equals(mapArray[which], getString(R.string.gaode_map))) {
                                    tvCurrentMap.setText(getString(R.string.gaode_map));
                                    selMapType = 2;
                                } else if(TextUtils.equals(mapArray[which], getString(R.string.google_map))) {
                                    tvCurrentMap.setText(getString(R.string.google_map));
                                    selMapType = 1;
                                }
                                editor.putInt("map", selMapType);
                                // Setting isReset records that the user has chosen, so initData
                                // and this dialog stop deriving the map from the system language.
                                editor.putBoolean("isReset", true);
                                editor.commit();
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });
    }

    private void initData() {

        // Same "blealarm" preferences file that the map dialog reads and writes.
        final SharedPreferences sp = getSharedPreferences("blealarm", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        boolean isReset = sp.getBoolean("isReset", false);
        // From API 24 the first entry of the user's locale list is taken; older releases only
        // offer Locale.getDefault().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        language = locale.getLanguage() + "-" + locale.getCountry();
        Log.d(TAG, "系统默认language:" + language);

        // Until the user picks a map, the map is derived from the language and stored on each
        // start: a language beginning with "zh" stores 2 and shows the gaode label, any other
        // stores 1 and shows the google label.
        if (!isReset) {

            if (language.trim().startsWith("zh")) {
                tvCurrentMap.setText(getString(R.string.gaode_map));

                editor.putInt("map", 2);
                editor.commit();
            } else {

                tvCurrentMap.setText(getString(R.string.google_map));

                editor.putInt("map", 1);
                editor.commit();
            }
        } else {
            // After a user choice the stored code is shown as is; a value other than 1 or 2 leaves
            // the label unchanged.
            int mapType = sp.getInt("map", 1);
            if (mapType == 2) {
                tvCurrentMap.setText(getString(R.string.gaode_map));

                Log.d("AMyApplication", "mapType:高德地图");

            } else if (mapType == 1){
                tvCurrentMap.setText(getString(R.string.google_map));

                Log.d("AMyApplication", "mapType:谷歌地图");
            }
        }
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

            // The Up arrow enabled in setupActionBar just closes this screen.
            case android.R.id.home:

                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * the event handler process
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                // check version result
                case NetManager.HANDLER_NET_REQUEST_SUCCESS:
                    closeLoadingDialog();
                    // A null result, an unsuccessful response, or a missing body or result ends
                    // silently once the loading dialog is closed.
                    NetManager.RequestResult result = (NetManager.RequestResult)msg.obj;

                    if (null == result) {
                        return;
                    }

                    if (result.isSuccessful) {

                        final CheckVersion checkVersion = (CheckVersion) (result.body);
                        if (null==checkVersion || null==checkVersion.result) {
                            return;
                        }
                        Log.d(TAG, "checkVersion:"+checkVersion.toString());
                        Log.d(TAG, "checkVersion.result.versionCode:"+checkVersion.result.versionCode);

                        // Compares integer version codes: with 5 installed, a server code of 5 or
                        // lower shows the latest-version toast, while 6 offers a dialog whose
                        // positive button calls downLoadApk with the server's path.
                        if (APKVersionCodeUtils.getVersionCode(AppSettingsActivity.this) >= checkVersion.result.versionCode) {
                            Toast.makeText(AppSettingsActivity.this, R.string.latest_version, Toast.LENGTH_SHORT).show();

                        } else if (APKVersionCodeUtils.getVersionCode(AppSettingsActivity.this) < checkVersion.result.versionCode) {
                            Toast.makeText(AppSettingsActivity.this, R.string.update_load, Toast.LENGTH_SHORT)
                                    .show();

                            AlertDialog.Builder builder = new AlertDialog.Builder(AppSettingsActivity.this);
                            builder.setMessage("Install new Version?");
                            builder.setPositiveButton("Do", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    downLoadApk(checkVersion.result.path);
                                }
                            });

                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }
                            });

                            builder.show();
                        }
                    }
                    break;
                // network unavailable
                case NetManager.HANDLER_NET_REQUEST_FAILIRE:
                    closeLoadingDialog();
                    Toast.makeText(AppSettingsActivity.this, R.string.check_net_state, Toast.LENGTH_SHORT).show();
                    break;

                // request failed
                case NetManager.HANDLER_NET_REQUEST_ERROR:
                    closeLoadingDialog();
                    Toast.makeText(AppSettingsActivity.this, R.string.request_exception, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Shows a horizontal progress dialog, then downloads on a new thread, passing that dialog to
     * DownLoadManager.getFileFromServer.
     */
    protected void downLoadApk( final String url) {

        final ProgressDialog pd;    //进度条对话框
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("DownLoading");
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {

                    File downloaded = DownLoadManager.getFileFromServer(url, pd);
                    // A null file or an APK failing hasMatchingSignature is deleted and turned
                    // into a SecurityException, so file is never set to it and the catch reports
                    // failure.
                    if (!hasMatchingSignature(downloaded)) {
                        if (downloaded != null) {
                            downloaded.delete();
                        }
                        throw new SecurityException("APK package or signature does not match this app");
                    }
                    file = downloaded;
                    // Waits three seconds on the worker thread before entering the install flow
                    // through checkIsAndroidO.
                    sleep(3000);

                    checkIsAndroidO();

                    pd.dismiss(); //结束掉进度条对话框
                } catch (Exception e) {

                    // Any exception, the signature rejection included, is reported on the UI
                    // thread by dismissing the dialog and showing a failure toast.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            pd.dismiss();
                            Toast.makeText(AppSettingsActivity.this, "Install Failure!", 0).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Accepts the APK only if the archive parses, carries at least one signature, has this app's
     * package name, and its signature set equals the installed app's; every other case, a failed
     * lookup included, yields false.
     */
    private boolean hasMatchingSignature(File apk) {
        if (apk == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Comparing as sets ignores the order and any duplicate entries among the signatures.
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //安装
    protected void installApk() {
        // Returns without effect until a verified download has set file.
        if(file == null){
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // From API 24 a file URI may not be handed to another app, so the APK is exposed through
        // this app's FileProvider authority with read access granted to the installer.
        if (Build.VERSION.SDK_INT >= 24) {

            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(AppSettingsActivity.this,
                    "yc.bluetooth.blealarm.fileProvider", file), "application/vnd.android.package-archive");

            Uri apkUri = FileProvider.getUriForFile(AppSettingsActivity.this,
                    "yc.bluetooth.blealarm.fileProvider", file);//在AndroidManifest中的android:authorities值
            // setFlags replaces the flags set above, so the final flags are FLAG_ACTIVITY_NEW_TASK
            // plus FLAG_GRANT_READ_URI_PERMISSION, and the next setDataAndType overrides the
            // earlier one with the same URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    // 兼容Android 8.0
    // android 8.0 安装应用需要打开未知来源权限，请去设置中开启权限
    public void checkIsAndroidO() {

        // From API 26 installing an APK needs the per-app unknown-sources permission; if
        // canRequestPackageInstalls is false it is requested with INSTALL_PACKAGES_REQUESTCODE and
        // the answer comes to onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 26) {
            boolean canInstall = getPackageManager().canRequestPackageInstalls();
            if (canInstall) {
                Log.e("结果", "开始安装");
                installApk();
            } else {
                //请求安装未知应用来源的权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUESTCODE);
            }
        } else {
            Log.e("结果", "版本<26，开始安装");
            Log.e("结果", "开始安装");
            installApk();
        }
    }

/**
 * 权限申请回调
 * @param requestCode
 * @param permissions
 * @param grantResults
 */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == INSTALL_PACKAGES_REQUESTCODE) {
            // A grant installs at once; a denial or an empty result opens the system
            // unknown-sources screen, whose return reaches onActivityResult with the same code.
            if (grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                Log.e("结果", "开始安装");
                installApk();
            }else {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), INSTALL_PACKAGES_REQUESTCODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case INSTALL_PACKAGES_REQUESTCODE:
                // Re-checks after the settings screen closes, so the flow installs if the user
                // enabled the permission and otherwise asks again.
                checkIsAndroidO();
                break;
        }
    }

}
