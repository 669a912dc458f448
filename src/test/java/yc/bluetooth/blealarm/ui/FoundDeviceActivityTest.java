/*
 * Tests adding a tag through FoundDeviceActivity, which openAdd opens from the main menu. openAdd
 * then advertises TrackerPA twice, ForU-2 once and a third address with no name. The list must
 * hold 2 entries, so a repeated address and a nameless device add no row. Choosing a row shows the
 * loading dialog, and a successful connect finishes the screen and saves exactly one BleDevice.
 * The result handed back to MainActivity adds a connected page and a list row. A tag that refuses
 * three times leaves a failure toast, three GATT objects and nothing saved.
 */
package yc.bluetooth.blealarm.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import yc.bluetooth.blealarm.KeyTag;
import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.mviewpager.CustomViewPager;

/** Adding a device: scan, list, connect with retries, save, and its page on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class FoundDeviceActivityTest {

    private final KeyTag tracker = new KeyTag("AA:BB:CC:DD:EE:01", "TrackerPA");
    private final KeyTag foru = new KeyTag("AA:BB:CC:DD:EE:02", "ForU-2");

    private FoundDeviceActivity openAdd(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_add_device);
        FoundDeviceActivity found = KeyTag.next(main, FoundDeviceActivity.class);
        tracker.advertise();
        foru.advertise();
        tracker.advertise();
        new KeyTag("AA:BB:CC:DD:EE:03", null).advertise();
        return found;
    }

    @Test
    public void listedTagIsConnectedSavedAndShownOnTheHomeScreen() {
        MainActivity main = KeyTag.startApp();
        FoundDeviceActivity found = openAdd(main);
        ListView list = found.findViewById(R.id.lv_found_device_list);
        assertEquals(2, list.getAdapter().getCount());

        // Position 1 is ForU-2, as the saved name shows, so rows keep the order of first
        // advertisement.
        shadowOf(list).performItemClick(1);
        assertTrue(found.loadingdialogIsShowing());
        foru.connect();
        assertTrue(found.isFinishing());
        assertEquals(1, DataSupport.findAll(BleDevice.class).size());
        assertEquals("ForU-2", DataSupport.findAll(BleDevice.class).get(0).deName);

        // The activity result is delivered by hand so that MainActivity reloads its saved devices.
        shadowOf(main).receiveResult(new Intent(main, FoundDeviceActivity.class), Activity.RESULT_OK, new Intent());
        KeyTag.idle(0);
        CustomViewPager pager = main.findViewById(R.id.cvp_device_pager);
        assertEquals(1, pager.mPagerAdapter.getCount());
        assertTrue(((DeviceItemFragment) pager.getFragmentByPositon(0)).isConnected());
        assertEquals(1, ((ListView) main.findViewById(R.id.lv_device_list)).getAdapter().getCount());
    }

    @Test
    public void tagRefusingThreeTimesIsNotSaved() {
        MainActivity main = KeyTag.startApp();
        FoundDeviceActivity found = openAdd(main);
        shadowOf((ListView) found.findViewById(R.id.lv_found_device_list)).performItemClick(0);
        // After two refusals the dialog is still showing, so the screen retries; the third refusal
        // ends the attempts.
        tracker.refuse();
        tracker.refuse();
        assertTrue(found.loadingdialogIsShowing());
        tracker.refuse();
        assertEquals(found.getString(R.string.connect_failure), ShadowToast.getTextOfLatestToast());
        // One BluetoothGatt per connect attempt: the first try and two retries.
        assertEquals(3, shadowOf(tracker.device).getBluetoothGatts().size());
        assertTrue(DataSupport.findAll(BleDevice.class).isEmpty());
    }
}
