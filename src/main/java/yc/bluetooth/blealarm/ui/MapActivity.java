/*
 * Shows where a Bluetooth LE device was recorded as lost, on either an AMap MapView or a Google
 * Maps fragment, with a list mode that shares the same records. The map is chosen in loadMap:
 * while the "isReset" preference is false, a system language starting with "zh" picks AMap and any
 * other picks Google; once it is true, the stored "map" value 2 picks AMap and 1 picks Google.
 * LostDevice rows are read from LitePal by the device's address and reversed, and each provider's
 * marker list is kept in the same order, so index 0 is the newest on both. A disconnect reported
 * by the Bluetooth service reaches mHandler 2 s later, which re-reads the rows and rebuilds the
 * markers of the map in use. mapType, written by every load and rebuild method, decides which
 * marker list showMarkerByPosition reads.
 */
package yc.bluetooth.blealarm.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.MyLocationStyle;
import com.example.bluetoothlibrary.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.litepal.crud.DataSupport;

import yc.bluetooth.blealarm.BluetoothService;
import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.adapter.LostDeviceAdapter;
import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.model.LostDevice;
import yc.bluetooth.blealarm.utils.Config;
import yc.bluetooth.blealarm.utils.StatueBarUtils;

/**
 * 丢失位置地图界面：
 * 判断系统默认语言
 * 若为中文zh开头，加载高德地图，否则加载谷歌地图
 *
 */

public class MapActivity extends ABaseAcitivity implements AMapLocationListener, LocationSource, OnMapReadyCallback {

    /**
     * Message code posted by the disConnected callback; it is the only case mHandler handles.
     */
    private static final int HANDLER_DISCONNECT = 200;

    private TextView tvModelMap, tvModelList;
    /**
     * Parcelable taken from the "device" intent extra; the address of its bluetoothDevice is the
     * key of every LostDevice query here, so it must be present before onCreate queries.
     */
    private BleDevice mBleDevice;
    private ListView lvList;
    private LostDeviceAdapter lostDeviceAdapter;
    /**
     * Backs lostDeviceAdapter, newest record first. It is assigned once in onCreate and afterwards
     * only refilled in place, because the adapter keeps this same list instance.
     */
    private List<LostDevice> lostDeviceList;

    // 系统默认语言
    private Locale locale;
    /**
     * Built as language plus "-" plus country, for example "zh-CN" or "en-US"; only the "zh"
     * prefix is tested.
     */
    private String language;
    //1为google地图，2为高德地图
    private int mapType;
    /**
     * "blealarm" preferences, created lazily in loadMap; mHandler also reads them, so it relies on
     * loadMap having run in onCreate.
     */
    private SharedPreferences sp;
    private boolean isInitSuccess = false;

    // 谷歌地图变量
    //是否允许地图获取当前位置
    private boolean mLocationPermissionGranted;
    //定义地图
    private GoogleMap mMap;
    //The entry point to the Fused Location Provider.
    private FusedLocationProviderClient mFusedLocationProviderClient;
    // A default location (Sydney, Australia) and default zoom to use when location permission is not granted.
    private final LatLng mDefaultLocation = new LatLng(-33.8523341, 151.2106085);
    /**
     * Zoom used by getDeviceLocation both for the device's last location and for the fallback
     * location.
     */
    private static final int DEFAULT_ZOOM = 15;
    /**
     * Bundle keys written by the two-argument onSaveInstanceState and read back at the start of
     * onCreate.
     */
    private static final String KEY_CAMERA_POSITION = "camera_position";
    private static final String KEY_LOCATION = "location";
    private SupportMapFragment mapFragment;
    private CameraPosition mCameraPosition;

