/*
 * Tests the device settings screen, opened from the long-press popup of the home list's first row.
 * After each change the test reads the stored BleDevice back with stored(). The alert switch must
 * write a frame to the connected tag and store isAlert. The chosen distance must be stored and
 * checked again when the screen reopens. A rename must reach BleDevice, the LostDevice records and
 * both home-screen views. The ringtone picker is fed by the Ringtones provider under the "media"
 * authority. The Uri it stores must be read back into Config.ringtone after KeyTag.newProcess()
 * and a fresh Application.onCreate.
 */
package yc.bluetooth.blealarm.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import yc.bluetooth.blealarm.KeyTag;
import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.model.BleDevice;
import yc.bluetooth.blealarm.model.LostDevice;
import yc.bluetooth.blealarm.mviewpager.CustomViewPager;
import yc.bluetooth.blealarm.utils.Config;

/** Each device setting is stored, and the home screen follows name changes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own
     * KeyTag for the same address.
     */
    private final KeyTag tag = new KeyTag("AA:BB:CC:DD:EE:01", "TrackerPA");

    /**
     * Calls the list's long-click listener directly for row 0 and id 0, with a null view, and then
     * taps the settings item of the popup that opened.
     */
    private DeviceSettingActivity open(MainActivity main) {
        ListView list = main.findViewById(R.id.lv_device_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_pop_editdevice_setting).performClick();
        return KeyTag.next(main, DeviceSettingActivity.class);
    }

    /**
     * Reads the record again on each call, so it reflects the latest save. It returns null when no
     * row has this address in the deaddress column.
     */
    private BleDevice stored() {
        return DataSupport.where("deaddress = ?", tag.address).findFirst(BleDevice.class);
    }

    @Test
    public void alertSwitchWritesTheCommandAndStoresTheFlag() {
        tag.saved();
        MainActivity main = KeyTag.startApp();
        tag.connect();
        // Makes BluetoothManager report the tag as connected over GATT, in addition to KeyTag's
        // own connect.
        shadowOf((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, tag.device);
        DeviceSettingActivity settings = open(main);
        KeyTag.idle(2000);
        ((SwitchCompat) settings.findViewById(R.id.sc_setting_alert_diconnet)).setChecked(false);
        // setChecked fires the switch's listener at once. Switching off and then on must write two
        // different frames, and after each one the stored isAlert must match the switch.
        assertEquals("5A6B06000100CC", tag.written());
        assertFalse(stored().isAlert);
        KeyTag.idle(2000);
        ((SwitchCompat) settings.findViewById(R.id.sc_setting_alert_diconnet)).setChecked(true);
        assertEquals("5A6B06000101CD", tag.written());
        assertTrue(stored().isAlert);
    }

    @Test
    public void distanceIsStoredAndCheckedOnReopening() {
        tag.saved();
        MainActivity main = KeyTag.startApp();
        DeviceSettingActivity settings = open(main);
        ((RadioButton) settings.findViewById(R.id.rb_distence_long)).setChecked(true);
        // The long option is stored as 30 in alermDis.
        assertEquals(30, stored().alermDis);
        settings.finish();
        // The reopened activity is built anew, so the checked button must come from the stored
        // value and not from the old views.
        DeviceSettingActivity again = open(main);
        assertTrue(((RadioButton) again.findViewById(R.id.rb_distence_long)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.rb_distence_middle)).isChecked());
    }

    @Test
    public void renameReachesDeviceLostRecordsAndHomeScreen() {
        tag.saved();
        // A lost-place record saved under the old name and the tag's address; the rename must also
        // update it.
        LostDevice lost = new LostDevice();
        lost.setdName("TrackerPA");
        lost.setdAddress(tag.address);
        lost.setdTime("1");
        lost.save();
        MainActivity main = KeyTag.startApp();
        DeviceSettingActivity settings = open(main);
        settings.findViewById(R.id.ll_setting_updata_device_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_eidt_device_name)).setText("Bag");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KeyTag.idle(0);
        assertEquals("Bag", stored().deName);
        // LostDevice is looked up by its daddress column, while BleDevice uses deaddress.
        assertEquals("Bag", DataSupport.where("daddress = ?", tag.address).findFirst(LostDevice.class).getdName());
        CustomViewPager pager = main.findViewById(R.id.cvp_device_pager);
        TextView name = ((DeviceItemFragment) pager.getFragmentByPositon(0)).getView().findViewById(R.id.tv_fragment_device_name);
        assertEquals("Bag", name.getText().toString());
        ListView list = main.findViewById(R.id.lv_device_list);
        // The row is built fresh from the adapter with no view to reuse, so its text comes from
        // the adapter's data and not from an earlier view.
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_device_name);
        assertEquals("Bag", row.getText().toString());
    }

    /** The phone's ringtones: one, "Bell". */
    public static class Ringtones extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "uri", "title_key"});
            cursor.addRow(new Object[]{7, "Bell", "content://media/internal/audio/media", "bell"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void ringtoneChoiceIsStoredAndKeptAcrossARestart() {
        // "media" is the MediaStore authority, so the app's media queries reach Ringtones.
        Robolectric.setupContentProvider(Ringtones.class, "media");
        tag.saved();
        MainActivity main = KeyTag.startApp();
        DeviceSettingActivity settings = open(main);
        settings.findViewById(R.id.ll_setting_select_nofifi).performClick();
        // The picker fills its list after a loading dialog, so the test waits until that dialog
        // has gone and the popup is showing.
        KeyTag.await(() -> !settings.loadingdialogIsShowing() && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView ringtones = popup.getContentView().findViewById(R.id.lv_ringstone_list);
        // Position 1 is chosen and must resolve to the single "Bell" row, as the next two
        // assertions require.
        shadowOf(ringtones).performItemClick(1);
        popup.getContentView().findViewById(R.id.btn_select_alerm_sure).performClick();
        assertEquals("Bell", ((TextView) settings.findViewById(R.id.tv_seting_alert_name)).getText().toString());
        assertEquals("content://media/internal/audio/media/7", stored().ringtoneUrl);

        // Static Config state must be rebuilt by Application.onCreate from what was stored, not
        // kept from the earlier run.
        KeyTag.newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("content://media/internal/audio/media/7", Config.ringtone.url.toString());
        assertEquals("Bell", Config.ringtone.name);
    }
}
