// Stand-in for the QM SDK's WeChat login helper (outside code, not served by any registry).
// A login makes a WeChat identity on this device, which SdkManager's WeChat getters then return.
package com.qmwan.merge.agent.weixin;

import android.app.Activity;

import com.qmwan.merge.SdkManager;
import com.qmwan.merge.WeixinLoginCallback;

import java.util.UUID;

public class WeixinUtil {

    public static void weixinLogin(Activity activity, String wxAppId, WeixinLoginCallback callback) {
        String openId = wxAppId + "_" + UUID.randomUUID().toString().replace("-", "");
        String userId = "wx" + Math.abs(openId.hashCode());
        String nickname = "微信用户" + userId.substring(userId.length() - 4);
        SdkManager.prefs().edit().putString("wx_openid", openId).putString("wx_uid", userId)
                .putString("wx_nickname", nickname).apply();
        activity.runOnUiThread(() -> callback.onSuccess(nickname, null, userId));
    }
}
