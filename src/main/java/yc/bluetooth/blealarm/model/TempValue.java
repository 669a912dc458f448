/*
 * Static fields that hold one BleDevice, one BluetoothInfo and one DeviceListAdapter at a time for
 * shared use.
 */
package yc.bluetooth.blealarm.model;

import yc.bluetooth.blealarm.adapter.DeviceListAdapter;

/**
 * 临时的值
 */

public class TempValue {
    public static BleDevice bleDevice;
    public static BluetoothInfo  bluetoothInfo;
    public static DeviceListAdapter deviceListAdapter;
}
