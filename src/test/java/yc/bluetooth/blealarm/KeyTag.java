package yc.bluetooth.blealarm;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.os.Looper;

import com.example.bluetoothlibrary.TypeConversion;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.ui.MainActivity;
import yc.bluetooth.blealarm.utils.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a key tag (GATT service FFF0: FFF1 notifies, FFF2 takes commands) through Robolectric's
 * Bluetooth shadows, and does the host's part of starting the app.
 */
public class KeyTag {

    public final BluetoothDevice device;
    public final String address;

    public KeyTag(String address, String name) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /** Bluetooth on, the service bound as the system binds it, and the home screen set up. */
    public static MainActivity startApp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return main;
    }

    /** Saves this tag as FoundDeviceActivity saves a device. */
    public KeyTag saved() {
        BleDevice bleDevice = new BleDevice();
        bleDevice.deAddress = address;
        bleDevice.deName = device.getName();
        bleDevice.save();
        return this;
    }

    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** Answers the app's latest connect: connected, then its services found. */
    public void connect() {
        ShadowBluetoothGatt gatt = shadowOf(gatt());
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(Config.testServiceUUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(Config.testNoCharacteristerUUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(Config.testNoConfigCharacteristerUUID),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(Config.testWriteCharacteristerUUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        gatt.addDiscoverableService(service);
        gatt.allowCharacteristicNotification(notify);
        gatt.notifyConnection(address);
        idle(200);
    }

    /** A notification from the tag on FFF1, given as hex. */
    public void send(String hex) {
        BluetoothGatt gatt = gatt();
        BluetoothGattCharacteristic notify = gatt.getService(UUID.fromString(Config.testServiceUUID))
                .getCharacteristic(UUID.fromString(Config.testNoCharacteristerUUID));
        notify.setValue(TypeConversion.hexString2Bytes(hex));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle(100);
    }

    /** The last bytes the app wrote to FFF2, as hex. */
    public String written() {
        byte[] bytes = shadowOf(gatt()).getLatestWrittenBytes();
        return bytes == null ? null : TypeConversion.bytes2HexString(bytes, bytes.length).replace(" ", "");
    }

    public void drop() {
        shadowOf(gatt()).notifyDisconnection(address);
        idle(100);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
