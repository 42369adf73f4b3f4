/*
 * Posts a push token update to the API server's /push/updateToken endpoint from a task handed to
 * App.execute, sending the caller's map as the parameters. The response body is logged and passed
 * to the optional callback. The caller never hears about failures, because exceptions are only
 * logged.
 */
package com.obravan.plugins.push;

import android.content.Context;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.HttpUtils;

import java.util.Map;

public class PushHelper {

    public static final int PUSH_VENDOR_HUAWEI = 1;


    private static final String TAG = "ENJOY_GAME";


    public static void updateToken(Context context, final Map<String, String> paramMap, final IPushResponseCallback callback) {
        // A null context or map drops the request silently: nothing is logged and no callback
        // runs.
        if (context == null || paramMap == null) return;

        App.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String tokenUpdateUrl = "https://" + Hosts.API_SERVER + "/push/updateToken";
                    Log.d(TAG, "Push Token Update : " + tokenUpdateUrl);
                    if (App.IS_DEBUG_MODE) {
                        for (String key : paramMap.keySet()) {
                            Log.d(TAG, "Push Token Update Param => " + key + " : " + paramMap.get(key));
                        }
                    }
                    String result = HttpUtils.doPost(tokenUpdateUrl, 3000, 5000, paramMap);
                    Log.d(TAG, "Push Token Update Response => " + result);

                    // The callback runs on the worker thread, not the caller's, and only when
                    // doPost returned without throwing.
                    if (callback != null) {
                        callback.onResponse(result);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Push onToken Error => " + e, e);
                }

            }
        });

    }

}
