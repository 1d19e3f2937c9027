package cn.zenbedex.android.location;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.zenbedex.android.location.helper.LocationHelper;

/**
 * 收集地理位置信息的代理类
 */
public class LocationFacade {

    /**
     * 获取定位坐标信息
     */
    private static String getLocationJson(Context context, LocationManager locationManager,
                                          boolean checkAgain, int lastKnownLocationType) {
        // Returns "" unless checkAgain is true and a location permission is granted; the value is
        // passed through unchanged.
        return LocationHelper.getLocationJson(context, locationManager, checkAgain,
                lastKnownLocationType);
    }

    /**
     * Returns -1 when checkAgain is false; otherwise a bit set from 0 to 7.
     */
    private static int getLocationFlags(Context context,
                                        LocationManager locationManager,
                                        boolean checkAgain) {
        return LocationHelper.getLocationFlags(context, locationManager, checkAgain);
    }

    private static String getSsid(WifiInfo wifiInfo) {
        return LocationHelper.getSsid(wifiInfo);
    }

    private static String getBssid(WifiInfo wifiInfo) {
        return LocationHelper.getBssid(wifiInfo);
    }

    /**
     * Returns null, not "", when there are no scan results; at most ten entries.
     */
    private static String getWifiScanJson(WifiManager wifiManager) {
        return LocationHelper.getWifiScanJson(wifiManager);
    }

    private static void noop() {
    }
}
