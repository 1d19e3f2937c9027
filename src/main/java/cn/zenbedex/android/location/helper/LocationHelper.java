package cn.zenbedex.android.location.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.zenbedex.android.location.permission.PermissionChecker;

/**
 * 收集地理位置信息的工具类
 */
public class LocationHelper {

    /**
     * 获取定位坐标信息
     */
    public static String getLocationJson(final Context context, final LocationManager locationManager,
                                         boolean checkAgain, int lastKnownLocationType) {
        // 任一定位权限已授予时才继续
        if (!checkAgain || !(PermissionChecker.isGranted(context, decodeString(
                "4d1d18040f141f584c07050d160812081413527d10121404121e0b1d15190801111e10070f1413",
                11))
                || PermissionChecker.isGranted(context, decodeString(
                "4d0b0e121902094e5a11131b001e041e0205446b06040212040818080a1705121e170708061119020" +
                        "5", 29)))) {
            // Returns "" unless checkAgain is true and at least one of the two permissions is
            // granted. In that case no updates are requested.
            return "";
        }
        // The thread and handler are created, and the task is posted, under the class lock. The
        // listeners take the same lock when tearing them down, so post never sees a null handler.
        synchronized (LocationHelper.class) {
            if (handlerThread == null) {
                handlerThread = new HandlerThread(decodeString("587c666e64767c56547f", 126));
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
            //启动定位
            handler.post(() -> {
                // Runs later on the handler thread. Fixes arrive asynchronously, so this call's
                // result comes only from the last known location read below.
                if (locationManager != null) {
                    List<String> providers = locationManager.getProviders(true);
                    if (providers != null) {
                        // The first request has its own try, so a failure there still lets the
                        // second provider be requested.
                        try {
                            if (locationManager.isProviderEnabled(decodeString("4b5246", 92))) {
                                if (fallbackListener == null) {
                                    // Each listener is created once and reused until a listener
                                    // clears it, so repeated calls re-register the same instance.
                                    fallbackListener = new FallbackProviderListener(locationManager);
                                }
                                // minTime 0 ms and minDistance 1.0 m, so a fix is delivered as
                                // soon as the provider has one.
                                locationManager.requestLocationUpdates(decodeString("4b7a6e", 116),
                                        0L, 1.0F, fallbackListener);
                            }
                        } catch (Throwable ignored) {
                        }
                        if (locationManager.isProviderEnabled(decodeString("421802100b0e0a", 10))) {
                            if (providerListener == null) {
                                providerListener = new ProviderListener(locationManager);
                            }
                            locationManager.requestLocationUpdates(decodeString("425943514a4f4b", 75),
                                    0L, 1.0F, providerListener);
                        }
                    }
                }
            });
        }
        JSONObject locData = new JSONObject();
        // A null manager, like a null provider list, gives "".
        List<String> providers = locationManager == null ? null : locationManager.getProviders(true);
        if (providers == null) {
            return "";
        }
        String locationProvider = null;
        Location location = null;
        try {
            // Exceptions from either lookup are swallowed. The second provider is tried only when
            // the first gives no location.
            location = locationManager.getLastKnownLocation(decodeString("4b0612", 8));
            if (location != null) {
                locationProvider = decodeString("4b786c", 118);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (location == null) {
                location = locationManager.getLastKnownLocation(decodeString("42607a68737672", 114));
                if (location != null) {
                    locationProvider = decodeString("423c26342f2a2e", 46);
                }
            }
        } catch (Throwable ignored) {
        }
        // Returns "" when neither provider has a cached location.
        if (location == null) {
            return "";
        }
        Boolean flagged = null;
        Object result = null;
        try {
            // 通过反射调用静态方法，参数为类型和 {位置, 来源} 数组
            @SuppressLint("PrivateApi")
            Class<?> cls = Class.forName(decodeString(
                    "4f1e534908121a100208535c1c19050e151e594e081e1a13515e1f1113111253753e1a0f060" +
                            "42b1714", 10));
            // The method takes (int, Object) and is invoked with cls as receiver, which is ignored
            // for a static method. Any failure leaves result null, and the extra key is omitted.
            @SuppressLint("DiscouragedPrivateApi")
            Method method = cls.getDeclaredMethod(decodeString("421b", 92), int.class, Object.class);
            result = method.invoke(cls, lastKnownLocationType, new Object[]{location, locationProvider});
        } catch (Throwable ignored) {
        }
        if (result != null) {
            flagged = (Boolean) result;
        }
        try {
            locData.put(decodeString("5875716d", 97), location.getProvider());
            locData.put(decodeString("40322a", 38), location.getLatitude());
            locData.put(decodeString("4017151d", 13), location.getLongitude());
            locData.put(decodeString("4d6d6f", 118), location.getAccuracy());
            // The fifth key is written, with value 1, only when the call returned true. Otherwise
            // the JSON holds just the four values from location.
            if (flagged != null && flagged) {
                locData.put(decodeString("41323c38", 41), 1);
            }
        } catch (JSONException e) {
            // Returns "" if any put fails.
            return "";
        }
        return locData.toString();
    }

    /**
     * 获取当前定位的状态信息
     */
    public static int getLocationFlags(Context context, LocationManager locationManager,
                                       boolean checkAgain) {
        if (checkAgain) {
            String[] permissions = {decodeString("4d73766a617a713622696b6378667c667a7d3c137e7c7a6a7c7" +
                    "06070726f7d6a666f7f707e69617a7d", 101), decodeString(
                    "4d7e7b676c777c3b2f64666e756b716b7770311e73717767717d687e767a6b6272" +
                            "7d73646c7770", 104)};
            // anyGranted is true if either of the two permissions is granted to this process and
            // uid.
            boolean anyGranted = false;
            for (String permission : permissions) {
                int checkPermResult = context.checkPermission(permission,
                        android.os.Process.myPid(),
                        android.os.Process.myUid());
                if (checkPermResult == PackageManager.PERMISSION_GRANTED) {
                    anyGranted = true;
                }
            }
            int result = 0;
            // 任一定位提供者可用即视为定位已开启
            boolean firstProviderEnabled = locationManager.isProviderEnabled(decodeString(
                    "4b6f7b",
                    97));
            boolean secondProviderEnabled = locationManager.isProviderEnabled(decodeString(
                    "425842504b4e4a",
                    74));
            // Bit 0: at least one of the two providers is enabled.
            if (firstProviderEnabled || secondProviderEnabled) {
                result = 1;
            }
            // Bit 1 is always set below Android M, where permissions are granted at install time.
            // From M on, it is set only when anyGranted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                result |= 1 << 1;
            } else {
                if (anyGranted) {
                    result |= 1 << 1;
                }
                // Bit 2 is set only above Android P, and only when the third permission is
                // granted. It is never set below M.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                        && PermissionChecker.isGranted(context,
                        decodeString(
                                "4d2e2b373c272c6b7f34363e253b213b2720614e232127372" +
                                        "12d3c2223292d343c3b3a2b3a32222d23343c2720",
                                56))) {
                    result |= 1 << 2;
                }
            }
            // Example: a provider enabled on API 30, with a permission granted and the third one
            // granted, gives 1 | 2 | 4 = 7. Below M with no provider enabled, the result is 2.
            return result;
        }
        return -1;
    }

    /**
     * Returns "" for a null WifiInfo; otherwise the platform value as given.
     */
    public static String getSsid(WifiInfo wifiInfo) {
        String ssid = "";
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        return ssid;
    }

    /**
     * Returns "" for a null WifiInfo; otherwise the platform value as given.
     */
    public static String getBssid(WifiInfo wifiInfo) {
        String bssid = "";
        if (wifiInfo != null) {
            bssid = wifiInfo.getBSSID();
        }
        return bssid;
    }

    /**
     * 返回扫描到的wifi热点
     */
    public static String getWifiScanJson(WifiManager wifiManager) {
        // Returns null, never "", for a null manager, a null or empty list, or any exception.
        try {
            if (wifiManager != null) {
                List<ScanResult> wifiList = wifiManager.getScanResults();
                if (wifiList != null) {
                    int size = wifiList.size();
                    if (size <= 0) {
                        return null;
                    }
                    // Only the first ten results are kept, so 14 scan results give an array of 10.
                    if (size > 10) {
                        size = 10;
                    }
                    JSONArray wifiJsonArray = new JSONArray();
                    for (int i = 0; i < size; i++) {
                        // Each entry is a positional array [BSSID, SSID, level] with no keys.
                        JSONArray wifiDetails = new JSONArray();
                        wifiDetails.put(wifiList.get(i).BSSID);
                        wifiDetails.put(wifiList.get(i).SSID);
                        wifiDetails.put(wifiList.get(i).level);
                        wifiJsonArray.put(wifiDetails);
                    }
                    return wifiJsonArray.toString();
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * The first fix or provider-disabled event unregisters and nulls both listeners and tears down
     * the handler thread. The next getLocationJson call then starts afresh.
     */
    private static final class ProviderListener implements LocationListener {

        private final LocationManager locationManager;

        private ProviderListener(LocationManager locationManager) {
            this.locationManager = locationManager;
        }

        @Override
        public final void onLocationChanged(Location location) {
            if (locationManager != null) {
                if (providerListener != null) {
                    locationManager.removeUpdates(providerListener);
                    providerListener = null;
                }
                if (fallbackListener != null) {
                    locationManager.removeUpdates(fallbackListener);
                    fallbackListener = null;
                }
            }
            synchronized (LocationHelper.class) {
                if (handlerThread != null) {
                    // Pending posts are dropped before quit, so none run on the thread being
                    // stopped.
                    handler.removeCallbacksAndMessages(null);
                    handlerThread.quit();
                    handlerThread = null;
                    handler = null;
                }
            }
        }

        @Override
        public final void onFlushComplete(int requestCode) {
        }

        @Override
        public final void onProviderDisabled(String provider) {
            if (locationManager != null) {
                if (providerListener != null) {
                    locationManager.removeUpdates(providerListener);
                    providerListener = null;
                }
                if (fallbackListener != null) {
                    locationManager.removeUpdates(fallbackListener);
                    fallbackListener = null;
                }
            }
            synchronized (LocationHelper.class) {
                if (handlerThread != null) {
                    handler.removeCallbacksAndMessages(null);
                    handlerThread.quit();
                    handlerThread = null;
                    handler = null;
                }
            }
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Same teardown as ProviderListener. Both listeners clear both fields, so whichever fires
     * first also ends the other.
     */
    private static final class FallbackProviderListener implements LocationListener {

        private final LocationManager locationManager;

        private FallbackProviderListener(LocationManager locationManager) {
            this.locationManager = locationManager;
        }

        @Override
        public final void onLocationChanged(Location location) {
            if (locationManager != null) {
                if (providerListener != null) {
                    locationManager.removeUpdates(providerListener);
                    providerListener = null;
                }
                if (fallbackListener != null) {
                    locationManager.removeUpdates(fallbackListener);
                    fallbackListener = null;
                }
            }
            synchronized (LocationHelper.class) {
                if (handlerThread != null) {
                    handler.removeCallbacksAndMessages(null);
                    handlerThread.quit();
                    handlerThread = null;
                    handler = null;
                }
            }
        }

        @Override
        public final void onFlushComplete(int requestCode) {
        }

        @Override
        public final void onProviderDisabled(String provider) {
            if (locationManager != null) {
                if (providerListener != null) {
                    locationManager.removeUpdates(providerListener);
                    providerListener = null;
                }
                if (fallbackListener != null) {
                    locationManager.removeUpdates(fallbackListener);
                    fallbackListener = null;
                }
            }
            synchronized (LocationHelper.class) {
                if (handlerThread != null) {
                    handler.removeCallbacksAndMessages(null);
                    handlerThread.quit();
                    handlerThread = null;
                    handler = null;
                }
            }
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    // 解密混淆的十六进制字符串
    private static String decodeString(String s, int key) {
        try {
            // Each pair of lowercase hex digits becomes one byte; an odd trailing digit is
            // ignored.
            int n = s.length() / 2;
            char[] chars = s.toCharArray();
            byte[] buf = new byte[n];
            for (int i = 0; i < n; i++) {
                int i2 = i << 1;
                int byteValue1 = "0123456789abcdef".indexOf(chars[i2]) << 4;
                int byteValue2 = "0123456789abcdef".indexOf(chars[i2 + 1]);
                buf[i] = (byte) (byteValue1 | byteValue2);
            }
            // Each byte after the first is XORed with the previous decoded byte and with (key ^
            // 25). For example, key 25 gives deKey 0, which leaves only the chain with the
            // previous byte.
            byte deKey = (byte) (key ^ 25);
            // An empty string gives n = 0, so this throws and the method returns "".
            buf[0] = (byte) (buf[0] ^ 44);
            byte preByte = buf[0];
            for (int i = 1; i < n; i++) {
                buf[i] = (byte) (buf[i] ^ preByte ^ deKey);
                preByte = buf[i];
            }
            return new String(buf, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Shared by all calls; a listener clears these after its first event.
     */
    private static ProviderListener providerListener;
    private static FallbackProviderListener fallbackListener;
    private static HandlerThread handlerThread = null;
    private static Handler handler = null;

    static {
        decodeString("4d1b1e020912195e4a01030b100e140e1215547b161412021418081" +
                "81a0715020e0717181601091215", 13);
        decodeString("4d57524e455e5512064d4f475c4258425e5918375a585e4e58544157" +
                "5f53424b5b545a4d455e59", 65);
    }
}
