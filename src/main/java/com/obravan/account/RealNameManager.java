/*
 * Checks a member's real-name verification either by querying the server on a background thread or
 * by showing a verification dialog on the UI thread, and both paths report back to the game
 * through checkRealNameAuthCallback with a JSON string. checkRealNameBindingStatus returns -2 at
 * once while the query runs. The later callback carries code 2 or 1 by age, -3 while pending, -2
 * on an empty response or error, and 0 for any other status.
 */
package com.obravan.account;

import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.HttpUtils;

import org.json.JSONObject;

public class RealNameManager {

    private static final String TAG = "ENJOY_GAME";

    private class RealNameQueryRunnable implements Runnable {

        private int memberId;

        RealNameQueryRunnable(int mid) {
            memberId = mid;
        }

        @Override
        public void run() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("mid", memberId);

                // The request body is only the member id, as {"mid": id}.
                String response = HttpUtils.doPost(Hosts.getRealnameQueryUrl(), 3000, 10000, jsonObject);
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "RealName Query response => " + response);
                }

                if (TextUtils.isEmpty(response)) {
                    checkRealNameCallback(-2, -1, null);
                    return;
                }

                // A missing data or result object or status field throws here, so the catch block
                // reports code -2.
                JSONObject result = new JSONObject(response).getJSONObject("data").getJSONObject("result");
                int status = result.getInt("status");

                int age = -1;
                int code = 0;
                String pi = null;

                if (status == 0) {
                    // A missing age defaults to -1, which falls through to code 1. For example,
                    // age 17 or an absent age both give code 1.
                    age = result.optInt("age", -1);
                    // 2: adult, 1: minor
                    if (age >= 18) {
                        code = 2;
                    } else {
                        code = 1;
                    }
                    pi = result.optString("pi");
                } else if (status == 1) {
                    // verification still pending
                    App.showToast("实名认证中", true);
                    code = -3;
                }

                checkRealNameCallback(code, age, pi);

            } catch (Exception e) {
                Log.e(TAG, "RealName Query Error => " + e, e);
                checkRealNameCallback(-2, -1, null);
            }
        }
    }

    // 查询是否实名
    public int checkRealNameBindingStatus(int mid) {
        // Ids below 1 are rejected synchronously with -3, and no game callback follows.
        if (mid < 1) {
            Log.e(TAG, "RealName Check => Invalid MemberId : " + mid);
            return -3;
        }

        App.execute(new RealNameQueryRunnable(mid));
        return -2;
    }

    private void checkRealNameCallback(int code, int age, String pi) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            // An age of 0 or below, such as the -1 used on errors, is left out of the JSON.
            if (age > 0) {
                jsonObject.put("age", age);
            }
            if (!TextUtils.isEmpty(pi)) {
                jsonObject.put("pi", pi);
            }

            GameActivity.callGameFunction("checkRealNameAuthCallback", jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "RealName checkRealnameCallback Error => " + e, e);
        }
    }

    public int startRealNameAuth(final int mid, final boolean canIgnore) {
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RealNameDialog dialog = new RealNameDialog(GameActivity.getInstance(), mid, canIgnore, new RealNameSubmitCallback() {
                    @Override
                    public void callback(int status, int age, String pi) {
                        checkRealNameCallback(status, age, pi);
                    }
                });
                dialog.show();
            }
        });
        // Returns 1 before the dialog appears; the real outcome arrives later through the submit
        // callback.
        return 1;
    }
}
