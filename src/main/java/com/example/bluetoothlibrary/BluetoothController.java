/*
 * Returns one shared controller whose manager is picked per call. getInstence stores the BT or BLE
 * manager singleton in a static field and then hands back the lazily created holder instance.
 * getBluetoothManager reads that same field, so the last getInstence call decides the manager for
 * every caller.
 */
package com.example.bluetoothlibrary;

import com.example.bluetoothlibrary.ble.BLEManager;
import com.example.bluetoothlibrary.bt.BTManager;

public class BluetoothController {

    /**
     * The only two type codes that getInstence recognises.
     */
    public static final int BLUETOOTH_TYPE_BT = 100;
    public static final int BLUETOOTH_TYPE_BLE = 200;
    /**
     * Static rather than per-instance, so switching type affects every holder of the controller.
     */
    private static IBluetoothManager bluetoothManager;
    private static int bluetoothType;

    /**
     * An unrecognised type leaves the previous manager in place, which is null if no valid type
     * was ever passed. The returned controller is the same object for both types.
     */
    public static BluetoothController getInstence(int type) {

        if (type == BLUETOOTH_TYPE_BT) {
            bluetoothManager = BTManager.getInstence();
        } else if (type == BLUETOOTH_TYPE_BLE) {
            bluetoothManager = BLEManager.getInstence();
        }

        return BluetoothControllerHolder.bluetoothController;
    }

    /**
     * The manager the last getInstence call chose.
     */
    public IBluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    /**
     * Holder idiom: the controller is only created when this nested class is first touched.
     */
    public static class BluetoothControllerHolder {
        public static BluetoothController bluetoothController = new BluetoothController();
    }


}
