/*
 * Checks the out-of-range alarm for a saved tag with a stored alarm distance of 20. When the
 * shadow RSSI gives about 23 m, the AlertPopwindow shows with the out-distance type and a message
 * naming that distance. When the RSSI gives about 1 m, the alarm closes.
 */
package yc.bluetooth.blealarm;

import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import yc.bluetooth.blealarm.pop.AlertPopwindow;
import yc.bluetooth.blealarm.ui.MainActivity;

/** The alarm distance stored for a device against the distance its RSSI gives. */
@RunWith(RobolectricTestRunner.class)
public class OutOfRangeTest {

    @Test
    public void tagBeyondItsAlarmDistanceRingsUntilBackInRange() {
        KeyTag tag = new KeyTag("AA:BB:CC:DD:EE:01", "TrackerPA").saved(); // alarm distance 20
        MainActivity main = KeyTag.startApp();
        tag.connect();
        shadowOf(tag.gatt()).setRssi(-100); // about 23 m
        AlertPopwindow alert = AlertPopwindow.getInstence(main);
        // The RSSI is read by the app's own threads, so the test waits for the alert rather than
        // idling a fixed time.
        KeyTag.await(alert::isShowing);
        assertTrue(alert.alertType == AlertPopwindow.ALERT_TYPE_OUT_DISTANCE);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        String text = ((TextView) popup.getContentView().findViewById(R.id.tv_pop_alerm_content)).getText().toString();
        // The message gives the distance computed from RSSI, 23 m, not the stored 20.
        assertEquals("The device is more than 23 m away!", text);

        shadowOf(tag.gatt()).setRssi(-60); // about 1 m
        KeyTag.await(() -> !alert.isShowing());
        // Ends the tag's connection when the test finishes.
        tag.drop();
    }
}
