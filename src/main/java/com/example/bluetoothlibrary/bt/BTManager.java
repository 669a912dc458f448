/*
 * Singleton classic-Bluetooth manager. initBluetooth registers one receiver for found-device,
 * adapter-state and ACL-disconnect broadcasts, then takes the default adapter and either enables
 * it or asks the user to; it must run first, because the adapter field stays null until then.
 * Discovery stops itself ten seconds after it starts. connectDevice runs a ConnectThread, and on
 * success manageSocket wraps the socket in a ConnectedThread whose received data goes to the
 * stored connect listener; sendMessage writes through that same thread. At most one of each thread
 * is tracked, and starting a new one cancels the previous live one.
 */
package com.example.bluetoothlibrary.bt;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.example.bluetoothlibrary.ClsUtils;
import com.example.bluetoothlibrary.IBluetoothManager;
import com.example.bluetoothlibrary.OnBluetoothConnectListenner;
import com.example.bluetoothlibrary.OnDeviceFoundListenner;
import com.example.bluetoothlibrary.OnMyBluetoothStatueChangeListenner;
import com.example.bluetoothlibrary.TypeConversion;

import java.util.List;

/**
 * 经典蓝牙管理器
 */
public class BTManager extends IBluetoothManager {

    /**
     * Set by initBluetooth; the null checks in most methods make them do nothing before that call.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Shared by the connect callbacks, the data callback and the ACL-disconnect broadcast; each
     * connectDevice call replaces it.
     */
    private OnBluetoothConnectListenner onBluetoothConnectListenner;
    private OnMyBluetoothStatueChangeListenner onBtStatueChangeListenner;
    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;
    private OnDeviceFoundListenner onDeviceFoundListenner;
    private BluetoothStatueReceiver bluetoothStatueReceiver = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstence, so
     * that thread must have a Looper; the discovery timer and delayed socket close run there.
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds: 10000 means the stop runs ten seconds after startDiscovery.
     */
    private static final long MAX_DISCOVERY_TIME = 10000;//10秒钟后，自动停止扫描
    public BluetoothAdapter getmBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Holder idiom: the instance is built when BTManagerHolder is first loaded, which the JVM's
     * class initialisation makes happen once, even across threads.
     */
    public static BTManager getInstence(){
        return BTManagerHolder.btManager;
    }

    private static class BTManagerHolder{
        private static BTManager btManager = new BTManager();
    }

    /**
     *获取已绑定的设备列表
     */
    @Override
    public List<BluetoothDevice> getBoundDeviceLists() {
        return null;
    }