    /**
     * Built on the thread that constructs the activity, the main thread, so handleMessage can
     * touch the list and the map views even though the disconnect comes from a Bluetooth callback.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case HANDLER_DISCONNECT://断开连接丢失信息处理
                    // 无论何时手机断开连接更新丢失设备列表数组
                    List<LostDevice> tempList = DataSupport.where("daddress='" + mBleDevice.bluetoothDevice.getAddress() + "'").find(LostDevice.class);
                    // Reversing gives newest-first order, matching the order onCreate gave the
                    // list and the order the marker lists keep.
                    Collections.reverse(tempList);
                    // Clearing and refilling rather than reassigning keeps the list the adapter
                    // holds, so notifyDataSetChanged shows the new rows.
                    lostDeviceList.clear();
                    lostDeviceList.addAll(tempList);
                    lostDeviceAdapter.notifyDataSetChanged();

                    Log.d("MapActivity", "丢失刷新lostDeviceList.size:" + tempList.size());

                    // 判断系统默认语言
                    // 适配7.0以上系统默认语言方法
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        locale = LocaleList.getDefault().get(0);
                    } else {
                        locale = Locale.getDefault();
                    }
                    language = locale.getLanguage() + "-" + locale.getCountry();
                    Log.d("MapActivity", "系统默认language:" + language);
                    // 若用户没有设置过地图类型，则使用默认地图
                    mapType = sp.getInt("map", 1);
                    // Set once the user has picked a map; while it is false the stored "map" value
                    // is ignored. Example: isReset false with locale zh-TW rebuilds AMap markers
                    // even if "map" holds 1.
                    boolean isReset = sp.getBoolean("isReset", false);
                    Log.d("MapActivity", "isReset:" + isReset);
                    // 用户没有设置过地图
                    if (!isReset){
                        // 若系统默认语言为中文，则添加高德地图marker
                        if (language.trim().startsWith("zh")) {
                            dealGaoDeDisconnect();
                        }else { // 其他语言，加载谷歌地图
                            dealGoogleDisconnect();
                        }
                    }else {// 用户设置过地图
                        // Any stored value other than 1 or 2 rebuilds no markers.
                        if(mapType == 2){
                            dealGaoDeDisconnect();
                        }
                        else if (mapType == 1){
                            dealGoogleDisconnect();
                        }
                    }
                    break;
            }
        }
    };

    // 手机断开连接，检测列表中是否有丢失手机记录，有则添加masker
    private void dealGaoDeDisconnect(){
        // Setting mapType first makes showMarkerByPosition read markerGaodeList.
        mapType = 2;
        // 清除之前位置记录
        for (com.amap.api.maps.model.Marker marker : markerGaodeList) {
            marker.remove();
        }
        markerGaodeList.clear();
        // 显示所有位置
        for (int i = lostDeviceList.size() - 1; i >= 0; i--) {
            LostDevice lostDevice = lostDeviceList.get(i);
            addMasker(new com.amap.api.maps.model.LatLng(lostDevice.getdLatitude(),
                            lostDevice.getdLongitude()), lostDevice.getdDetailAddress(),
                    Config.stampToDate(lostDevice.getdTime()), lostDevice.getdName());
        }
        // 地图自适应显示最新位置
        Collections.reverse(markerGaodeList);
        // addMasker returns without adding when aMap is null, so the list can be empty here; the
        // guard skips highlighting then.
        if (markerGaodeList.size() != 0) {
            showMarkerByPosition(0);//0代表最新
        }
    }

    // 手机断开连接，检测列表中是否有丢失手机记录，有则添加masker
    private void dealGoogleDisconnect(){
        // Setting mapType first makes showMarkerByPosition read markerGoogleList.
        mapType = 1;
        for (com.google.android.gms.maps.model.Marker marker : markerGoogleList) {
            marker.remove();
        }
        markerGoogleList.clear();
        // Same oldest-to-newest order as the AMap rebuild, so after the reverse below index 0 is
        // the newest record.
        for (int i = lostDeviceList.size() - 1; i >= 0; i--) {
            LostDevice lostDevice = lostDeviceList.get(i);
            MarkerOptions markerOption = new MarkerOptions()
                    .position(new LatLng(lostDevice.getdLatitude(), lostDevice.getdLongitude()))
                    .title(lostDevice.getdName())
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(getResources(), R.drawable.location_marker)))
                    .snippet(Config.stampToDate(lostDevice.getdTime()) + lostDevice.getdDetailAddress());
            // Before onMapReady has stored mMap this leaves the method with the list empty;
            // onMapReady later adds its own markers from a fresh query.
            if (null == mMap){
                return;
            }
            com.google.android.gms.maps.model.Marker markerGoogle = mMap.addMarker(markerOption);
            markerGoogleList.add(markerGoogle);
        }
        Collections.reverse(markerGoogleList);
        if (markerGoogleList.size() != 0) {
            showMarkerByPosition(0);//0代表最新
        }
    }



    private boolean isFirst = true;
    /**
     * Of all the callbacks only disConnected acts; the rest are empty.
     */
    public BluetoothService.OnConnectedDeviceListener onConnectedDeviceListenner = new BluetoothService.OnConnectedDeviceListener() {
        @Override
        public void connected(BluetoothGatt gatt, BluetoothDevice bluetoothDevice, int status) {
        }

        @Override
        public void connectFailure(BluetoothGatt gatt, BluetoothDevice bluetoothDevice, int status) {

        }

        @Override
        public void discoverService(BluetoothGatt gatt, BluetoothDevice bluetoothDevice, int status) {

        }

        @Override
        public void discoverServiceFailure(BluetoothGatt gatt, BluetoothDevice bluetoothDevice, int status) {

        }

        @Override
        public void disConnected(BluetoothGatt gatt, BluetoothDevice bluetoothDevice, int status) {
            // Posting to mHandler moves the work onto its thread, and the 2000 ms delay postpones
            // the re-query and marker rebuild by two seconds.
            Message message = new Message();
            message.what = HANDLER_DISCONNECT;
            mHandler.sendMessageDelayed(message,2000);
        }

        @Override
        public void updateRssi(BluetoothGatt gatt, int rssi, int status) {

        }

        @Override
        public void writeSuccess(BluetoothGatt gatt, BluetoothDevice bluetoothDevice, byte[] data) {

        }

        @Override
        public void writeFailure(BluetoothGatt gatt, BluetoothDevice bluetoothDevice, byte[] data) {

        }

        @Override
        public void receiveMessage(BluetoothGatt gatt, BluetoothDevice bluetoothDevice, String message) {

        }

        @Override
        public void bluetoothClosed() {

        }

        @Override
        public void bluetoothOpened() {

        }

        @Override
        public void updateBattery(BluetoothGatt gatt, BluetoothDevice device, int battery) {

        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve location and camera position from saved instance state.
        if (savedInstanceState != null) {
            // Restored for the Google map path; mLastKnownLocation is overwritten again once
            // getDeviceLocation succeeds.
            mLastKnownLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            mCameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);
        }
        setContentView(R.layout.activity_map);

        // 获取传来的BleDevice对象
        mBleDevice = getIntent().getParcelableExtra("device");
        //注册广播
        registerBroadcast();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 沉浸式状态
        StatueBarUtils.set6SystemStatueBarModel(this);

        // 申请定位、读写及相机权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request does not block: the rest of onCreate runs before the user answers. Its
            // code 100 is not matched in onRequestPermissionsResult, where any code but 1 leaves
            // mLocationPermissionGranted false.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            }, WRITE_COARSE_LOCATION_REQUEST_CODE);
        }
        // 初始化视图控件
        initView();
        // 添加监听器
        addListenner();
        // 记录高德地图添加的Marker点
        markerGaodeList = new ArrayList<>();
        // 记录谷歌地图添加的Marker点
        markerGoogleList = new ArrayList<>();
        // 加载地图
        loadMap(savedInstanceState);

