/*
 * Owns one connected RFCOMM socket. run() polls the input stream and passes each chunk it reads to
 * the listener as a fresh trimmed copy, while write() sends bytes on the caller's thread through
 * the same socket. BTManager stops it in two steps: terminal() sets the volatile flag the loop
 * checks, and cancel() clears the listener and closes the socket and streams. A read failure calls
 * cancel() from inside the loop.
 */
package com.example.bluetoothlibrary.bt;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.example.bluetoothlibrary.TypeConversion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class ConnectedThread extends Thread{
    private BluetoothSocket mmSocket;
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    private OnAcceptDataListenner onAcceptDataListenner;
    /**
     * Volatile because terminal() is called from another thread and the loop must see the change.
     */
    private volatile boolean stop = false;

    public interface OnAcceptDataListenner{
        void acceptMessage(byte[] buffer, int size);
        void acceptMessageError(String msg);
    }

    public ConnectedThread(BluetoothSocket bluetoothSocket) {
        mmSocket = bluetoothSocket;
        try {
            // If this throws, both stream fields stay null, so run() exits at once and write()
            // returns false.
            mmInStream = bluetoothSocket.getInputStream();
            mmOutStream = bluetoothSocket.getOutputStream();
        }catch (IOException ex){

        }
    }

    @Override
    public void run(){
        // A single read delivers at most 1024 bytes; larger messages arrive split across several
        // callbacks.
        byte[] buffer = new byte[1024];  // buffer store for the stream
        int bytes; // bytes returned from read()
        // Keep listening to the InputStream until an exception occurs
        while (!stop) {
            try {
                if(mmInStream == null) break;
                int size=mmInStream.available();
                // When nothing is waiting the loop spins without blocking, so the stop flag is
                // checked again right away.
                if(size == 0) continue;
                bytes = mmInStream.read(buffer);//有阻塞
                Log.d("ConnectedThread", "ss.length():" +new String(buffer,0,bytes));
                // A local copy, because cancel() on another thread may null the field between the
                // check and the call.
                OnAcceptDataListenner listenner = onAcceptDataListenner;
                if (listenner != null) {
                    // Copied because the next read reuses buffer: a 5-byte read gives a new
                    // 5-element array with size 5.
                    byte[] data = Arrays.copyOf(buffer, bytes);
                    Log.d("ConnectedThread", "收到消息" + TypeConversion.bytes2HexString(data,data.length));
                    listenner.acceptMessage(data, bytes);
                }
            } catch (IOException e) {
                if (onAcceptDataListenner != null) {
                    Log.d("ConnectedThread", "接收消息出现异常"+e.getMessage());
                    onAcceptDataListenner.acceptMessageError(e.getMessage());
                }
                // A closed socket or other read error ends the connection for good; BTManager is
                // not told apart from acceptMessageError.
                cancel();
                break;
            }
        }
    }

    public void terminal(){
        stop = true;
    }

    /* 发送 */
    public boolean write(byte[] bytes) {
        // true means the stream accepted the whole array; after cancel() the stream is null and
        // this returns false.
        try {
            if (mmOutStream != null){
                mmOutStream.write(bytes);
                Log.d("BTManager","写入成功："+TypeConversion.bytes2HexString(bytes,bytes.length));
                return true;
            }
        } catch (IOException ex) {
            Log.e("BTManager","写入失败："+ex.getMessage());
        }
        return false;
    }

    public void cancel(){
        try {
            // Cleared first so the read loop stops handing data out even if a close below throws.
            onAcceptDataListenner = null;
            if(mmSocket != null){
                mmSocket.close();
            }
            if (mmOutStream != null){
                mmOutStream.close();
            }
            if (mmInStream != null){
                mmInStream.close();
            }
            Log.d("ConnectedThread", "成功断开");
            Log.d("BTManager","ConnectedThread--成功断开");
            // Reached only when all three closes succeed; if one throws, the fields keep their old
            // values.
            mmInStream = null;
            mmOutStream = null;
            mmSocket = null;
        } catch (IOException e) {
            Log.d("ConnectedThread", "断开异常：" + e.getMessage());
            Log.d("BTManager","ConnectedThread--断开异常："+e.getMessage());
        }
    }

    public void setOnAcceptDataListenner(OnAcceptDataListenner onAcceptDataListenner) {
        this.onAcceptDataListenner = onAcceptDataListenner;
    }
}
