// Stand-in for the QM SDK's TopOn splash placement helper (outside code, not served by any registry); it logs what it is given.
package com.qmwan.merge.agent.topon;

import android.util.Log;

public class CacheTopOnUtil {

    public static void setCSJAppIdPlacementId(String appId, String placementId) {
        Log.d("QM_SDK_STUB", "setCSJAppIdPlacementId => " + appId + " : " + placementId);
    }
}