        // 初始化显示丢失路线
        lostDeviceList = DataSupport.where("daddress='" + mBleDevice.bluetoothDevice.getAddress() + "'").find(LostDevice.class);
        Collections.reverse(lostDeviceList);
        // 添加丢失位置marker
        if (lostDeviceList.size() == 0) {
            Toast.makeText(MapActivity.this, R.string.no_lost_record, Toast.LENGTH_SHORT).show();
        } else {
            for (int i = lostDeviceList.size() - 1; i >= 0; i--) {
                LostDevice lostDevice = lostDeviceList.get(i);
                addMasker(new com.amap.api.maps.model.LatLng(lostDevice.getdLatitude(),
                                lostDevice.getdLongitude()), lostDevice.getdDetailAddress(),
                        Config.stampToDate(lostDevice.getdTime()), lostDevice.getdName());
            }
            Collections.reverse(markerGaodeList);
        }
        lostDeviceAdapter = new LostDeviceAdapter(MapActivity.this, lostDeviceList);
        lvList.setAdapter(lostDeviceAdapter);

        // 注册断开监听
        Config.bluetoothService.setOnConnectedDeviceListenner(onConnectedDeviceListenner);
    }



    /**
     * 加载地图
     * 判断系统默认语言，用户选择过地图时优先使用用户选择
     */
    private void loadMap(Bundle savedInstanceState) {
        // Created here rather than in a field initializer because preferences need a Context.
        if (sp == null) {
            sp = getSharedPreferences("blealarm", Context.MODE_PRIVATE);
        }
        // 适配7.0以上系统默认语言方法
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        language = locale.getLanguage() + "-" + locale.getCountry();
        Log.d("AppSettingsActivity", "系统默认language:" + language);
        // 若用户没有设置过地图类型，则使用默认地图
        mapType = sp.getInt("map", 1);
        boolean isReset = sp.getBoolean("isReset", false);
        // 用户没有设置过地图
        if (!isReset){
            // 若系统默认语言为中文，加载高德地图
            if (language.trim().startsWith("zh")) {
                // The AMap view is shown only when AMap is loaded; on the Google path it is
                // hidden.
                mvMap.setVisibility(View.VISIBLE);
                loadGAODEMap(savedInstanceState);
            }else { // 其他语言，加载谷歌地图
                mvMap.setVisibility(View.GONE);
                loadGoogleMap();
            }
        }else {// 用户设置过地图
            // A stored value other than 1 or 2 loads neither map and leaves mvMap at its layout
            // visibility.
            if(mapType == 2){
                mvMap.setVisibility(View.VISIBLE);
                loadGAODEMap(savedInstanceState);
            }
            else if (mapType == 1){
                mvMap.setVisibility(View.GONE);
                loadGoogleMap();
            }
        }
    }

    // 加载谷歌地图
    private void loadGoogleMap() {
        // getMapAsync answers later through onMapReady, so Google markers and camera moves happen
        // there, not here. The location client is created first because onMapReady calls
        // getDeviceLocation, which uses it.
        mapType = 1;
        // Construct a FusedLocationProviderClient.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // Build the map.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.google_map);
        mapFragment.getMapAsync(this);
    }

    // 加载高德地图
    private MapView mvMap;
    private AMap aMap;
    /**
     * Set by activate and cleared by deactivate; nothing else shown reads it.
     */
    private OnLocationChangedListener onLocationChangedListener;
    //定位发起端
    public AMapLocationClient mLocationClient = null;
    //定为参数设置
    private AMapLocationClientOption mLocationOption;
    /**
     * mvMap.onCreate gets the saved state before getMap is called. The client asks for one
     * high-accuracy fix with an address; its result only reaches onLocationChanged, which logs it.
     * isInitSuccess turns true 500 ms after this call.
     */
    private void loadGAODEMap(android.os.Bundle savedInstanceState) {
        mapType = 2;
        mvMap.onCreate(savedInstanceState);
        //初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(this);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();

        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
        //设置单次或持续定位，true为单次定位，false为持续定位
        mLocationOption.setOnceLocation(true);
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(true);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();

        aMap = mvMap.getMap();
        // Called whatever the SDK version; showLocationBeforeLOLLIPOP is the variant that also
        // registers this activity as the location source.
        showLocationAfterLOLLIPOP();
        // 延迟500ms后标记地图初始化完成
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isInitSuccess = true;
            }
        },500);
    }

    // 权限请求码
    private final static int WRITE_COARSE_LOCATION_REQUEST_CODE = 100;
    /**
     * Code matched in onRequestPermissionsResult; getLocationPermission uses it for the
     * fine-location request.
     */
    private final static int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * 初始化views
     */
    private void initView() {
        mvMap = (MapView) findViewById(R.id.mv_gaode_map);

        tvModelMap = (TextView) findViewById(R.id.tv_model_map);
        tvModelList = (TextView) findViewById(R.id.tv_model_list);
        lvList = (ListView) findViewById(R.id.lvlist);
        View vModelList = new View(MapActivity.this);
        // Utils.dip2px turns 70 dp into pixels for the header height.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((int) Utils.dip2px(this, 70)));
        vModelList.setLayoutParams(params);
        vModelList.setBackgroundColor(Color.TRANSPARENT);
        // The header takes list position 0, so every record row sits one position below its marker
        // index; the item click listener subtracts 1.
        lvList.addHeaderView(vModelList);
    }

    /**
     * 添加监听器
     */
    private void addListenner() {
        // 列表模式
        tvModelList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvModelList.setBackgroundResource(R.drawable.model_list);
                tvModelMap.setBackground(null);

                mvMap.setVisibility(View.GONE);
                lvList.setVisibility(View.VISIBLE);
            }
        });
        // 地图模式
        tvModelMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvModelMap.setBackgroundResource(R.drawable.modle_map);
                tvModelList.setBackground(null);
                mvMap.setVisibility(View.VISIBLE);
                lvList.setVisibility(View.GONE);
            }
        });
        // 列表item
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the 70dp header view added in initView, so row position maps to marker position
                // - 1. Clicking the header does nothing.
                if (position == 0) {
                    return;
                }
                // An index outside the current marker list is ignored by showMarkerByPosition, for
                // example when the markers could not be added.
                showMarkerByPosition(position - 1);
                Log.d("MapActivity", "丢失列表选中" + position);
                // 进入地图模式
                tvModelMap.setBackgroundResource(R.drawable.modle_map);
                tvModelList.setBackground(null);
                mvMap.setVisibility(View.VISIBLE);
                lvList.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        // Camera and location are saved only once the Google map exists, and super is called only
        // in that case.
        if (mMap != null) {
            savedInstanceState.putParcelable(KEY_CAMERA_POSITION, mMap.getCameraPosition());
            savedInstanceState.putParcelable(KEY_LOCATION, mLastKnownLocation);
            super.onSaveInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The AMap MapView needs the activity lifecycle forwarded to it; mvMap is always inflated,
        // so this runs on the Google path too.
        mvMap.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mvMap.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mvMap.onDestroy();
        // The client exists only after loadGAODEMap or activate, and deactivate sets it back to
        // null.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        // Removing the listener stops the service from posting disconnects to this activity's
        // handler after it is gone.
        if (Config.bluetoothService != null) {
            Config.bluetoothService.removeConnectDeviceListenner(onConnectedDeviceListenner);
        }
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the AMap view store its own state in the same bundle that onCreate later hands to
        // mvMap.onCreate.
        mvMap.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers this activity as the AMap location source, so AMap calls activate and deactivate
     * to start and stop fixes.
     */
    private void showLocationBeforeLOLLIPOP() {
        // 自定义系统定位蓝点
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        //设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。
        myLocationStyle.interval(2000);
        //设置定位蓝点的Style
        myLocationStyle.myLocationType(2);
        //设置圆形的填充颜色
        myLocationStyle.radiusFillColor(getResources().getColor(R.color.location_ra_fill_color));//设置透明度
        myLocationStyle.strokeColor(getResources().getColor(R.color.location_ra_stroke_color));//设置透明度
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);//设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);//设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        //设置定位的类型为定位模式
        aMap.setMyLocationType(1);
    }

    /**
     * Applies the location style, enables the location layer and its button, and zooms to level
     * 19; it needs aMap set by loadGAODEMap.
     */
    private void showLocationAfterLOLLIPOP() {
        // 自定义系统定位蓝点
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        //设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。
        myLocationStyle.interval(2000);
        // 设置定位模式
        myLocationStyle.myLocationType(2);
        //设置圆形的填充颜色
        myLocationStyle.radiusFillColor(getResources().getColor(R.color.location_ra_fill_color));//设置透明度
        myLocationStyle.strokeColor(getResources().getColor(R.color.location_ra_stroke_color));//设置透明度
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 开启定位
        aMap.moveCamera(CameraUpdateFactory.zoomTo(19));
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        this.onLocationChangedListener = onLocationChangedListener;
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mLocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();//启动定位
        }
    }

    @Override
    public void deactivate() {
        onLocationChangedListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }


    /**
     * 定位结果回调
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                Log.d("MapActivity", aMapLocation.getLocationDetail());
            } else {

                //显示错误信息ErrCode是错误码，errInfo是错误信息

                Log.e("AmapErr", "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo());

            }

        }
    }

    // 记录所有添加的Marker
    private List<com.amap.api.maps.model.Marker> markerGaodeList;
    private List<com.google.android.gms.maps.model.Marker> markerGoogleList;
    /**
     * 添加masker
     *
     * @param latlng
     * @param detailLocation
     * @param time
     * @param name
     */
    private void addMasker(com.amap.api.maps.model.LatLng latlng, String detailLocation, String time, String name) {

        if (null == aMap){
            return;
        }
        aMap.moveCamera(CameraUpdateFactory.zoomTo(19));
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(latlng));

        com.amap.api.maps.model.MarkerOptions options = new com.amap.api.maps.model.MarkerOptions();
        options.position(latlng);
        options.visible(true);
        options.draggable(true);
        options.icon(
                com.amap.api.maps.model.BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.location_marker)));
        options.setFlat(false);
        com.amap.api.maps.model.Marker marker = aMap.addMarker(options.title(name).snippet(time+"\n"+detailLocation));
        marker.showInfoWindow();
        markerGaodeList.add(marker);
    }

    // 地图自适应centerPosition：0代表显示第一个，1代表显示第二个
    public void showMarkerByPosition(int position){
        // GoogleMap
        if (mapType == 1){
            if (position < 0 || position > markerGoogleList.size()-1){
                return;
            }
            com.google.android.gms.maps.model.Marker marker = markerGoogleList.get(position);
            marker.setZIndex(markerGoogleList.size()-1);
            marker.showInfoWindow();
        }// 高德地图MapType == 2
        else if (mapType == 2 ){
            if (position < 0 || position > markerGaodeList.size()-1){
                return;
            }
            com.amap.api.maps.model.Marker marker = markerGaodeList.get(position);
            marker.setToTop();
            marker.showInfoWindow();
        }

    }

