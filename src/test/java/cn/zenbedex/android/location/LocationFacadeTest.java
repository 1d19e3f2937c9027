/*
 * Checks LocationFacade's private static methods through LocationFacadeExample's reflective call
 * helper. Before each call, a test sets up a fresh Robolectric application with the permissions,
 * cached fixes, enabled providers and Wi-Fi scans it needs. Location JSON is read back as an
 * ordered list of values, flags as integers and Wi-Fi scans as JSON arrays. One test clears
 * LocationHelper's static listener fields by reflection and then polls the shadow LocationManager,
 * because update listeners are added and removed after the call has returned.
 */
package cn.zenbedex.android.location;

import static cn.zenbedex.android.location.LocationFacadeExample.call;
import static cn.zenbedex.android.location.LocationFacadeExample.scanResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWifiInfo;

import cn.zenbedex.android.location.helper.LocationHelper;

@RunWith(RobolectricTestRunner.class)
public class LocationFacadeTest {

    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;

    private Application context;
    private LocationManager locationManager;
    private ShadowLocationManager shadowLocationManager;

    @Before
    public void setUp() {
        // Robolectric gives each test a new application, so these fields always refer to the
        // current test's LocationManager and its shadow.
        context = RuntimeEnvironment.getApplication();
        locationManager = context.getSystemService(LocationManager.class);
        shadowLocationManager = shadowOf(locationManager);
    }

    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }

    private String locationJson(boolean checkAgain) throws Exception {
        // Always passes the same trailing 0 that the example passes, so only checkAgain varies
        // between calls.
        return (String) call("getLocationJson", context, locationManager, checkAgain, 0);
    }

    /** The JSON object's values in the order they were put. */
    private static List<Object> values(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        List<Object> values = new ArrayList<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            values.add(object.get(keys.next()));
        }
        return values;
    }

    /**
     * Polls up to 500 times at 10 ms intervals, about five seconds in all, then asserts once more
     * so that a condition that never holds fails the test instead of passing silently.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean listening(String provider) {
        // True while the shadow holds at least one update listener for the provider.
        return !shadowLocationManager.getLocationUpdateListeners(provider).isEmpty();
    }

    @Test
    public void locationJsonCarriesTheCachedFix() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowLocationManager.setLastKnownLocation(GPS, fix(GPS, 31.25, 121.5, 12.5f));

        // Values come back as provider, latitude, longitude, accuracy; the float accuracy 12.5f
        // matches because it is read back as the double 12.5.
        assertEquals(Arrays.asList(GPS, 31.25, 121.5, 12.5), values(locationJson(true)));
    }

    @Test
    public void locationJsonIsEmptyUnlessCheckedAndPermitted() throws Exception {
        shadowLocationManager.setLastKnownLocation(GPS, fix(GPS, 1, 2, 3));
        // No location permission has been granted yet, so even a cached fix yields an empty
        // string.
        assertEquals("", locationJson(true));

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse permission is now granted, yet passing false for checkAgain still yields an empty
        // string.
        assertEquals("", locationJson(false));
        // Coarse permission alone is enough to get the fix.
        assertEquals(GPS, values(locationJson(true)).get(0));
        // A null LocationManager yields an empty string instead of throwing.
        assertEquals("", call("getLocationJson", context, null, true, 0));
    }

    @Test
    public void locationJsonTakesTheFirstProviderThenTheSecond() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowLocationManager.setLastKnownLocation(GPS, fix(GPS, 1.5, 2.5, 3.5f));
        shadowLocationManager.setLastKnownLocation(NETWORK, fix(NETWORK, 4.5, 5.5, 6.5f));
        // With both providers cached, the GPS fix wins.
        assertEquals(Arrays.asList(GPS, 1.5, 2.5, 3.5), values(locationJson(true)));

        shadowLocationManager.setLastKnownLocation(GPS, null);
        // Clearing the GPS fix falls back to the network fix, and clearing both leaves an empty
        // string.
        assertEquals(Arrays.asList(NETWORK, 4.5, 5.5, 6.5), values(locationJson(true)));

        shadowLocationManager.setLastKnownLocation(NETWORK, null);
        assertEquals("", locationJson(true));
    }

    @Test
    public void updatesAreRequestedPerEnabledProviderUntilTheFirstFix() throws Exception {
        // The listeners are static and keep the LocationManager of the earlier test that made
        // them, so this test starts without them.
        for (String name : new String[]{"providerListener", "fallbackListener"}) {
            // The private static fields are reached by reflection and set to null.
            Field field = LocationHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the network provider disabled, only GPS should get an update listener.
        shadowLocationManager.setProviderEnabled(NETWORK, false);
        locationJson(true);
        // The test waits because the listeners appear after locationJson has returned.
        await(() -> listening(GPS));
        assertFalse(listening(NETWORK));

        // A single GPS fix is enough to get the GPS listener removed.
        shadowLocationManager.simulateLocation(fix(GPS, 1, 2, 3));
        await(() -> !listening(GPS));

        shadowLocationManager.setProviderEnabled(NETWORK, true);
        locationJson(true);
        // Once both providers are enabled, a new request registers a listener on each.
        await(() -> listening(GPS) && listening(NETWORK));

        shadowLocationManager.simulateLocation(fix(NETWORK, 4, 5, 6));
        // A single network fix removes both listeners, not only the network one.
        await(() -> !listening(GPS) && !listening(NETWORK));
    }

    @Test
    public void locationFlagsSetOneBitPerCondition() throws Exception {
        // Passing false for checkAgain returns -1 before any permission or provider has been set
        // up.
        assertEquals(-1, call("getLocationFlags", context, locationManager, false));

        shadowLocationManager.setProviderEnabled(GPS, false);
        shadowLocationManager.setProviderEnabled(NETWORK, false);
        // Bit 0 (value 1) is set when at least one of GPS or network is enabled, as the next two
        // asserts show with each provider alone.
        assertEquals(0, call("getLocationFlags", context, locationManager, true));
        shadowLocationManager.setProviderEnabled(NETWORK, true);
        assertEquals(1, call("getLocationFlags", context, locationManager, true));
        shadowLocationManager.setProviderEnabled(NETWORK, false);
        shadowLocationManager.setProviderEnabled(GPS, true);
        assertEquals(1, call("getLocationFlags", context, locationManager, true));

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Bit 1 (value 2) follows coarse location permission, with GPS still enabled for bit 0.
        assertEquals(3, call("getLocationFlags", context, locationManager, true));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Bit 2 (value 4) follows background location; grants add up within a test, so the result
        // is 1 + 2 + 4 = 7.
        assertEquals(7, call("getLocationFlags", context, locationManager, true));
    }

    @Test
    public void ssidAndBssidAreThePlatformValuesOrEmpty() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("office");
        shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");

        // Compared against the platform's own getSSID rather than the literal, so the test holds
        // whatever form the platform returns the SSID in.
        assertEquals(wifiInfo.getSSID(), call("getSsid", wifiInfo));
        assertEquals("02:00:00:00:00:01", call("getBssid", wifiInfo));
        // The Object cast makes the varargs call pass one null argument, whereas a bare null would
        // become the whole argument array.
        assertEquals("", call("getSsid", (Object) null));
        assertEquals("", call("getBssid", (Object) null));
    }

    @Test
    public void wifiScanJsonKeepsTheFirstTenInOrder() throws Exception {
        WifiManager wifiManager = context.getSystemService(WifiManager.class);
        List<ScanResult> scan = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Twelve results, with BSSIDs ending 10 to 21 and levels from -40 down to -51.
            scan.add(scanResult("02:00:00:00:00:" + (10 + i), "net" + i, -40 - i));
        }
        shadowOf(wifiManager).setScanResults(scan);

        JSONArray entries = new JSONArray((String) call("getWifiScanJson", wifiManager));
        // Only the first ten results are kept.
        assertEquals(10, entries.length());
        for (int i = 0; i < 10; i++) {
            // Each entry is a [bssid, ssid, level] array in scan order; for i = 3 it is
            // ["02:00:00:00:00:13","net3",-43].
            assertEquals("[\"02:00:00:00:00:" + (10 + i) + "\",\"net" + i + "\"," + (-40 - i) + "]",
                    entries.getJSONArray(i).toString());
        }
    }

    @Test
    public void wifiScanJsonIsNullWithoutResults() throws Exception {
        // A null WifiManager returns null.
        assertNull(call("getWifiScanJson", (Object) null));
        WifiManager wifiManager = context.getSystemService(WifiManager.class);
        shadowOf(wifiManager).setScanResults(new ArrayList<>());
        // An empty scan also returns null, not an empty JSON array.
        assertNull(call("getWifiScanJson", wifiManager));
    }
}
