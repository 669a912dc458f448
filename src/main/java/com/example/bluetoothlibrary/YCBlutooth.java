/*
 * Holds static Bluetooth and reporting state for the library, so init must be called first with a
 * Context: it sets the SharedPreferences fields and the adapter that the rest reads. init finds
 * the adapter through BluetoothManager on API 18 and above, or the default adapter below that. It
 * then asks the adapter to turn Bluetooth on if it is off, and on the first run, marked by a
 * stored flag, posts device and app details to the server. sendOrderDataApi posts one command
 * record per call to the same server. Both uploads go through UrlConnectManager.requestPost and
 * only log the result.
 */
package com.example.bluetoothlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

public class YCBlutooth {


    /*******************************************************
     * 蓝牙管理相关属性与方法
     *************************************************************/

    private static BluetoothAdapter mBluetoothAdapter;

    /**
     * Set by init; initBluetooth reads and writes the first-install flag through them, so they are
     * null until init runs.
     */
    private static SharedPreferences sp;
    private static SharedPreferences.Editor editor;

    /**
     * Absent, read as -1, until the first report has been started; it is then set to 1 and is not
     * cleared anywhere here.
     */
    private static final String IS_FIRST_INSTALL = "YICHIP_FIRST_INSTALL";

    /**
     * The vendor server; the system property ycbluetooth.baseUrl points it elsewhere.
     */
    private static String serverUrl() {
        // Read on every call, so setting the property before a request changes where that request
        // goes. Paths such as UserEquip/create.do are appended directly, so the base must end with
        // a slash.
        return System.getProperty("ycbluetooth.baseUrl", "https://api.vendor.example/car/");
    }

    public static void init(Context context) {
        sp = context.getSharedPreferences("yichip", Context.MODE_PRIVATE);
        editor = sp.edit();
        // BluetoothManager exists only from API 18 (JELLY_BEAN_MR2). A missing manager or adapter
        // logs and returns before initBluetooth, so on devices without Bluetooth the first-install
        // report is never sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                Log.e("YCBlutooth", "当前设备不支持蓝牙！");
                return;
            }
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.e("YCBlutooth", "当前设备不支持蓝牙！");
                return;
            }
            initBluetooth(context);
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.e("YCBlutooth", "当前设备不支持蓝牙！");
                return;
            }
            initBluetooth(context);
        }
    }

    private static void initBluetooth(Context context) {
        if (mBluetoothAdapter == null)
            return;
        // enable() only starts switching Bluetooth on and returns at once; the adapter may still
        // be off when init returns.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }


        int firstInstall = sp.getInt(IS_FIRST_INSTALL, -1);
        // The flag is committed synchronously right after requestPost returns, which is before the
        // background request finishes, so a failed upload is not retried on a later init.
        if (firstInstall == -1) {
            sendDeviceDataApi(DeviceUtils.getUniqueId(context), AppUtils.getVersionName(context)
                    , SystemUtil.getSystemVersion(), AppUtils.getAppName(context), "0");

            editor.putInt(IS_FIRST_INSTALL, 1);
            editor.commit();
        }
    }


    /**
     * Each call builds its own UrlConnectManager. The callback only logs, so the caller learns
     * nothing of the outcome.
     */
    private static void sendDeviceDataApi(String equipId, String appVersion, String equipOsVersion, String projectName, String platform) {

        UrlConnectManager urlConnectManager = new UrlConnectManager();

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("equipId", equipId);
        paramsMap.put("appVersion", appVersion);
        paramsMap.put("equipOsVersion", equipOsVersion);
        paramsMap.put("projectName", projectName);
        paramsMap.put("platform", platform);

        urlConnectManager.requestPost(serverUrl() + "UserEquip/create.do", paramsMap, new UrlConnectManager.OnRequestResultCallBack() {
            @Override
            public void requestSuccess(String requestContent) {
                Log.d("YCBlutooth", "YCBlutooth--->>>>>>>>" + requestContent);
            }

            @Override
            public void requestFailure(String requestContent) {
                Log.d("YCBlutooth", "YCBlutooth--->>>>>>>>" + requestContent);

            }
        });

    }


    /**
     * Uses neither the preferences nor the adapter, so it works without init. The platform field
     * is fixed to "0", as in the first-install report.
     */
    public static void sendOrderDataApi(String receiveOrSend, String command, String chipType) {

        UrlConnectManager urlConnectManager = new UrlConnectManager();

        final HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("receiveOrSend", receiveOrSend);
        paramsMap.put("platform", "0");
        paramsMap.put("command", command);
        paramsMap.put("chipType", chipType);
        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("Content-Type", "application/json; charset=UTF-8");
        headerParams.put("accept", "application/json");
        // requestPost does not read the map passed to addHeader; it sets these same two headers
        // itself.
        urlConnectManager.addHeader(headerParams).requestPost(serverUrl() + "command/create.do", paramsMap, new UrlConnectManager.OnRequestResultCallBack() {
            @Override
            public void requestSuccess(String requestContent) {
                Log.d("YCBlutooth", "YCBlutooth--->>>>>>>>" + requestContent);
            }

            @Override
            public void requestFailure(String requestContent) {
                Log.d("YCBlutooth", "YCBlutooth--->>>>>>>>" + requestContent);

            }
        });

    }
}
