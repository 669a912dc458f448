package yc.bluetooth.blealarm;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.LocaleList;
import android.os.Looper;

import com.example.bluetoothlibrary.TypeConversion;
import com.example.bluetoothlibrary.ble.BLEManager;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.model.BluetoothInfo;
import yc.bluetooth.blealarm.model.TempValue;
import yc.bluetooth.blealarm.pop.AlertPopwindow;
import yc.bluetooth.blealarm.utils.AudioRecorder;
import yc.bluetooth.blealarm.utils.BluetoothInfoManager;
import yc.bluetooth.blealarm.utils.ConnectDeviceController;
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

    /**
     * A new app process: Bluetooth on, sound files playable, the service bound as the system
     * binds it, and the home screen set up.
     */
    public static MainActivity startApp() {
        newProcess();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return main;
    }

    /** The screen that from asked to start, started as the system starts it. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent.getComponent() == null) { // permission requests
            intent = shadowOf(from).getNextStartedActivity();
        }
        Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(0);
        return activity;
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    public static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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

    /** Answers the app's latest connect: connected, its services found, then its battery sent. */
    public void connect() {
        Assert.assertNotNull("no connect asked of " + address, gatt());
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
        // the app subscribes to FFF1 from a thread of its own
        await(() -> Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getLatestWrittenBytes()));
        // that thread takes another tag's request only once it has finished
        await(() -> !(boolean) get(BLEManager.class, BLEManager.getInstence(), "isEnnableNotifiIsBusy"));
        send("5A6B050001642F"); // battery 100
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

    /** Refuses the app's latest connect, as a tag out of reach does (status 133). */
    public void refuse() {
        BluetoothGatt gatt = gatt();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle(100);
    }

    /** Shows this tag to the app's running BLE scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        idle(0);
    }

    public void drop() {
        shadowOf(gatt()).notifyDisconnection(address);
        idle(100);
    }

    private static final Locale LANGUAGE = Locale.getDefault();

    /** The phone's language. */
    public static void language(Locale locale) {
        Locale.setDefault(locale);
        LocaleList.setDefault(new LocaleList(locale));
    }

    /** The app's static state starts afresh, as in a new process (Robolectric keeps it between tests). */
    public static void newProcess() {
        language(LANGUAGE);
        try {
            set(AlertPopwindow.class, null, "popupWindow", null);
            set(AlertPopwindow.class, null, "vibrator", null);
            set(AlertPopwindow.class, null, "mediaPlayer", null);
            set(AlertPopwindow.class, AlertPopwindow.getInstence(null), "alertType", -1);
            BLEManager ble = BLEManager.getInstence();
            set(BLEManager.class, ble, "isConnectIng", false);
            set(BLEManager.class, ble, "isEnnableNotifiIsBusy", false);
            set(BLEManager.class, ble, "bluetoothStatueReceiver", null);
            set(BLEManager.class, ble, "onMyBluetoothStatueChangeListenners", null);
            set(BLEManager.class, ble, "bluetoothGattSet", new HashSet<BluetoothGatt>());
            set(AudioRecorder.class, AudioRecorder.getRecordInstence(), "isRecordIng", false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ConnectDeviceController.isBusy = false;
        for (BluetoothInfo info : BluetoothInfoManager.bluetoothInfoList) {
            info.bluetoothGatt = null; // the pages' RSSI threads of the last run stop reading
        }
        BluetoothInfoManager.bluetoothInfoList.clear();
        TempValue.bleDevice = null;
        TempValue.bluetoothInfo = null;
        TempValue.deviceListAdapter = null;
        Config.bluetoothService = null;
        Config.isNeedToSearch = false;
        Config.sumOutDisTimes = 0;
        Config.ringtone = null;
        Config.currentToConnectDevice = null;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        field(type, name).set(target, value);
    }

    private static Object get(Class<?> type, Object target, String name) {
        try {
            return field(type, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
