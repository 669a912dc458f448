/*
 * Callback set for one device's connection lifecycle: connecting, connected with a code, message
 * bytes received, disconnecting, disconnected and failure with a text reason. Every callback is
 * abstract except service discovery, which has an empty default.
 */
package com.example.bluetoothlibrary;

import android.bluetooth.BluetoothDevice;

public abstract class OnBluetoothConnectListenner {

    /**
     * Fires before the outcome is known; success or failure follows.
     */
    public abstract void onConnectIng(BluetoothDevice device);

    /**
     * 成功连接设备时所调用的方法
     */
    public abstract void onConnectSuccess(BluetoothDevice device, int code);

    /**
     * 成功接收设备发送来的数据时所调用的方法
     */
    public abstract void onReciveMessage(BluetoothDevice device, byte[] content);

    /**
     * Counterpart of onConnectIng for teardown.
     */
    public abstract void onDisConnectIng(BluetoothDevice device);

    /**
     * 断开连接成功时所调用的方法
     */
    public abstract void onDisConnectSuccess(BluetoothDevice device);

    /**
     * 连接失败时所调用的方法
     *
     * @param device
     */
    public abstract void onConnectFailure(BluetoothDevice device, String error);

    /**
     * 当服务被发现所调用的方法
     */
    public void onServiceDiscovery(BluetoothDevice device, int code) {
    }

}
