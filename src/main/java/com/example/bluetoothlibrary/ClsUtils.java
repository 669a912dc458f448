package com.example.bluetoothlibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

/**
 * 通过反射调用蓝牙的隐藏方法
 */
public class ClsUtils {

    public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        return (Boolean) btClass.getMethod("createBond").invoke(device);
    }

    public static boolean removeBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        return (Boolean) btClass.getMethod("removeBond").invoke(device);
    }

    /**
     * Clears the gatt's cached services through the hidden BluetoothGatt.refresh(); false on any
     * failure.
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            return (Boolean) BluetoothGatt.class.getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            Log.d("ClsUtils", "refresh: " + e);
        }
        return false;
    }
}
