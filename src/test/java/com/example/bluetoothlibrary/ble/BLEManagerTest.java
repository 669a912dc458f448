/*
 * Checks BLEManager connections against Robolectric's GATT shadows, with a new manager per test on
 * an enabled shadow adapter. One test checks that addBLEConnectDevice throws on a malformed
 * address and returns null when connectGatt fails. After the connect timeout passes on the main
 * looper, a later address is still accepted. The other test connects two devices through a helper
 * that adds a discoverable service and reports the connection. It checks that enabling
 * notifications writes the indication value only into the configuration descriptor. It also checks
 * that a disconnect or removal of one device leaves the other connected.
 */
package com.example.bluetoothlibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

import yc.bluetooth.blealarm.KeyTag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** BLE connections through the library, with the devices played by Robolectric's GATT shadows. */
@RunWith(RobolectricTestRunner.class)
public class BLEManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * A fresh instance from setUp, so connect state from one test cannot leak into the next.
     */
    private BLEManager manager;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        manager = new BLEManager();
        manager.initBluetooth(context, true, null);
    }

    @Test
    public void anAddressConnectIsTakenAfterOnesThatFailed() {
        try {
            // The exception must reach the caller; returning null here would fail the test.
            manager.addBLEConnectDevice(context, "not an address", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")).setGattConnectionInterceptor(gatt -> {
            throw new IllegalStateException("Bluetooth stack unavailable"); // connectGatt gives no gatt
        });
        // With no gatt from connectGatt the manager returns null.
        assertNull(manager.addBLEConnectDevice(context, "AA:BB:CC:DD:EE:01", null));
        KeyTag.idle(10000); // the connect times out
        // A different address must still be accepted after the failure, so the failed attempt may
        // not leave the manager stuck in its connecting state.
        assertNotNull(manager.addBLEConnectDevice(context, "AA:BB:CC:DD:EE:02", null));
    }

    @Test
    public void notificationsAndDisconnectsReachTheirOwnDevice() {
        // PROPERTY_INDICATE means enabling must write ENABLE_INDICATION_VALUE, not the
        // notification value.
        BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        // 2902 is the standard Client Characteristic Configuration descriptor; 2901 below is the
        // standard user description, which must stay untouched.
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
        BluetoothGattDescriptor description = new BluetoothGattDescriptor(
                UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
        indicate.addDescriptor(config);
        indicate.addDescriptor(description);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(indicate);
        // Only the first device offers a service; the second only has to stay connected while the
        // first is torn down.
        BluetoothGatt first = connect("AA:BB:CC:DD:EE:03", service);
        BluetoothGatt second = connect("AA:BB:CC:DD:EE:04", null);

        manager.toEnnableAllNotifi(first);
        // The descriptor write may come from another thread, so the main looper is pumped until a
        // value appears, up to 20 s.
        KeyTag.await(() -> config.getValue() != null);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, config.getValue());
        assertNull(description.getValue());

        // the first device ignores the disconnect command, so it is disconnected after 2 s
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The command characteristic belongs to no service.
        manager.disConnectDevice(context, first.getDevice(), first, command);
        KeyTag.idle(2000);
        assertFalse(shadowOf(first).isConnected());
        // The disconnect must reach only its own gatt.
        assertTrue(shadowOf(second).isConnected());

        // A separate device object carrying the second gatt's address.
        manager.removeConnectDevice(context, ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:04"));
        KeyTag.idle(0);
        assertFalse(shadowOf(second).isConnected());
    }

    /**
     * Connects through the manager, optionally adds a service, reports the connection, runs the
     * main looper and asserts the gatt is connected.
     */
    private BluetoothGatt connect(String address, BluetoothGattService service) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothGatt gatt = manager.addBLEConnectDevice(context, device, null);
        if (service != null) {
            // The service is added before the connection is reported, so it is in place when the
            // connection arrives.
            shadowOf(gatt).addDiscoverableService(service);
        }
        shadowOf(gatt).notifyConnection(address);
        KeyTag.idle(0);
        assertTrue(shadowOf(gatt).isConnected());
        return gatt;
    }
}
