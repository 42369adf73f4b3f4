/*
 * Builds the params object of an ad event from a position tag and an optional ecpm, error number
 * and error message. The overloads choose which of the optional fields are set.
 */
package com.obravan.report;

import android.util.Log;

import org.json.JSONObject;

public class Reporter {

    private static final String TAG = "ENJOY_AD";

    public static JSONObject getAdEventParams(int adPosTag) {
        return getAdEventParams(adPosTag, null, null, null);
    }

    public static JSONObject getAdEventParams(int adPosTag, int ecpm) {
        return getAdEventParams(adPosTag, ecpm, null, null);
    }

    /**
     * A boxed Integer argument selects this errNo overload, while a plain int such as 850 selects
     * the ecpm one, because Java prefers a match that needs no boxing.
     */
    public static JSONObject getAdEventParams(int adPosTag, Integer errNo) {
        return getAdEventParams(adPosTag, null, errNo, null);
    }

    public static JSONObject getAdEventParams(int adPosTag, Integer errNo, String errMsg) {
        return getAdEventParams(adPosTag, null, errNo, errMsg);
    }

    // org.json leaves out a key put with a null value.
    private static JSONObject getAdEventParams(int adPosTag, Integer ecpm, Integer errNo, String errMsg) {
        JSONObject params = new JSONObject();
        try {
            params.put("adPosTag", adPosTag);
            params.put("ecpm", ecpm);
            params.put("errNo", errNo);
            params.put("errMsg", errMsg);
        } catch (Exception e) {
            Log.e(TAG, "Reporter getAdEventParams Error => " + e, e);
        }
        // Returned even when a put fails, holding the keys added before it.
        return params;
    }
}
