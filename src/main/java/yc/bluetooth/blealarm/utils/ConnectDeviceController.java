/*
 * Drives automatic reconnection of saved BLE devices, each shown as a DeviceItemFragment in the
 * pager. A fragment that has not connected before is connected directly; otherwise a scan runs.
 * Each found device whose address is in the stored BleDevice table goes to the handler, which
 * matches it to a fragment by address on a worker thread, then posts back to stop the scan, show
 * the searching state and connect. Each connect arms a ten-second timeout that closes the GATT,
 * marks the fragment disconnected and moves on to the next device; removeOuttimeRunnable disarms
 * it.
 */
package yc.bluetooth.blealarm.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.example.bluetoothlibrary.OnDeviceFoundListenner;
import com.example.bluetoothlibrary.ble.BLEManager;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.mviewpager.CustomViewPager;
import yc.bluetooth.blealarm.ui.DeviceItemFragment;

/***
 *
 * 	自动去连接配对过的蓝牙设备 解决蓝牙设备搜索和连接 互斥问题  开始启动的时候就去判断 if 蓝牙没有打开，其他蓝牙没有打开功能

 *
 */
public class ConnectDeviceController {
    /**
     * Static, so every controller shares it. toConnect sets it only for the length of its own
     * call, and the timeout and resetConnectStatue clear it.
     */
    public  static boolean isBusy = false;
    /**
     * Set when a found device is passed on, and cleared by the matching thread after its loop, so
     * found events that arrive in between are dropped.
     */
    private boolean isSearchBusy = false;
    private CustomViewPager cvpPager;
    private DeviceItemFragment currentBluetoothFragment;
    private BluetoothGatt currentBluetoothGatt;

    private BLEManager bleManager;
    private Context context;

    /**
     * Message codes for mHandler; its switch handles FOUND_DEVICE and UPDATA_VIEW.
     */
    private static final int FOUND_DEVICE = 100;
    private static final int UPDATA_VIEW = 201;
    private static final int TO_CONNECT = 200;

