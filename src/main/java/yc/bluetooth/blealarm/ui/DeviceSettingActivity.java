/*
 * Shows and edits the stored settings of the Bluetooth LE device held in TempValue.bluetoothInfo,
 * matched to its BleDevice row by MAC address. onCreate loads that row and fills the switches,
 * volume bar, ringtone label, picture and distance radio buttons. Each control's listener then
 * writes its own column back with DataSupport.updateAll, filtered on the same address. The
 * disconnect-alert switch also sends an order through BLEManager on the write characteristic that
 * getWriteCharater resolves when the service reports discovered services. The ringtone list is
 * built on a worker thread that messages the handler to open the picker, and picture and name
 * changes are saved and then announced by broadcast.
 */
package yc.bluetooth.blealarm.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.bluetoothlibrary.ble.BLEManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.litepal.crud.DataSupport;

import yc.bluetooth.blealarm.BluetoothService;
import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.model.BluetoothInfo;
import yc.bluetooth.blealarm.model.LostDevice;
import yc.bluetooth.blealarm.model.Ringtone;
import yc.bluetooth.blealarm.model.TempValue;
import yc.bluetooth.blealarm.pop.SelectImgTypeDialog;
import yc.bluetooth.blealarm.pop.SeletRingstonePop;
import yc.bluetooth.blealarm.utils.Config;
import yc.bluetooth.blealarm.utils.PhotoUtils;
import yc.bluetooth.blealarm.utils.StatueBarUtils;

/**
 * Implements OnCheckedChangeListener itself only for the three distance radio buttons; the two
 * switches get their own anonymous listeners in initListenner.
 */
