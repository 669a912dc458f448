/*
 * Holds application-wide settings as static fields: broadcast action names, shared-preference
 * keys, GATT service and characteristic UUID strings, command strings sent to the device, and
 * runtime state such as the running BluetoothService and the alerting flag. Most fields are not
 * final, so any class can change them and every reader sees the change. Three helpers sit beside
 * them: a millisecond-timestamp formatter, a reflective GATT cache refresh, and a File-to-Uri
 * conversion that depends on the API level.
 */
package yc.bluetooth.blealarm.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import yc.bluetooth.blealarm.BluetoothService;
import yc.bluetooth.blealarm.model.Ringtone;

/***
 * 配置类
 */
public class Config {

	/**
	 * The two double-click actions are told apart by value. curDoubleClickValue holds one of them
	 * and starts at 100, the alarm choice.
	 */
	public static final int DOUBLE_CLICK_NEED_ALERM  = 100;
	public static final int DOUBLE_CLICK_NEED_RECORD = 200;
	public static int curDoubleClickValue = 100;

	/**
	 * Distance levels rise in steps of ten (DIS_CLOSE 10, DIS_MIDEL 20, DIS_LONG 30), so a numeric
	 * comparison orders them from near to far.
	 */
	public static final int DIS_CLOSE = 10;
	public static final int DIS_MIDEL = 20;
	public static final String RECIVE_SEND_STOP_ALERT = "04";

	public static boolean isAlertIng = false;

	/**
	 * Each action string equals its own constant name, so senders and receivers match only if both
	 * use these constants.
	 */
	public static final String ACTION_RECIVE_MESSAGE_FROM_BLUETOOTH_DEVICE =
			"ACTION_RECIVE_MESSAGE_FROM_BLUETOOTH_DEVICE";
	public static final String ACTION_RECIVE_NOTIFI_RSSI = "ACTION_RECIVE_NOTIFI_RSSI";
	public static final String ACTION_RECORD_AUDIO_OVER = "ACTION_RECORD_AUDIO_OVER";
	public static final String ACTION_UPDATA_DEVICE_IMG = "ACTION_UPDATA_DEVICE_IMG";
	public static final String ACTION_UPDATA_DEVICE_NAME = "ACTION_UPDATA_DEVICE_NAME";
	/**
	 * The vendor server; the system property blealarm.baseUrl points it elsewhere.
	 */
	public static String baseUrl = System.getProperty("blealarm.baseUrl", "https://www.vendor.example/car/");
	public static String project = "alarm";
	public static String platform = "Android";

	public static BluetoothService bluetoothService;
	public static boolean isNeedToSearch = false; //自动搜索连接过程中的判断变量
	//零丢失    uuid
	public static String linkLossServiceUUID = "00001803-0000-1000-8000-00805f9b34fb";
	/**
	 * This holds the same string as immediateAlertLevelValueCharacteristerUUID, so a lookup must
	 * go through the right service to tell the two apart.
	 */
	public static String linkLossValueCharacteristerUUID = "00002A06-0000-1000-8000-00805f9b34fb";
	public static String orderAlert = "02";

	//即使相应 uuid
	public static String immediateAlerServiceUUID = "00001802-0000-1000-8000-00805f9b34fb";
	public static String immediateAlertLevelValueCharacteristerUUID = "00002A06-0000-1000-8000-00805f9b34fb";
	//测试uuid
	public static String testServiceUUID = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static String testWriteCharacteristerUUID = "0000fff2-0000-1000-8000-00805f9b34fb";
	public static String testNoCharacteristerUUID = "0000fff1-0000-1000-8000-00805f9b34fb";

	//sp 标识
	public static String SharePreKey = "alermSharePre";
	public static String AlermKey = "alerm";
	public static String DoubleClicke = "DoubleClicke";

	public static String AlermNameKey = "AlermNameKey";
	public static String AlermUriKey = "AlermUriKey";

	public static int sumOutDisTimes = 0;
	public static Ringtone ringtone;
	public static BluetoothDevice currentToConnectDevice;//记录正在去连接的蓝牙设备及当前蓝牙广播信息


	public static String orderDeviceStatue = "04";

	public static String diconnectIsAlert = "07";

