/*
 * Wraps the Android Bluetooth Low Energy APIs in one process-wide singleton: it checks support and
 * turns on the adapter, scans for devices, opens and tracks GATT connections, writes
 * characteristics and turns on notifications. Callers must call initBluetooth first, because it
 * stores the adapter and manager that nearly every other method reads. Scan results pass from
 * leScanCallback through foundDevice to the current OnDeviceFoundListenner. Connection, write,
 * receive and RSSI events arrive in bluetoothGattCallback and go to the one OnBleConnectListenner
 * stored by the latest addBLEConnectDevice call. Adapter and bond broadcasts go through
 * BluetoothStatueReceiver to the registered status listeners.
 */
package com.example.bluetoothlibrary.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.example.bluetoothlibrary.ClsUtils;
import com.example.bluetoothlibrary.IBluetoothManager;
import com.example.bluetoothlibrary.OnBluetoothConnectListenner;
import com.example.bluetoothlibrary.OnDeviceFoundListenner;
import com.example.bluetoothlibrary.OnMyBluetoothStatueChangeListenner;
import com.example.bluetoothlibrary.TypeConversion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Reached through getInstence, so every field below is shared by all callers of the one instance.
 * A second scan or connect replaces the listener stored by the first.
 */
public class BLEManager extends IBluetoothManager {
    public final static String TAG = "BLEManager";
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    private BluetoothLeScanner mScanner;
    /**
     * Holds the gatt from the latest addBLEConnectDevice call of either overload. setMtu,
     * disConnectCurrentDevice and the connect timeout act only on it, while bluetoothGattSet holds
     * every gatt that reached STATE_CONNECTED.
     */
    private BluetoothGatt mBluetoothGatt = null;
    private BluetoothGattService bluetoothGattService;
    private List<BluetoothGattService> bluetoothGattServiceList;
    private BluetoothGattCharacteristic writeGattCharacteristic;
    private BluetoothGattCharacteristic readGattCharacteristic;
    private BluetoothStatueReceiver bluetoothStatueReceiver;
    private List<OnMyBluetoothStatueChangeListenner> onMyBluetoothStatueChangeListenners;
    private OnMyBluetoothStatueChangeListenner onBtStatueChangeListenner;
    /**
     * 是否使用新的版本api
     */
    private boolean isVersionControl = false;

    /**
     * Set by the caller's thread in toEnnableAllNotifi and cleared by the worker thread it starts,
     * so it is volatile to make the clear visible to the next caller.
     */
    private volatile boolean isEnnableNotifiIsBusy = false;

    /**
     * Client Characteristic Configuration descriptor; toEnnableAllNotifi writes only descriptors
     * with this UUID.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set by the address overload of addBLEConnectDevice and cleared by any connection state
     * change or by connectOutTimRunnable, so that overload accepts one connect attempt at a time.
     */
    private boolean isConnectIng = false;   //是否正在连接

    // 连接的设备信息集合，最新连接的设备放在第一位
    private List<BluetoothDevice> bluetoothDeviceConnectList = new ArrayList<>();

    /**
     * Pairs a characteristic with the gatt it belongs to, so the notification worker thread can
     * call setCharacteristicNotification and writeDescriptor on the right connection.
     */
    private class BluetoothIn {
        public BluetoothGatt bluetoothGatt;
        public BluetoothGattCharacteristic characteristic;
    }

    /**
     * gatt集合
     */
    private Set<BluetoothGatt> bluetoothGattSet = new HashSet<>();

    /**
     * 相应对象
     */
    private Handler mHandler = new Handler();

    /**
     * 最长连接时间
     */
    public final static long MAX_CONNECT_TIME = 10 * 1000;

    /**
     * 最长扫描时间
     */
    private static final long MAX_DISCOVERY_TIME = 20 * 1000;

    /**
     * click 控制标志位
     */
    private boolean canClick = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    /**
     * 连接设备监听
     */
    private OnBleConnectListenner onBleConnectListenner;
    //发现设备监听
    private OnDeviceFoundListenner onDeviceFoundListenner;

