/*
 * Keeps one static list of BluetoothInfo entries for the whole process and lets callers add,
 * insert, remove, look up and update entries in place. Entries are matched by bluetoothAddress
 * using exact, case-sensitive equals, and an entry with a null address never matches. The list is
 * a plain ArrayList with no locking.
 */
package yc.bluetooth.blealarm.utils;

import java.util.ArrayList;
import java.util.List;

import yc.bluetooth.blealarm.model.BluetoothInfo;

/**
 * 管理蓝牙设备的工具类
 */
public class BluetoothInfoManager {
    public static List<BluetoothInfo> bluetoothInfoList = new ArrayList<>();
    public static void addBluetoothInfo(BluetoothInfo bluetoothInfo){
        if(bluetoothInfo==null){
            return;
        }

        // An entry with the same address keeps its other fields and takes only the new GATT and
        // write characteristic. With no match the object itself is appended, so two entries with
        // null addresses both stay.
        for(BluetoothInfo info:bluetoothInfoList){
            if(info.bluetoothAddress != null && bluetoothInfo.bluetoothAddress != null &&
                    bluetoothInfo.bluetoothAddress.equals(info.bluetoothAddress)){
                info.bluetoothGatt = bluetoothInfo.bluetoothGatt;
                info.bluetoothGattCharacteristicWrite = bluetoothInfo.bluetoothGattCharacteristicWrite;
                return;
            }
        }
        bluetoothInfoList.add(bluetoothInfo);
    }
    public static void addBluetoothInfor(BluetoothInfo bluetoothInfo,int index){
        if(bluetoothInfo==null){
            return;
        }
        // index may equal size, which appends at the end; any value outside 0..size is ignored
        // without error.
        if(index<0||index>bluetoothInfoList.size()){
            return;
        }
        bluetoothInfoList.add(index,bluetoothInfo);
    }
    public static void removeBluetooth(BluetoothInfo bluetoothInfo){
        if(bluetoothInfo == null){
            return;
        }
        // Removes the first element that equals the argument according to equals.
        bluetoothInfoList.remove(bluetoothInfo);

    }
    public static void removeBluetooth(int index){
        //index 为0-size-1
        if(index<0||index>bluetoothInfoList.size()-1){
            return;
        }
        // An int argument selects List.remove(int), so this removes by position rather than by
        // value.
        bluetoothInfoList.remove(index);
    }
    public static BluetoothInfo getBluetoothInfo(String address){
        if(address == null){
            return null;
        }
        // Returns the first entry whose address equals the argument, or null when none does.
        for(BluetoothInfo info:bluetoothInfoList){
            if(info.bluetoothAddress != null && info.bluetoothAddress.equals(address)){
                return info;
            }
        }
        return null;
    }
    public static void updateBluetoothInfor(BluetoothInfo bluetoothInfo){
        // Every entry with the same address receives all seven fields, unlike addBluetoothInfo,
        // which copies only two.
        for(BluetoothInfo info:bluetoothInfoList){
            if(bluetoothInfo.bluetoothAddress != null && info.bluetoothAddress != null &&
                    bluetoothInfo.bluetoothAddress.equals(info.bluetoothAddress)){
                info.bluetoothAddress = bluetoothInfo.bluetoothAddress;
                info.bluetoothDevice = bluetoothInfo.bluetoothDevice;
                info.bluetoothNickName = bluetoothInfo.bluetoothNickName;
                info.bluetoothGatt = bluetoothInfo.bluetoothGatt;
                info.bluetoothGattCharacteristicWrite = bluetoothInfo.bluetoothGattCharacteristicWrite;
                info.batteryValue = bluetoothInfo.batteryValue;
                info.isConnected  = bluetoothInfo.isConnected;
            }
        }
    }
    //update batteryValue
    public static void updateBatteryValue(String bluetoothAddress,int batteryValue){
        if(bluetoothAddress == null){
            return;
        }
        // Updates every matching entry; when nothing matches, nothing changes.
        for(BluetoothInfo info:bluetoothInfoList){
            if(info.bluetoothAddress != null && bluetoothAddress.equals(info.bluetoothAddress)){
                info.batteryValue = batteryValue;
            }
        }
    }
    //update isConnected
    public static void updateConnectStatue(String bluetoothAddress,boolean isConnected){
        if(bluetoothAddress == null){
            return;
        }
        for(BluetoothInfo info:bluetoothInfoList){
            if(info.bluetoothAddress != null && bluetoothAddress.equals(info.bluetoothAddress)){
                info.isConnected = isConnected;
            }
        }
    }
}