	public static String privateServicesServiceUUID ="0000FFE0-0000-1000-8000-00805f9b34fb";

	public static String privateByKeyPressCharacteristerUUID ="0000FFE1-0000-1000-8000-00805f9b34fb";
	public static String privateByLinkLostAlertCharacteristerUUID ="0000FFE2-0000-1000-8000-00805f9b34fb";
	public static String privateByReadMACAddressCharacteristerUUID = "0000FFE3-0000-1000-8000-00805f9b34fb";
	public static String privateByLostIsCloseCharacteristerUUID = "0000FFE4-0000-1000-8000-00805f9b34fb";
	public static String privateBySetTXPowerCharacteristerUUID = "0000FFE5-0000-1000-8000-00805f9b34fb";
	public static String privateByReadStatusCharacteristerUUID = "0000FFE6-0000-1000-8000-00805f9b34fb";
	public static String privateBySetAlertParameterCharacteristerUUID = "0000FFE7-0000-1000-8000-00805f9b34fb";


	//take a photo 拍照
	public static String orderTakePhoto = "01";
	public static final int DIS_LONG = 30;

	/**
	 * Commands are stored as hexadecimal text, not as bytes.
	 */
	public static String orderDeviceAlertOrNo = "5A6B030000C8";
	public static String orderBattery = "05";

	//断开是否提醒
	public static String orderDisconnectAlert = "5A6B06000101CD";
	public static String orderDisconnectNoAlert="5A6B06000100CC";


	public static String batteryLevelServiceUUID = "0000180F-0000-1000-8000-00805f9b34fb";
	public static String batteryLevelCharacteristerUUID = "00002A19-0000-1000-8000-00805f9b34fb";

	public static String txPowerValueCharacteristerUUID = "00002A07-0000-1000-8000-00805f9b34fb";
	public static String tXPOWERServiceUUID = "00001804-0000-1000-8000-00805f9b34fb";

	public static String testNoConfigCharacteristerUUID = "00002902-0000-1000-8000-00805f9b34fb";

	public static boolean isAlermByDisconnect = false; //是否在解除绑定的时候鸣笛

	/**
	 * Parses s as milliseconds since the epoch and formats it in the device's default time zone. A
	 * null or non-numeric s throws NumberFormatException. A new formatter is built on each call,
	 * so no SimpleDateFormat instance is shared between threads.
	 */
	public static String stampToDate(String s){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return simpleDateFormat.format(new Date(Long.parseLong(s)));
	}
	/**
	 * Unlike the other helpers, this is an instance method, so a Config object is needed to call
	 * it. It returns false when gatt is null, when the hidden method is missing or throws, or when
	 * the method itself returns false; every exception is caught and logged.
	 */
	public boolean refreshDeviceCache(BluetoothGatt gatt) {
		boolean result = false;
		/*
		 * There is a refresh() method in BluetoothGatt class but for now it's
		 * hidden. We will call it using reflections.
		 */
		try {
			if (gatt != null) {
				final Method refresh = gatt.getClass().getMethod("refresh");
				if (refresh != null) {
					result = (boolean) refresh.invoke(gatt);

				}
			}
		} catch (Exception e) {
			Log.i("Config", "An exception occured while refreshing device");
		}
		return result;
	}
	/**
	 * 其作用就是将提供的File对象转换为一个Uri对象，Uri对象标志着这张照片的本地URI地址
	 * @param context
	 * @param file
	 * @return
	 */
	public static Uri getUriForFile(Context context, File file) {
		// Both arguments are required; either one being null throws before any Uri work is done.
		if (context == null || file == null) {
			throw new NullPointerException();
		}
		Uri uri;
		// From API 24 a plain file Uri cannot be handed to other apps, so the file path is
		// inserted into the MediaStore images table and the content Uri it returns is used
		// instead.
		if (Build.VERSION.SDK_INT >= 24) {
			ContentValues contentValues = new ContentValues(1);
			contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			Log.d("Config", "context.getPackageName():" + context.getPackageName());
			return context.getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					contentValues);
		} else {
			// Below API 24 a file-scheme Uri built straight from the path is returned.
			uri = Uri.fromFile(file);
		}
		return uri;
	}

}
