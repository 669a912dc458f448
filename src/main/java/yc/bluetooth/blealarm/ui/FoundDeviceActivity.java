/*
 * Scans for nearby BLE devices, lists those whose names pass a filter and are not already saved,
 * and connects to the one the user taps, retrying on failure before saving it and returning. A
 * scan starts from onCreate through tofoundDevice; found devices go through handler message 100
 * into the adapter, and a 20 second timer shows the empty view if none arrive. A tap stops the
 * scan, starts a connect through Config.bluetoothService and arms an 8 second timeout; the
 * listener callbacks and the handler timers share currentConnectTime to retry. When services are
 * discovered the device is saved, stored in TempValue.bleDevice, and the activity finishes with
 * RESULT_OK.
 */
package yc.bluetooth.blealarm.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.example.bluetoothlibrary.IBluetoothManager;
import com.example.bluetoothlibrary.OnDeviceFoundListenner;
import com.example.bluetoothlibrary.ble.BLEManager;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

import yc.bluetooth.blealarm.BluetoothService;
import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.adapter.FoundDeviceAdapter;
import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.model.TempValue;
import yc.bluetooth.blealarm.utils.Config;
import yc.bluetooth.blealarm.utils.StatueBarUtils;
import yc.bluetooth.blealarm.view.RadarAllView;

/**
 * 查找设备
 */
public class FoundDeviceActivity extends ABaseAcitivity {


    private static final int HANDLER_CONNECTED = 0x12c;      // 连接成功
    private static final int HANDLER_CONNECT_FAILURE = 0x190;// 连接失败
    private static final int HANLER_DISCOVER_SERVICE = 0x1f4;// 发现服务

    /**
     * The three values of mCurrentFoundStatue; foundDevicefIng, noFoundDevice and foundedDevice
     * each set one, and the option button picks its action from it.
     */
    private static final int FOUND_NO_DEVICE = 0x64;      // 未发现设备
    private static final int FOUND_ING = 0x65;            // 正在搜索
    private static final int FOUND_DEVICE = 0x66;         // 发现设备

    /**
     * Starts as searching because onCreate begins a scan at once.
     */
    private int mCurrentFoundStatue = FOUND_ING;

    /**
     * Retries happen only while currentConnectTime < MAX_CONNECT_TIMES, so with 3 a tap gets three
     * attempts: tap sets 1, first failure retries and makes 2, second retries and makes 3, third
     * gives up.
     */
    private int MAX_CONNECT_TIMES = 3;// 最大连接次数
    private int currentConnectTime = 1;  // 暂已连接次数

    /**
     * Set when a device is tapped; connectOuttimeRunnable only starts a retry while it is true,
     * and discoverService clears it on success.
     */
    private boolean isNeedToDiscoverService = false; // 是否需要发现服务
    /**
     * Blocks further list taps while an attempt runs; cleared on giving up after timeouts, on an
     * empty search and when the loading dialog is dismissed.
     */
    private boolean isConnecting = false;

    /**
     * Devices already reported in the current scan, so each one is sent to the handler once;
     * cleared at every new scan.
     */
    private List<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();// 系统发现的设备列表

    private BluetoothBrocast bluetoothBrocast;
    /**
     * Connection object from the latest toConnectBluetoothDevice call; closed before each new
     * attempt so old connections do not pile up.
     */
    private BluetoothGatt mBluetoothGatt;
    private IBluetoothManager bluetoothManager;

    private boolean isDiscorvery = false;// 是否在发现设备
    /**
     * Device being connected; discoverService accepts only callbacks with this address and then
     * sets it to null.
     */
    private BluetoothDevice mBluetoothDevice;

    private RotateAnimation mRotateAnimation;
    private View rotView;
    private View vContentSearch;
    private View vContentNoDevice;
    private ListView lvContentDeviceList;
    private AVLoadingIndicatorView avLoadingIndicatorView;
    private RadarAllView radarAllView;
    private FoundDeviceAdapter foundDeviceAdapter;
    private Button btnOption;

