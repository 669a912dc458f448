/*
 * Checks the classic Bluetooth path of the library end to end against Robolectric's shadow RFCOMM
 * socket. The test enables the shadow adapter, grants coarse location and gets the BT-type manager
 * from BluetoothController, then connects to a remote device. It sends a hex command and reads the
 * raw bytes from the socket's output sink, then feeds reply bytes into the socket's input.
 * Listener callbacks push strings into a blocking queue, so the test thread waits on them with a
 * timeout instead of assuming they run on its own thread.
 */
package com.example.bluetoothlibrary;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.example.bluetoothlibrary.bt.BTManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Classic Bluetooth through the library, with a device played by Robolectric's RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
public class BTManagerTest {

    @Test
    public void hexCommandReachesTheDeviceAndItsAnswerComesBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The socket is built with the library's configured UUID; the send and receive steps below
        // read and feed this socket's shadow streams.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothConfig.MY_BLUETOOTH_UUID));

        IBluetoothManager manager = BluetoothController.getInstence(BluetoothController.BLUETOOTH_TYPE_BT).getBluetoothManager();
        assertTrue(manager instanceof BTManager);
        assertTrue(manager.initBluetooth(context, true, null));
        // add throws IllegalStateException once 10 events are queued, so a flood of callbacks
        // fails loudly rather than blocking the callback thread.
        BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
        manager.connectDevice(context, device, device.getAddress(), new OnBluetoothConnectListenner() {
            @Override
            public void onConnectIng(BluetoothDevice device) {
            }

            @Override
            public void onConnectSuccess(BluetoothDevice device, int code) {
                events.add("connected");
            }

            @Override
            public void onReciveMessage(BluetoothDevice device, byte[] content) {
                // Received bytes are recorded as spaced uppercase hex, e.g. bytes 5A 6B 04 00 01
                // 01 CB become "5A 6B 04 00 01 01 CB".
                events.add(TypeConversion.bytes2HexString(content, content.length));
            }

            @Override
            public void onDisConnectIng(BluetoothDevice device) {
            }

            @Override
            public void onDisConnectSuccess(BluetoothDevice device) {
            }

            @Override
            public void onConnectFailure(BluetoothDevice device, String error) {
                // A failed connect still posts an event, so the wait for "connected" fails at once
                // showing the error instead of timing out.
                events.add("failure " + error);
            }
        });
        // poll returns null after 5 s with no event, which fails the equality.
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS));

        // Twelve hex characters become six bytes on the wire, which is why exactly six bytes are
        // read back.
        assertTrue(manager.sendMessage("5A6B030000C8", true));
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] command = new byte[6];
        // read may return fewer bytes than asked, so checking the count guards against a partial
        // write.
        assertEquals(6, sent.read(command));
        assertArrayEquals(TypeConversion.hexString2Bytes("5A6B030000C8"), command);

        // Writing to the input feeder plays the device answering with seven bytes.
        shadowOf(socket).getInputStreamFeeder().write(TypeConversion.hexString2Bytes("5A6B04000101CB"));
        assertEquals("5A 6B 04 00 01 01 CB", events.poll(5, TimeUnit.SECONDS));
        // Releases the connection made above.
        manager.disConnectDevice(context, device);
    }
}
