/*
 * Gathers static Android helpers for process, package, display and permission queries. It also
 * looks up prefixed debug flags in a local config file.
 */
package com.obravan.sdk.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;
import android.util.TypedValue;

import com.obravan.app.GameApplication;

public class BaseUtils {
    private static final String TAG = "ENJOY_GAME";

    // Local config file holding the debug flags, one a line, such as ecpm_850 or test_abc.
    static final String DEBUG_FLAGS_FILE = "debug_flags";

    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this process by pid and compares its name with the package name, so a secondary
        // process such as pkg:remote gives false. It also gives false when the pid is not listed.
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "BaseUtils.getVersionCode Error => " + e, e);
            // Returns 0 when the package info cannot be found.
            return 0;
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: at density 1.5, 10 dp gives 15 px and 3 dp gives 4.5, which
        // rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static boolean hasPermission(String permission) {
        return GameApplication.getInstance().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The text after prefix of the first debug flag that starts with it, else null.
     */
    public static String getDebugFlag(String prefix) {
        String flags = Utils.loadLocalConfig(DEBUG_FLAGS_FILE);
        // A null load result means there are no flags.
        if (flags == null) return null;
        // Lines are trimmed and the first match wins: with prefix ecpm_ and the line ecpm_850, the
        // result is 850.
        for (String line : flags.split("\n")) {
            line = line.trim();
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }
}
