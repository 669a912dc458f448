/*
 * Tests the disconnect alarm, the lost place it saves and the map of lost places. The first test
 * connects a saved tag, feeds the LocationManager a fix and MainActivity's private geocoder an
 * address, then drops the tag. It expects the alarm popup and one LostDevice record with that
 * name, address and position. The map tests store two records with different times, switch
 * language after the app starts and open MapActivity from the first page. Both expect the newest
 * record first, one marker per record in Gaode or Google lists by language, and a tap on a row
 * opening the info window of the matching marker. The English test also checks that a refused
 * location permission is not requested again.
 */
package yc.bluetooth.blealarm.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import yc.bluetooth.blealarm.KeyTag;
import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.model.LostDevice;
import yc.bluetooth.blealarm.mviewpager.CustomViewPager;

/** The disconnect alarm, the lost place it saves, and the map of lost places. */
@RunWith(RobolectricTestRunner.class)
public class LostPlaceTest {

    private final KeyTag tag = new KeyTag("AA:BB:CC:DD:EE:01", "TrackerPA");

    /**
     * Looks the field up only on the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void dropOfTagWithAlertOnRingsAndSavesThePhonesPlace() throws Exception {
        tag.saved();
        MainActivity main = KeyTag.startApp();
        tag.connect();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.5431);
        here.setLongitude(114.0579);
        here.setTime(System.currentTimeMillis());
        // The fix is simulated before the drop so that a last known location exists when the tag
        // disconnects.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Harbour Road");
        // Every reverse lookup on the activity's own Geocoder now returns this one address.
        shadowOf((Geocoder) field(main, "geocoder")).setFromLocation(Collections.singletonList(address));

        tag.drop();
        KeyTag.idle(1500);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(main.getString(R.string.blutoothservice_tip3),
                ((TextView) popup.getContentView().findViewById(R.id.tv_pop_alerm_content)).getText().toString());
        // Exactly one record for a single drop; the coordinates must match the simulated fix to
        // within 1e-9.
        List<LostDevice> lost = DataSupport.where("daddress = ?", tag.address).find(LostDevice.class);
        assertEquals(1, lost.size());
        assertEquals("TrackerPA", lost.get(0).getdName());
        assertEquals("1 Harbour Road", lost.get(0).getdDetailAddress());
        assertEquals(22.5431, lost.get(0).getdLatitude(), 1e-9);
        assertEquals(114.0579, lost.get(0).getdLongitude(), 1e-9);
    }

    private MapActivity openMap(Locale language) {
        tag.saved();
        // Times are stored as strings of equal length, "1000000" and "2000000", so text and
        // numeric order agree and "New Street" is the newest.
        lost("Old Street", 1000000L);
        lost("New Street", 2000000L);
        MainActivity main = KeyTag.startApp(); // location not granted
        KeyTag.language(language);
        CustomViewPager pager = main.findViewById(R.id.cvp_device_pager);
        ((DeviceItemFragment) pager.getFragmentByPositon(0)).getView()
                .findViewById(R.id.iv_main_content_map_address).performClick();
        return KeyTag.next(main, MapActivity.class);
    }

    private void lost(String place, long time) {
        LostDevice lostDevice = new LostDevice();
        lostDevice.setdName("TrackerPA");
        lostDevice.setdAddress(tag.address);
        lostDevice.setdDetailAddress(place);
        lostDevice.setdLatitude(22.5);
        lostDevice.setdLongitude(114.0);
        lostDevice.setdTime(String.valueOf(time));
        lostDevice.save();
    }

    private static void assertNewestFirst(MapActivity map) {
        ListView list = map.findViewById(R.id.lvlist);
        assertEquals(3, list.getAdapter().getCount()); // a spacer header and two records
        // Index 1 is the first record, because index 0 is the spacer header.
        TextView first = list.getAdapter().getView(1, null, list).findViewById(R.id.tv_pop_lost_device_detaile_address);
        assertEquals("New Street", first.getText().toString());
    }

    @Test
    public void mapListsRecordsNewestFirstWithAGaodeMarkerEachInChinese() throws Exception {
        MapActivity map = openMap(Locale.CHINA);
        assertNewestFirst(map);
        List<com.amap.api.maps.model.Marker> markers = (List<com.amap.api.maps.model.Marker>) field(map, "markerGaodeList");
        assertEquals(2, markers.size());
        assertTrue(((List<?>) field(map, "markerGoogleList")).isEmpty());
        ListView list = map.findViewById(R.id.lvlist);
        // Row 1 is the newest record, so markers must follow the list order: marker 0 holds "New
        // Street".
        shadowOf(list).performItemClick(1);
        assertTrue(markers.get(0).isInfoWindowShown());
        assertTrue(markers.get(0).getSnippet().endsWith("New Street"));
    }

    @Test
    public void mapUsesGoogleMarkersInEnglish() throws Exception {
        MapActivity map = openMap(Locale.US);
        assertNewestFirst(map);
        List<com.google.android.gms.maps.model.Marker> markers = (List<com.google.android.gms.maps.model.Marker>) field(map, "markerGoogleList");
        assertEquals(2, markers.size());
        // Row 2 maps to marker 1, the older "Old Street" record.
        shadowOf((ListView) map.findViewById(R.id.lvlist)).performItemClick(2);
        assertTrue(markers.get(1).isInfoWindowShown());
        assertTrue(markers.get(1).getSnippet().endsWith("Old Street"));

        // Opening the map must have asked for a permission, because location was never granted.
        Object asked = shadowOf(map).getLastRequestedPermission();
        assertNotNull(asked);
        map.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // assertSame compares identity, so any new request, even for the same permission, would
        // fail it.
        assertSame(asked, shadowOf(map).getLastRequestedPermission()); // a refusal is not asked again
    }
}
