package yc.bluetooth.blealarm.ui;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import yc.bluetooth.blealarm.KeyTag;
import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.mviewpager.CustomViewPager;
import yc.bluetooth.blealarm.utils.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSavedDevicesAndConnects() {
        KeyTag first = new KeyTag("AA:BB:CC:DD:EE:01", "TrackerPA").saved();
        new KeyTag("AA:BB:CC:DD:EE:02", "ForU").saved();
        MainActivity main = KeyTag.startApp();
        CustomViewPager pager = main.findViewById(R.id.cvp_device_pager);
        assertEquals(2, pager.mPagerAdapter.getCount());
        assertEquals(2, ((ListView) main.findViewById(R.id.lv_device_list)).getAdapter().getCount());
        assertNotNull(Config.bluetoothService);
        assertNotNull(first.gatt());
    }
}
