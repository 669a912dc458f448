/*
 * Tests the home screen of MainActivity against simulated tags. At start every saved tag gets a
 * pager page and a list row, Config.bluetoothService is set, and each tag is connected. A tag
 * dropped twice reconnects each time on a new BluetoothGatt. Frames from a tag update its page:
 * battery, a corrupt frame that is ignored, and ringing. A tap rings the key, and in alarm mode a
 * double-click frame opens a stoppable alarm popup. The long-press popup renames a device
 * everywhere or deletes it. With no saved device a notice shows and the user guide opens.
 */
package yc.bluetooth.blealarm.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import yc.bluetooth.blealarm.KeyTag;
import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.mviewpager.CustomViewPager;
import yc.bluetooth.blealarm.utils.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final KeyTag tag = new KeyTag("AA:BB:CC:DD:EE:01", "TrackerPA");

    /**
     * The pager's fragment for a position; pages follow the order in which the tags were saved.
     */
    private DeviceItemFragment page(MainActivity main, int position) {
        CustomViewPager pager = main.findViewById(R.id.cvp_device_pager);
        return (DeviceItemFragment) pager.getFragmentByPositon(position);
    }

    @Test
    public void startConnectsEverySavedTagInTurnAndReconnectsOneThatDrops() {
        tag.saved();
        KeyTag second = new KeyTag("AA:BB:CC:DD:EE:02", "ForU9").saved();
        KeyTag third = new KeyTag("AA:BB:CC:DD:EE:03", "TrackerPA-X").saved();
        MainActivity main = KeyTag.startApp();
        CustomViewPager pager = main.findViewById(R.id.cvp_device_pager);
        assertEquals(3, pager.mPagerAdapter.getCount());
        assertEquals(3, ((ListView) main.findViewById(R.id.lv_device_list)).getAdapter().getCount());
        assertNotNull(Config.bluetoothService);
        tag.connect();
        second.connect();
        third.connect();
        for (int i = 0; i < 3; i++) {
            assertTrue(page(main, i).isConnected());
        }
        // Two rounds show reconnecting works again after a first reconnect. Each drop must bring a
        // new BluetoothGatt, not the old one reused.
        for (int drop = 0; drop < 2; drop++) {
            BluetoothGatt dropped = second.gatt();
            second.drop();
            assertFalse(page(main, 1).isConnected());
            assertNotSame(dropped, second.gatt());
            second.connect();
            assertTrue(page(main, 1).isConnected());
        }
    }

    @Test
    public void connectedTagShowsBatteryAndRinging() {
        tag.saved();
        MainActivity main = KeyTag.startApp();
        tag.connect();
        tag.send("5A6B050001501B");
        // 0x50 is 80.
        assertEquals(0x50, page(main, 0).getBluetoothInfo().batteryValue);
        tag.send("5A6B0500012AF6"); // checksum off by one
        // A frame that is rejected leaves the earlier value unchanged.
        assertEquals(0x50, page(main, 0).getBluetoothInfo().batteryValue);
        tag.send("5A6B04000101CB");
        // A non-null animation on the alarm button shows the ringing state was entered.
        assertNotNull(page(main, 0).getView().findViewById(R.id.iv_alerm_btn).getAnimation());
    }

    @Test
    public void tapOnSearchAreaRingsTheKey() {
        tag.saved();
        MainActivity main = KeyTag.startApp();
        tag.connect();
        KeyTag.idle(1000);
        page(main, 0).getView().findViewById(R.id.rl_fragment_search_device).performClick();
        assertEquals("5A6B030000C8", tag.written());
    }

    @Test
    public void doubleClickInAlarmModeShowsThePopupUntilStopped() {
        // Static Config state is set before the app starts, so the double-click frame raises the
        // alarm.
        Config.curDoubleClickValue = Config.DOUBLE_CLICK_NEED_ALERM;
        tag.saved();
        KeyTag.startApp();
        tag.connect();
        tag.send("5A6B020000C7");
        KeyTag.idle(300);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals("TrackerPA", ((TextView) content.findViewById(R.id.tv_pop_alerm_name)).getText().toString());
        content.findViewById(R.id.tv_pop_alerm_stop).performClick();
        assertFalse(popup.isShowing());

        // a phone without a vibrator sounds the next alarm too
        shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        tag.send("5A6B020000C7");
        KeyTag.idle(300);
        content.findViewById(R.id.tv_pop_alerm_stop).performClick();
        tag.send("5A6B020000C7");
        KeyTag.idle(300);
        // The same popup object is showing again after the earlier stop, so each alarm reopens it.
        assertTrue(popup.isShowing());
    }

    @Test
    public void actionsPopupRenamesAndDeletes() {
        tag.saved();
        new KeyTag("AA:BB:CC:DD:EE:02", "ForU").saved();
        MainActivity main = KeyTag.startApp();
        ListView list = main.findViewById(R.id.lv_device_list);
        // Row 0 is the first saved tag, TrackerPA; the view argument is null.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_pop_editdevice_editname).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_eidt_device_name)).setText("Keys");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KeyTag.idle(0);
        assertEquals("Keys", DataSupport.where("deaddress = ?", tag.address).findFirst(BleDevice.class).deName);
        // The adapter's own BleDevice must hold the new name as well, not only the database.
        assertEquals("Keys", ((BleDevice) ((yc.bluetooth.blealarm.adapter.DeviceListAdapter) list.getAdapter()).getDeviceByPosition(0)).deName);
        assertEquals("Keys", ((TextView) page(main, 0).getView().findViewById(R.id.tv_fragment_device_name)).getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Clicks the delete item in the content of the popup obtained after the first long press.
        popup.getContentView().findViewById(R.id.tv_pop_editdevice_delete).performClick();
        KeyTag.idle(0);
        assertNull(DataSupport.where("deaddress = ?", tag.address).findFirst(BleDevice.class));
        assertEquals(1, list.getAdapter().getCount());
        CustomViewPager pager = main.findViewById(R.id.cvp_device_pager);
        assertEquals(1, pager.mPagerAdapter.getCount());
        // After the delete the only page left belongs to the second tag.
        assertEquals("AA:BB:CC:DD:EE:02", page(main, 0).getBleDevice().deAddress);
    }

    @Test
    public void noSavedDeviceSaysSoAndTheGuideOpens() {
        MainActivity main = KeyTag.startApp();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_device).getVisibility());
        shadowOf(main).clickMenuItem(R.id.menu_user_guide);
        UserGuidActivity guide = KeyTag.next(main, UserGuidActivity.class);
        // The guide's content root exists, so its activity was created and its window set up.
        assertTrue(guide.getWindow().getDecorView().findViewById(android.R.id.content) != null);
    }
}
