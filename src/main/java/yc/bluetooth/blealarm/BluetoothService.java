/*
 * A bound Android service that keeps BLE connections to alarm devices and passes their events on
 * to registered listeners and to broadcast intents. Connections go through BLEManager with one
 * shared callback, which tracks gatts past service discovery in bluetoothGattSet and posts UI work
 * such as toasts and alert popups to mHandler as numeric message codes. RSSI readings become a
 * distance that is compared with each device's stored alarm distance, and repeated out-of-range
 * readings raise an alert. Clients bind, call MsgBinder.getService, register an
 * OnConnectedDeviceListener and then connect, so they receive every callback for that connection.
 */
package yc.bluetooth.blealarm;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bluetoothlibrary.OnMyBluetoothStatueChangeListenner;
import com.example.bluetoothlibrary.TypeConversion;
import com.example.bluetoothlibrary.ble.BLEManager;
import com.example.bluetoothlibrary.ble.OnBleConnectListenner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.litepal.crud.DataSupport;

import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.pop.AlertDia;
import yc.bluetooth.blealarm.pop.AlertPopwindow;
import yc.bluetooth.blealarm.utils.AudioRecorder;
import yc.bluetooth.blealarm.utils.Config;
import yc.bluetooth.blealarm.utils.ProtocalUtil;
import yc.bluetooth.blealarm.utils.RssiUtil;

/**
 * 蓝牙服务类
 */
