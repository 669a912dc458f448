/*
 * Base type shared by the BT and BLE managers. Adapter state, pairing, lookup, connect,
 * disconnect, discovery and close are abstract, so each manager must supply them.
 * Transport-specific calls (init, BT or BLE connection add, GATT disconnect and send) have
 * defaults that do nothing and return false or null, and a manager overrides only the ones its
 * transport uses. Callers therefore cannot tell "unsupported" from "failed" when they get false or
 * null back.
 */
package com.example.bluetoothlibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.example.bluetoothlibrary.ble.OnBleConnectListenner;

import java.util.List;
import java.util.UUID;

public abstract class IBluetoothManager {

    /**
     * 蓝牙是否可用
     */
    public abstract boolean isEnable();

    /**
     * 关闭蓝牙
     */
    public abstract void closeBluetooth();

    /**
     * 绑定设备
     */
    public abstract boolean boundDevice(BluetoothDevice device);

    /**
     * 解绑设备
     */
    public abstract boolean disBoundDevice(BluetoothDevice device);

    /**
     * Pairing state; kept separate from isConnect because a paired device need not be connected.
     */
    public abstract boolean isBound(BluetoothDevice device);

    public abstract boolean isConnect(BluetoothDevice device);

    /**
     * 获取对应mac地址的蓝牙设备
     */
    public abstract BluetoothDevice getBluetoothDeviceByAddress(
            String mac);

    /**
     * 获取已绑定蓝牙设备列表
     */
    public abstract List<BluetoothDevice> getBoundDeviceLists();

    /**
     * Default reports no initialisation, so a manager that does not override it always reports
     * failure here.
     */
    public boolean initBluetooth(Context context, boolean enableDirectly,
                                 OnMyBluetoothStatueChangeListenner listener) {
        return false;
    }

    /**
     * No-op by default; the BT-style path that takes a device and a generic connect listener.
     */
    public void addBTConnectDevice(Context context, BluetoothDevice device,
                                   OnBluetoothConnectListenner onBTConnectListener) {

    }

    /**
     * BLE-style path, keyed by an address string instead of a device. The default returns null, so
     * callers must null-check the GATT handle.
     */
    public BluetoothGatt addBLEConnectDevice(Context context, String address,
                                             OnBleConnectListenner onBLEConnectListener) {
        return null;
    }

    public abstract void removeConnectDevice(Context context, BluetoothDevice device);


    /**
     * 请求目标设备
     */
    public abstract void connectDevice(Context context,
                                       BluetoothDevice device, String mac,
                                       OnBluetoothConnectListenner listener) throws RuntimeException;


    /**
     * 断开目标设备
     *
     * @param context
     * @param device
     */
    public abstract void disConnectDevice(Context context, BluetoothDevice device);

    /**
     * GATT-aware disconnect overload; by default it does nothing and leaves the abstract
     * two-argument disconnect as the one that works.
     */
    public void disConnectDevice(Context context, BluetoothDevice device, BluetoothGatt gatt,
                                 BluetoothGattCharacteristic g) {

    }


    /**
     * 关闭连接
     *
     * @param context
     */
    public abstract void close(Context context);

    /**
     * 获取设备连接状态
     *
     * @param device
     * @return
     */
    public boolean getDeviceConnectStatue(BluetoothDevice device) {
        // Default claims not connected whatever device is passed.
        return false;
    }


    public abstract boolean isDiscovery();

    public abstract void startDiscoveryDevice(Context context,
                                              OnDeviceFoundListenner listener);

    /**
     * Timed and UUID-filtered scans are no-ops unless overridden; only the two-argument scan is
     * mandatory.
     */
    public void startDiscoveryDevice(Context context,
                                     OnDeviceFoundListenner listener, long time) {

    }

    public void startDiscoveryDevice(Context context, UUID uuid, OnDeviceFoundListenner listener) {

    }

    public abstract void stopDiscoveryDevice();


    /**
     * 向服务端发送消息
     */
    public boolean sendMessage(String msg, boolean isHexData) {

        // isHexData selects how msg is to be turned into bytes. The default sends nothing and
        // returns false.
        return false;
    }


    /**
     * 向服务端发送消息
     *
     * @param gatt
     * @param characteristic
     * @param msg
     * @param isHexData
     * @return
     */
    public boolean sendMessage(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String msg, boolean isHexData) {

        // GATT variant: the caller supplies the connection and the characteristic to write. The
        // default returns false.
        return false;
    }

}
