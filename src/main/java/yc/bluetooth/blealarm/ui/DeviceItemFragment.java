/*
 * Shows one BLE device's page (name, picture, signal icon, battery level and alarm button) and
 * keeps it in step with that device's connection. Connection code outside calls the public
 * callbacks (connected, disConnected, serviceDiscover, getMessage, updateBattery, updateRssi).
 * These only post codes to mHandler, so the views change on the handler's thread. The per-device
 * BluetoothInfo record is shared through BluetoothInfoManager, and its connect state is mirrored
 * to TempValue.deviceListAdapter. A connection runs toConnectDevice, then the connecting
 * animation, then serviceDiscover, then statueConnected with characteristic lookup and RSSI
 * polling. A disconnect resets the page and saves a LostDevice record with the host's current
 * location.
 */
package yc.bluetooth.blealarm.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bluetoothlibrary.TypeConversion;
import com.example.bluetoothlibrary.ble.BLEManager;

import java.util.List;
import java.util.UUID;

import org.litepal.crud.DataSupport;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.adapter.DeviceListAdapter;
import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.model.BluetoothInfo;
import yc.bluetooth.blealarm.model.LostDevice;
import yc.bluetooth.blealarm.model.TempValue;
import yc.bluetooth.blealarm.utils.BluetoothInfoManager;
import yc.bluetooth.blealarm.utils.Config;
import yc.bluetooth.blealarm.utils.ConnectDeviceController;
import yc.bluetooth.blealarm.utils.PhotoUtils;
import yc.bluetooth.blealarm.utils.ProtocalUtil;
import yc.bluetooth.blealarm.view.BatteryView;
import yc.bluetooth.blealarm.view.CircleImageView;

