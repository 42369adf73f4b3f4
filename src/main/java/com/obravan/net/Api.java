/*
 * Sends a validation request to the game server on a pool thread and passes the raw answer to the
 * listener. The JSON body holds the provider's id, the login fields the caller passes in, and an
 * account object built from the provider's SDK account.
 */
package com.obravan.net;

import android.content.Context;
import android.util.Log;

import com.obravan.account.AccountInfo;
import com.obravan.account.AccountProvider;
import com.obravan.app.App;
import com.obravan.app.BaseGame;
import com.obravan.sdk.common.net.HttpUtils;

import org.json.JSONObject;

public class Api {
    private static final String TAG = "ENJOY_GAME";

    public static void validate(Context context, final AccountProvider provider, final BaseGame.MyApiRequestListener listener,
                                final String userName, final String memberId, final String password, final String appId,
                                final int type, final String sdkUserId) {
        App.execute(() -> {
            String response = null;
            try {
                // A null account throws on the next line, so no request is sent.
                AccountInfo account = provider.getSDKAccountInfo();
                JSONObject accountJson = new JSONObject();
                accountJson.put("id", account.getId());
                accountJson.put("openId", account.getOpenId());
                accountJson.put("nickname", account.getNickname());
                accountJson.put("avatarUrl", account.getAvatarUrl());
                accountJson.put("ext", account.getExt());

                JSONObject params = new JSONObject();
                params.put("providerId", provider.getId());
                params.put("userName", userName);
                params.put("memberId", memberId);
                params.put("password", password);
                params.put("appId", appId);
                params.put("type", type);
                params.put("sdkUserId", sdkUserId);
                params.put("account", accountJson);

                // Allows 3 s to connect and 10 s to read; doPost returns null on failure.
                response = HttpUtils.doPost(Hosts.getValidateUrl(), 3000, 10000, params);
            } catch (Exception e) {
                Log.e(TAG, "Api.validate Error => " + e, e);
            }
            // Reached even after an exception, with response still null, so the listener always
            // runs exactly once. MyApiRequestListener treats a null response as a failed login.
            listener.onResponse(response);
        });
    }
}
