/*
 * Callbacks for the adapter turning on, off or being in the middle of turning on.
 */
package com.example.bluetoothlibrary;

public interface OnMyBluetoothStatueChangeListenner {
    /**
     * 蓝牙开启状态
     */
    void onOpen();

    /**
     * 蓝牙关闭状态
     */
    void onClose();

    /**
     * 蓝牙开启中状态
     */
    void onOpening();
}