    /**
     * 低功耗蓝牙扫描监听
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        // A null device is dropped. A null name is not logged, but the device is still reported.
        // foundDevice drops the result when no listener is set, for example after
        // stopDiscoveryDevice.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device == null) return;
            if (device.getName() != null) {
                Log.d(TAG, device.getName());
            }
            Log.d(TAG, device.getAddress());
            foundDevice(device, rssi);
        }
    };

    /**
     * 用于停止扫描的线程
     */
    private Runnable stopSearchRunnable = new Runnable() {
        // Posted by the timed startDiscoveryDevice and removed again by stopDiscoveryDevice, so a
        // manual stop cancels the pending timed stop.
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            stopDiscoveryDevice();
        }
    };

    /**
     * The holder class is initialized on the first getInstence call, and the JVM runs that
     * initialization once, so only one BLEManager is ever built.
     */
    private static class BLEManagerHolder {
        private static BLEManager bleManager = new BLEManager();
    }

    /**
     * The no-argument Handler fields bind to the Looper of the thread that first calls this. That
     * thread must have a Looper, and every delayed task (scan stop, connect timeout, disconnect
     * fallback) runs on it.
     */
    public static BLEManager getInstence() {
        return BLEManagerHolder.bleManager;
    }

    /**
     * Returns false only when there is no BluetoothManager or the API level is below
     * JELLY_BEAN_MR2. A true result can mean the adapter is still being switched on; STATE_ON
     * later reaches the listeners through the receiver.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean initBluetooth(Context context, boolean enableDirectly, OnMyBluetoothStatueChangeListenner onMyBluetoothStatueChangeListenner) {
        // 注册广播接收器接收蓝牙状态的改变
        if (bluetoothStatueReceiver == null) {
            IntentFilter bluetoothStatuefilter = new IntentFilter();
            bluetoothStatuefilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            bluetoothStatuefilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bluetoothStatueReceiver = new BluetoothStatueReceiver();
            // Registered only while bluetoothStatueReceiver is null, so repeated init calls keep
            // one receiver. close or unRegisterBluetoothStatueBrocast must later unregister it
            // with a Context.
            context.registerReceiver(bluetoothStatueReceiver, bluetoothStatuefilter);
        }

        if (onMyBluetoothStatueChangeListenners == null) {
            onMyBluetoothStatueChangeListenners = new ArrayList<>();
        }
        // Uses the same list as addBluetoothStatueChangeListenner, so a listener passed to both is
        // stored once.
        if (!onMyBluetoothStatueChangeListenners.contains(onMyBluetoothStatueChangeListenner)) {
            onMyBluetoothStatueChangeListenners.add(onMyBluetoothStatueChangeListenner);
        }

        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            Toast.makeText(context, "该设备不支持蓝牙！", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //如果蓝牙为了让android手机能够当做BLE设备通讯，那么，需要添加以下功能
                bluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
                // A null advertiser only disables peripheral mode. Scanning and connecting as a
                // central still go ahead.
                if (bluetoothLeAdvertiser == null){
                    Log.e(TAG, "不支持BLE蓝牙外围模式--作为从设备通讯");
                }
            }


            // When the adapter is already on, the method returns without asking to enable it, so
            // no STATE_ON broadcast follows.
            if (isEnable()) {
                return true;
            }

            // enable() starts the switch-on without waiting for it. ACTION_REQUEST_ENABLE instead
            // asks the user through a system dialog, which they may refuse.
            if (enableDirectly) {
                //可以直接打开蓝牙
                Log.d(TAG, "直接去打开蓝牙");
                mBluetoothAdapter.enable();
            } else {
                //需要提示用户，去打开蓝牙
                Log.d(TAG, "提示用户去打开蓝牙");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                context.startActivity(enableBtIntent);
            }
        } else {
            Toast.makeText(context, "该设备当前版本不支持BLE蓝牙！", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Ignores a listener already in the list, so each one gets onOpening, onOpen and onClose once
     * per broadcast.
     */
    public void addBluetoothStatueChangeListenner(OnMyBluetoothStatueChangeListenner onMyBluetoothStatueChangeListenner) {
        if (onMyBluetoothStatueChangeListenners == null) {
            onMyBluetoothStatueChangeListenners = new ArrayList<>();
        }
        if (onMyBluetoothStatueChangeListenners.contains(onMyBluetoothStatueChangeListenner)) {
            return;
        }
        onMyBluetoothStatueChangeListenners.add(onMyBluetoothStatueChangeListenner);
    }

    public void removeBluetoothStatueChangeListenner(OnMyBluetoothStatueChangeListenner onMyBluetoothStatueChangeListenner) {
        if (onMyBluetoothStatueChangeListenners != null) {
            onMyBluetoothStatueChangeListenners.remove(onMyBluetoothStatueChangeListenner);
        }
    }


    /**
     * Reports false before initBluetooth has stored the adapter, and when initBluetooth stopped
     * because BLE is unsupported.
     */
    @Override
    public boolean isEnable() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    @Override
    public void closeBluetooth() {
        if (mBluetoothAdapter == null) return;
        mBluetoothAdapter.disable();
    }

    @Override
    public boolean isDiscovery() {
        if (mBluetoothAdapter == null) {
            return false;
        }
        return mBluetoothAdapter.isDiscovering();
    }

    /**
     * 通过蓝牙地址获取蓝牙设备
     *
     * @param address 蓝牙地址
     * @return
     */
    @Override
    public BluetoothDevice getBluetoothDeviceByAddress(String address) {
        // A null or empty address gives null instead of a device, so callers must check for null
        // before connecting.
        if (address == null || address.length() == 0) return null;
        if (mBluetoothAdapter == null) return null;
        return mBluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * 获取已绑定的蓝牙
     *
     * @return
     */
    @Override
    public List<BluetoothDevice> getBoundDeviceLists() {
        // Copies the bonded set into a new list, so changing the result does not touch the
        // adapter's set. Returns null, not an empty list, before initialization.
        if (mBluetoothAdapter == null) return null;
        return new ArrayList<BluetoothDevice>(mBluetoothAdapter.getBondedDevices());
    }

    /**
     * Matches by address rather than by object identity. It reads mBluetoothAdapter directly, so
     * initBluetooth must have run.
     */
    @Override
    public boolean isBound(BluetoothDevice device) {
        if (device == null) return false;
        // 获取本机已配对蓝牙
        Set<BluetoothDevice> set = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice temp : set) {
            if (temp.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean setMtu(int mtu) {
        // The caller passes the payload size, and the ATT header is added on top. For example,
        // setMtu(20) requests an MTU of 23.
        mtu += 3;  //ATT的3个字节
        Log.e(TAG, "正在设置mtu:" + mtu);
        if (mBluetoothGatt != null) {
            // true only means the request was sent. The MTU the peer agrees to arrives in
            // onMtuChanged.
            return mBluetoothGatt.requestMtu(mtu);
        }
        return false;
    }

    /**
     * 获取信号强度
     * @param bluetoothGatt
     * @return
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean getRssiVal(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            return false;
        }
        // The RSSI value itself arrives later in onReadRemoteRssi, which passes it to
        // onBleConnectListenner.onReadRSSI.
        return bluetoothGatt.readRemoteRssi();
    }

    /**
     * 获取bluetoothgattservice
     *
     * @return
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BluetoothGattService getBluetoothGattService(BluetoothGatt bluetoothGatt, String uuid) {
        if (uuid == null) {
            return null;
        }
        if (bluetoothGatt == null) return null;
        // UUID.fromString throws IllegalArgumentException for a string that is not in UUID form.
        return bluetoothGatt.getService(UUID.fromString(uuid));
    }

    /**
     * 关闭bluetooth，使用者请在onDestory中使用
     *
     * @param context
     */
    @Override
    public void close(Context context) {
        // Only unregisters the broadcast receiver. Open gatt connections and any running scan are
        // left as they are.
        if (context == null) return;
        unRegisterBluetoothStatueBrocast(context);
    }

    /**
     * 解除蓝牙状态广播监听
     *
     * @param context
     */
    public void unRegisterBluetoothStatueBrocast(Context context) {
        if (context == null) return;
        // Setting the field back to null lets a later initBluetooth register a new receiver, and
        // makes a second close do nothing.
        if (bluetoothStatueReceiver != null) {
            context.unregisterReceiver(bluetoothStatueReceiver);
            bluetoothStatueReceiver = null;
        }
    }

    /**
     * 获取当前设备连接状态
     *
     * @param device 蓝牙设备
     * @return
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean getDeviceConnectStatue(BluetoothDevice device) {
        if (mBluetoothManager == null) return false;
        if (device == null) return false;
        // The manager is asked for the GATT profile state, so only the GATT link is reported, not
        // other profiles.
        int statue = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        if (statue == BluetoothProfile.STATE_CONNECTED) {
            return true;
        } else if (statue == BluetoothProfile.STATE_DISCONNECTED) {
            return false;
        }

        // Only STATE_CONNECTING and STATE_DISCONNECTING reach here, so in those states the base
        // class gives the answer.
        return super.getDeviceConnectStatue(device);
    }

    /**
     * 通过address地址获取设备状态
     *
     * @param address
     * @return
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean getDeviceConnectStatue(String address) {
        if (mBluetoothManager == null) return false;
        if (address == null) return false;
        // An empty address makes getBluetoothDeviceByAddress return null, and that null is passed
        // on to getConnectionState.
        BluetoothDevice device = getBluetoothDeviceByAddress(address);
        int statue = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        if (statue == BluetoothProfile.STATE_CONNECTED) {
            return true;
        } else if (statue == BluetoothProfile.STATE_DISCONNECTED) {
            return false;
        }

        return super.getDeviceConnectStatue(device);
    }

    /**
     * 是否正在连接/断开连接
     *
     * @param device
     * @return
     */
    @Override
    public boolean isConnect(BluetoothDevice device) {
        // Returns false for every device, whatever its state.
        return false;
    }

    /**
     * 发现一个新设备
     *
     * @param bluetoothDevice
     * @param rssi
     */
    private void foundDevice(BluetoothDevice bluetoothDevice, int rssi) {
        // Every scan result goes to the listener, including repeats of a device already reported,
        // because no de-duplication is done here.
        if (onDeviceFoundListenner != null) {
            onDeviceFoundListenner.found(bluetoothDevice, rssi);
        }
    }

    /**
     * 开始搜索蓝牙 (版本控制)
     *
     * @param onDeviceFoundListenner
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void startDiscoveryDevice(Context context, OnDeviceFoundListenner onDeviceFoundListenner) {
        // This overload posts no stop timer, so the scan runs until stopDiscoveryDevice is called.
        // discorverStart is called before scanning begins.
        if (mBluetoothAdapter == null) {
            return;
        }
        this.onDeviceFoundListenner = onDeviceFoundListenner;
        if (onDeviceFoundListenner != null) {
            onDeviceFoundListenner.discorverStart();
        }

        // While isVersionControl is false, this condition is true on every API level, so the
        // legacy startLeScan path is the one taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !isVersionControl) {
            Log.d(TAG, "开始扫描设备 JELLY_BEAN_MR2 ~ LOLLIPOP");
            mBluetoothAdapter.startLeScan(leScanCallback);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (mScanner == null) {
                mScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            return;
        }
    }

    /**
     * 开始搜索蓝牙，并在指定时间后停止扫描
     *
     * @param context
     * @param onDeviceFoundListenner
     * @param stopDelay              停止扫描的毫秒数
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void startDiscoveryDevice(Context context, OnDeviceFoundListenner onDeviceFoundListenner, long stopDelay) {
        if (mBluetoothAdapter == null) {
            return;
        }
        this.onDeviceFoundListenner = onDeviceFoundListenner;
        if (onDeviceFoundListenner != null) {
            onDeviceFoundListenner.discorverStart();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !isVersionControl) {
            Log.d(TAG, "开始扫描设备 JELLY_BEAN_MR2 ~ LOLLIPOP");
            mBluetoothAdapter.startLeScan(leScanCallback);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            if (mScanner == null) {
                mScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
        }
        // Each call posts another stopSearchRunnable. For example, stopDelay 20000 stops the scan
        // 20 s later on mHandler's thread, unless stopDiscoveryDevice removes the task first.
        mHandler.postDelayed(stopSearchRunnable, stopDelay);
    }


    /**
     * 开始搜索蓝牙(版本控制)
     *
     * @param actionUuid             匹配的UUID
     * @param onDeviceFoundListenner
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void startDiscoveryDevice(Context context, UUID actionUuid, OnDeviceFoundListenner onDeviceFoundListenner) {
        // Unlike the other two overloads, this one calls discorverStart only after the scan has
        // been asked to start.
        super.startDiscoveryDevice(context, actionUuid, onDeviceFoundListenner);
        if (mBluetoothAdapter == null) {
            return;
        }
        this.onDeviceFoundListenner = onDeviceFoundListenner;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !isVersionControl) {
            Log.d(TAG, "开始扫描设备 JELLY_BEAN_MR2 ~ LOLLIPOP");
            // Passing the UUID makes the platform report only devices that advertise that service.
            mBluetoothAdapter.startLeScan(new UUID[]{actionUuid}, leScanCallback);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            if (mScanner == null) {
                mScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
        }

        if (onDeviceFoundListenner != null) {
            onDeviceFoundListenner.discorverStart();
        }
    }


    /**
     * 停止搜索设备
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void stopDiscoveryDevice() {
        // Removed first so that a timed stop still pending cannot fire after this manual stop and
        // call discorverStop on a later scan's listener.
        mHandler.removeCallbacks(stopSearchRunnable);
        if (mBluetoothAdapter == null) {
            return;
        }
        // The same version test as startDiscoveryDevice, so the stop uses the same scan API that
        // the start used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !isVersionControl) {
            if (leScanCallback == null) {
                return;
            }
            mBluetoothAdapter.stopLeScan(leScanCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mScanner == null) {
            return;
        }

        if (onDeviceFoundListenner != null) {
            onDeviceFoundListenner.discorverStop();
        }

        // Clearing the listener makes foundDevice drop late results and keeps the next scan from
        // firing this listener.
        onDeviceFoundListenner = null;
    }

    /**
     * 绑定设备
     *
     * @param device 蓝牙设备
     * @return
     */
    @Override
    public boolean boundDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        try {
            // Any exception from ClsUtils is printed and gives false. Bond progress arrives later
            // through the ACTION_BOND_STATE_CHANGED branch of the receiver.
            return ClsUtils.createBond(BluetoothDevice.class, device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 解绑设备
     *
     * @param device 蓝牙设备
     * @return
     */
    @Override
    public boolean disBoundDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        try {
            return ClsUtils.removeBond(BluetoothDevice.class, device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 连接地址为address的设备
     *
     * @param bleAddress
     * @param onBleConnectListenner
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public BluetoothGatt addBLEConnectDevice(Context context, String bleAddress, OnBleConnectListenner onBleConnectListenner) {
        // Returns null, starting nothing, while an earlier attempt through this overload is still
        // pending.
        if (bleAddress == null) return null;
        if (isConnectIng) return null;
        this.onBleConnectListenner = onBleConnectListenner;
        BluetoothDevice bleDevice = getBluetoothDeviceByAddress(bleAddress);
        // The newest device goes to index 0. Nothing checks for duplicates, so reconnecting the
        // same address adds it again.
        bluetoothDeviceConnectList.add(0, bleDevice);
        Log.d(TAG, "开始准备连接:" + bleDevice.getName() + "-->" + bleAddress);
        isConnectIng = true;
        try {
            // autoConnect is false, so a direct connection is attempted. Its outcome reaches
            // onConnectionStateChange through bluetoothGattCallback.
            mBluetoothGatt = bleDevice.connectGatt(context, false, bluetoothGattCallback);
            mBluetoothGatt.connect();
        } catch (Exception e) {
            Log.d(TAG, "e:" + e);
        }
        // After 10000 ms connectOutTimRunnable clears isConnectIng and disconnects mBluetoothGatt.
        // Any connection state change removes this task first.
        mHandler.postDelayed(connectOutTimRunnable, MAX_CONNECT_TIME);
        return mBluetoothGatt;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BluetoothGatt addBLEConnectDevice(Context context, BluetoothDevice device, OnBleConnectListenner onBleConnectListenner) {
        // This overload does not check or set isConnectIng and posts no timeout, so attempts
        // through it can overlap.
        if (device == null) return null;
        this.onBleConnectListenner = onBleConnectListenner;
        bluetoothDeviceConnectList.add(0, device);
        Log.d(TAG, "开始准备连接：" + device.getName() + "-->" + device.getAddress());
        try {
            mBluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback);
            mBluetoothGatt.connect();
        } catch (Exception e) {
            Log.d(TAG, "e:" + e);
        }
        return mBluetoothGatt;
    }

    /**
     * 断开与该设备对应的gatt连接
     *
     * @param bluetoothDevice
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void removeConnectDevice(Context context, BluetoothDevice bluetoothDevice) {
        if (context == null) return;
        if (bluetoothDevice == null) return;
        // Disconnects every tracked gatt with this address but leaves them in bluetoothGattSet.
        // The STATE_DISCONNECTED callback closes them and removes them.
        for (BluetoothGatt bluetoothGatt : bluetoothGattSet) {
            if (bluetoothGatt.getDevice().getAddress().equals(bluetoothDevice.getAddress())) {
                bluetoothGatt.disconnect();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void disConnectDevice(Context context, BluetoothDevice bluetoothDevice) {
        if (context == null) return;
        for (BluetoothGatt bluetoothGatt : bluetoothGattSet) {
            if (bluetoothGatt.getDevice().getAddress().equals(bluetoothDevice.getAddress())) {
                // The loop stops right after removing, because going on iterating the HashSet
                // after changing it would throw ConcurrentModificationException.
                bluetoothGatt.disconnect();
                bluetoothGattSet.remove(bluetoothGatt);
                break;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void disConnectDevice(Context context, BluetoothDevice bluetoothDevice, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic optCharacteristic) {
        super.disConnectDevice(context, bluetoothDevice, bluetoothGatt, optCharacteristic);

        if (bluetoothGatt == null) return;
        if (optCharacteristic != null) {
            // The fixed bytes are written to the peer instead of disconnecting locally at once.
            byte[] disconnectHex = TypeConversion.hexString2Bytes("AA55FF");
            optCharacteristic.setValue(disconnectHex);
            bluetoothGatt.writeCharacteristic(optCharacteristic);
            disconnectWriteGatt = bluetoothGatt;
            // If no STATE_DISCONNECTED arrives within 2000 ms, codeDisconnectFailure disconnects
            // disconnectWriteGatt. A second call before then replaces that gatt, so only the last
            // one gets the fallback.
            mHandler.postDelayed(codeDisconnectFailure, 2000);
        } else {
            // Without a characteristic to write to, the link is dropped directly.
            bluetoothGatt.disconnect();
        }
        Log.d(TAG, "点击断开了");
    }

    //防粘包断开
    private boolean optDisConnect = false;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void testDisConnectDevice(Context context, BluetoothDevice bluetoothDevice, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic optCharacteristic) {
        if (bluetoothGatt == null) return;
        // optDisConnect allows one write per 2000 ms. For example, calls at 0 ms and 500 ms write
        // once, and a call at 2100 ms writes again. The method never disconnects on its own.
        if (optCharacteristic != null && !optDisConnect) {
            optDisConnect = true;
            byte[] disconnectHex = TypeConversion.hexString2Bytes("AA55FF");
            optCharacteristic.setValue(disconnectHex);
            bluetoothGatt.writeCharacteristic(optCharacteristic);
            Log.d("ReciveMessage", "AA55FF");
            // Clears the flag on mHandler's thread, which lets the next write go through.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    optDisConnect = false;
                }
            }, 2000);
        }
    }

    /**
     * 断开所有设备
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void disConnectAllDevice() {
        if (bluetoothGattSet == null) {
            return;
        }
        /*
        先复制到数组，避免断开时bluetoothGattSet长度变更导致部分蓝牙未断开
         */
        BluetoothGatt[] bluetoothGattsTemp = new BluetoothGatt[bluetoothGattSet.size()];

        // toArray into an array of exactly the set's size fills every slot, so each tracked gatt
        // gets a disconnect call.
        bluetoothGattSet.toArray(bluetoothGattsTemp);

        for (int i = 0; i < bluetoothGattsTemp.length; i++) {
            BluetoothGatt bluetoothGatt = bluetoothGattsTemp[i];
            if (bluetoothGatt == null) return;
            bluetoothGatt.disconnect();
        }
        // Cleared at once, while the disconnect callbacks that close each gatt come later.
        bluetoothGattSet.clear();
    }


    /**
     * 发送消息
     *
     * @param characteristic
     * @param msg
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean sendMessage(BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic, String msg, boolean isHexData) {
        // A null or empty message, characteristic or gatt gives false before anything is written.
        if (msg == null || msg.length() == 0) return false;
        if (characteristic == null) return false;
        if (bluetoothGatt == null) return false;
        byte[] sendMsg;
        if (isHexData) {
            Log.d(TAG, "System.currentTimeMillis():" + System.currentTimeMillis());
            sendMsg = TypeConversion.hexString2Bytes(msg);
            Log.d(TAG, "System.currentTimeMillis():" + System.currentTimeMillis());
        } else {
            // getBytes uses the platform default charset, so non-ASCII text depends on it.
            sendMsg = msg.getBytes();
        }
        Log.d(TAG, "将要发送：" + msg.length());
        characteristic.setValue(sendMsg);
        // true only means the write was queued. Success or failure reaches the listener in
        // onCharacteristicWrite.
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * 发送消息
     *
     * @param msg
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean sendMessage(BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic, byte[] msg) {
        if (characteristic == null) return false;
        if (bluetoothGatt == null) return false;
        // Writes the array unchanged. There is no null or empty check on msg here.
        characteristic.setValue(msg);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * 打开某个特征的通知通道
     *
     * @param isReceive
     * @param gatt
     * @param characteristic
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void enableNotification(boolean isReceive, BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) return;
        // Switching off and then to isReceive resets the local notification flag. It writes no
        // descriptor, so the peer is not told; toEnnableAllNotifi does that.
        gatt.setCharacteristicNotification(characteristic, false);
        gatt.setCharacteristicNotification(characteristic, isReceive);
    }

    /**
     * 设置所有的notify.indicate属性
     *
     * @param bluetoothGatt
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void toEnnableAllNotifi(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            return;
        }
        // A call made while an earlier pass is still running returns at once, so only one worker
        // thread writes descriptors at a time.
        if (isEnnableNotifiIsBusy) {
            return;
        }
        isEnnableNotifiIsBusy = true;


        List<BluetoothIn> needEnableNotifiCharacteristics = new ArrayList<>();
        // Needs service discovery to have finished on this gatt, for example from
        // onServiceDiscovery; before that the list is empty and nothing is enabled.
        List<BluetoothGattService> bluetoothGattServices = bluetoothGatt.getServices();

        for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
            List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                // A characteristic with both NOTIFY and INDICATE set matches both tests and is
                // queued twice, so its descriptor is written twice.
                int charaProp = characteristic.getProperties();

                /**
                 * 蓝牙通知通道的characteristic集合
                 */
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                    Log.d(TAG, "NOTIFI:" + charaProp + "   UUID:" + characteristic.getUuid().toString());
                    BluetoothIn bluetoothIn = new BluetoothIn();
                    bluetoothIn.bluetoothGatt = bluetoothGatt;
                    bluetoothIn.characteristic = characteristic;
                    needEnableNotifiCharacteristics.add(bluetoothIn);
                }

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
                    Log.d(TAG, "INDICATE:" + charaProp + "   UUID:" + characteristic.getUuid().toString());
                    BluetoothIn bluetoothIn = new BluetoothIn();
                    bluetoothIn.bluetoothGatt = bluetoothGatt;
                    bluetoothIn.characteristic = characteristic;
                    needEnableNotifiCharacteristics.add(bluetoothIn);
                }
            }
        }


        /**
         * 另起线程开启蓝牙通知
         */
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the caller's thread because of the sleeps, which would otherwise block
                // that thread for the whole pass.
                for (BluetoothIn bluetoothIn : needEnableNotifiCharacteristics) {
                    Log.d(TAG, "正在打开：" + bluetoothIn.characteristic.getUuid().toString());

                    // Enables local delivery to onCharacteristicChanged. The descriptor write
                    // below asks the peer to send.
                    bluetoothIn.bluetoothGatt.setCharacteristicNotification(bluetoothIn.characteristic, true);

                    List<BluetoothGattDescriptor> descriptors = bluetoothIn.characteristic.getDescriptors();
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        // Only the Client Characteristic Configuration descriptor (2902) is
                        // written: with the indicate value when the characteristic can't notify.
                        // Android accepts one outstanding GATT operation at a time and
                        // writeDescriptor returns false while another is pending, so each write is
                        // followed by a 200 ms pause instead of waiting for onDescriptorWrite. For
                        // example, three characteristics with one descriptor each take about
                        // 3 × (200 + 200) = 1200 ms before the busy flag clears.
                        if (!descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG)) continue;
                        descriptor.setValue((bluetoothIn.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        bluetoothIn.bluetoothGatt.writeDescriptor(descriptor);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            isEnnableNotifiIsBusy = false;
                            e.printStackTrace();
                        }
                    }
                    // The extra 200 ms between characteristics leaves room for the last descriptor
                    // write before the next setCharacteristicNotification.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        isEnnableNotifiIsBusy = false;
                        e.printStackTrace();
                    }
                }
                // Reached after every queued characteristic, and also after an interrupted sleep,
                // so later calls can start a new pass.
                isEnnableNotifiIsBusy = false;
            }
        });
        thread.start();
    }


    /**
     * 搜索服务
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void discoverServices(BluetoothGatt bluetoothGatt) {
        Log.d(TAG, "正在发现服务");
        // Results arrive in onServicesDiscovered, which forwards them to onServiceDiscovery.
        bluetoothGatt.discoverServices();
    }

    /**
     * 断开当前设备
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void disConnectCurrentDevice() {
        // Affects only the latest gatt. Others in bluetoothGattSet stay connected.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public List<BluetoothGatt> getBluetoothGattSet() {
        if (bluetoothGattSet == null) return new ArrayList<>();
        // Returns a copy, so callers can iterate or change it while callbacks add or remove gatts.
        return new ArrayList<>(bluetoothGattSet);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BluetoothGattCharacteristic getBluetoothGattCharacteristicByGattService(BluetoothGattService bluetoothGattService, String charactervalue_uuid) {
        if (bluetoothGattService == null) return null;
        // Returns null when the service has no characteristic with that UUID.
        return bluetoothGattService.getCharacteristic(UUID.fromString(charactervalue_uuid));
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void connectDevice(Context context, BluetoothDevice device, String retryAddress, OnBluetoothConnectListenner onBluetoothConnectListenner) throws RuntimeException {

    }

    /**
     * 用于主动停止连接的线程
     */
    private Runnable connectOutTimRunnable = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            // Clearing the flag lets the address overload of addBLEConnectDevice try again after a
            // timeout.
            isConnectIng = false;
            if (mBluetoothGatt == null) return;
            mBluetoothGatt.disconnect();
        }
    };

    /**
     * This runs 2000 ms after a disconnect write. It disconnects disconnectWriteGatt, the gatt that
     * received the write.
     */
    private BluetoothGatt disconnectWriteGatt;
    /**
     * Posted by the characteristic overload of disConnectDevice and removed on STATE_DISCONNECTED,
     * so it acts only when the link is still up after 2000 ms.
     */
    private Runnable codeDisconnectFailure = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            if (disconnectWriteGatt != null) {
                disconnectWriteGatt.disconnect();
            }
        }
    };

    /**
     * gatt事件回调
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        // Runs on a Binder thread, not on mHandler's thread, for every state change of every gatt
        // that uses this callback.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);


            Log.d(TAG, "status:" + status);
            Log.d(TAG, "newState:" + newState);

            // Only logs the status. The handling below depends on newState, plus the raw status
            // codes in the disconnect branch.
            switch (status){
                case BluetoothGatt.GATT_FAILURE:
                    Log.d(TAG, "BluetoothGatt.GATT_FAILURE");
                    break;
                case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                    Log.d(TAG, "BluetoothGatt.GATT_CONNECTION_CONGESTED");
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                    Log.d(TAG, "BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION");
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                    Log.d(TAG, "BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION");
                    break;
                case BluetoothGatt.GATT_INVALID_OFFSET:
                    Log.d(TAG, "BluetoothGatt.GATT_INVALID_OFFSET");
                    break;
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    Log.d(TAG, "BluetoothGatt.GATT_READ_NOT_PERMITTED");
                    break;
                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                    Log.d(TAG, "BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED");
                    break;
                case BluetoothGatt.GATT_SUCCESS:
                    Log.d(TAG, "BluetoothGatt.GATT_SUCCESS");
                    break;
            }


            BluetoothDevice connectedDevice = gatt.getDevice();
            Log.d(TAG, "address:" + connectedDevice.getAddress());
            Log.d(TAG, "name:" + connectedDevice.getName());
            // Any state change ends the pending attempt and cancels its 10000 ms timeout,
            // whichever gatt reports it.
            isConnectIng = false;
            mHandler.removeCallbacks(connectOutTimRunnable);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts on every connected report, before the duplicate check below.
                gatt.discoverServices();
                //加入集合,用于管理
                if (bluetoothGattSet.contains(gatt)) {
                    return;
                }
                bluetoothGattSet.add(gatt);
                if (onBleConnectListenner != null) {
                    onBleConnectListenner.onConnectSuccess(gatt, connectedDevice, status);
                }
                Log.d(TAG, "连接成功");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //已断开，取消断开指令的超时任务
                mHandler.removeCallbacks(codeDisconnectFailure);
                if (gatt == null) return;

                // The device cache is refreshed before close, because the gatt cannot be used
                // after close.
                ClsUtils.refreshDeviceCache(gatt);
                Log.d(TAG, "断开连接 :" + status);
                //断开时直接关闭gatt
                gatt.close();

                bluetoothGattSet.remove(gatt);
                // With a listener set, codes 34, 8, 0, 62 and 133 each return after their own
                // callback. Any other code, and any code when no listener is set, falls through to
                // the shared disconnect notice below.
                if (status == 34) {
                    if (onBleConnectListenner != null) {
                        onBleConnectListenner.onDisConnectSuccess(gatt, connectedDevice, status);
                        return;
                    }
                } else if (status == 8) {
                    if (onBleConnectListenner != null) {
                        onBleConnectListenner.onDisConnectSuccess(gatt, connectedDevice, status);
                        return;
                    }
                } else if (status == 0) {
                    if (onBleConnectListenner != null) {
                        onBleConnectListenner.onDisConnectSuccess(gatt, connectedDevice, status);
                        return;
                    }
                } else if (status == 62) {
                    gatt.close();
                    if (onBleConnectListenner != null) {
                        onBleConnectListenner.onConnectFailure(gatt, connectedDevice, "服务发现失败！", status);
                        Log.d(TAG, "连接成功服务发现失败");
                        return;
                    }
                } else if (status == 133) {
                    if (onBleConnectListenner != null) {
                        gatt.close();
                        onBleConnectListenner.onConnectFailure(gatt, connectedDevice, "连接异常！", status);
                        return;
                    } else {
                        Log.d(TAG, "连接失败 " + status + "    " + connectedDevice.getAddress());
                    }
                }

                // Covers every other status, and also the codes handled above when no listener is
                // set.
                if (onBleConnectListenner != null) {
                    onBleConnectListenner.onDisConnectSuccess(gatt, connectedDevice, status);
                }

                Log.d(TAG, "断开连接");
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                // Only passed on to the listener. No state of this class changes here.
                Log.d(TAG, "正在连接");
                if (onBleConnectListenner != null) {
                    onBleConnectListenner.onConnectIng(gatt, connectedDevice);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.d(TAG, "正在断开");
                if (onBleConnectListenner != null) {
                    onBleConnectListenner.onDisConnectIng(gatt, connectedDevice);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG, "发现服务");
            if (onBleConnectListenner != null) {
                onBleConnectListenner.onServiceDiscovery(gatt, gatt.getDevice(), status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(TAG, "读 status:" + status);
        }

        /**
         * characteristic写操作结果回调
         * @param gatt
         * @param characteristic 需要写的特征
         * @param status
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // A null value is ignored, so neither writeSuccess nor writeFailure is called.
            if (characteristic.getValue() == null) return;
            final String str = TypeConversion.bytes2HexString(characteristic.getValue(), characteristic.getValue().length);

            // Only GATT_SUCCESS and GATT_FAILURE reach the listener. WRITE_NOT_PERMITTED is only
            // logged, and other statuses are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "写入成功 " + str);
                if (onBleConnectListenner != null) {
                    onBleConnectListenner.writeSuccess(gatt, gatt.getDevice(), characteristic.getValue());
                }
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                if (onBleConnectListenner != null) {
                    onBleConnectListenner.writeFailure(gatt, gatt.getDevice(), characteristic.getValue());
                }
                Log.e(TAG, "写入失败 " + str);
            } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                Log.e(TAG, "没权限");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();
            // The hex string is only for the log. The listener receives the raw bytes and the
            // characteristic.
            String str = TypeConversion.bytes2HexString(value, value.length);
            Log.d(TAG, "收到数据 str:" + str);
            if (onBleConnectListenner != null) {
                onBleConnectListenner.onReciveMessage(gatt, gatt.getDevice(), characteristic, characteristic.getValue());
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(TAG, "onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Gives the reply to getRssiVal to the listener, together with the gatt it came from.
            super.onReadRemoteRssi(gatt, rssi, status);
            if (onBleConnectListenner != null) {
                onBleConnectListenner.onReadRSSI(gatt, rssi, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // The MTU the peer agreed to is only logged and not stored, so callers sizing writes
            // must keep track of it themselves.
            Log.e(TAG, "mtu:" + mtu + "   statu:" + status);
        }
    };


    /**
     * 蓝牙开关广播接收器
     */
    private class BluetoothStatueReceiver extends BroadcastReceiver {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The default 0 matches no case, so an intent without the extra triggers no
                // callback.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "蓝牙正在打开...");
                        if (onMyBluetoothStatueChangeListenners != null) {
                            for (OnMyBluetoothStatueChangeListenner onMyBluetoothStatueChangeListenner : onMyBluetoothStatueChangeListenners) {
                                onMyBluetoothStatueChangeListenner.onOpening();
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "蓝牙打开了");
                        if (onMyBluetoothStatueChangeListenners != null) {
                            for (OnMyBluetoothStatueChangeListenner onMyBluetoothStatueChangeListenner : onMyBluetoothStatueChangeListenners) {
                                onMyBluetoothStatueChangeListenner.onOpen();
                            }
                        }
                        break;
                    // No listener callback exists for turning off, so listeners only see onClose
                    // when the adapter reaches STATE_OFF.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "蓝牙正在关闭...");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "蓝牙关闭了");
                        if (onMyBluetoothStatueChangeListenners != null) {
                            for (OnMyBluetoothStatueChangeListenner onMyBluetoothStatueChangeListenner : onMyBluetoothStatueChangeListenners) {
                                onMyBluetoothStatueChangeListenner.onClose();
                            }
                        }
                        break;
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // The bond state is read from the device, not from the intent's extras.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondStatu = device.getBondState();
                // Bond events are passed on only through the listener from the latest
                // addBLEConnectDevice call; before any connect they are dropped after the state is
                // read.
                if (onBleConnectListenner == null) return;
                switch (bondStatu) {
                    case BluetoothDevice.BOND_NONE:
                        Log.d(TAG, "已解绑");
                        onBleConnectListenner.onNoBound(device);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.d(TAG, "正在绑定...");
                        onBleConnectListenner.onBoundIng(device);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(TAG, "已绑定");
                        onBleConnectListenner.onBounded(device);
                        break;
                }
            }
        }
    }
}
