/*
 * Listens as an RFCOMM server for a single incoming connection under the UUID from
 * BluetoothConfig. It hands the accepted socket to the listener and then closes the server socket,
 * so no further client is accepted. If the constructor cannot open the server socket, the field
 * stays null and run() ends at once. Calling cancel() from another thread closes the server
 * socket, which makes the blocking accept() throw and ends the loop.
 */
package com.example.bluetoothlibrary.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.example.bluetoothlibrary.BluetoothConfig;

import java.io.IOException;
import java.util.UUID;

public class AcceptThread extends Thread {
    private final BluetoothServerSocket mmServerSocket;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Read only when a socket is accepted, so it must be set before a client connects or the
     * socket is handed to nobody.
     */
    private OnAcceptClientSocketListenner onAcceptClientSocketListenner;

    public interface OnAcceptClientSocketListenner {
        void accept(BluetoothSocket bluetoothSocket);
    }

    public AcceptThread(BluetoothAdapter bluetoothAdapter) {
        // Use a temporary object that is later assigned to mmServerSocket
        // because mmServerSocket is final.
        BluetoothServerSocket tmp = null;
        mBluetoothAdapter = bluetoothAdapter;
        try {
            // The UUID must match the one ConnectThread uses for a client to reach this server.
            tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("blue", UUID.fromString(BluetoothConfig.MY_BLUETOOTH_UUID));
        } catch (IOException e) {
            Log.d("AcceptThread", e.getMessage());
        }
        mmServerSocket = tmp;
    }

    public void run() {
        BluetoothSocket socket = null;
        // Keep listening until exception occurs or a socket is returned.
        while (true) {
            try {
                if(mmServerSocket == null){
                    break;
                }
                // Blocks until a client connects or the server socket is closed.
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                Log.d("AcceptThread", e.getMessage());
                // 接受异常，直接return
                break;
            }
            if (socket != null) {
                // A connection was accepted.
                if (onAcceptClientSocketListenner != null) {
                    onAcceptClientSocketListenner.accept(socket);
                }
                // Only the server socket is closed here; the accepted socket now belongs to the
                // listener and stays open.
                cancel();
                break;
            }
        }
    }

    // Closes the connect socket and causes the thread to finish.
    public void cancel() {
        try {
            if (mmServerSocket != null) {
                mmServerSocket.close();
            }
            // Runs only when close() did not throw, because a close failure jumps to the empty
            // catch.
            interrupt();
        } catch (IOException e) {
        }
    }

    public void setOnAcceptClientSocketListenner(OnAcceptClientSocketListenner onAcceptClientSocketListenner) {
        this.onAcceptClientSocketListenner = onAcceptClientSocketListenner;
    }
}
