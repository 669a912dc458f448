/*
 * Tests the settings screen with the KeyTag helper and the shadow media classes. One test turns on
 * double-click mode and checks the stored values. In that mode, the same tag message starts and
 * then stops a recording into the external cache's audio folder. Another test fills that folder
 * with two empty clips and drives the recordings list. It checks that a clip ends by itself,
 * switching clips releases the old player, an unreadable file leaves nothing playing, and a
 * long-press deletes a file. The last test stores a map choice and checks that the map screen uses
 * it. Private fields are read by reflection.
 */
package yc.bluetooth.blealarm.ui;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import yc.bluetooth.blealarm.KeyTag;
import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.utils.Config;

/** App settings: the double-click mode with its voice memos, the map choice and the version. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own tag object; only tests that
     * call saved() have it stored.
     */
    private final KeyTag tag = new KeyTag("AA:BB:CC:DD:EE:01", "TrackerPA");

    /**
     * Taps the settings menu item and returns the settings screen that the tap started.
     */
    private AppSettingsActivity open(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        return KeyTag.next(main, AppSettingsActivity.class);
    }

    @Test
    public void doubleClickSwitchStoresTheModeAndTheKeyThenRecords() {
        tag.saved();
        MainActivity main = KeyTag.startApp();
        tag.connect();
        AppSettingsActivity settings = open(main);
        // The version shown must match the app's version, 1.0.
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.tv_current_version)).getText().toString());
        ((SwitchCompat) settings.findViewById(R.id.sc_setting_double_click)).setChecked(true);
        // Turning the switch on stores 200 under DoubleClicke; the default 0 would show nothing
        // was written.
        assertEquals(200, settings.getSharedPreferences(Config.SharePreKey, Context.MODE_PRIVATE).getInt(Config.DoubleClicke, 0));

        // The same message sent twice toggles recording: the first press starts it, the second
        // ends it.
        tag.send("5A6B020000C7");
        assertEquals(settings.getString(R.string.start_recording), ShadowToast.getTextOfLatestToast());
        // The recorder is a private field, read by reflection.
        MediaRecorder recorder = (MediaRecorder) field(yc.bluetooth.blealarm.utils.AudioRecorder.getRecordInstence(), "mediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // Recordings must land under the external cache's audio folder, the one the recordings
        // list reads.
        assertTrue(shadowOf(recorder).getOutputPath().startsWith(settings.getExternalCacheDir() + "/audio/"));
        // Lets 100 ms of main-looper time pass between the two messages.
        KeyTag.idle(100);
        tag.send("5A6B020000C7");
        assertEquals(settings.getString(R.string.end_recording), ShadowToast.getTextOfLatestToast());
        // Some broadcast has been sent by the time recording ends.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Neither message may raise an alarm popup in this mode.
        assertTrue(popup == null || !popup.isShowing());

        ((SwitchCompat) settings.findViewById(R.id.sc_setting_double_click)).setChecked(false);
        // Turning the switch off sets the live double-click value to 100.
        assertEquals(100, Config.curDoubleClickValue);
    }

    @Test
    public void recordingsListShowsTheFilesAndDeletesOne() throws Exception {
        MainActivity main = KeyTag.startApp();
        // Two empty clip files exist before the list opens, so the adapter counts 2.
        File folder = new File(main.getExternalCacheDir(), "audio");
        folder.mkdirs();
        new File(folder, "audio_1.amr").createNewFile();
        new File(folder, "audio_2.amr").createNewFile();
        AppSettingsActivity settings = open(main);
        settings.findViewById(R.id.ll_setting_audiorecord_list).performClick();
        AudioFileShowActivity recordings = KeyTag.next(settings, AudioFileShowActivity.class);
        ListView list = recordings.findViewById(R.id.lv_show_record_audio_file);
        assertEquals(2, list.getAdapter().getCount());

        // a clip plays to its end, another plays, then a tap on a file that can't be read
        play(list, 0);
        // The adapter's current player is a private field, read by reflection.
        MediaPlayer first = (MediaPlayer) field(list.getAdapter(), "mediaPlayer");
        assertTrue(first.isPlaying());
        // startApp gives every clip a 1000 ms duration, so 1100 ms plays past the end and the row
        // no longer shows the pause icon.
        KeyTag.idle(1100);
        assertFalse(playing(list, 0));
        play(list, 1);
        MediaPlayer second = (MediaPlayer) field(list.getAdapter(), "mediaPlayer");
        // Starting another row ends the first player rather than leaving two playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(playing(list, 1));
        // Makes loading row 0's file throw IOException; the path is the folder plus the file name
        // shown in that row.
        ShadowMediaPlayer.addException(DataSource.toDataSource(folder + "/" + ((TextView) list.getAdapter()
                .getView(0, null, list).findViewById(R.id.tv_adapter_audio_name)).getText()), new IOException("unreadable"));
        play(list, 0);
        // Even when the new clip fails to load, the player that was playing is ended first.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertFalse(playing(list, 0));
        assertFalse(playing(list, 1));

        // A long-press on row 0 opens a dialog whose first item deletes that file from both the
        // list and the folder.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, folder.list().length);
    }

    @Test
    public void mapChoiceIsStoredAndUsedByTheMap() throws Exception {
        tag.saved();
        MainActivity main = KeyTag.startApp();
        // The language is set after start but before settings open, so the screen reads it when it
        // opens.
        KeyTag.language(Locale.US);
        AppSettingsActivity settings = open(main);
        assertEquals(settings.getString(R.string.google_map), ((TextView) settings.findViewById(R.id.tv_cur_map)).getText().toString());
        // Before any choice the stored map is 1, shown as the Google map.
        assertEquals(1, settings.getSharedPreferences("blealarm", Context.MODE_PRIVATE).getInt("map", 0));
        settings.findViewById(R.id.ll_setting_select_map).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the dialog's first item stores 2 and shows the Gaode map.
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals(settings.getString(R.string.gaode_map), ((TextView) settings.findViewById(R.id.tv_cur_map)).getText().toString());
        assertEquals(2, settings.getSharedPreferences("blealarm", Context.MODE_PRIVATE).getInt("map", 0));

        // Page 0 of the device pager belongs to the saved tag.
        DeviceItemFragment page = (DeviceItemFragment) ((yc.bluetooth.blealarm.mviewpager.CustomViewPager)
                main.findViewById(R.id.cvp_device_pager)).getFragmentByPositon(0);
        page.getView().findViewById(R.id.iv_main_content_map_address).performClick();
        MapActivity map = KeyTag.next(main, MapActivity.class);
        assertEquals(android.view.View.VISIBLE, map.findViewById(R.id.mv_gaode_map).getVisibility());
        // With Gaode chosen, the map screen leaves the fused location client unset.
        assertNull(field(map, "mFusedLocationProviderClient"));
    }

    /**
     * Clicks the option icon on a freshly built view of the row.
     */
    private static void play(ListView list, int row) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.iv_adapter_audio_option).performClick();
    }

    /**
     * A row counts as playing when its option icon was created from ic_pause.
     */
    private static boolean playing(ListView list, int row) {
        ImageView option = list.getAdapter().getView(row, null, list).findViewById(R.id.iv_adapter_audio_option);
        return shadowOf(option.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause;
    }

    /**
     * getDeclaredField only looks at the runtime class itself, not its superclasses.
     */
    private static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
