package com.example.bluetoothlibrary.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Base class for BLE connection events. The connect, disconnect and receive callbacks are abstract
 * and must be implemented. The bonding, service-discovery, write-result and RSSI callbacks have
 * empty bodies, so subclasses override only the ones they need. onReciveMessage delivers raw
 * bytes, and any text decoding is up to the subclass.
 */
public abstract class OnBleConnectListenner {

    /**
     * 正在连接
     *
     * @param device
     */
    public abstract void onConnectIng(BluetoothGatt mBluetoothGatt, BluetoothDevice device);

    /**
     * 连接成功
     *
     * @param device
     * @param status
     */
    public abstract void onConnectSuccess(BluetoothGatt mBluetoothGatt, BluetoothDevice device, int status);

    /**
     * 连接失败
     *
     * @param device
     */
    public abstract void onConnectFailure(BluetoothGatt mBluetoothGatt, BluetoothDevice device, String exception, int status);

    /**
     * 正在断开
     *
     * @param device
     */
    public abstract void onDisConnectIng(BluetoothGatt mBluetoothGatt, BluetoothDevice device);

    /**
     * 断开成功，status：状态
     *
     * @param device
     * @param status
     */
    public abstract void onDisConnectSuccess(BluetoothGatt mBluetoothGatt, BluetoothDevice device, int status);

    /**
     * 当前连接设备未绑定
     *
     * @param device
     */
    public void onNoBound(BluetoothDevice device) {

    }

    /**
     * 当前连接设备绑定中
     *
     * @param device
     */
    public void onBoundIng(BluetoothDevice device) {

    }

    /**
     * 当前连接设备成功绑定
     *
     * @param device
     */
    public void onBounded(BluetoothDevice device) {

    }

    /**
     * 服务发现状态
     *
     * @param device
     */
    public void onServiceDiscovery(BluetoothGatt mBluetoothGatt, BluetoothDevice device, int status) {

    }


    /**
     * 接收到数据（字节数组，如果想要接收字符串数据，需要new String(val)方法转为字符串）
     *
     * @param device
     * @param characteristic
     * @param val
     */
    public abstract void onReciveMessage(BluetoothGatt mBluetoothGatt, BluetoothDevice device, final BluetoothGattCharacteristic characteristic, byte[] val);

    /**
     * 写入成功的回调
     *
     * @param mBluetoothGatt
     * @param device
     * @param datas
     */
    public void writeSuccess(BluetoothGatt mBluetoothGatt, BluetoothDevice device, byte[] datas) {

    }

    /**
     * 写入失败的回调
     *
     * @param mBluetoothGatt
     * @param device
     * @param datas
     */
    public void writeFailure(BluetoothGatt mBluetoothGatt, BluetoothDevice device, byte[] datas) {

    }


    /**
     * 读取当前信号强度
     *
     * @param gatt
     * @param rssi
     * @param status
     */
    public void onReadRSSI(BluetoothGatt gatt, int rssi, int status) {

    }
}