public class BluetoothService extends Service {
    /**
     * Out-of-range readings counted before the alert shows: with Config.sumOutDisTimes at 0,
     * readings one to three raise it to 3 and the fourth shows the alert.
     */
    private static final int MAX_DIS_TIMES = 3;
    private BLEManager bluetoothManager;
    private AlertDia alertDia;
    private AudioRecorder audioRecorder;
    /**
     * Holds gatts whose services were discovered with GATT_SUCCESS; entries leave on disconnect,
     * on connect failure or through disconnectDevice.
     */
    public Set<BluetoothGatt> bluetoothGattSet;
    /**
     * A HashSet, so a listener registered twice is called once; every connection callback iterates
     * it.
     */
    private Set<OnConnectedDeviceListener> onConnectedDeviceListenerSet;
    /**
     * Gatt that reported a connection but has not yet reached service discovery;
     * connectFoundRunnable disconnects it when the 5 second wait runs out.
     */
    private BluetoothGatt cuConnectGatt;
    private TextView tvDeviceName;
    private TextView tvStopAlerm;
    private TextView tvAlermContent;
    /**
     * Created on the thread that creates the service and used for delayed runnables: the connect
     * watchdog, the RSSI re-reads, the busy reset and the bluetooth-opened notice.
     */
    private Handler handler = new Handler();
    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothManager = BLEManager.getInstence();
        bluetoothGattSet = new HashSet<>();
        onConnectedDeviceListenerSet = new HashSet<>();
        // Registers onBtStatueChangeListenner with the manager so that adapter on and off changes
        // reach the listeners.
        initBluetooth();
        if (alertDia == null){
            alertDia = new AlertDia();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Reset on each connect attempt and set when any message arrives; it is only logged, in
     * mHandler case 100.
     */
    private boolean isEnnableNotifi = false;
    /**
     * While true, incoming messages are dropped; it clears 20 ms after the last accepted message.
     */
    private boolean reIsBusy = false;
    private boolean isConnectIng = false;
    /**
     * 连接蓝牙设备
     * @param bluetoothDevice
     */
    public BluetoothGatt toConnectBluetoothDevice(final BluetoothDevice bluetoothDevice){
        // The flags are set before the checks, so a null device or a disabled adapter still leaves
        // isConnectIng true and returns null. The result comes later through
        // onBleConnectListenner.
        isEnnableNotifi = false;
        isConnectIng = true;
        if (bluetoothDevice == null){
            return null;
        }
        if (!bluetoothManager.isEnable()){
            return null;
        }
        Log.d("BluetoothService", "准备去连接:"+bluetoothDevice.getName());
        // Connects by address and returns the manager's gatt for this connection.
        return bluetoothManager.addBLEConnectDevice(this, bluetoothDevice.getAddress(), onBleConnectListenner);
    }
    /**
     * Message codes: 100 enables notifications, 200 and 300 report recording start and end, 400
     * shows a message popup, 500 the out-of-distance popup, 600 closes the popup, and 700 shows
     * the disconnect popup.
     */
    private Handler mHandler = new Handler(){
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 100:
                    Log.d("BluetoothService", "isEnnableNotifi:"+isEnnableNotifi);
                    BluetoothGatt bluetoothGatt = (BluetoothGatt) msg.obj;
                    if (bluetoothGatt == null){
                        return;
                    }
                    // Enables every notification on the gatt, then closes any popup shown for this
                    // device. onReciveMessage removes a still-pending 100 for the same gatt, so
                    // this step runs only if no data arrived within its 100 ms delay.
                    bluetoothManager.toEnnableAllNotifi(bluetoothGatt);
                    if (alertPopwindow != null && alertPopwindow.isShowing()){
                        alertPopwindow.closePop(bluetoothGatt.getDevice());
                    }
                    Log.d("BluetoothService", "正在打开使能开关");
                    break;
                case 200:
                    Toast.makeText(BluetoothService.this,getApplicationContext().getString(R.string.start_recording), Toast.LENGTH_SHORT).show();
                    break;
                case 300:
                    Intent intent = new Intent();
                    // Broadcast sent when recording ends, so receivers can pick up the finished
                    // recording state.
                    intent.setAction("ACTION_RECORD_AUDIO_OVER");
                    sendBroadcast(intent);
                    Toast.makeText(BluetoothService.this,getApplicationContext().getString(R.string.end_recording), Toast.LENGTH_SHORT).show();
                    break;
                case 400:
                    // The popup is fetched lazily from AlertPopwindow.getInstence on the first
                    // message that needs it.
                    if (alertPopwindow == null){
                        alertPopwindow = AlertPopwindow.getInstence(getApplicationContext());
                    }
                    alertPopwindow.showPop((BluetoothDevice) msg.obj,getApplicationContext().getString(R.string.blutoothservice_tip1), getApplicationContext(),AlertPopwindow.ALERT_TYPE_NOTIFI_MESSAGE);
                    break;
                case 500:
                    if (alertPopwindow == null){
                        alertPopwindow = AlertPopwindow.getInstence(getApplicationContext());
                    }
                    // arg1 carries the whole-number distance: with arg1 7 the text is tip21
                    // followed by "7" and tip22.
                    alertPopwindow.showPop((BluetoothDevice) msg.obj,getApplicationContext().getString(R.string.blutoothservice_tip21)+msg.arg1+getApplicationContext().getString(R.string.blutoothservice_tip22), getApplicationContext(),AlertPopwindow.ALERT_TYPE_OUT_DISTANCE);
                    break;
                case 600:
                    // Without a popup there is nothing to close.
                    if (alertPopwindow == null){
                        return;
                    }
                    alertPopwindow.closePop();
                    break;
                case 700:
                    if (alertPopwindow == null){
                        alertPopwindow = AlertPopwindow.getInstence(getApplicationContext());
                    }
                    alertPopwindow.showPop((BluetoothDevice) msg.obj,getApplicationContext().getString(R.string.blutoothservice_tip3), getApplicationContext(),AlertPopwindow.ALERT_TYPE_DEVICE_DISCONNECT);
                    Log.d("MapActivity", "断开连接");
            }
        }
    };
    /**
     * Watchdog for a connection that never reaches service discovery: posted 5 s after
     * onConnectSuccess and removed in onServiceDiscovery, it disconnects and forgets the pending
     * gatt.
     */
    private Runnable connectFoundRunnable = new Runnable() {
        @Override
        public void run() {
            if (cuConnectGatt != null){
                cuConnectGatt.disconnect();
                cuConnectGatt = null;
            }
        }
    };
    /**
     * 连接监听者
     */
    private OnBleConnectListenner onBleConnectListenner = new OnBleConnectListenner() {


        @Override
        public void onConnectIng(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice) {
            Log.d("BluetoothService", "正在连接");
        }

        @Override
        public void onConnectSuccess(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, int status) {
            Log.d("BluetoothService", "连接成功");
            // Only the most recent gatt is held; when the runnable fires it disconnects whichever
            // gatt is held at that moment.
            cuConnectGatt = bluetoothGatt;
            handler.postDelayed(connectFoundRunnable,5000);
            for (OnConnectedDeviceListener listener:onConnectedDeviceListenerSet) {
                if (listener != null){
                    listener.connected(bluetoothGatt, bluetoothDevice, status);
                }
            }
        }

        @Override
        public void writeSuccess(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, byte[] bytes) {
            // Write results are only passed on to the listeners; no state here changes.
            super.writeSuccess(bluetoothGatt, bluetoothDevice, bytes);
            for (OnConnectedDeviceListener listener:onConnectedDeviceListenerSet) {
                if (listener != null){
                    listener.writeSuccess(bluetoothGatt, bluetoothDevice, bytes);
                }
            }
        }

        @Override
        public void writeFailure(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, byte[] bytes) {
            super.writeFailure(bluetoothGatt, bluetoothDevice, bytes);
            for (OnConnectedDeviceListener listener:onConnectedDeviceListenerSet) {
                if (listener != null){
                    listener.writeFailure(bluetoothGatt, bluetoothDevice, bytes);
                }
            }
        }

        @Override
        public void onServiceDiscovery(final BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, int status) {
            super.onServiceDiscovery(bluetoothGatt, bluetoothDevice, status);
            // Any discovery callback, whatever gatt it reports and even a null one, clears the
            // pending gatt and cancels the watchdog, because this runs before the null check.
            cuConnectGatt = null;
            handler.removeCallbacks(connectFoundRunnable);
            Log.d("BluetoothService", "发现服务");
            if (bluetoothGatt == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("BluetoothService", "成功发现服务");
                Message message = mHandler.obtainMessage();
                message.what = 100;
                message.obj = bluetoothGatt;
                // The 100 ms delay lets data arriving right after discovery cancel the
                // notification-enable step through removeMessages.
                mHandler.sendMessageDelayed(message, 100);

                for (OnConnectedDeviceListener listener:onConnectedDeviceListenerSet) {
                    if (listener != null){
                        listener.discoverService(bluetoothGatt, bluetoothDevice, status);
                    }
                }
                // Listeners hear every successful discovery, but the gatt is stored only once.
                if (bluetoothGattSet.contains(bluetoothGatt)) {
                    return;
                }
                bluetoothGattSet.add(bluetoothGatt);
            }
            else if (status == BluetoothGatt.GATT_FAILURE){
                // Only GATT_FAILURE disconnects and notifies; any other non-success status ends
                // here after the watchdog is cancelled.
                Log.d("BluetoothService", "发现服务失败");
                bluetoothGatt.disconnect();
                for (OnConnectedDeviceListener listener:onConnectedDeviceListenerSet) {
                    if (listener != null){
                        listener.discoverServiceFailure(bluetoothGatt, bluetoothDevice, status);
                    }
                }
            }
        }

        @Override
        public void onDisConnectIng(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice) {
            Log.d("BluetoothService", "正在断开");

        }

        @Override
        public void onDisConnectSuccess(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, int status) {
            Log.d("BluetoothService", "断开连接");
            Log.d("BluetoothService", bluetoothDevice.getAddress());
            Log.d("BluetoothService", "status:"+status);
            // For any of these six status values, every stored device whose address matches and
            // whose isAlert is set posts a 700 disconnect popup. Other statuses skip the alert,
            // but listeners and the broadcast still run.
            if (status == 8 ||status == 0 ||status == 34 ||status == 19 ||status == 14 ||status == 22){
                List<BleDevice> bleDeviceList = DataSupport.findAll(BleDevice.class);
                Log.d("BluetoothService", "bleDeviceList = "+bleDeviceList);
                for (BleDevice bleDevice : bleDeviceList) {
                    Log.d("BluetoothService", "bleDevice.isAlert = "+bleDevice.isAlert);
                    if (bleDevice.getDeAddress().equals(bluetoothDevice.getAddress()) && bleDevice.isAlert){
                        Message msg = mHandler.obtainMessage();
                        msg.obj= bluetoothDevice;
                        msg.what = 700;
                        mHandler.sendMessage(msg);
                    }
                }
            }
            for (OnConnectedDeviceListener listener:onConnectedDeviceListenerSet) {
                if (listener != null){
                    listener.disConnected(bluetoothGatt, bluetoothDevice, status);
                }
            }
            // Removed after the listeners run, so they still find the gatt in the set during the
            // callback; a gatt already removed by disconnectDevice makes this a no-op.
            bluetoothGattSet.remove(bluetoothGatt);
            // Broadcast with the device and the status code so that components outside the
            // listener set can react.
            Intent intent = new Intent();
            intent.setAction("ACTION_DEVICE_DISCONNECTED");
            intent.putExtra("bluetoothDevice",bluetoothDevice);
            intent.putExtra("status",status);
            sendBroadcast(intent);
        }

        @Override
        public void onConnectFailure(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, String error, int status) {
            // A failed connect never reached discovery, so the remove usually finds nothing;
            // listeners and a broadcast with the error text follow.
            bluetoothGattSet.remove(bluetoothGatt);
            for (OnConnectedDeviceListener listener:onConnectedDeviceListenerSet) {
                if (listener != null){
                    listener.connectFailure(bluetoothGatt, bluetoothDevice, status);
                }
            }
            Intent intent = new Intent();
            intent.setAction("ACTION_DEVICE_CONNECTE_FAILUE");
            intent.putExtra("bluetoothDevice",bluetoothDevice);
            intent.putExtra("error",error);
            intent.putExtra("status",status);
            sendBroadcast(intent);
        }

        @Override
        public void onReadRSSI(BluetoothGatt bluetoothGatt, int rssi, int status) {
            super.onReadRSSI(bluetoothGatt, rssi, status);
            Log.d("ReciveMessageBrocastRec","rssi:"+rssi);
            for (OnConnectedDeviceListener listener:onConnectedDeviceListenerSet) {
                // Each listener gets the raw RSSI before the distance check below.
                listener.updateRssi(bluetoothGatt, rssi, status);
            }
            // The stored device is looked up by address in the deaddress column; with no stored
            // row the distance check is skipped.
            BleDevice bleDevice = DataSupport.where("deaddress = ?", bluetoothGatt.getDevice().getAddress()).findFirst(BleDevice.class);
            if (bleDevice != null) {
                // RssiUtil.getDistance turns the RSSI into a distance, which is compared with the
                // device's alermDis.
                isOutDis(bluetoothGatt, bluetoothGatt.getDevice(), bleDevice.alermDis, RssiUtil.getDistance(rssi));
            }
        }

        @Override
        public void onReciveMessage(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] bytes) {
            // The payload as hex text with any spaces removed; this string is what listeners and
            // the broadcast receive.
            String  preMessage = TypeConversion.bytes2HexString(bytes, bytes.length);
            String message = preMessage.replace(" ","");
            Log.d("BluetoothService", "Message:"+message);
            // Messages within 20 ms of the last accepted one are dropped entirely, before parsing
            // and forwarding.
            if (reIsBusy){
                return;
            }
            reIsBusy = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reIsBusy = false;
                }
            },20);
            // Incoming data cancels a pending notification-enable for this gatt only; messages for
            // other gatts stay queued.
            mHandler.removeMessages(100, bluetoothGatt);
            isEnnableNotifi = true;
            // The frame is parsed by ProtocalUtil; checkResult is dereferenced at once, so the
            // parser has to return an object even for a failed check.
            ProtocalUtil.CheckResult checkResult = ProtocalUtil.getMessageByStr(message);
            Log.d("BluetoothService", "checkResult = "+checkResult);
            if (checkResult.isResult) {
                String orderMessage = checkResult.order;
                Log.d("BluetoothService", "orderMessage = "+orderMessage);
                // Order "02" is consumed here when curDoubleClickValue is 200 or 100: listeners
                // and the broadcast are skipped. Any other value lets "02" fall through like any
                // other order. A frame that fails the check also falls through.
                if (orderMessage.equals("02") && Config.curDoubleClickValue == 200){
                    if (audioRecorder == null){
                        audioRecorder = AudioRecorder.getRecordInstence();
                    }
                    // recordOption returning true posts 200 for the start toast, false posts 300
                    // for the end broadcast and toast.
                    if (audioRecorder.recordOption(BluetoothService.this)){
                        mHandler.sendEmptyMessage(200);
                    }
                    else {
                        mHandler.sendEmptyMessage(300);
                    }
                    return;
                }else if (orderMessage.equals("02") && Config.curDoubleClickValue == 100){
                    // The device goes in obj so the 400 popup can name it.
                    Message msg = mHandler.obtainMessage();
                    msg.obj= bluetoothDevice;
                    msg.what = 400;
                    mHandler.sendMessage(msg);
                    return;
                }
            }
            // Reached by every frame not consumed above, including frames that fail the protocol
            // check.
            for (OnConnectedDeviceListener listener:onConnectedDeviceListenerSet) {
                if (listener != null){
                    listener.receiveMessage(bluetoothGatt, bluetoothDevice, message);
                }
            }
            Intent intent = new Intent();
            intent.setAction("ACTION_RECIVE_MESSAGE_FROM_BLUETOOTH_DEVICE");
            intent.putExtra("message",message);
            intent.putExtra("device",bluetoothDevice);
            sendBroadcast(intent);
        } 
    };
    /**
     * Set lazily by mHandler; isOutDis reads it to decide whether an out-of-distance popup is
     * open.
     */
    private AlertPopwindow alertPopwindow;
    /**
     * 蓝牙状态监听者
     */
    private OnMyBluetoothStatueChangeListenner onBtStatueChangeListenner = new OnMyBluetoothStatueChangeListenner() {
        @Override
        public void onOpen() {
            Log.d("BluetoothService", "蓝牙已打开");
            // Initialises the manager again with this same listener, then tells the listeners
            // after 500 ms through handler.
            bluetoothManager.initBluetooth(BluetoothService.this,true,onBtStatueChangeListenner);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (OnConnectedDeviceListener listener:onConnectedDeviceListenerSet) {
                        if (listener != null){
                            listener.bluetoothOpened();
                        }
                    }
                }
            },500);

        }

        @Override
        public void onClose() {
            Log.d("BluetoothService", "蓝牙已关闭");
            // Unlike onOpen, listeners are told at once, with no delay.
            for (OnConnectedDeviceListener listener:onConnectedDeviceListenerSet) {
                if (listener != null){
                    listener.bluetoothClosed();
                }
            }
        }

        @Override
        public void onOpening() {
            Log.d("BluetoothService", "正在打开蓝牙");
        }
    };
    /**
     * 初始化蓝牙
     */
    private void initBluetooth(){
        // Called once from onCreate; onOpen repeats this call when the adapter is switched on.
        bluetoothManager.initBluetooth(this,true,onBtStatueChangeListenner);
    }
    /**
     * 显示超出范围提示框
     */
    private void showOutDisAlert(BluetoothDevice bluetoothDevice,double dis){
        Message msg = mHandler.obtainMessage();
        msg.obj = bluetoothDevice;
        // The distance is cut to an int for arg1: 7.8 becomes 7, and 0.6 becomes 0.
        msg.arg1 = (int) dis;
        msg.what = 500;
        mHandler.sendMessage(msg);
    }
    public class MsgBinder extends Binder{
        /**
         * Gives bound clients in the same process direct access to this service's public methods.
         */
        public BluetoothService getService(){
            return BluetoothService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind; each one reaches this same service.
        return new MsgBinder();
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("BluetoothService", "onUnbind");
        return super.onUnbind(intent);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BluetoothService", "onDestroy");
        // Stops a recording started through the double-click path, if a recorder was ever created.
        if (audioRecorder != null){
            audioRecorder.stopRecord();
        }
    }

    /**
     * 设置设备连接监听者
     * @param listener
     */
    public void setOnConnectedDeviceListenner(OnConnectedDeviceListener listener){
        // Null and repeated listeners are ignored, so each listener is called once per event.
        if(listener == null){
            return;
        }
        if (onConnectedDeviceListenerSet.contains(listener)){
            return;
        }
        onConnectedDeviceListenerSet.add(listener);
    }
    /**
     * 移除设备连接监听者
     * @param listener
     */
    public void removeConnectDeviceListenner(OnConnectedDeviceListener listener){
        // Removing a listener that was never added does nothing.
        if(listener == null){
            return;
        }
        onConnectedDeviceListenerSet.remove(listener);
    }
    /**
     * 设备连接监听者
     */
    public interface OnConnectedDeviceListener{
        /**连接成功*/
        void connected(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, int connected);
        /**断开连接*/
        void disConnected(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, int status);
        /**连接失败*/
        void connectFailure(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, int status);
        /**接收消息*/
        void receiveMessage(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, String message);
        /**更新电量*/
        void updateBattery(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice,int battery);
        /**发现服务*/
        void discoverService(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, int status);
        /**发现服务失败*/
        void discoverServiceFailure(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, int status);
        /**写数据成功*/
        public void writeSuccess(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, byte[] data);
        /**写数据失败*/
        public void writeFailure(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, byte[] data);
        /**蓝牙开启*/
        void bluetoothOpened();
        /**蓝牙关闭*/
        void bluetoothClosed();
        /**更新RSSI*/
        void updateRssi(BluetoothGatt bluetoothGatt, int rssi, int status);
    }

    /**
     * 断开GATT服务
     * @param bluetoothGatt
     */
    public void disconnectDevice(BluetoothGatt bluetoothGatt){
        // Only gatts in bluetoothGattSet, meaning those that passed service discovery, are
        // disconnected; any other gatt is ignored.
        if (bluetoothGatt == null){
            return;
        }
        if (!bluetoothGattSet.contains(bluetoothGatt)){
            return;
        }
        bluetoothGatt.disconnect();
        // Removed right away, so the set drops the gatt before onDisConnectSuccess reports it.
        bluetoothGattSet.remove(bluetoothGatt);
    }

    /**
     * 判断是否超出范围
     * @param rssi
     */
    private void isOutDis(final BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice, int ensureDis, double rssi){
        // Here rssi holds a distance. With ensureDis 5 and a distance of 6.2 the reading counts as
        // out of range; 5.0 counts as in range. While counting, one more RSSI read is scheduled 1
        // s later, so readings continue; after the alert no read is scheduled here. The counter is
        // shared by all devices.
        if (rssi > ensureDis){
            if (Config.sumOutDisTimes >= MAX_DIS_TIMES){
                showOutDisAlert(bluetoothDevice,rssi);
                Config.sumOutDisTimes = 0;
            }
            else {
                Config.sumOutDisTimes++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothManager.getRssiVal(bluetoothGatt);
                    }
                },1000);

            }
        }
        else {
            // Closes the popup only when it is showing the out-of-distance type; message and
            // disconnect popups stay open.
            if (alertPopwindow != null && alertPopwindow.isShowing() && alertPopwindow.alertType == AlertPopwindow.ALERT_TYPE_OUT_DISTANCE){
                Message msg = mHandler.obtainMessage();
                msg.obj = bluetoothDevice;
                msg.arg1 = (int) rssi;
                msg.what = 600;
                mHandler.sendMessage(msg);
            }
            // Any in-range reading restarts the count, so only consecutive out-of-range readings
            // lead to an alert.
            Config.sumOutDisTimes = 0;
        }
    }
    /**
     * 设置使能值
     * @param isEnable
     * @param bluetoothGatt
     * @param bluetoothGattCharacteristic
     */
    @RequiresApi(api = 18)
    public void enableNotification(boolean isEnable, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        // A null gatt or characteristic makes this a no-op.
        if (bluetoothGatt == null || bluetoothGattCharacteristic == null){
            return;
        }
        // Each descriptor of the characteristic gets the notification enable or disable value. With
        // no descriptors, only setCharacteristicNotification runs.
        List<BluetoothGattDescriptor> descriptorList = bluetoothGattCharacteristic.getDescriptors();
        for (BluetoothGattDescriptor descriptor : descriptorList) {
            // The descriptor writes are issued one after another without waiting for a write
            // result in between.
            descriptor.setValue(isEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
        // Turns local delivery of notifications on or off, after the descriptor writes.
        bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic,isEnable);
    }
    /**
     * readCharacteristic only starts a read; the value returned is the one already cached on the
     * characteristic, so a fresh reading shows up on a later call.
     */
    public String getBatteryLevel(BluetoothGatt bluetoothGatt){
        if (bluetoothGatt == null){
            return "0";
        }
        // Without a discovered battery service and characteristic on this gatt the level is "0".
        BluetoothGattService blueGattService = bluetoothGatt.getService(UUID.fromString(Config.batteryLevelServiceUUID));
        if (blueGattService == null){
            return "0";
        }
        BluetoothGattCharacteristic batteryLevelCharacteristic = blueGattService.getCharacteristic(UUID.fromString(Config.batteryLevelCharacteristerUUID));
        if (batteryLevelCharacteristic == null){
            return "0";
        }
        boolean isRead = bluetoothGatt.readCharacteristic(batteryLevelCharacteristic);
        Log.d("BluetoothService", "isRead:" + isRead);
        byte[] value = batteryLevelCharacteristic.getValue();
        if (value == null){
            return "0";
        }
        // The cached bytes come back as hex text from TypeConversion, the same conversion used for
        // incoming messages.
        return TypeConversion.bytes2HexString(value, value.length);
    }

}
