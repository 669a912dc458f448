package com.example.bluetoothlibrary.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.example.bluetoothlibrary.BluetoothConfig;

import java.io.IOException;
import java.util.UUID;

/**
 * One outgoing RFCOMM connection attempt: it reports success or failure once, then the thread
 * ends.
 */
public class ConnectThread extends Thread {
    private final BluetoothDevice mmDevice;
    private BluetoothSocket mmSocket;
    private final BluetoothAdapter mBluetoothAdapter;
    private OnBTConnectListenner onBTConnectListenner;

    public interface OnBTConnectListenner{
        void connectSuccess(BluetoothSocket bluetoothSocket);
        void connectFailure(String msg);
    }

    public ConnectThread(BluetoothDevice device, BluetoothAdapter bluetoothAdapter) {
        BluetoothSocket tmp = null;
        mmDevice = device;
        mBluetoothAdapter = bluetoothAdapter;
        // Get a BluetoothSocket to connect with the given BluetoothDevice.
        BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
        try {
            // The UUID must match AcceptThread's. If creation fails the socket stays null and
            // run() reports a connect failure.
            tmp = remoteDevice.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothConfig.MY_BLUETOOTH_UUID));
        } catch (IOException e) {
            Log.d("ConnectThread", "..." + e.toString());
        }
        mmSocket = tmp;
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void run() {
        // Cancel discovery before connecting.
        if(mBluetoothAdapter == null) return;
        // Discovery slows down a connection, so it is cancelled before connect().
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        try {
            // Connect to the remote device through the socket. This call blocks
            // until it succeeds or throws an exception.
            if(mmSocket == null) throw new IOException("no socket");
            mmSocket.connect();
            if (onBTConnectListenner != null) {
                Log.d("ConnectThread","连接成功");
                // The connected socket is handed over open; only the failure path closes it here.
                onBTConnectListenner.connectSuccess(mmSocket);
            }
        } catch (IOException connectException) {
            // Unable to connect; close the socket and return.
            if (onBTConnectListenner != null) {
                Log.d("ConnectThread","连接失败");
                onBTConnectListenner.connectFailure(connectException.getMessage());
            }
            cancel();
        }
    }

    // Closes the client socket and causes the thread to finish.
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void cancel() {
        // Safe to call again once the socket is null. The connected branch also drops the
        // listener, so no callback follows a cancel.
        try {
            if(mmSocket != null && mmSocket.isConnected()){
                onBTConnectListenner = null;
                if(mmSocket != null){
                    mmSocket.close();
                }
                mmSocket = null;
            }else {
                if(mmSocket != null){
                    mmSocket.close();
                    mmSocket = null;
                }
            }
        } catch (IOException e) {
            Log.d("ConnectThread","断开异常 ConnectThread");
            Log.d("BTManager","断开异常 ConnectThread");
        }
    }

    public void setOnBTConnectListenner(OnBTConnectListenner onBTConnectListenner) {
        this.onBTConnectListenner = onBTConnectListenner;
    }
}