    public ConnectDeviceController(CustomViewPager cvpPager,Context context){
        this.cvpPager = cvpPager;
        this.context = context;
        //初始化蓝牙搜索工具
        if(bleManager == null){
            bleManager= BLEManager.getInstence();//内部管理蓝牙的工具类
        }
    }
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FOUND_DEVICE: {
                    final BluetoothDevice bluetoothDevice = (BluetoothDevice) msg.obj;
                    final List<Fragment> deviceItemFragments = cvpPager.mPagerAdapter.fragments;
                    // Matching runs off the handler thread and reports back through UPDATA_VIEW,
                    // so the fragment update and the connect happen on the handler thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < deviceItemFragments.size(); i++) {
                                DeviceItemFragment deviceItemFragment = (DeviceItemFragment) deviceItemFragments.get(i);
                                if (deviceItemFragment.getBluetoothInfo() == null) {
                                    continue;
                                }
                                // The address comparison ignores case. The first match ends the
                                // loop, so at most one UPDATA_VIEW is sent per found device.
                                if (deviceItemFragment.getBluetoothInfo().bluetoothAddress
                                        .equalsIgnoreCase(bluetoothDevice.getAddress())) {
                                    Log.d(ConnectDeviceController.class.getSimpleName(), "发现没有连接的设备了,去连接了");
                                    Message message = mHandler.obtainMessage();
                                    message.what = UPDATA_VIEW;
                                    message.obj = deviceItemFragment;
                                    mHandler.sendMessage(message);
                                    break;
                                }
                            }
                            // Cleared whether or not a fragment matched, which lets found() pass
                            // on the next scan result.
                            isSearchBusy = false;
                        }
                    }).start();
                    break;
                }
                case UPDATA_VIEW: {
                    DeviceItemFragment deviceItemFragment = (DeviceItemFragment) msg.obj;
                    //走到这一步 肯定是不连接的 也可能有正在连接的状况
                    bleManager.stopDiscoveryDevice();
                    // 3: searching state
                    deviceItemFragment.updateDeviceWifiStatue(3);
                    toConnect(deviceItemFragment);

                    break;
                }
            }
        }
    };
    private void toConnect(DeviceItemFragment deviceItemFragment){
        if(isBusy){
            return;
        }
        Log.d(ConnectDeviceController.class.getSimpleName(), "开始去连接了");
        // isBusy is true only while toConnectDevice runs and is cleared at the end of this method,
        // so a later call is not blocked by a connect still in progress; the timeout covers that
        // case.
        isBusy = true;
        currentBluetoothFragment = deviceItemFragment;
        Log.d("BluetoothService","toConnectDevice调用1--toConnect--5--");
        // The returned GATT is kept so the timeout can close it.
        currentBluetoothGatt = deviceItemFragment.toConnectDevice();
        //设置一个Handler 10s检测是否连接不成功。超过10s，没连接成功就 kill连接。。。UI 更新
        mHandler.postDelayed(connectOuttimeRunnable,10 * 1000);
        isBusy = false;
    }
    //下个设备连接
    public DeviceItemFragment toConnectNextDevice(DeviceItemFragment currentBluetoothFragment,int position) {
        //先去判断是否开启蓝牙设备
        Log.d("toConnectNextDevice", "去连接下一个设备了11111");
        Log.d("toConnectNextDevice", "判断蓝牙状态");
        // With Bluetooth off nothing is tried and null is returned.
        if (!bleManager.isEnable()) {
            Log.d(ConnectDeviceController.class.getSimpleName(), "!bleManager.isEnable()");
            return null;
        }
        List<DeviceItemFragment> deviceItemFragmentNeedConnect = new ArrayList<>() ;
        // Stops at the first fragment that is not connected, so the list holds at most one entry
        // and devices are retried in pager order.
        for(Fragment fragment:cvpPager.mPagerAdapter.fragments){
            DeviceItemFragment deviceItemFragment = (DeviceItemFragment)fragment;
            if(!deviceItemFragment.isConnected()){
                deviceItemFragmentNeedConnect.add(deviceItemFragment);
                break;
            }
        }
        if(deviceItemFragmentNeedConnect.size()>0){
            for(int i = 0;i<deviceItemFragmentNeedConnect.size();i++){
                DeviceItemFragment deviceItemFragment = deviceItemFragmentNeedConnect.get(i);
                // A fragment still marked isFirstConnect is connected directly once and the flag
                // is cleared. A later call for the same fragment takes the else branch, where,
                // with one entry, i always equals the last index, so a scan starts instead.
                if(deviceItemFragment.isFirstConnect){
                    Log.d("BluetoothService","toConnectDevice调用2--toConnectNextDevice--5--");
                    deviceItemFragment.toConnectDevice();
                    deviceItemFragment.isFirstConnect = false;
                    break;
                }else{
                    if(i == deviceItemFragmentNeedConnect.size()-1){
                        startDiscoveryToConnect();
                    }
                }
            }
            return null;
        }
        return null;
    }
    private void startDiscoveryToConnect(){
        Log.d(ConnectDeviceController.class.getSimpleName(), "开始去搜索");
        // No scan starts while a connect holds isBusy or while a scan is already running.
        if (isBusy) {
            return;
        }
        if (bleManager.isDiscovery()) {
            return;
        }
        // 10 * 1000 is passed as the last argument, the same figure used for the connect timeout.
        bleManager.startDiscoveryDevice(context, new OnDeviceFoundListenner() {
            @Override
            public void discorverStart() {
                Log.d(ConnectDeviceController.class.getSimpleName(), "开始搜索");

            }

            @Override
            public void discorverStop() {
            }
            @Override
            public void found(BluetoothDevice device, int rssi) {
                Log.d(ConnectDeviceController.class.getSimpleName(), "getAddress:" + device.getAddress());
                // Only devices whose address is stored in the BleDevice table's deaddress column
                // go on. This check runs before isSearchBusy, so unknown devices never take the
                // slot.
                if (!DataSupport.isExist(BleDevice.class, "deaddress = ?", device.getAddress())) {
                    return;
                }
                if (isSearchBusy) {
                    return;
                }
                isSearchBusy = true;
                Log.d(ConnectDeviceController.class.getSimpleName(), "搜索设备：" + device.getName());
                Message message = mHandler.obtainMessage();
                message.what = FOUND_DEVICE;
                message.obj = device;
                mHandler.sendMessage(message);
            }
        }, 10 * 1000);


    }
    /**
     * 是否在连接状态
     */
    public boolean isConnectIng(){
        // Walks cvpPager.fragmentList, not the adapter's list used elsewhere, and returns true as
        // soon as any fragment reports isConnectIng.
        for(Fragment fragment:cvpPager.fragmentList){
            DeviceItemFragment  deviceItemFragment = (DeviceItemFragment)fragment;
            if(deviceItemFragment.isConnectIng){
                return true;
            }
        }
        return  false;
    }
    /**
     * 检查是否需要将连接
     */
    public  boolean checkToConnect(){
        // Collects fragments that have a BluetoothInfo whose isConnected is false; fragments
        // without info are skipped. With no fragments the result is false.
        List<Fragment> deviceItemFragments = cvpPager.mPagerAdapter.fragments;
        List<NeedConnectDevice> needConnectDevices = new ArrayList<>();
        for(int i = 0; i < deviceItemFragments.size(); i++){
            DeviceItemFragment deviceItemFragment = (DeviceItemFragment)deviceItemFragments.get(i);
            if(deviceItemFragment.getBluetoothInfo()==null){
                continue;
            }
            Log.d(ConnectDeviceController.class.getSimpleName(), "name:" + deviceItemFragment.getBluetoothInfo().bluetoothDevice.getName()
                    + "    statue:" + deviceItemFragment.getBluetoothInfo().isConnected);
            //判断是否连接
            if(deviceItemFragment.getBluetoothInfo().isConnected){//已经连接了，不需要去操作了。
            }else{
                NeedConnectDevice needConnectDevice = new NeedConnectDevice();
                needConnectDevice.position = i;
                needConnectDevice.deviceItemFragment = deviceItemFragment;
                needConnectDevices.add(needConnectDevice);
            }
        }
        //有未连接的
        if(needConnectDevices.size()>0){
                return true;
        }else {//都是连接的
            return false;
        }
    }
    /**
     * 是否有设备正在连接
     * @return
     */
    public  boolean deviceIsConnectIng(){
        for(Fragment fragment:cvpPager.fragmentList){
            DeviceItemFragment  deviceItemFragment = (DeviceItemFragment)fragment;
            if(deviceItemFragment.isConnectIng){
                return true;
            }
        }
        return false;
    }
    private Runnable connectOuttimeRunnable = new Runnable() {
       @Override
       public void run() {
           // Does nothing when no connect is recorded, as is the case after removeOuttimeRunnable
           // has cleared the fragment.
           if(currentBluetoothFragment != null){
               if(currentBluetoothGatt != null){
                   // Closing the GATT ends the pending attempt before the fragment is shown as
                   // disconnected.
                   currentBluetoothGatt.close();
                   currentBluetoothGatt = null;
               }
               currentBluetoothFragment.statueDisconnected();
               ConnectDeviceController.isBusy = false;
               // 在规定的时间内没有连接成功，直接close
               mHandler.removeCallbacks(connectOuttimeRunnable);
               Log.d("MainActivity","超时再去搜索连接");
               //去连接下一个设备
               Log.d("BluetoothService","toConnectNextDevice调用1--connectDeviceController连接超时");
               // The timed-out fragment and 0 are passed in, but the next target is picked afresh
               // from the pager.
               toConnectNextDevice(currentBluetoothFragment,0);
           }
       }
    };
    /**
     * 重置连接状态
     */
    public void resetConnectStatue(){
        ConnectDeviceController.isBusy = false;
    }

    /**
     * Cancels any pending timeout and forgets the current fragment and GATT, so a later timeout
     * run finds nothing to close. It must run within the ten seconds for a connect that should be
     * kept.
     */
    public void removeOuttimeRunnable() {
        if (mHandler != null) {
            Log.d(ConnectDeviceController.class.getSimpleName(), "已经移除了");
            mHandler.removeCallbacks(connectOuttimeRunnable);
        }
        currentBluetoothFragment = null;
        currentBluetoothGatt = null;
    }

    /**
     * Pairs a fragment with its pager index for checkToConnect.
     */
    class NeedConnectDevice{
        public int position;
        public  DeviceItemFragment deviceItemFragment;
    }
}