public class DeviceSettingActivity extends ABaseAcitivity implements CompoundButton.OnCheckedChangeListener{
    private SwitchCompat scSettingAlertDis, scSettingWifiSafe;
    private SelectImgTypeDialog selectImgTypeDialog;
    private TextView tvSelectImg, tvDeviceName;
    private RadioButton rbDisLong, rbDisMiddle, rbDisClose;
    private LinearLayout llSettingVersionUpdata, llSettingSelectNofi,
            llSettingWifeSafe, llSettingDisAlert, llSUpdataDeviceName;
    /**
     * Same object as TempValue.bluetoothInfo, not a copy; discoverService swaps in the current
     * gatt and getWriteCharater sets its write characteristic, and sendMessage later reads both.
     */
    private BluetoothInfo bluetoothInfo;
    private ImageView ivDeviceImg;
    private TextView tvAlertName, tvVolumeValue;
    /**
     * Stays null until the first tap on the ringtone row; that null is what tells the click
     * listener to start the loader thread instead of reopening the picker.
     */
    private List<Ringtone> ringtoneList;
    /**
     * Loader thread for the ringtone list; onDestroy interrupts it if it is still running.
     */
    private Thread mThread;
    /**
     * Built once, on the first load or the first tap after it, and reused so later taps only call
     * showPop.
     */
    private SeletRingstonePop ringstonePop;
    /**
     * uri is the camera target made when the picture row is tapped, read back in request 100;
     * cropImageUri is the crop output, made per request and read in request 300.
     */
    private Uri uri, cropImageUri;
    private BLEManager bleManager;
    private BleDevice bleDevice;
    private String fileCropUri;
    /**
     * Kept in a field so onDestroy can stop any ringtone preview it started.
     */
    private RingtoneManager ringtoneManager;
    /**
     * Fetched lazily inside the picker callback under Config.SharePreKey.
     */
    private SharedPreferences sharedPreferences;
    private AppCompatSeekBar acsbVolume;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 100 means the loader thread has filled ringtoneList.
                case 100:
                    // The picker appears 1000 ms after the list is ready, and the loading dialog
                    // stays up until then.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The list can finish loading after the screen was left.
                            if (isDestroyed()) {
                                return;
                            }
                            closeLoadingDialog();
                            // Message 100 is sent once per load, and the load only starts while
                            // ringtoneList is null, so this builds the picker only the first time.
                            if (ringstonePop == null) {
                                ringstonePop = new SeletRingstonePop(DeviceSettingActivity.this, ringtoneList);
                                ringstonePop.setOnSelectAlermListenner(new SeletRingstonePop.OnSelectAlermListenner() {
                                    @Override
                                    public void select(Ringtone ringtone) {
                                        if (null == sharedPreferences) {
                                            sharedPreferences = getSharedPreferences(Config.SharePreKey, MODE_PRIVATE);
                                        }
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        // Config.ringtone is shared state; the loader reads its
                                        // url to mark the selected entry when the list is built.
                                        Config.ringtone = ringtone;
                                            ContentValues values = new ContentValues();
                                        // An entry with no Ringtone object hides the label and
                                        // saves its name with an empty uri string in both the
                                        // preferences and the database; any other entry shows its
                                        // title and saves its uri.
                                        if (ringtone.ringtone == null) {
                                            tvAlertName.setVisibility(View.GONE);
                                            tvAlertName.setText(Config.ringtone.name);
                                            editor.putString(Config.AlermNameKey, Config.ringtone.name);
                                            editor.putString(Config.AlermUriKey, "");
                                            values.put("ringtonename", Config.ringtone.name);
                                            values.put("ringtoneurl", "");
                                        }else{
                                            tvAlertName.setVisibility(View.VISIBLE);
                                            tvAlertName.setText(Config.ringtone.ringtone.getTitle(DeviceSettingActivity.this));
                                            editor.putString(Config.AlermNameKey, Config.ringtone.name);
                                            editor.putString(Config.AlermUriKey, Config.ringtone.url.toString());
                                            values.put("ringtonename", Config.ringtone.name);
                                            values.put("ringtoneurl", Config.ringtone.url.toString());
                                        }
                                        // commit writes synchronously, so the preference is stored
                                        // before the database update runs.
                                        editor.commit();
                                        // Only the two ringtone columns of the row with this
                                        // device's address change.
                                        DataSupport.updateAll(BleDevice.class, values,
                                                "deaddress = '" + bluetoothInfo.bluetoothDevice.getAddress() + "'");
                                    }
                                });
                            }
                            ringstonePop.showPop();
                        }
                    }, 1000);
                    break;
            }
        }
    };
    /**
     * Registered with the shared BluetoothService in initListenner and removed in onDestroy; each
     * callback ignores events for other devices.
     */
    private BluetoothService.OnConnectedDeviceListener onConnectedDeviceListenner = new BluetoothService.OnConnectedDeviceListener() {
        @Override
        public void connected(BluetoothGatt gatt, final BluetoothDevice device, int status) {
            // Skips events that arrive after the screen is destroyed, so no view is touched then.
            if (DeviceSettingActivity.this.isDestroyed()) {
                return;
            }
            // Callbacks can arrive off the main thread, so the switch is changed through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Connecting this device makes the alert switch usable again; disConnected
                    // below disables it.
                    if (device.getAddress().equals(bluetoothInfo.bluetoothDevice.getAddress())) {
                        scSettingAlertDis.setEnabled(true);
                    }
                }
            });
        }

        @Override
        public void disConnected(BluetoothGatt gatt, final BluetoothDevice device, int status) {
            if (DeviceSettingActivity.this.isDestroyed()) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (device.getAddress().equals(bluetoothInfo.bluetoothDevice.getAddress())) {
                        scSettingAlertDis.setEnabled(false);
                    }
                }
            });
        }

        @Override
        public void connectFailure(BluetoothGatt gatt, BluetoothDevice device, int status) {

        }

        @Override
        public void updateRssi(BluetoothGatt gatt, int rssi, int status) {

        }

        @Override
        public void discoverService(BluetoothGatt bluetoothGatt, BluetoothDevice device, int status) {
            // Stores the gatt of the new connection and resolves its write characteristic again,
            // so later orders go to the live connection.
            if (device.getAddress().equals(bluetoothInfo.bluetoothDevice.getAddress())) {
                if(bluetoothInfo == null){
                    bluetoothInfo = new BluetoothInfo();
                }
                bluetoothInfo.bluetoothDevice = device;
                bluetoothInfo.bluetoothGatt = bluetoothGatt;
                getWriteCharater(bluetoothGatt);
            }
        }

        @Override
        public void discoverServiceFailure(BluetoothGatt gatt, BluetoothDevice device, int status) {

        }

        @Override
        public void receiveMessage(BluetoothGatt gatt, BluetoothDevice device, String msg) {

        }

        @Override
        public void writeSuccess(BluetoothGatt gatt, BluetoothDevice device, byte[] data) {

        }

        @Override
        public void writeFailure(BluetoothGatt gatt, BluetoothDevice device, byte[] data) {

        }


        @Override
        public void bluetoothOpened() {

        }

        @Override
        public void bluetoothClosed() {

        }

        @Override
        public void updateBattery(BluetoothGatt gatt, BluetoothDevice device, int batteryValue) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Views and listeners are set up before the null checks below; initListenner reads
        // bluetoothInfo only inside callbacks, so it does not dereference it here.
        registerBroadcast();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        bleManager = BLEManager.getInstence();
        bluetoothInfo = TempValue.bluetoothInfo;
        initView();
        initListenner();

        // Without a device there is no row to edit, so the screen closes; the same applies when no
        // stored row matches the address.
        if (bluetoothInfo == null) {
            finish();
            return;
        }
        if (bluetoothInfo.bluetoothDevice == null) {
            finish();
            return;
        }
        // Picks the first stored row whose deaddress equals this device's MAC address.
        bleDevice = DataSupport.
                where("deaddress = '" + bluetoothInfo.bluetoothDevice.getAddress() + "'").
                findFirst(BleDevice.class);
        if (bleDevice == null) {
            finish();
            return;
        }
        boolean isAlert = bleDevice.isAlert;
        if (bleDevice != null&&bleDevice.ringtoneName!=null&&!bleDevice.ringtoneName.equals("")) {
            tvAlertName.setVisibility(View.VISIBLE);
            tvAlertName.setText(bleDevice.ringtoneName);
        }else{
            tvAlertName.setVisibility(View.GONE);
        }

        // The listeners are already attached, so setChecked(true) runs the alert listener, which
        // sends the alert order and saves isalert again if the device is connected.
        scSettingAlertDis.setChecked(isAlert);
        // The Wi-Fi switch is usable only while the disconnect alert is on; with the alert off it
        // is also cleared.
        if (isAlert) {
            scSettingWifiSafe.setEnabled(true);
        } else {
            scSettingWifiSafe.setEnabled(false);
            scSettingWifiSafe.setChecked(false);
        }
        // setProgress runs onProgressChanged, which copies the value into tvVolumeValue;
        // onStopTrackingTouch does not run, so nothing is written back.
        acsbVolume.setProgress(bleDevice.volumeValue);
        tvDeviceName.setText(bleDevice.getDeName());
        if (bleDevice.imgPath != null && !bleDevice.imgPath.equals("")) {

            // decodeFile returns null when the stored file is missing or cannot be decoded, and
            // the default image is used then.
            Bitmap bitmap = BitmapFactory.decodeFile(bleDevice.imgPath);

            if(bitmap == null){
                ivDeviceImg.setImageResource(R.drawable.device_img);
            }else{
                ivDeviceImg.setImageBitmap(bitmap);
            }
        } else {
            ivDeviceImg.setImageResource(R.drawable.device_img);
        }
        // Alarm distance: 10 = close, 20 = middle, 30 = long
        switch (bleDevice.alermDis) {
            case Config.DIS_LONG:
                rbDisClose.setChecked(false);
                rbDisMiddle.setChecked(false);
                rbDisLong.setChecked(true);
                break;
            case Config.DIS_MIDEL:
                rbDisClose.setChecked(false);
                rbDisMiddle.setChecked(true);
                rbDisLong.setChecked(false);
                break;
            case Config.DIS_CLOSE:
                rbDisClose.setChecked(true);
                rbDisMiddle.setChecked(false);
                rbDisLong.setChecked(false);
                break;
            // Any unknown stored value shows as close.
            default:
                rbDisClose.setChecked(true);
                rbDisMiddle.setChecked(false);
                rbDisLong.setChecked(false);
                break;
        }

        StatueBarUtils.set6SystemStatueBarModel(this);
    }

    private void initListenner() {
        //断 开提醒
        scSettingAlertDis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // With no gatt or no live connection the listener returns before sending or
                // saving, so only the switch position changes.
                if (bluetoothInfo.bluetoothGatt == null) {
                    return;
                }
                if (!bleManager.getDeviceConnectStatue(bluetoothInfo.bluetoothDevice.getAddress())) {
                    return;
                }
                if (isChecked) {
                    scSettingWifiSafe.setEnabled(true);
                     // The order is written to the characteristic found by getWriteCharater; the
                     // last argument is passed through to BLEManager unchanged.
                     bleManager.sendMessage(bluetoothInfo.bluetoothGatt,bluetoothInfo.bluetoothGattCharacteristicWrite,Config.orderDisconnectAlert,true);
                } else {
                    scSettingWifiSafe.setEnabled(false);
                    scSettingWifiSafe.setChecked(false);
                    bleManager.sendMessage(bluetoothInfo.bluetoothGatt,bluetoothInfo.bluetoothGattCharacteristicWrite,Config.orderDisconnectNoAlert,true);
                }
                // The global flag and the isalert column both follow the new position.
                Config.isAlermByDisconnect = isChecked;
                ContentValues values = new ContentValues();
                values.put("isalert", isChecked);
                DataSupport.updateAll(BleDevice.class, values,
                        "deaddress = '" + bluetoothInfo.bluetoothDevice.getAddress() + "'");
                // After each change the switch is locked for 2000 ms; a connect or disconnect
                // callback during that time can also change its enabled state.
                scSettingAlertDis.setEnabled(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scSettingAlertDis.setEnabled(true);
                    }
                }, 2000);
            }
        });
        //防止WIFI盗用
        scSettingWifiSafe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            }
        });
        //通知 选择
        llSettingSelectNofi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap loads the list on a worker thread and shows a loading dialog;
                // later taps reuse the list.
                if (ringtoneList == null) {
                    showLoadingDialog(getString(R.string.loading));
                    mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ringtoneList = new ArrayList<>();
                            ringtoneManager = new RingtoneManager(DeviceSettingActivity.this);
                            // Walks every ringtone the RingtoneManager cursor reports; for
                            // example, a count of 3 makes entries 0, 1 and 2 with their uri,
                            // Ringtone object and title.
                            for (int i = 0; i < ringtoneManager.getCursor().getCount(); i++) {
                                Ringtone ringtone = new Ringtone();
                                ringtone.url = ringtoneManager.getRingtoneUri(i);
                                // Marks the entry whose uri equals the saved ringtone so the
                                // picker can show it as chosen; if nothing was saved or the saved
                                // entry has no Ringtone, nothing is marked.
                                if (Config.ringtone != null) {
                                    if (Config.ringtone.ringtone != null) {
                                        if (ringtone.url.equals(Config.ringtone.url)) {
                                            ringtone.isSelect = true;
                                        }
                                    }
                                }
                                ringtone.ringtone = ringtoneManager.getRingtone(i);
                                ringtone.name = ringtoneManager.getRingtone(i).getTitle(DeviceSettingActivity.this);
                                ringtoneList.add(ringtone);
                            }
                            // Hands control back to the UI thread through the handler's case 100.
                            handler.sendEmptyMessage(100);
                        }
                    });
                    mThread.start();
                } else {
                    // The list is already loaded, so the picker opens at once, with the same
                    // selection handling as in the handler.
                    if (ringstonePop == null) {
                        ringstonePop = new SeletRingstonePop(DeviceSettingActivity.this, ringtoneList);
                        ringstonePop.setOnSelectAlermListenner(new SeletRingstonePop.OnSelectAlermListenner() {
                            @Override
                            public void select(Ringtone ringtone) {
                                if (null == sharedPreferences) {
                                    sharedPreferences = getSharedPreferences(Config.SharePreKey, MODE_PRIVATE);
                                }
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                Config.ringtone = ringtone;
                                ContentValues values = new ContentValues();
                                if (ringtone.ringtone == null) {
                                    tvAlertName.setVisibility(View.GONE);
                                    tvAlertName.setText(Config.ringtone.name);
                                    editor.putString(Config.AlermNameKey, Config.ringtone.name);
                                    editor.putString(Config.AlermUriKey, "");
                                    values.put("ringtonename", Config.ringtone.name);
                                    values.put("ringtoneurl", "");
                                }else{
                                    tvAlertName.setVisibility(View.VISIBLE);
                                    tvAlertName.setText(Config.ringtone.ringtone.getTitle(DeviceSettingActivity.this));
                                    editor.putString(Config.AlermNameKey, Config.ringtone.name);
                                    editor.putString(Config.AlermUriKey, Config.ringtone.url.toString());
                                    values.put("ringtonename", Config.ringtone.name);
                                    values.put("ringtoneurl", Config.ringtone.url.toString());
                                }
                                editor.commit();
                                DataSupport.updateAll(BleDevice.class, values,
                                        "deaddress = '" + bluetoothInfo.bluetoothDevice.getAddress() + "'");
                            }
                        });
                    }
                    ringstonePop.showPop();
                }
            }
        });
        //更新版本
        llSettingVersionUpdata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        //报警声音
        acsbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the thumb while dragging; the value is saved on release.
                tvVolumeValue.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // One database write per drag, using the position where the thumb was released.
                int values = seekBar.getProgress();
                ContentValues contentValues = new ContentValues();
                contentValues.put("volumevalue", values);
                DataSupport.updateAll(BleDevice.class, contentValues,
                        "deaddress = '" + bluetoothInfo.bluetoothDevice.getAddress() + "'");
            }
        });

        llSettingDisAlert.setOnClickListener(null);
        llSettingWifeSafe.setOnClickListener(null);

        // Without a running service no connection events arrive, so the alert switch keeps
        // whatever state onCreate gave it.
        if (Config.bluetoothService != null) {
            Config.bluetoothService.setOnConnectedDeviceListenner(onConnectedDeviceListenner);
        }

        //设备更换头像

        tvSelectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectImgTypeDialog == null) {
                    selectImgTypeDialog = new SelectImgTypeDialog(DeviceSettingActivity.this);
                }
                // Each tap makes a new timestamped file uri and keeps it in uri, where request 100
                // finds the camera output.
                uri = getUri();
                selectImgTypeDialog.show(DeviceSettingActivity.this, uri);
            }
        });
            llSUpdataDeviceName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the row loaded in onCreate; the dialog edits that object's name
                    // fields.
                    editDeviceName(bleDevice);
                }
            });
        // All three buttons share this activity's onCheckedChanged, which tells them apart by view
        // id.
        rbDisLong.setOnCheckedChangeListener(this);
        rbDisMiddle.setOnCheckedChangeListener(this);
        rbDisClose.setOnCheckedChangeListener(this);
    }

    /**
     * Must run before initListenner and before onCreate fills the views, since both use these
     * fields.
     */
    private void initView() {
        llSettingVersionUpdata = (LinearLayout) findViewById(R.id.ll_updata_version);
        llSettingSelectNofi = (LinearLayout) findViewById(R.id.ll_setting_select_nofifi);
        llSettingWifeSafe = (LinearLayout) findViewById(R.id.ll_setting_wifi_safe);
        llSettingDisAlert = (LinearLayout) findViewById(R.id.ll_setting_dis_alert);
        llSUpdataDeviceName = (LinearLayout) findViewById(R.id.ll_setting_updata_device_name);
        scSettingWifiSafe = (SwitchCompat) findViewById(R.id.sc_setting_wifi_safe);
        scSettingAlertDis = (SwitchCompat) findViewById(R.id.sc_setting_alert_diconnet);
        tvAlertName = (TextView) findViewById(R.id.tv_seting_alert_name);
        acsbVolume = (AppCompatSeekBar) findViewById(R.id.acsb_volume_value);
        tvVolumeValue = (TextView) findViewById(R.id.tv_volume_value);
        tvSelectImg = (TextView) findViewById(R.id.tv_setting_updata_img);
        tvDeviceName = (TextView) findViewById(R.id.tv_set_device_name);
        ivDeviceImg = (ImageView) findViewById(R.id.iv_device_head);
        rbDisLong = (RadioButton) findViewById(R.id.rb_distence_long);
        rbDisMiddle = (RadioButton) findViewById(R.id.rb_distence_middle);
        rbDisClose = (RadioButton) findViewById(R.id.rb_distence_close);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open ringtone picker; only a second press leaves the screen.
        if (ringstonePop != null) {
            if (ringstonePop.isShowing()) {
                ringstonePop.closePop();
                return;
            }
        }
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a preview that may still be playing from the manager made by the loader thread.
        if (ringtoneManager != null) {
            ringtoneManager.stopPreviousRingtone();
        }
        // The runnable posted for message 100 checks isDestroyed, so a load that finishes after
        // this point does not open the picker.
        if (mThread != null) {
            if (mThread.isAlive()) {
                mThread.interrupt();
            }
        }
        // Without this the service would keep calling into a destroyed screen.
        if (Config.bluetoothService != null) {
            Config.bluetoothService.removeConnectDeviceListenner(onConnectedDeviceListenner);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed step returns a non-OK code and changes nothing.
        if (resultCode == RESULT_OK) {
            // 100 = photo taken, 200 = photo picked, 300 = photo cropped
            switch (requestCode) {
                case 100:
                    // A new file is made for the crop output, and checkRotate receives the camera
                    // file kept in uri; the final argument 300 is the request code that comes back
                    // below.
                    cropImageUri = getUri();
                    PhotoUtils.cropImageUri(this, PhotoUtils.checkRotate(this, getUri(), uri), cropImageUri,
                            1, 1, 800, 800, 300);
                    break;
                case 200:
                    cropImageUri = getUri();
                    // Same path as the camera case, but the source is the picked image's uri from
                    // the result intent.
                    PhotoUtils.cropImageUri(this, PhotoUtils.checkRotate(this, getUri(), data.getData()), cropImageUri,
                            1, 1, 800, 800, 300);
                    break;
                case 300:
                    // If the cropped file cannot be read into a bitmap, neither the view nor the
                    // stored path changes.
                    Bitmap bitmap = PhotoUtils.getBitmapFromUri(cropImageUri, this);
                    if (bitmap != null) {
                        ivDeviceImg.setImageBitmap(bitmap);
                        ContentValues contentValues = new ContentValues();
                        // The real file path is stored rather than the uri, since onCreate reloads
                        // the picture with decodeFile.
                        contentValues.put("imgpath", PhotoUtils.getRealPathFromUri(this, cropImageUri));
                        DataSupport.updateAll(BleDevice.class, contentValues,
                                "deaddress = '" + bluetoothInfo.bluetoothDevice.getAddress() + "'");
                        // Announces the new picture path together with the device's MAC address,
                        // so receivers can update that device.
                        Intent intent = new Intent();
                        intent.setAction("ACTION_UPDATA_DEVICE_IMG");
                        intent.putExtra("imgpath", PhotoUtils.getRealPathFromUri(this, cropImageUri));
                        intent.putExtra("macAddress", bleDevice.deAddress);
                        sendBroadcast(intent);
                    }
                    break;
            }
        }
    }

    /**
     * Builds a file under the external cache dir in device_img/, named device_ plus the current
     * milliseconds plus .png, so each call gives a new name, and turns it into a uri through
     * Config.getUriForFile.
     */
    public Uri getUri() {
        String path = getExternalCacheDir() + "/device_img/";
        File dir = new File(path);
        // mkdir creates only this last folder, which is enough because the cache dir above it
        // already exists when a path is returned.
        if (!dir.exists()) {
            dir.mkdir();
        }
        File temp = new File(path + "device_" + System.currentTimeMillis() + ".png");
        return Config.getUriForFile(this, temp);
    }
    /**
     * If the gatt or the service is missing, the method returns early and any earlier
     * characteristic stays in bluetoothInfo.
     */
    private void getWriteCharater(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(Config.testServiceUUID));
        if (service == null) {
            return;
        }
        this.bluetoothInfo.bluetoothGattCharacteristicWrite = service.getCharacteristic(UUID.fromString(Config.testWriteCharacteristerUUID));
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {


        // Radio buttons also report being unchecked; those calls are skipped, so each switch of
        // distance writes alermdis once, for the button that became checked.
        if (isChecked) {
            ContentValues values = new ContentValues();
            switch (compoundButton.getId()) {
                case R.id.rb_distence_close:
                    values.put("alermdis", Config.DIS_CLOSE);
                    break;
                case R.id.rb_distence_middle:
                    values.put("alermdis", Config.DIS_MIDEL);
                    break;
                case R.id.rb_distence_long:
                    values.put("alermdis", Config.DIS_LONG);
                    break;
            }
            DataSupport.updateAll(BleDevice.class, values, "deaddress = '" + bluetoothInfo.bluetoothDevice.getAddress() + "'");
        }
    }

    /**
     * The parameter shadows the field; both refer to the row loaded in onCreate, and the broadcast
     * below reads the field.
     */
    private void editDeviceName(final BleDevice bleDevice) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(DeviceSettingActivity.this, R.layout.edit_device_name_item_view, null);

        final EditText et = (EditText) view.findViewById(R.id.et_eidt_device_name);
        String name = null;
        // The initial text is the stored name, else the device's reported name, else the literal
        // text "null", so setSelection always gets a non-null string.
        if (bleDevice.deName == null || bleDevice.deName.equals("")) {
            if (bleDevice.bluetoothDevice.getName() != null && !bleDevice.bluetoothDevice.getName().equals("")) {
                name = bleDevice.bluetoothDevice.getName();
            }else{
                name = "null";
            }
        }else{
            name = bleDevice.deName;
        }
        et.setText(name);
        // Puts the cursor after the last character so typing continues the name.
        et.setSelection(name.length());

        builder.setTitle(R.string.edit_device_name);
        builder.setView(view);
        builder.setPositiveButton(R.string.confire, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // An empty entry saves nothing, but the dialog still closes.
                if (et.getText() == null) {
                    return;
                }
                if (et.getText().toString().length() == 0) {
                    return;
                }
                tvDeviceName.setText(et.getText().toString());
                ContentValues values = new ContentValues();
                values.put("dename", et.getText().toString());
                // The new name goes to both the BleDevice row and the LostDevice row with this
                // address, each under its own column name.
                DataSupport.updateAll(BleDevice.class, values, "deaddress='" + bleDevice.deAddress + "'");

                ContentValues lostValues = new ContentValues();
                lostValues.put("dname", et.getText().toString());
                DataSupport.updateAll(LostDevice.class, lostValues, "dAddress='" + bleDevice.deAddress + "'");

                // The broadcast sends the MAC address and the new name so any receiver can relabel
                // that device.
                Intent intent = new Intent();
                intent.setAction("ACTION_UPDATA_DEVICE_NAME");
                intent.putExtra("macAddress", DeviceSettingActivity.this.bleDevice.deAddress);
                intent.putExtra("newName", et.getText().toString());
                sendBroadcast(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }
}
