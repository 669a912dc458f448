/*
 * Groups one device's runtime GATT objects, with separate notify and write characteristics, and
 * its address, nickname, image, battery level and flags; it starts out disconnected with
 * disconnect alerts enabled.
 */
package yc.bluetooth.blealarm.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class BluetoothInfo {
    public BluetoothDevice bluetoothDevice;
    public BluetoothGatt bluetoothGatt;
    public BluetoothGattCharacteristic bluetoothGattCharacteristicNotifi;
    public BluetoothGattCharacteristic bluetoothGattCharacteristicWrite;
    public String bluetoothAddress;
    public String bluetoothNickName;
    public String deviceImg;
    public int batteryValue;
    public boolean isConnected = false;
    public boolean disconnectIsAlert = true;
}