    private Activity mActivity;
    /**
     * Holds the gatt from the first connected callback of an attempt; while it is non-null later
     * connected callbacks are ignored and the 12 second service wait is running.
     */
    private BluetoothGatt outtimeGatt;
    private Runnable connectRunnable;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Both connection objects are closed before reconnecting so the timed-out link
                // cannot stay open beside the new one.
                case 200:// 发现服务超时，重连
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                    if (outtimeGatt != null) {
                        outtimeGatt.close();
                        outtimeGatt = null;
                    }
                    // Same limit as the other retry paths; the counter is not reset here, the next
                    // tap sets it back to 1.
                    if (currentConnectTime < MAX_CONNECT_TIMES) { // 重连
                        Log.d("FoundDeviceActivity", "服务发现失败！");
                        Config.currentToConnectDevice = mBluetoothDevice;
                        mBluetoothGatt = Config.bluetoothService.toConnectBluetoothDevice(mBluetoothDevice);
                        Log.d("BluetoothService", "toConnectBluetoothDevice调用1--服务发现失败重连");
                        currentConnectTime++;
                        handler.postDelayed(stopConnectRunnable, 8 * 1000);// 开启判断连接是否超时的定时器
                    } else {// 连接次数过大
                        closeLoadingDialog();
                    }
                    break;
                case 100:// 发现了设备
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) msg.obj;
                    int ssid = msg.arg1;
                    // Devices whose address is already stored in the LitePal table are left out,
                    // so saved devices are not offered again.
                    if (!DataSupport.isExist(BleDevice.class, "deaddress = ?", bluetoothDevice.getAddress())) {
                        BleDevice bleDevice = new BleDevice();
                        bleDevice.bluetoothDevice = bluetoothDevice;
                        bleDevice.ssid = ssid;
                        foundDeviceAdapter.addData(bleDevice);
                        // Only the first entry switches the screen from the radar to the list;
                        // later entries just grow the adapter.
                        if (foundDeviceAdapter.getBluetoothDeviceList().size() == 1) {
                            foundedDevice();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Posted 8 seconds after each connect attempt and removed by connected, connectFailure and
     * disConnected, so it only runs when none of them arrived in time.
     */
    private Runnable stopConnectRunnable = new Runnable() {// 连接超时了
        @Override
        public void run() {
            Log.d("FoundDeviceActivity", "连接超时了");
            if (currentConnectTime < MAX_CONNECT_TIMES) { // 连接超时，重新连接
                Log.d("FoundDeviceActivity", "连接超时重新连接");
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                // The target device is recorded in Config before each connect call, as on every
                // other connect path.
                Config.currentToConnectDevice = mBluetoothDevice;
                mBluetoothGatt = Config.bluetoothService.toConnectBluetoothDevice(mBluetoothDevice);
                Log.d("BluetoothService", "toConnectBluetoothDevice调用3--连接超时重连");
                currentConnectTime++;
                handler.postDelayed(stopConnectRunnable, 8 * 1000);// 开启判断连接是否超时的定时器
            } else {// 连接次数过大
                // Giving up: the connection and the Config target are cleared, and the counter
                // returns to 1.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    Config.currentToConnectDevice = null;
                }
                currentConnectTime = 1;// 重置连接计数
                Toast.makeText(FoundDeviceActivity.this, R.string.connect_outtime_reconnect, Toast.LENGTH_SHORT).show();
                isConnecting = false;
                if (loadingdialogIsShowing()) {
                    closeLoadingDialog();
                }
            }
        }
    };
    /**
     * Runs 20 seconds after a scan starts. If the list is still empty it stops discovery and shows
     * the no-device view; if anything was listed it does nothing.
     */
    private Runnable stopSearchRunnable = new Runnable() {
        @Override
        public void run() {
            if (foundDeviceAdapter.getBluetoothDeviceList() == null || (foundDeviceAdapter.getBluetoothDeviceList() != null && foundDeviceAdapter.getBluetoothDeviceList().size() == 0)) {
                bluetoothManager.stopDiscoveryDevice();
                noFoundDevice();
                isConnecting = false;
            }
        }
    };
    private Runnable outTimeDiscoryRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * Posted 12 seconds after a connection comes up; if services are still not discovered it
     * closes outtimeGatt and hands the retry to handler case 200.
     */
    private Runnable connectOuttimeRunnable = new Runnable() {
        @Override
        public void run() {// 发现服务超时重连
            if (isNeedToDiscoverService) {
                if (outtimeGatt != null) {
                    outtimeGatt.close();
                    outtimeGatt = null;
                }
                handler.sendEmptyMessage(200);
            }
        }
    };
    private BluetoothService.OnConnectedDeviceListener onConnectedDeviceListenner = new BluetoothService.OnConnectedDeviceListener() {
        @Override
        public void connected(BluetoothGatt gatt, BluetoothDevice device, int status) {// 连接上设备
            Log.d("FoundDeviceActivity", "connected name:" + device.getName());
            Log.d("FoundDeviceActivity", "connected address:" + device.getAddress());
            if (outtimeGatt == null) {
                outtimeGatt = gatt;
                Log.d("FoundDeviceActivity", "连接成功");
                handler.removeCallbacks(stopConnectRunnable);
                handler.postDelayed(connectOuttimeRunnable, 12 * 1000);// 等待发现服务最多12秒
            }
        }

        @Override
        public void disConnected(BluetoothGatt gatt, BluetoothDevice device, int status) {// 连接断开
            // Both timers are removed so no retry starts after the link drops, and the dialog is
            // closed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(stopConnectRunnable);
                    handler.removeCallbacks(connectOuttimeRunnable);
                    closeLoadingDialog();
                }
            });
        }

        @Override
        public void receiveMessage(BluetoothGatt gatt, BluetoothDevice device, String message) {// 接收到设备发来的数据

        }

        @Override
        public void discoverService(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, int status) {// 发现服务
            Log.d("FoundDeviceActivity", "discoverService name:" + bluetoothDevice.getName());
            Log.d("FoundDeviceActivity", "discoverService address:" + bluetoothDevice.getAddress());
            // Ignores callbacks after success (mBluetoothDevice is null then) and callbacks from
            // any other device address.
            if (mBluetoothDevice == null) {
                return;
            }
            if (!mBluetoothDevice.getAddress().equals(bluetoothDevice.getAddress())) {
                return;
            }
            // Cleared before saving so a pending connectOuttimeRunnable cannot start a retry after
            // success.
            isNeedToDiscoverService = false;
            handler.removeCallbacks(connectOuttimeRunnable);
            outtimeGatt = null;

            // The saved record takes the address from the callback and the name from
            // mBluetoothDevice, which the checks above make the same address.
            final BleDevice bleDevice = new BleDevice();// 保存数据
            bleDevice.deAddress = bluetoothDevice.getAddress();
            bluetoothDevice = mBluetoothDevice != null ? mBluetoothDevice : bluetoothDevice;
            // A present name is trimmed; a null name is stored as null.
            if (bluetoothDevice.getName() != null) {
                bleDevice.deName = bluetoothDevice.getName().trim();
            } else {
                bleDevice.deName = bluetoothDevice.getName();
            }
            bleDevice.bluetoothDevice = bluetoothDevice;
            bleDevice.bluetoothGatt = bluetoothGatt;
            bleDevice.isConnected = true;
            bleDevice.isFirstInstall = true;
            // Saving with LitePal is what makes handler case 100 skip this address in later scans.
            bleDevice.save();
            // Cleared so a repeated discoverService for the same device returns at the first
            // check.
            mBluetoothDevice = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result goes back through the static TempValue.bleDevice; the intent
                    // carries no extras. Nothing is done if the activity is already destroyed.
                    if (mActivity != null) {
                        if (mActivity == null || !mActivity.isDestroyed()) {
                            closeLoadingDialog();
                            Intent intent = new Intent();
                            TempValue.bleDevice = bleDevice;
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }
            });
        }

        @Override
        public void discoverServiceFailure(BluetoothGatt gatt, BluetoothDevice device, int status) {

        }

        @Override
        public void connectFailure(BluetoothGatt gatt, BluetoothDevice device, int status) {// 连接失败
            Log.d("FoundDeviceActivity", "连接失败");
            // The callback's gatt and both stored ones are closed, and the connect timer removed,
            // before any retry so only the new attempt stays open.
            handler.removeCallbacks(stopConnectRunnable);
            gatt.close();
            if (mBluetoothGatt != null) {// 注销掉连接对象
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            if (outtimeGatt != null) {// 注销掉连接对象
                outtimeGatt.close();
                outtimeGatt = null;
            }
            // Same count as the timeout path: with 3, attempts 1 and 2 fail over to a retry and
            // attempt 3 gives up.
            if (currentConnectTime < MAX_CONNECT_TIMES) {// 重新连接
                Log.d("FoundDeviceActivity", "连接失败重新连接");
                Config.currentToConnectDevice = mBluetoothDevice;
                mBluetoothGatt = Config.bluetoothService.toConnectBluetoothDevice(mBluetoothDevice);
                Log.d("BluetoothService", "toConnectBluetoothDevice调用4--连接失败重连");
                handler.postDelayed(stopConnectRunnable, 8 * 1000);// 开启判断连接是否超时的定时器
                currentConnectTime++;
            } else {// 连接次数过大
                // Counter reset so a later tap starts from one; the dialog close and toast run on
                // the UI thread because this callback comes from the service.
                currentConnectTime = 1;// 重置连接计数
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null) {
                            if (mActivity == null || !mActivity.isDestroyed()) {
                                closeLoadingDialog();
                                Toast.makeText(mActivity, R.string.connect_failure, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void bluetoothClosed() {

        }

        @Override
        public void bluetoothOpened() {

        }

        @Override
        public void updateRssi(BluetoothGatt gatt, int rssi, int status) {

        }

        @Override
        public void writeFailure(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, byte[] data) {

        }

        @Override
        public void writeSuccess(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, byte[] data) {

        }

        @Override
        public void updateBattery(BluetoothGatt gatt, BluetoothDevice device, int batteryValue) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_device);
        registerBroadcast();
        // Raised here and by the scan start callback, lowered by the scan stop callback and
        // onDestroy.
        Config.isNeedToSearch = true;
        mActivity = this;
        setBackKeyEnnabale(false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // init runs views, adapter and listeners before initBle, because the scan it starts uses
        // the adapter and the search views.
        init();
        StatueBarUtils.set6SystemStatueBarModel(this);

    }

    private void init() {
        initView();
        initAdapter();
        addListenner();
        initBle();
        // Registered for three actions, with an empty onReceive; onDestroy unregisters it.
        bluetoothBrocast = new BluetoothBrocast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_FOUND_DEVICE_DISCOVER");
        filter.addAction("ACTION_DEVICE_DISCONNECTED");
        filter.addAction("ACTION_DEVICE_CONNECTE_FAILUE");
        registerReceiver(bluetoothBrocast, filter);
    }

    private void initView() {
        vContentSearch = findViewById(R.id.ll_found_device_search_content);
        vContentNoDevice = findViewById(R.id.ll_found_device_nodevice_content);
        lvContentDeviceList = (ListView) findViewById(R.id.lv_found_device_list);
        btnOption = (Button) findViewById(R.id.btn_found_device_option);
        radarAllView = (RadarAllView) findViewById(R.id.rlv_radar_found);
        rotView = findViewById(R.id.view_radar);
        avLoadingIndicatorView = (AVLoadingIndicatorView) findViewById(R.id.avi_search);
        avLoadingIndicatorView.show();
    }

    private void initAdapter() {
        foundDeviceAdapter = new FoundDeviceAdapter(this);
        lvContentDeviceList.setAdapter(foundDeviceAdapter);
    }

    private void initBle() {
        // The library's shared BLE manager runs discovery and looks devices up by address.
        bluetoothManager = BLEManager.getInstence();
        tofoundDevice();
        startAnimation();
    }

    private void addListenner() {
        // The connection callbacks reach this screen only if the service already exists; onDestroy
        // removes the listener again.
        if (Config.bluetoothService != null) {
            Config.bluetoothService.setOnConnectedDeviceListenner(onConnectedDeviceListenner);
        }
        btnOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While searching the button finishes the screen; after a result it starts a new
                // scan.
                switch (mCurrentFoundStatue) {
                    case FOUND_ING:// 当前正在搜索
                        stopSearch();// 关闭搜索
                        break;
                    case FOUND_DEVICE:// 搜索到设备了
                        tofoundDevice();
                        break;
                    case FOUND_NO_DEVICE:// 没有搜索到设备
                        tofoundDevice();
                        break;
                }
            }
        });
        lvContentDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps during an attempt are ignored so two connections cannot run at once.
                if (isConnecting) {
                    return;
                }
                if (!bluetoothManager.isEnable()) {
                    Toast.makeText(FoundDeviceActivity.this, R.string.open_bluetooth, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d("FoundDeviceActivity", "选中设备position:" + position + "     device:" + foundDeviceAdapter.getBluedeviceByPosition(position).getBluetoothDevice().getAddress());
                isConnecting = true;
                // Each tap starts a fresh attempt count for the chosen device.
                currentConnectTime = 1;// 暂已连接次数
                showLoadingDialog(getString(R.string.in_connection));
                // Leftover connections from an earlier attempt are closed first.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                if (outtimeGatt != null) {
                    outtimeGatt.close();
                    outtimeGatt = null;
                }
                // The search timer and scan are stopped so discovery does not run during the
                // connect, and any old connect timer is replaced by a new 8 second one.
                handler.removeCallbacks(stopSearchRunnable);
                handler.removeCallbacks(stopConnectRunnable);
                bluetoothManager.stopDiscoveryDevice();
                handler.postDelayed(stopConnectRunnable, 8 * 1000);// 点击设备去连接最多等8秒
                BleDevice selectBleDevice = foundDeviceAdapter.getBluedeviceByPosition(position);
                if (selectBleDevice == null) {
                    return;
                }
                isNeedToDiscoverService = true;
                isDiscorvery = false;
                // The device object comes from the manager by address rather than from the list
                // entry itself.
                mBluetoothDevice = bluetoothManager.getBluetoothDeviceByAddress(selectBleDevice.bluetoothDevice.getAddress());
                Config.currentToConnectDevice = mBluetoothDevice;
                mBluetoothGatt = Config.bluetoothService.toConnectBluetoothDevice(mBluetoothDevice);
                Log.d("BluetoothService", "toConnectBluetoothDevice调用2--点击设备去连接");
            }
        });
    }

    private void stopSearch() {
        finish();
    }

    private void tofoundDevice() {
        // Both the dedupe list and the adapter are cleared, and any running scan and its timer
        // stopped, before a new scan begins.
        bluetoothDeviceList.clear();
        foundDeviceAdapter.clearAllData();
        handler.removeCallbacks(stopSearchRunnable);
        bluetoothManager.stopDiscoveryDevice();
        foundDevicefIng();
        bluetoothManager.startDiscoveryDevice(this, new OnDeviceFoundListenner() {
            @Override
            public void discorverStart() {
                Config.isNeedToSearch = true;
            }

            @Override
            public void found(BluetoothDevice bluetoothDevice, int ssid) {
                // Devices that report no name are dropped before the filter.
                if (bluetoothDevice.getName() == null) {
                    return;
                }
                //过滤
                Log.d("FoundDeviceActivity", "address:" + bluetoothDevice.getAddress() + "  deviceName:" + bluetoothDevice.getName());
                // After trimming, a name passes if it is "TrackerPA" or starts with "ForU" or
                // "TrackerPA"; for example " ForU-01 " trims to "ForU-01" and passes.
                if (bluetoothDevice.getName().trim().equals("TrackerPA") || bluetoothDevice.getName().trim().startsWith("ForU") || bluetoothDevice.getName().trim().startsWith("TrackerPA")) {
                    // BluetoothDevice equality compares addresses, so a device seen again in the
                    // same scan is skipped.
                    if (bluetoothDeviceList.contains(bluetoothDevice)){
                        return;
                    }
                    bluetoothDeviceList.add(bluetoothDevice);
                    // The device goes in obj and the signal value in arg1 for handler case 100.
                    Message message = new Message();
                    message.obj = bluetoothDevice;
                    message.what = 100;
                    message.arg1 = ssid;
                    handler.sendMessage(message);
                }
            }

            @Override
            public void discorverStop() {
                Config.isNeedToSearch = false;
                Log.d("FoundDeviceActivity", "停止扫描了");
            }
        });
        // Scan time limit; stopSearchRunnable decides what happens when it ends.
        handler.postDelayed(stopSearchRunnable, 20 * 1000);
    }

    /**
     * Searching state: radar shown and animating, button reads cancel.
     */
    private void foundDevicefIng() {
        vContentSearch.setVisibility(View.VISIBLE);
        vContentNoDevice.setVisibility(View.GONE);
        lvContentDeviceList.setVisibility(View.GONE);
        btnOption.setText(R.string.cancel);
        foundDeviceAdapter.clearAllData();
        radarAllView.startAnimation();
        mCurrentFoundStatue = FOUND_ING;
    }

    /**
     * Empty state after the 20 second timer: no-device view shown, button offers a new search.
     */
    private void noFoundDevice() {
        vContentSearch.setVisibility(View.GONE);
        vContentNoDevice.setVisibility(View.VISIBLE);
        lvContentDeviceList.setVisibility(View.GONE);
        btnOption.setText(R.string.found_agin);
        radarAllView.stopAnimation();
        mCurrentFoundStatue = FOUND_NO_DEVICE;
    }

    /**
     * Results state after the first listed device: list shown, radar stopped.
     */
    private void foundedDevice() {
        vContentSearch.setVisibility(View.GONE);
        vContentNoDevice.setVisibility(View.GONE);
        lvContentDeviceList.setVisibility(View.VISIBLE);
        btnOption.setText(R.string.found_agin);
        radarAllView.stopAnimation();
        mCurrentFoundStatue = FOUND_DEVICE;
    }

    public void startAnimation() {
        if (rotView == null) {
            return;
        }
    }

    /**
     * Clears any animation on the radar view; called from onDestroy.
     */
    public void stopAnimation() {
        if (rotView != null) {
            rotView.clearAnimation();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and back both leave the screen and disconnect a pending connection so the service
        // does not keep connecting to it.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    Config.currentToConnectDevice = null;
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same cleanup as the home button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            Config.currentToConnectDevice = null;
        }
    }

    private class BluetoothBrocast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    @Override
    protected void onDestroy() {
        // Every timer is removed here so none fires after destroy, and scan, receiver and service
        // listener are released.
        super.onDestroy();
        Config.isNeedToSearch = false;
        if (bluetoothBrocast != null) {
            unregisterReceiver(bluetoothBrocast);
        }
        bluetoothManager.stopDiscoveryDevice();
        stopAnimation();
        handler.removeCallbacks(stopSearchRunnable);
        handler.removeCallbacks(stopConnectRunnable);
        handler.removeCallbacks(connectOuttimeRunnable);
        Config.bluetoothService.removeConnectDeviceListenner(onConnectedDeviceListenner);
    }

    @Override
    public void loadingDialogDismiss(DialogInterface dialogInterface) {
        super.loadingDialogDismiss(dialogInterface);
        isConnecting = false;
        if (loadingdialogIsShowing()) {
            return;
        }
        handler.removeCallbacks(stopConnectRunnable);
        if (connectRunnable != null) {
            handler.removeCallbacks(connectRunnable);
        }
    }
}
