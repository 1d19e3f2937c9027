/*
 * Drives LocationFacade the way its native caller would. It grants fine location, gives the shadow
 * LocationManager a cached GPS fix, and gives the shadow WifiManager a connection plus two scan
 * results. It then invokes each private static method by name and prints what it returns. The call
 * and scanResult helpers are static so that LocationFacadeTest can reuse them. All setup has to
 * come before the calls, because the methods read device state when they are invoked.
 */
package cn.zenbedex.android.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Stands in for the host SDK's native shell, which calls LocationFacade's private static methods
 * through JNI. Robolectric stands in for the device: the example sets its state, calls each method
 * by reflection as JNI would and prints what it returns. Run: mvn -B test -Dtest=LocationFacadeExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFacadeExample {

    /**
     * Calls LocationFacade's private static method of that name, as the native shell does.
     */
    static Object call(String name, Object... args) throws Exception {
        // Matches on the name alone and returns the first declared method found;
        // getDeclaredMethods has no fixed order, so an overloaded name could pick either overload.
        for (Method method : LocationFacade.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                // Needed because the target methods are private; without it invoke throws
                // IllegalAccessException.
                method.setAccessible(true);
                // A null receiver works only for static methods, and an exception thrown inside
                // the target reaches the caller wrapped in InvocationTargetException.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Fills the public fields of a bare ScanResult so scan lists can be built without a real scan.
     */
    static ScanResult scanResult(String bssid, String ssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = ssid;
        result.level = level;
        return result;
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Without a granted location permission, getLocationJson returns an empty string, as
        // LocationFacadeTest shows.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setAccuracy(12.5f);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        WifiManager wifiManager = context.getSystemService(WifiManager.class);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("office");
        shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        List<ScanResult> scan = new ArrayList<>();
        scan.add(scanResult("02:00:00:00:00:01", "office", -45));
        scan.add(scanResult("02:00:00:00:00:02", "guest", -70));
        shadowOf(wifiManager).setScanResults(scan);

        System.out.println("getLocationJson: " + call("getLocationJson", context, locationManager, true, 0));
        System.out.println("getLocationFlags: " + call("getLocationFlags", context, locationManager, true));
        // Both reads get the WifiInfo set above on the shadow WifiManager.
        System.out.println("getSsid: " + call("getSsid", wifiManager.getConnectionInfo()));
        System.out.println("getBssid: " + call("getBssid", wifiManager.getConnectionInfo()));
        System.out.println("getWifiScanJson: " + call("getWifiScanJson", wifiManager));
    }
}
