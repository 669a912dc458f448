/*
 * String constants naming Bluetooth connection, service-discovery, data send/receive,
 * device-found, timeout and error events, each under one shared dotted prefix, plus one UUID
 * string for connections.
 */
package com.example.bluetoothlibrary;

/**
 * 蓝牙配置文件
 */
public class BluetoothConfig {

    /**
     * 连接中
     */
    public static final String ACTION_BLUETOOTH_CONNECTEDING = "com.example.bluetooth.le.ACTION_BLUETOOTH_CONNECTEDING";

    /**
     * 连接成功
     */
    public static final String ACTION_BLUETOOTH_CONNECTED = "com.example.bluetooth.le.ACTION_BLUETOOTH_CONNECTED";

    /**
     * 连接已断开
     */
    public static final String ACTION_BLUETOOTH_DISCONNECTED = "com.example.bluetooth.le.ACTION_BLUETOOTH_DISCONNECTED";

    /**
     * 断开中
     */
    public static final String ACTION_BLUETOOTH_DISCONNECTING = "com.example.bluetooth.le.ACTION_BLUETOOTH_DISCONNECTING";


    /**
     * 服务已被发现
     */
    public static final String ACTION_BLUETOOTH_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_BLUETOOTH_SERVICES_DISCOVERED";

    /**
     * 发送数据成功
     */
    public static final String ACTION_BLUETOOTH_SEND_DATA_SUCCESS = "com.example.bluetooth.le.ACTION_BLUETOOTH_SERVICES_SEND_DATA_SUCCESS";

    /**
     * Failure counterpart of the send-success action. Like that action, its value contains
     * SERVICES_SEND_DATA even though the constant name does not, so a receiver has to match the
     * full string value rather than assume it from the name.
     */
    public static final String ACTION_BLUETOOTH_SEND_DATA_FAILURE = "com.example.bluetooth.le.ACTION_BLUETOOTH_SERVICES_SEND_DATA_FAILURE";

    /**
     * 收到新的蓝牙信息
     */
    public static final String ACTION_BLUETOOTH_MSG_ACCEPTE_SUCCESS = "com.example.bluetooth.le.ACTION_BLUETOOTH_MSG_ACCEPTE_SUCCESS";

    /**
     * 接收蓝牙信息失败
     */
    public static final String ACTION_BLUETOOTH_MSG_ACCEPTE_FAILURE = "com.example.bluetooth.le.ACTION_BLUETOOTH_MSG_ACCEPTE_FAILURE";


    /**
     * 发现新的蓝牙设备
     */
    public static final String ACTION_BLUETOOTH_FOUND_DEVICE = "com.example.bluetooth.le.ACTION_BLUETOOTH_FOUND_DEVICE";

    /**
     * 蓝牙连接超时
     */
    public static final String ACTION_BLUETOOTH_CONNECTED_OUTTIME = "com.example.bluetooth.le.ACTION_BLUETOOTH_CONNECTED_OUTTIME";

    /**
     * 蓝牙连接错误
     */
    public static final String ACTION_BLUETOOTH_CONNECTED_ERROR = "com.example.bluetooth.le.ACTION_BLUETOOTH_CONNECTED_ERROR";


    /**
     * 自定义UUID
     */
    public static final String MY_BLUETOOTH_UUID = "00001101-0000-1000-8000-00805F9B34FB";

}