    @Override
    public boolean initBluetooth(Context context,boolean enableDirectly,OnMyBluetoothStatueChangeListenner onBtStatueChangeListenner) {
        //过滤器，接受被扫描到的设备信息广播接收器，蓝牙打开状态改变广播，蓝牙连接状态广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);//接受被扫描到的设备信息广播
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//接受蓝牙打开状态改变广播
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//接受连接断开广播
        bluetoothStatueReceiver = new BluetoothStatueReceiver();
        // Registered before the adapter is checked, so the STATE_TURNING_ON and STATE_ON
        // broadcasts caused by enabling below reach the listener.
        context.registerReceiver(bluetoothStatueReceiver,filter);

        //6.0以上获取权限
        if (Build.VERSION.SDK_INT >= 23) {
            //判断是否有权限
            int checkLocationPermission = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            // From API 23 on, discovery results need location permission. The request casts
            // context to Activity, so on those versions context must be an Activity whenever the
            // permission is missing.
            if(checkLocationPermission != PackageManager.PERMISSION_GRANTED){
                //请求权限
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1);
            }
        }
        //保存打开状态改变回调监听
        this.onBtStatueChangeListenner = onBtStatueChangeListenner;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, "该设备不支持蓝牙！", Toast.LENGTH_SHORT).show();
            return false;
        }
        //如果已经打开，直接返回
        if (isEnable()) return true;
        //未打开蓝牙，看是否直接打开
        if(enableDirectly){
            Log.d("BTManager","直接去打开蓝牙");
            // enable() only starts the switch-on; the result arrives as ACTION_STATE_CHANGED
            // broadcasts.
            mBluetoothAdapter.enable();
        }else{
            Log.d("BTManager","提示用户去打开蓝牙");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableIntent);
        }
        return false;
    }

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
    public boolean isBound(BluetoothDevice bluetoothDevice) {
        // Only BOND_BONDED yields true; bonding in progress counts as not bound.
        switch (bluetoothDevice.getBondState()) {
            case BluetoothDevice.BOND_BONDING:
                Log.d("BTManager","正在绑定...");
                break;
            case BluetoothDevice.BOND_BONDED:
                Log.d("BTManager","已绑定");
                return true;
            case BluetoothDevice.BOND_NONE:
                Log.d("BTManager","已解绑");
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void startDiscoveryDevice(Context context,OnDeviceFoundListenner onDeviceFoundListenner) {
        // Stored before the guards, so a call made during a running scan still sends later results
        // to this listener without starting a new scan.
        this.onDeviceFoundListenner = onDeviceFoundListenner;
        if(mBluetoothAdapter == null) return;
        if(mBluetoothAdapter.isDiscovering()) return;
        Log.d("BTManager","开始扫描设备");
        mBluetoothAdapter.startDiscovery();
        // Posted only when a scan actually starts; stopDiscoveryDevice does nothing if the scan
        // has already ended.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopDiscoveryDevice();
            }
        },MAX_DISCOVERY_TIME);
    }

    @Override
    public boolean isDiscovery() {
        if(mBluetoothAdapter == null) return false;
        return mBluetoothAdapter.isDiscovering();
    }

    @Override
    public void stopDiscoveryDevice() {
        if(mBluetoothAdapter == null) return;
        if(!mBluetoothAdapter.isDiscovering()) return;
        mBluetoothAdapter.cancelDiscovery();
    }

    @Override
    public void addBTConnectDevice(Context context, BluetoothDevice bluetoothDevice, OnBluetoothConnectListenner onBluetoothConnectListenner) {
    }

    @Override
    public boolean boundDevice(BluetoothDevice bluetoothDevice) {
        if(bluetoothDevice == null) return false;
        if(mBluetoothAdapter == null) return false;
        try {
            // Any exception from the reflective helper is logged and turned into false.
            return ClsUtils.createBond(BluetoothDevice.class, bluetoothDevice);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean disBoundDevice(BluetoothDevice bluetoothDevice) {
        if(bluetoothDevice == null) return false;
        if(mBluetoothAdapter == null) return false;
        try {
            return  ClsUtils.removeBond(BluetoothDevice.class, bluetoothDevice);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void connectDevice( Context context, final BluetoothDevice bluetoothDevice , String mac, final OnBluetoothConnectListenner onBluetoothConnectListenner) throws RuntimeException {
        // Assumes initBluetooth found an adapter, since the adapter is dereferenced without a null
        // check.
        if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(context, "请先打开蓝牙！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mConnectThread != null) {
            if (mConnectThread.isAlive()) {
                mConnectThread.cancel();
            }
        }
        // The cancelled thread is dropped even if cancel() failed to close its socket.
        mConnectThread = null;
        // Set before the thread starts, so the data and disconnect callbacks use the listener from
        // the newest connect call.
        this.onBluetoothConnectListenner = onBluetoothConnectListenner;
        Log.d("BTManager","准备去连接："+bluetoothDevice.getName()+"-->"+bluetoothDevice.getAddress());
        mConnectThread = new ConnectThread(bluetoothDevice, mBluetoothAdapter);
        mConnectThread.setOnBTConnectListenner(new ConnectThread.OnBTConnectListenner() {
            @Override
            public void connectSuccess(BluetoothSocket bluetoothSocket) {
                Log.d("BTManager","连接成功");
                //管理连接成功的socket
                manageSocket(bluetoothSocket, bluetoothDevice);
                if (onBluetoothConnectListenner != null) {
                    // Success is reported once the data thread runs, so the listener can send at
                    // once. The second argument is always 0.
                    onBluetoothConnectListenner.onConnectSuccess(bluetoothDevice, 0);
                }
            }

            @Override
            public void connectFailure(String msg) {
                Log.d("BTManager","连接失败!"+msg);
                if (onBluetoothConnectListenner != null) {
                    // ConnectThread closes its socket after this callback returns.
                    onBluetoothConnectListenner.onConnectFailure(bluetoothDevice, msg);
                }
            }
        });
        mConnectThread.start();
    }

    /**
     * Any live data thread is cancelled, so only the newest socket is read and written.
     */
    private void manageSocket(BluetoothSocket bluetoothSocket, final BluetoothDevice bluetoothDevice) {
        if (mConnectedThread != null) {
            if (mConnectedThread.isAlive()) {
                mConnectedThread.cancel();
            }
        }
        mConnectedThread = new ConnectedThread(bluetoothSocket);
        mConnectedThread.setOnAcceptDataListenner(new ConnectedThread.OnAcceptDataListenner() {
            @Override
            public void acceptMessage(byte[] buffer, int size) {
                // The buffer is already a trimmed copy, so buffer.length equals size.
                Log.d("BTManager","收到数据buffer:"+ TypeConversion.bytes2HexString(buffer,buffer.length));
                if (onBluetoothConnectListenner != null) {
                    onBluetoothConnectListenner.onReciveMessage(bluetoothDevice, buffer);
                }
            }

            @Override
            public void acceptMessageError(String msg) {
                // Only logged: the ConnectedThread has already closed itself, and mConnectedThread
                // still points to it, so sendMessage then returns false because its stream is
                // null.
                Log.d("BTManager","接收消息出现异常:"+msg);
            }

        });
        mConnectedThread.start();
    }

    @Override
    public void disConnectDevice( Context context, BluetoothDevice bluetoothDevice) {
        Log.d("BTManager","即将断开连接");
        if (mConnectThread != null) {
            if (mConnectThread.isAlive()){
                mConnectThread.interrupt();
            }
            // Closing the socket makes a connect() still blocking in the worker throw, and that
            // ends the thread.
            mConnectThread.cancel();
        }
        if (mConnectedThread != null) {
            // The stop flag ends the read loop at its next check. The socket closes 10 ms later,
            // through the saved reference, because the fields are cleared below before the delayed
            // task runs.
            mConnectedThread.terminal();
            // 字段随后会被置空，先保存引用以便延时关闭
            final ConnectedThread connectedThread = mConnectedThread;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectedThread.cancel();
                }
            },10);
        }
        if (onBluetoothConnectListenner != null) {
            // Reported with a null device whether or not anything was connected. An ACL broadcast
            // may report the same drop again with the device.
            onBluetoothConnectListenner.onDisConnectSuccess(null);
        }
        mConnectThread = null;
        mConnectedThread = null;
    }

    @Override
    public void removeConnectDevice(Context context, BluetoothDevice bluetoothDevice) {

    }

    @Override
    public boolean sendMessage(String msg,boolean isHexData) {
        // Null or empty input sends nothing and returns false.
        if(msg == null || msg.length()==0){
            return false;
        }
        if(mConnectedThread == null){
            return false;
        }
        // Text is encoded with the platform's default charset. Hex text is converted by
        // TypeConversion, so "0A1B" would give two bytes.
        byte[] bytes = isHexData?TypeConversion.hexString2Bytes(msg):msg.getBytes();
        // Logs the character count, not the byte count: hex "0A1B" logs 4 but sends 2 bytes.
        Log.d("BTManager","将要发送："+msg.length());
        // false when the stream is missing or the write throws.
        return mConnectedThread.write(bytes);
    }

    @Override
    public boolean isConnect(BluetoothDevice bluetoothDevice) {
        return false;
    }

    @Override
    public BluetoothDevice getBluetoothDeviceByAddress(String address) {
        return null;
    }

    @Override
    public void close(Context context) {
        if(context == null) return;
        unRegisterBluetoothStatueBrocast(context);
    }

    /**
     * 注销所有蓝牙状态监听广播
     */
    public void unRegisterBluetoothStatueBrocast(Context context){
        if(context == null) return;
        // Unregisters the receiver registered by the latest initBluetooth call.
        if (bluetoothStatueReceiver != null)
            context.unregisterReceiver(bluetoothStatueReceiver);
    }


    //***************************************************************************************************************
    //****************************************  广播相关监听  ****************************************
    //***************************************************************************************************************
    private class BluetoothStatueReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Null for ACTION_STATE_CHANGED, which carries no device; only the found branch checks
            // it.
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(action.equals(BluetoothDevice.ACTION_FOUND)){//发现设备广播
                if (bluetoothDevice == null) return;
                if (onDeviceFoundListenner != null) {
                    // The RSSI extra is a short in dBm; Bundle.getShort returns 0 if it is absent.
                    short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                    onDeviceFoundListenner.found(bluetoothDevice, rssi);
                }
            }else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){//打开状态发生改变广播
                // The default 0 matches no case, and STATE_TURNING_OFF is not handled either, so
                // both are ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    case BluetoothAdapter.STATE_ON:
                        Log.d("BTManager","蓝牙打开了");
                        if (onBtStatueChangeListenner != null)
                            onBtStatueChangeListenner.onOpen();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("BTManager","蓝牙正在打开...");
                        if (onBtStatueChangeListenner != null)
                            onBtStatueChangeListenner.onOpening();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.d("BTManager","蓝牙关闭了");
                        if (onBtStatueChangeListenner != null)
                            onBtStatueChangeListenner.onClose();
                        break;
                    default:
                        break;
                }
            }else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){//连接断开广播
                Log.d("BTManager","底层回馈断开");
                // Fires for an ACL drop of any remote device, not only the one this manager
                // connected.
                if (onBluetoothConnectListenner == null) return;
                onBluetoothConnectListenner.onDisConnectSuccess(bluetoothDevice);
            }
        }
    }
}
