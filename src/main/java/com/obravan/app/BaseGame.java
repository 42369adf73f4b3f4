/*
 * Turns the game server's validation answer into a stored member profile and a login result for
 * the game script.
 */
package com.obravan.app;

import android.util.Log;

import com.obravan.account.GameUserProfile;
import com.obravan.sdk.common.utils.Utils;

import org.json.JSONObject;

public class BaseGame {
    private static final String TAG = "ENJOY_GAME";

    /**
     * Receives the game server's answer to a validation: code 0 with the member in data, or
     * another code with msg.
     */
    public static class MyApiRequestListener {

        /**
         * A nonzero code, a missing data object or mid, or a null response that can't be parsed
         * all report 2 to the game. Success stores the profile, saves its tag and then reports 1,
         * so the script can already read the profile when loginCallback runs.
         */
        public void onResponse(String response) {
            try {
                JSONObject result = new JSONObject(response);
                if (result.getInt("code") != 0) {
                    Log.e(TAG, "Validate Fail => " + result.optString("msg"));
                    GameActivity.loginCallback(2);
                    return;
                }
                JSONObject data = result.getJSONObject("data");
                // A missing mid throws and counts as failure; a missing tag does not.
                GameUserProfile profile = new GameUserProfile(data.getInt("mid"), data.optString("tag"));
                GameUserProfile.setCurrentProfile(profile);
                Utils.saveUserTag(GameApplication.getInstance(), profile.getTag());
                GameActivity.loginCallback(1);
            } catch (Exception e) {
                Log.e(TAG, "Validate Error => " + response, e);
                GameActivity.loginCallback(2);
            }
        }
    }
}