// 谷歌地图定义的变量
    // The geographical location where the device is currently located. That is, the last-known location retrieved by the Fused Location Provider.
    private Location mLastKnownLocation;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        Log.d("GoogleMapAct", "mMap:"+mMap);
        getLocationPermission();
        updateLocationUI();
        getDeviceLocation();//定位到当前位置

        List<LostDevice> tempList = DataSupport.where("daddress='" + mBleDevice.bluetoothDevice.getAddress() + "'").find(LostDevice.class);
        //丢失定位最新放在头部
        Collections.reverse(tempList);
        Log.d("MapActivity", "丢失列表初始大小" + tempList.size());
        // Oldest to newest, then reversed below, so index 0 is the newest, as in
        // dealGoogleDisconnect.
        for (int i = tempList.size() - 1; i >= 0; i--) {
            LostDevice lostDevice = tempList.get(i);
            MarkerOptions markerOption = new MarkerOptions()
                    .position(new LatLng(lostDevice.getdLatitude(), lostDevice.getdLongitude()))
                    .title(lostDevice.getdName())
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(getResources(), R.drawable.location_marker)))
                    .snippet(Config.stampToDate(lostDevice.getdTime()) + lostDevice.getdDetailAddress());
            com.google.android.gms.maps.model.Marker markerGoogle = mMap.addMarker(markerOption);
            markerGoogleList.add(markerGoogle);

            Log.d("MapActivity", "丢失初始定位");
        }

        // 地图自适应显示最新位置
        // Newest first, as the list rows are.
        Collections.reverse(markerGoogleList);
        if (markerGoogleList.size() != 0) {
            showMarkerByPosition(0);
        }

    }
    /**
     * Prompts the user for permission to use the device location.
     */
    private void getLocationPermission() {
    /*  * Request location permission, so that we can get the location of the
     * device. The result of the permission request is handled by a callback,
     * onRequestPermissionsResult.     */
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Handles the result of the request for location permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Cleared first, so a denial, an empty result or any other request code leaves it false.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
            }
        }
        // Only a grant updates the UI here. Without permission updateLocationUI asks again, so a
        // refusal, or the empty result that comes while another request is pending, would repeat
        // without end.
        if (mLocationPermissionGranted) {
            updateLocationUI();
        }
    }

    /**
     * Updates the map's UI settings based on whether the user has granted location permission.
     */
    private void updateLocationUI() {
        if (mMap == null) {
            return;
        }
        try {
            if (mLocationPermissionGranted) {
                //显示标记点
                mMap.setMyLocationEnabled(true);
                //显示地图定位到当前位置按钮
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mLastKnownLocation = null;
                getLocationPermission();
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Gets the current location of the device, and positions the map's camera.
     */
    private void getDeviceLocation() {
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */
        try {
            if (mLocationPermissionGranted) {
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                locationResult.addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            // Set the map's camera position to the current location of the device.
                            mLastKnownLocation = task.getResult();
                            if (null != mLastKnownLocation) {
                                Log.d("GoogleMapAct", "当前谷歌地图所在位置：" + "mLastKnownLocation.getLatitude() = "
                                        + mLastKnownLocation.getLatitude() + "mLastKnownLocation.getLongitude() = "
                                        + mLastKnownLocation.getLongitude());
                                mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                                        new LatLng(mLastKnownLocation.getLatitude(),
                                                mLastKnownLocation.getLongitude()), DEFAULT_ZOOM));
                            }
                        } else {
                            mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory
                                    .newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
                            mMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }
}
