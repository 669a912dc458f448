/*
 * Scan callbacks: start, each device found with its signal strength, and stop.
 */
package com.example.bluetoothlibrary;

import android.bluetooth.BluetoothDevice;

public interface OnDeviceFoundListenner {
    /**
     * 发现设备是调用的方法
     * @param device
     */
    void found(BluetoothDevice device, int rssi);

    /**
     * 查询开始时所调用的方法
     */
    void discorverStart();

    /**
     * 查询结束时所调用的方法
     */
    void discorverStop();
}