public class DeviceItemFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the BleDevice that onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";


    /**
     * Intent action that the receiver registered in onAttach listens for.
     */
    private static final String BROCAST_NOTIFI_CONNECT_ING = "BROCAST_NOTIFI_CONNECT_ING";

    private ConnectDeviceController connectDeviceController;
    public DeviceListAdapter deviceListAdapter;
    private TextView tvDeviceName;
    private ImageView ivWifiStatue;
    private RelativeLayout rlSearchDevice;
    private ImageView ivTakePhoto;
    /**
     * The device this page shows. onCreate reads it from the arguments, and serviceDiscover,
     * updateDeviceName and updateDeviceImg change it; bluetoothInfo is first built from its
     * fields.
     */
    private BleDevice bleDevice;
    private BLEManager bleManager;
    private BatteryView batteryView;
    private ImageView ivAlermBtn;
    private TextView tvDeviceDis;
    private CircleImageView civDeviceImg;

    private ScaleAnimation scaleAnimation;
    /**
     * Holds one of the FLAG_ values and starts at 3 (FLAG_CONNECTDIS), so a first
     * updateDeviceWifiStatue(FLAG_CONNECTDIS) is ignored.
     */
    private int currentConnectStatue = 3;
    /**
     * True while the alarm animation should play; onResume reads it to restart or stop the
     * animation when the page returns.
     */
    private boolean isAlert = false;
    private ImageView ivMapAddress;
    /**
     * Guards the photo button. It is cleared on click and on disconnect, and set again by onResume
     * or by canClickRunable one second after statueConnected.
     */
    private boolean canClick = true;
    /**
     * Set while a connection is in progress. toConnectDevice returns null while it is set,
     * updateView then skips the disconnected redraw so the animation keeps going, and onResume
     * restarts the animation.
     */
    public boolean isConnectIng = false;
    private ReceiveNotifiBroadcast receiveNotifiBroadcast;
    private Thread readRssiThread;
    /**
     * Blocks the alarm toggle for 500 ms after a send and for the whole time after a disconnect
     * until canClickRunable runs; sendMessageCallback acts only while it is true.
     */
    private boolean isBusy = false;

    public boolean isFirstConnect = true;

    /**
     * Values for currentConnectStatue and for the flag argument of updateDeviceWifiStatue.
     */
    public static final int FLAG_CONNECTED = 1;
    public static final int FLAG_CONNECTING = 2;
    public static final int FLAG_CONNECTDIS = 3;

    /**
     * Posted by statueConnected one second after connecting; statueDisconnected removes it so a
     * pending run cannot unlock the buttons after the link drops.
     */
    private Runnable canClickRunable = new Runnable() {
        @Override
        public void run() {
            DeviceItemFragment.this.canClick = true;
            isBusy = false;
        }
    };
    private BluetoothInfo bluetoothInfo;
    /**
     * Runs the delayed work: animation frames, click unlocks, the battery timeout and RSSI
     * polling. It is built with the no-arg constructor, so it uses the looper of the thread that
     * creates the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Three signal frames, low to high, cycled by statueRunnable while connecting.
     */
    private int[] statueImage = new int[]{R.drawable.wifi_ldow, R.drawable.wifi_mid, R.drawable.wifi_high};
    /**
     * Animation step counter; statueConnectIng resets it to 0 and each drawn frame adds one.
     */
    private int position = 0;

    /**
     * Posted 10 s after statueConnected. If no positive battery value has arrived by then, it
     * disconnects the GATT. receiveMessage removes it whenever any device message comes in, so any
     * reply cancels the timeout.
     */
    private Runnable getBatteryOuttime = new Runnable() {
        @Override
        public void run() {
            // A value above 0 means a battery reading has been stored; statueDisconnected sets it
            // back to 0.
            if ((bluetoothInfo != null && bluetoothInfo.batteryValue > 0)) {
                return;
            }
            if (bluetoothInfo.isConnected) {
                if (bluetoothInfo.bluetoothGatt == null) {
                    return;
                }
                bluetoothInfo.bluetoothGatt.disconnect();
                Log.d("BluetoothService", "获取电量超时断开");
            }
        }
    };
    /**
     * Write characteristic found by setBluetoothGattCharacteristic. It is also copied into
     * bluetoothInfo, which the alarm button sends through.
     */
    private BluetoothGattCharacteristic bluetoothGattCharacteristicWrite;

    /**
     * One frame of the connecting animation: index = position % 3, so position 4 shows frame 1.
     * The frame goes through statueHandler, which advances position and reposts this runnable. The
     * loop runs until removeCallbacks(statueRunnable), or until the fragment has no context.
     */
    private Runnable statueRunnable = new Runnable() {
        @Override
        public void run() {

            if (getContext() == null) {
                return;
            }
            int imageIndex = position % statueImage.length;
            // The frame goes to statueHandler instead of being drawn here: arg1 carries the index
            // and obj the drawable id.
            Message msg = statueHandler.obtainMessage();
            msg.what = 100;
            msg.arg1 = imageIndex;
            msg.obj = statueImage[imageIndex];
            statueHandler.sendMessage(msg);
        }
    };


    @SuppressLint("HandlerLeak")
    private Handler statueHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                int imageRes = (int) msg.obj;
                int imageIndex = msg.arg1;

                ivWifiStatue.setImageResource(imageRes);
                position++;

                // The delay shrinks as the level rises: index 0 waits 400 ms, 1 waits 300 and 2
                // waits 200, so one low-mid-high cycle takes 900 ms. Reposting goes through
                // handler, which is why handler.removeCallbacks(statueRunnable) stops the loop.
                if (imageIndex == 0) {
                    handler.postDelayed(statueRunnable, 400);

                } else if (imageIndex == 1) {
                    handler.postDelayed(statueRunnable, 300);

                } else if (imageIndex == 2) {
                    handler.postDelayed(statueRunnable, 200);

                }
            }
        }
    };



    /**
     * Message codes for mHandler. The value 100 here and the frame code 100 of statueHandler go to
     * different handlers.
     */
    private final int HANDLER_CONNECTED = 100;
    private final int HANDLER_DISCONNECTED = 200;
    private final int HANDLER_DISCOVER_SERVICE = 300;
    private final int HANDLER_CONNECT_FAILURE = 400;
    private final int HANDLER_WRITE_SUCCESS = 500;
    private final int HANDLER_WRITE_FAILURE = 600;
    private final int HANDLER_UPDATE_BATTERY = 700;
    private final int HANDLER_RECIVE_MESSAGE = 800;
    private final int HANDLER_RECIVE_RSSI = 900;

    private static final int HANDLER_ENNABLE_NOTIFI = 10001;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A bare connection changes nothing on screen; the page switches to connected only
                // once services are discovered.
                case HANDLER_CONNECTED:
                    Log.d("DeviceItemFragment", "已连接");

                    break;
                // Disconnect path: reset the page state, then ask MainActivity for the current
                // location. One second later, save a LostDevice record with the device name and
                // those coordinates.
                case HANDLER_DISCONNECTED:
                    Log.d("DeviceItemFragment", "HANDLER_DISCONNECTED");

                    statueDisconnected();


                    // getContext() is null once the fragment is detached; the cast assumes the
                    // host is MainActivity.
                    MainActivity main = (MainActivity) getContext();
                    if (main == null) {
                        Log.d("DeviceItemFragment", "main == null");
                        break;
                    }
                    main.showCurrentPlace();
                    main.getDeviceLocation();
                    // The one-second delay gives getDeviceLocation time to fill dDetailAddress,
                    // dLatitude and dLongitude. If any of them is still null or 0, nothing is
                    // saved.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (main.dDetailAddress == null) {
                                Log.d("DeviceItemFragment", "main.dDetailAddress == null");

                                return;
                            }
                            if (main.dLatitude == 0) {
                                Log.d("DeviceItemFragment", "main.dLatitude == 0");

                                return;
                            }
                            if (main.dLongitude == 0) {
                                Log.d("DeviceItemFragment", "main.dLongitude == 0");

                                return;
                            }
                            LostDevice lostDevice = new LostDevice();
                            String dname = bleDevice.deName;
                            // Prefers the name stored in the database for this address over the
                            // one held in bleDevice.
                            if (DataSupport.isExist(BleDevice.class, "deaddress='" + bleDevice.deAddress + "'")) {
                                List<BleDevice> savedDevices = DataSupport.where("deaddress='" + bleDevice.deAddress + "'").find(BleDevice.class);
                                dname = savedDevices.get(0).deName;
                                Log.d("DeviceItemFragment", "isExist");
                            }
                            lostDevice.setdName(dname);
                            lostDevice.setdAddress(bleDevice.deAddress);
                            Log.d("DeviceItemFragment", "main.dDetailAddress =" + main.dDetailAddress);
                            lostDevice.setdDetailAddress(main.dDetailAddress);
                            lostDevice.setdLatitude(main.getdLatitude());
                            lostDevice.setdLongitude(main.getdLongitude());
                            // The time is stored as epoch milliseconds in text form.
                            lostDevice.setdTime(System.currentTimeMillis() + "");
                            lostDevice.save();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("DeviceItemFragment", "lostDevice.save()");
                                }
                            }, 100);
                        }
                    }, 1000);


                    break;
                // A failure resets the page like a disconnect, but without the location lookup or
                // the LostDevice record.
                case HANDLER_CONNECT_FAILURE:
                    Log.d("DeviceItemFragment", "HANDLER_CONNECT_FAILURE");

                    statueDisconnected();

                    break;
                case HANDLER_WRITE_SUCCESS:
                    break;
                // Services found: mark the page connected, then look up characteristics on the
                // GATT that serviceDiscover stored in bleDevice, then start RSSI polling.
                // statueDisconnected cleared bluetoothInfo.bluetoothGatt, so the alarm button
                // stays inert until this lookup fills it again.
                case HANDLER_DISCOVER_SERVICE:
                    Log.d("DeviceItemFragment", "发现服务更新连接状态");

                    statueConnected();
                    Log.d("BluetoothService","statueConnected调用3");

                    Log.d("BluetoothService","setBluetoothGattCharacteristic调用2");
                    setBluetoothGattCharacteristic(bleDevice.bluetoothGatt);
                    keepReadRssi();
                    break;
                // The level arrives boxed in obj (see updateBattery) and is unboxed, stored in the
                // record and drawn.
                case HANDLER_UPDATE_BATTERY:
                    Log.d("DeviceItemFragment", "HANDLER_UPDATE_BATTERY:" + bluetoothInfo.batteryValue);
                    int batteryValue = (int) msg.obj;
                    bluetoothInfo.batteryValue = batteryValue;
                    setBatteryPower(batteryValue);
                    break;
                // Raw device text is parsed by receiveMessage on this handler's thread.
                case HANDLER_RECIVE_MESSAGE:
                    String data = (String) msg.obj;
                    receiveMessage(data);
                    break;
                case HANDLER_RECIVE_RSSI:
                    int rssi = msg.arg1;
                    break;
            }
        }
    };
    /**
     * Each run starts a new thread that asks BLEManager for one RSSI read on the current GATT,
     * then reposts this runnable on handler after 4 s. Reads therefore repeat about every 4 s, and
     * the read is skipped whenever bluetoothInfo has no GATT.
     */
    private Runnable keepReadRssiRunnable = new Runnable() {
        @Override
        public void run() {
            readRssiThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Log.d("DeviceItemFragment", "正在读取");
                    if (bluetoothInfo != null && bluetoothInfo.bluetoothGatt != null) {
                        bleManager.getRssiVal(bluetoothInfo.bluetoothGatt);
                    }
                    // Posting from the worker thread onto handler moves the next start back to
                    // handler's looper; the 2 s sleep only holds this thread open after the
                    // repost.
                    handler.postDelayed(keepReadRssiRunnable, 4000);
                    try {
                        Thread.currentThread().sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            readRssiThread.start();

        }
    };


    private OnFragmentInteractionListener mListener;

    public DeviceItemFragment() {
        // Required empty public constructor

    }


    /**
     * Puts the device into the arguments Bundle so it is kept with the fragment; onCreate reads it
     * back.
     */
    public static DeviceItemFragment newInstance(BleDevice bleDevice) {
        DeviceItemFragment fragment = new DeviceItemFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, bleDevice);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registers the broadcast receiver before attaching; onDestroy unregisters it. Throws unless
     * the host implements OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        receiveNotifiBroadcast = new ReceiveNotifiBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROCAST_NOTIFI_CONNECT_ING);
        context.registerReceiver(receiveNotifiBroadcast, intentFilter);
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bleDevice must be supplied through newInstance, because the lines below dereference it.
        if (getArguments() != null) {
            bleDevice = getArguments().getParcelable(ARG_PARAM1);

        }
        bleManager = BLEManager.getInstence();
        Log.d("DeviceItemFragment", "onCreate");
        // Builds the shared record from the device once and registers it with
        // BluetoothInfoManager. A later onCreate on the same instance keeps the existing record.
        if (bluetoothInfo == null) {
            Log.d("DeviceItemFragment", "bluetoothInfo == null");

            bluetoothInfo = new BluetoothInfo();
            bluetoothInfo.bluetoothAddress = bleDevice.deAddress;
            bluetoothInfo.batteryValue = 0;
            bluetoothInfo.bluetoothNickName = bleDevice.deName;
            bluetoothInfo.bluetoothDevice = bleDevice.bluetoothDevice;
            bluetoothInfo.isConnected = bleDevice.isConnected;
            bluetoothInfo.bluetoothGatt = bleDevice.bluetoothGatt;
            bluetoothInfo.deviceImg = bleDevice.imgPath;
            BluetoothInfoManager.addBluetoothInfo(bluetoothInfo);

        }
        Log.d("BluetoothService","setBluetoothGattCharacteristic调用1");
        // If the device already carries a GATT, its characteristics are fetched now; with null the
        // call returns at once.
        setBluetoothGattCharacteristic(bleDevice.bluetoothGatt);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_item, container, false);
        tvDeviceName = view.findViewById(R.id.tv_fragment_device_name);
        ivWifiStatue = view.findViewById(R.id.iv_fragment_wifi_statue);
        rlSearchDevice = view.findViewById(R.id.rl_fragment_search_device);
        batteryView = (BatteryView) view.findViewById(R.id.bv_batteryview);
        ivAlermBtn = view.findViewById(R.id.iv_alerm_btn);
        ivTakePhoto = view.findViewById(R.id.iv_main_content_take_photo);
        ivMapAddress = view.findViewById(R.id.iv_main_content_map_address);
        tvDeviceDis = view.findViewById(R.id.tv_fragment_wifi_dis);
        civDeviceImg = view.findViewById(R.id.civ_device_image);
        Log.d("DeviceItemFragment", "onCreateView:" + bluetoothInfo.batteryValue);

        // Applies connect state and battery before the name and icon code below; views that do not
        // exist yet are skipped inside.
        if (bluetoothInfo != null) {
            updateView(bluetoothInfo);
        }
        // Name fallback order: the stored deName, then the name the Bluetooth device reports, then
        // a placeholder string.
        if (bleDevice.deName == null || bleDevice.deName.equals("")) {
            String name = bleDevice.bluetoothDevice.getName();
            if (name == null || name.equals("")) {
                tvDeviceName.setText(R.string.none_device_name);
            } else {
                tvDeviceName.setText(name);
            }
        } else {
            tvDeviceName.setText(bleDevice.deName);

        }
        // Initial icon: full bars when connected, the no-signal image otherwise.
        if (bluetoothInfo.isConnected) {
            ivWifiStatue.setImageResource(R.drawable.wifi_high);
        } else {
            ivWifiStatue.setImageResource(R.drawable.no_wifi);
        }
        // Without an image path the round image is hidden; updateDeviceImg shows it again.
        if (bluetoothInfo.deviceImg == null || bluetoothInfo.deviceImg.equals("")) {
            civDeviceImg.setVisibility(View.GONE);
        } else {
            civDeviceImg.setImageBitmap(PhotoUtils.getBitmapFromUrl(bluetoothInfo.deviceImg));
        }
        // Alarm toggle: sends Config.orderDeviceAlertOrNo through the record's write
        // characteristic, and isBusy drops repeat taps for 500 ms. The animation is not changed
        // here; it follows the device status handled in receiveMessage.
        rlSearchDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothInfo == null) return;
                if (bluetoothInfo.bluetoothGatt == null) return;
                if (bluetoothInfo.isConnected) {
                    if (isBusy) return;
                    bleManager.sendMessage(bluetoothInfo.bluetoothGatt, bluetoothInfo.bluetoothGattCharacteristicWrite, Config.orderDeviceAlertOrNo, true);
                    isBusy = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isBusy = false;
                        }
                    }, 500);
                } else {
                    Toast.makeText(getContext(), R.string.current_device_disconnect, Toast.LENGTH_SHORT).show();
                }

            }
        });
        ivMapAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled for 100 ms so a quick double tap cannot open the map screen twice.
                ivMapAddress.setEnabled(false);
                Intent intent = new Intent(getContext(), MapActivity.class);
                intent.putExtra("device", bleDevice);
                startActivity(intent);
                MainActivity main = (MainActivity) getContext();
                main.closeLoadingDialog();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ivMapAddress.setEnabled(true);

                    }
                }, 100);
            }
        });
        // Uses canClick as well as setEnabled; canClick comes back via onResume on return from the
        // camera screen, or via canClickRunable.
        ivTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canClick) {
                    return;
                }
                canClick = false;
                ivTakePhoto.setEnabled(false);
                Intent intent = new Intent(getContext(), CamereActivity.class);
                intent.putExtra("device", bleDevice);
                startActivity(intent);
                MainActivity main = (MainActivity) getContext();
                main.closeLoadingDialog();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ivTakePhoto.setEnabled(true);
                    }
                }, 100);
            }
        });
        return view;
    }

    /**
     * Brings the views back in line with the record when the page returns: battery, the
     * disconnect-alert flag copied from bleDevice, the alarm animation from isAlert, and the
     * connecting animation from isConnectIng.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("DeviceItemFragment", "重新加载：" + bluetoothInfo.bluetoothNickName + "    电量：" + bluetoothInfo.batteryValue);

        canClick = true;
        batteryView.setmPowerHeight(getContext(), bluetoothInfo.batteryValue);
        if (bleDevice != null) {
            bluetoothInfo.disconnectIsAlert = bleDevice.isAlert;
        } else {
            bluetoothInfo.disconnectIsAlert = false;

        }
        // isAlert is maintained by receiveMessage and statueDisconnected even while the view is
        // away, so the animation is reapplied from it here.
        if (isAlert) {
            startAlert(false);
        } else {
            stopAlert(false);
        }
        // removeCallbacks first, so only one animation frame is ever pending.
        if (isConnectIng) {
            handler.removeCallbacks(statueRunnable);
            handler.postDelayed(statueRunnable, 300);
        } else {
            handler.removeCallbacks(statueRunnable);
        }
        updateView(bluetoothInfo);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * getContext() is still valid here because onDestroy runs before onDetach.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiveNotifiBroadcast != null) {
            getContext().unregisterReceiver(receiveNotifiBroadcast);
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }


    /**
     * Starts a connection through Config.bluetoothService and returns its GATT. It returns null
     * when a connection is already in progress, when Config.isNeedToSearch is set, or when no
     * service exists; the connecting state is set before those checks.
     */
    public BluetoothGatt toConnectDevice() {
        Log.d("DeviceItemFragment", "正在连接中。。。。。");

        if (isConnectIng) {
            return null;
        }

        statueConnectIng();
        isConnectIng = true;
        if (Config.bluetoothService != null) {
            if (bleManager == null) {
                bleManager = BLEManager.getInstence();
            }
            BluetoothDevice mBluetoothDevice = bleManager.getBluetoothDeviceByAddress(bleDevice.deAddress);
            if (mBluetoothDevice == null) {
                mBluetoothDevice = bleManager.getBluetoothDeviceByAddress(bleDevice.deAddress);

            }
            Log.d("DeviceItemFragment", "正在去连 ：" + mBluetoothDevice.getAddress());

            if (Config.isNeedToSearch) {
                return null;
            }
            Log.d("BluetoothService","toConnectBluetoothDevice调用5--");

            BluetoothGatt bluetoothGatt = Config.bluetoothService.toConnectBluetoothDevice(mBluetoothDevice);

            return bluetoothGatt;
        }
        return null;

    }

    /**
     * Only requests a disconnect; the page changes later when disConnected is reported.
     */
    public void close() {
        if (bluetoothInfo == null) {
            Log.d("DeviceItemFragment", "bluetoothInfo == null");

            return;
        }
        Log.d("DeviceItemFragment", "bluetoothInfo ！= null");

        if (bluetoothInfo.bluetoothGatt != null) {
            Log.d("DeviceItemFragment", "bluetoothInfo.bluetoothGatt != null");

            bluetoothInfo.bluetoothGatt.disconnect();
        }

    }

    /**
     * Picks connected or disconnected drawing. While connecting, a not-connected record leaves the
     * page alone so the animation is not cut off.
     */
    private void updateView(BluetoothInfo bluetoothInfo) {

        if (bluetoothInfo == null || !bluetoothInfo.isConnected) {
            if (isConnectIng) {
                return;
            }
            statueDisconnected();
        } else {
            statueConnected();
            Log.d("BluetoothService","statueConnected调用1");

            setBatteryPower(bluetoothInfo.batteryValue);
            Log.d("DeviceItemFragment", "updateView 已经连接上");
            Log.d("DeviceItemFragment", "updateView:" + bluetoothInfo.batteryValue);
            return;

        }

    }

    /**
     * Ignores negative values and calls made before the view exists. Otherwise it stores the value
     * in the record and the manager and redraws. A 0 is accepted, but getBatteryOuttime treats it
     * as no reading.
     */
    public void setBatteryPower(int power) {
        if (power < 0) {
            return;
        }
        if (batteryView == null) {
            return;
        }
        bluetoothInfo.batteryValue = power;

        BluetoothInfoManager.updateBatteryValue(bluetoothInfo.bluetoothAddress, power);
        if (batteryView == null) {
            return;
        }
        Log.d("DeviceItemFragment", "setBatteryPower:" + bluetoothInfo.batteryValue);
        batteryView.setmPowerHeight(getContext(), bluetoothInfo.batteryValue);
    }

    /**
     * Any message cancels the battery timeout first. ProtocalUtil then splits the text into an
     * order and a message; failed checks and unknown orders are ignored.
     */
    public void receiveMessage(String str) {
        handler.removeCallbacks(getBatteryOuttime);

        ProtocalUtil.CheckResult checkResult = ProtocalUtil.getMessageByStr(str);

        if (!checkResult.isResult) return;
        // Device status: "01" starts the alarm animation, "00" stops it, and other values change
        // nothing.
        if (checkResult.order.equalsIgnoreCase(Config.orderDeviceStatue)) {

            if (checkResult.message.equalsIgnoreCase("01")) {
                //报警
                startAlert(false);

            } else if (checkResult.message.equalsIgnoreCase("00")) {
                //未报警
                stopAlert(false);
            }
        } else if (checkResult.order.equalsIgnoreCase(Config.orderBattery)) {
            Log.d("DeviceItemFragment", "收到电池电量了:" + checkResult.message);
            handler.removeCallbacks(getBatteryOuttime);

            // The battery is sent in hex, so "64" becomes 100; the value goes through mHandler
            // before it is drawn.
            updateBattery(Integer.parseInt(checkResult.message, 16));
        } else if (checkResult.order.equalsIgnoreCase(Config.diconnectIsAlert)) {
            ContentValues values = new ContentValues();
            handler.removeCallbacks(getBatteryOuttime);

            // The disconnect-alert flag is stored in the record and written to every BleDevice row
            // with this address; a value other than 00 or 01 leaves the record flag as it was.
            if (checkResult.message.equalsIgnoreCase("00")) {
                values.put("isalert", false);
                bluetoothInfo.disconnectIsAlert = false;

            } else if (checkResult.message.equalsIgnoreCase("01")) {
                values.put("isalert", true);
                bluetoothInfo.disconnectIsAlert = true;
            }
            DataSupport.updateAll(BleDevice.class, values, "deaddress = '" + bluetoothInfo.bluetoothDevice.getAddress() + "'");
        }


    }


    /**
     * Null is ignored. An empty name shows the placeholder without changing the stored name.
     * Otherwise the name goes into both bleDevice and the record, and the label is updated once it
     * exists.
     */
    public void updateDeviceName(String name) {
        if (name == null) {
            return;
        }
        if (name.equals("")) {
            tvDeviceName.setText(R.string.have_no_device_name);
            return;
        }
        bleDevice.deName = name;
        bluetoothInfo.bluetoothNickName = name;
        if (tvDeviceName != null) {
            tvDeviceName.setText(name);
        }
    }

    /**
     * A non-empty path is stored in both bleDevice and the record, and the round image is shown
     * again with the loaded bitmap.
     */
    public void updateDeviceImg(String imgaddress) {
        if (imgaddress == null) {
            return;
        }
        if (imgaddress.equals("")) {
            tvDeviceName.setText(R.string.have_no_device_name);
            return;
        }
        bleDevice.imgPath = imgaddress;
        bluetoothInfo.deviceImg = imgaddress;
        if (civDeviceImg != null) {
            civDeviceImg.setVisibility(View.VISIBLE);
            civDeviceImg.setImageBitmap(PhotoUtils.getBitmapFromUrl(imgaddress));
        }
    }

    /**
     * Hands the RSSI value to mHandler in arg1, with the GATT in obj.
     */
    public void updateRssi(BluetoothGatt gatt, int rssi) {
        Message message = mHandler.obtainMessage();
        message.obj = gatt;
        message.what = HANDLER_RECIVE_RSSI;
        message.arg1 = rssi;
        mHandler.sendMessage(message);
    }

    /**
     * Builds the pulse once (scale 0.5 to 1.2 around the view centre, 800 ms, repeating forever)
     * and reuses it. clearAnimation runs first so that a restart begins from the start. isAlert
     * records the state for onResume.
     */
    public void startAlert(boolean isChangeStatue) {
        if (scaleAnimation == null) {
            scaleAnimation = new ScaleAnimation(0.5f, 1.2f, 0.5f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setRepeatCount(ScaleAnimation.INFINITE);
            scaleAnimation.setDuration(800);
            scaleAnimation.setFillAfter(false);
            scaleAnimation.setInterpolator(new AccelerateInterpolator());

        }
        ivAlermBtn.clearAnimation();
        ivAlermBtn.setAnimation(scaleAnimation);
        ivAlermBtn.startAnimation(scaleAnimation);
        isAlert = true;
    }

    /**
     * Does nothing before startAlert has built the animation; otherwise cancels the pulse and
     * resets the button image.
     */
    public void stopAlert(boolean isChangeStauts) {
        if (ivAlermBtn == null || scaleAnimation == null) {
            return;
        }
        scaleAnimation.cancel();
        ivAlermBtn.clearAnimation();
        ivAlermBtn.setImageResource(R.drawable.lock);
        isAlert = false;
    }

    /**
     * Repeats of the current flag are ignored; for example, two FLAG_CONNECTING calls leave a
     * single animation loop running.
     */
    public void updateDeviceWifiStatue(int flag) {
        if (flag == currentConnectStatue) {
            return;
        }
        if (flag == FLAG_CONNECTED) {
            statueConnected();
            Log.d("DevicleItemFragment", "flag == FLAG_CONNECTED");
            Log.d("BluetoothService","statueConnected调用2");

        } else if (flag == FLAG_CONNECTING) {
            statueConnectIng();

        } else if (flag == FLAG_CONNECTDIS) {
            statueDisconnected();
            Log.d("DevicleItemFragment", "flag == FLAG_CONNECTDIS");

        }
    }

    /**
     * Marks the record connected and arms the 10 s battery timeout and the 1 s click unlock. It
     * reports the state to the manager and the list adapter. Views are touched only when
     * isVisible(), since they may not exist yet.
     */
    public void statueConnected() {
        bluetoothInfo.isConnected = true;
        isConnectIng = false;
        currentConnectStatue = FLAG_CONNECTED;
        isFirstConnect = true;
        if (tvDeviceDis != null) {
            tvDeviceDis.setVisibility(View.VISIBLE);
            tvDeviceDis.setText("");
        }
        handler.postDelayed(getBatteryOuttime, 10000);
        BluetoothInfoManager.updateConnectStatue(bluetoothInfo.bluetoothAddress, bluetoothInfo.isConnected);
        if (TempValue.deviceListAdapter != null) {
            TempValue.deviceListAdapter.updateDeviceConnectStatue(bleDevice.deAddress, true);
        }
        if (isVisible()) {
            handler.removeCallbacks(statueRunnable);
            ivWifiStatue.setImageResource(R.drawable.wifi_high);
            Log.d("DeviceItemFragment", "statueConnected:" + bluetoothInfo.batteryValue);
            batteryView.setmPowerHeight(getContext(), bluetoothInfo.batteryValue);
        }
        handler.postDelayed(canClickRunable, 1000);
    }

    /**
     * Clears the connection state and locks both buttons (canClick false, isBusy true) until the
     * next statueConnected. It zeroes the battery and drops the record's GATT, so the alarm button
     * returns early and RSSI polling skips its reads.
     */
    public void statueDisconnected() {
        isAlert = false;
        canClick = false;
        isBusy = true;

        isConnectIng = false;
        bluetoothInfo.isConnected = false;
        bluetoothInfo.batteryValue = 0;
        if (tvDeviceDis != null) {

            tvDeviceDis.setVisibility(View.GONE);
            tvDeviceDis.setText("");
        }
        BluetoothInfoManager.updateConnectStatue(bluetoothInfo.bluetoothAddress, bluetoothInfo.isConnected);
        BluetoothInfoManager.updateBatteryValue(bluetoothInfo.bluetoothAddress, bluetoothInfo.batteryValue);
        Log.d("DeviceItemFragment", "断开连接" + bleDevice.getDeName());
        // Removes a pending unlock from a connect that happened less than a second ago.
        handler.removeCallbacks(canClickRunable);

        if (TempValue.deviceListAdapter != null) {
            TempValue.deviceListAdapter.updateDeviceConnectStatue(bleDevice.deAddress, false);
        }
        isConnectIng = false;
        currentConnectStatue = FLAG_CONNECTDIS;
        bluetoothInfo.bluetoothGatt = null;

        if (isVisible()) {
            handler.removeCallbacks(statueRunnable);
            stopAlert(false);
            ivWifiStatue.setImageResource(R.drawable.no_wifi);
            batteryView.setmPowerHeight(getContext(), bluetoothInfo.batteryValue);
        }

    }

    /**
     * Always sets the connecting flag and restarts the frame counter. When already in the
     * connecting state it returns before restarting the loop. The list adapter is told the device
     * is not connected.
     */
    public void statueConnectIng() {
        isConnectIng = true;
        position = 0;
        isAlert = false;
        if (FLAG_CONNECTING == currentConnectStatue) {
            return;
        }
        currentConnectStatue = FLAG_CONNECTING;
        if (TempValue.deviceListAdapter != null) {
            TempValue.deviceListAdapter.updateDeviceConnectStatue(bleDevice.deAddress, false);

        }
        stopAlert(false);

        // Removing first keeps a single pending frame when the loop is restarted.
        handler.removeCallbacks(statueRunnable);
        handler.postDelayed(statueRunnable, 300);
    }


    /**
     * Acts only while isBusy is set. The bytes become hex without spaces, so {0x01} gives "01"; a
     * failed write of "00" or "01" stops the alarm animation.
     */
    public void sendMessageCallback(byte[] bytes, boolean success) {

        if (!isBusy) return;
        String order = TypeConversion.bytes2HexString(bytes, bytes.length).replace(" ", "");
        if (order.equals("00")) {
            if (!success) {
                stopAlert(false);
            }
        } else if (order.equals("01")) {
            if (!success) {
                stopAlert(false);
            }
        }
    }

    /**
     * Reports the record's flag, or false when there is no record.
     */
    public boolean isConnected() {
        if (bleManager == null) {
            bleManager = BLEManager.getInstence();

        }
        if (bluetoothInfo == null) {
            Log.d("DeviceItemFragment", "bluetoothInfo == null");
            return false;
        }
        return bluetoothInfo.isConnected;

    }

    /**
     * Reuses the manager's record for this address if the fragment has none. Otherwise it builds
     * and registers a minimal record that has no GATT, connect state or image.
     */
    public void getManagerBluetoothInfo() {
        if (bluetoothInfo == null) {
            bluetoothInfo = BluetoothInfoManager.getBluetoothInfo(bleDevice.getDeAddress());
        }
        if (bluetoothInfo == null) {
            bluetoothInfo = new BluetoothInfo();
            bluetoothInfo.bluetoothAddress = bleDevice.deAddress;
            bluetoothInfo.batteryValue = 0;
            bluetoothInfo.bluetoothNickName = bleDevice.deName;
            bluetoothInfo.bluetoothDevice = bleDevice.bluetoothDevice;
            BluetoothInfoManager.addBluetoothInfo(bluetoothInfo);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Forwards to the host listener; it does nothing after onDetach has cleared it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * These callbacks only post a code, so the UI work runs on mHandler's thread rather than the
     * caller's. connectFailure posts the same disconnect code as disConnected, so a failed attempt
     * also goes through the lost-device recording.
     */
    public void connected() {
        mHandler.sendEmptyMessage(HANDLER_CONNECTED);
    }

    public void connectFailure() {
        mHandler.sendEmptyMessage(HANDLER_DISCONNECTED);

    }

    public void disConnected() {
        mHandler.sendEmptyMessage(HANDLER_DISCONNECTED);
    }

    /**
     * Copies the new GATT and device into bleDevice on the caller's thread, takes the saved name
     * from the database when one exists, and only then posts HANDLER_DISCOVER_SERVICE. That order
     * ensures the handler finds bleDevice.bluetoothGatt already set. Returns the updated
     * bleDevice.
     */
    public BleDevice serviceDiscover(BluetoothGatt mBluetoothGatt, BluetoothDevice mBluetoothDevice) {
        bleDevice.bluetoothGatt = mBluetoothGatt;
        bleDevice.setDeAddress(mBluetoothDevice.getAddress());
        bleDevice.isConnected = true;
        bleDevice.bluetoothDevice = mBluetoothDevice;
        if (DataSupport.isExist(BleDevice.class, "deaddress = '" + mBluetoothDevice.getAddress() + "'")) {
            BleDevice device = DataSupport.where("deaddress = '" + mBluetoothDevice.getAddress() + "'").findFirst(BleDevice.class);
            if (device != null)
                bleDevice.setDeName(device.deName);
        }

        mHandler.sendEmptyMessage(HANDLER_DISCOVER_SERVICE);
        return bleDevice;
    }

    /**
     * The log shows the old value; the new one is posted boxed and unboxed in
     * HANDLER_UPDATE_BATTERY.
     */
    public void updateBattery(int battery) {
        Log.d("DeviceItemFragment", "updateBattery:" + bluetoothInfo.batteryValue);
        Message message = mHandler.obtainMessage();
        message.what = HANDLER_UPDATE_BATTERY;
        message.obj = battery;
        mHandler.sendMessage(message);
    }

    /**
     * Posts the raw string so receiveMessage runs on mHandler's thread.
     */
    public void getMessage(String str) {
        Message message = mHandler.obtainMessage();
        message.what = HANDLER_RECIVE_MESSAGE;
        message.obj = str;
        mHandler.sendMessage(message);
    }

    public void setConnectDeviceController(ConnectDeviceController connectDeviceController) {
        this.connectDeviceController = connectDeviceController;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }


    /**
     * Finds the service by Config.testServiceUUID, then the write and notify characteristics. If
     * the GATT or the service is missing it returns and leaves the record as it was. Otherwise it
     * stores all three in the record, redraws and registers the record again.
     */
    public void setBluetoothGattCharacteristic(BluetoothGatt mBluetoothGatt) {
        if(mBluetoothGatt == null){
            return;
        }
        BluetoothGattService shareService = mBluetoothGatt.getService(UUID.fromString(Config.testServiceUUID));
        if(shareService == null){
            return;
        }
        bluetoothGattCharacteristicWrite = shareService.getCharacteristic(UUID.fromString(Config.testWriteCharacteristerUUID));

        bluetoothInfo.bluetoothGatt = mBluetoothGatt;
        bluetoothInfo.bluetoothGattCharacteristicWrite = bluetoothGattCharacteristicWrite;
        bluetoothInfo.bluetoothGattCharacteristicNotifi = shareService.getCharacteristic(UUID.fromString(Config.testNoCharacteristerUUID));
        Log.d("DeviceItemFragment","setBluetoothGattCharacteristic");
        updateView(bluetoothInfo);

        BluetoothInfoManager.addBluetoothInfo(bluetoothInfo);
    }

    public BluetoothInfo getBluetoothInfo() {
        return bluetoothInfo;
    }

    /**
     * Schedules keepReadRssiRunnable 2 s later. If readRssiThread is still null, it also starts a
     * thread that requests an RSSI read every 2 s in an endless loop.
     */
    private void keepReadRssi() {
        handler.postDelayed(keepReadRssiRunnable, 2000);
        if (readRssiThread == null) {

            readRssiThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        if (bluetoothInfo != null && bluetoothInfo.bluetoothGatt != null) {
                            bleManager.getRssiVal(bluetoothInfo.bluetoothGatt);
                        }
                        try {
                            Thread.currentThread().sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            readRssiThread.start();

        }
    }



    /**
     * Receives the BROCAST_NOTIFI_CONNECT_ING broadcasts registered in onAttach and reads the
     * BluetoothDevice from the "device" extra.
     */
    class ReceiveNotifiBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra("device");
            bluetoothDevice.getAddress().equalsIgnoreCase(bluetoothInfo.bluetoothAddress);
        }

    }
}
