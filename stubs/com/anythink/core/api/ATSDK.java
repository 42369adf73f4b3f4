// Stand-in for TopOn's ad SDK (outside code): it logs what it is given.
package com.anythink.core.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class ATSDK {
    private static final String TAG = "TOPON_STUB";

    public interface DeviceInfoCallback {
        void deviceInfo(String deviceInfo);
    }

    public static void setNetworkLogDebug(boolean debug) {
        Log.d(TAG, "setNetworkLogDebug => " + debug);
    }

    /**
     * Returns a fixed text, where TopOn's ATSDK returns its SDK version name.
     */
    public static String getSDKVersionName() {
        return "stand-in";
    }

    public static void integrationChecking(Context context) {
        Log.d(TAG, "integrationChecking => " + context.getPackageName());
    }

    public static void testModeDeviceInfo(Context context, DeviceInfoCallback callback) {
        callback.deviceInfo(Build.MANUFACTURER + " " + Build.MODEL);
    }
}
