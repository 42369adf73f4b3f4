// Stand-in for the QM SDK's SdkManager, an ad, sign-in and payout service that no registry serves.
// Only the members the app calls. Its answers come from the calls made on it: the anonymous user id
// is the device's ANDROID_ID, initAB picks one of the two app/channel pairs once and keeps it, a
// WeChat login (WeixinUtil) makes the identity the getters return. What only the SDK's servers know
// (rate control, ecpm, LTV) and whether a payout is paid come from setters that only tests and tries
// call; without them it fails as the SDK would. Calls that go to the network fail while the device
// is offline. Shown banners, native and interstitial ads are a plain placeholder view.
package com.qmwan.merge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qmwan.merge.util.SdkInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;

public class SdkManager {
    private static final String TAG = "QM_SDK_STUB";

    private static Activity activity;
    private static String appId;
    private static String channel;
    private static String abFlag;
    private static View messageAd;

    private static String rateControl;
    private static double ecpm;
    private static double ltv;
    private static boolean payoutPaid;
    private static final JSONArray paidHistory = new JSONArray();

    // Setters for what only the SDK's servers know; only tests and tries call them.
    public static void setRateControl(String json) { rateControl = json; }

    public static void setEcpm(double value) { ecpm = value; }

    public static void setLTV(double value) { ltv = value; }

    public static void setPayoutPaid(boolean paid) { payoutPaid = paid; }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static boolean isOnline() {
        if (activity == null) return false;
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static SharedPreferences prefs() {
        return activity.getSharedPreferences("qm_sdk_stub", Context.MODE_PRIVATE);
    }

    public static void initUM(Context context, String key, String channelId) {
        Log.d(TAG, "initUM => " + key + " : " + channelId);
    }

    public static void initReyun(Context context, String key, String channelId) {
        Log.d(TAG, "initReyun => " + key + " : " + channelId);
    }

    public static void setKuaishouAttribution(boolean enabled) {
        Log.d(TAG, "setKuaishouAttribution => " + enabled);
    }

    public static void init(Activity act, String id, String channelId, boolean debug) {
        activity = act;
        appId = id;
        channel = channelId;
        abFlag = null;
        Log.d(TAG, "init => " + id + " : " + channelId);
    }

    public static void initAB(Activity act, String id, String channelId, String id2, String channelId2, boolean debug,
                              String abUrl, ABTestCallback callback) {
        activity = act;
        if (!isOnline()) {
            post(() -> callback.onFail(-1, "network unavailable"));
            return;
        }
        // The group is picked once on a device and kept.
        String group = prefs().getString("ab_group", new Random().nextBoolean() ? "A" : "B");
        prefs().edit().putString("ab_group", group).apply();
        abFlag = group;
        appId = "A".equals(group) ? id : id2;
        channel = "A".equals(group) ? channelId : channelId2;
        Log.d(TAG, "initAB => " + abUrl + " : group " + group);
        post(callback::initSuccess);
    }

    public static String getAppId() { return appId; }

    public static String getChannel() { return channel; }

    public static String getABFlag() { return abFlag; }

    public static void anonymousLogin(WeixinLoginCallback callback) {
        if (!isOnline()) {
            post(() -> callback.onFail(-1, "network unavailable"));
            return;
        }
        String uid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        post(() -> callback.onSuccess("", "", uid == null ? "" : uid));
    }

    public static boolean isWeixinLogin() {
        return getWeixinOpenId() != null;
    }

    private static String stored(String key) {
        return activity == null ? null : prefs().getString(key, null);
    }

    public static String getWeixinUserId() { return stored("wx_uid"); }

    public static String getWeixinOpenId() { return stored("wx_openid"); }

    public static String getWeixinNickname() { return stored("wx_nickname"); }

    public static String getWeixinHeadUrl() { return stored("wx_headurl"); }

    // This stand-in offers no Alipay login.
    public static String getAlipayUserId() { return null; }

    public static void getRateControl(RateControlCallback callback) {
        post(() -> {
            if (rateControl == null) {
                callback.onFail(-1, "no rate control");
            } else {
                callback.onSuccess(rateControl);
            }
        });
    }

    public static double getLTV() { return ltv; }

    public static double getRewardVideoEcpm() { return ecpm; }

    public static void weixinTixianV2(String key, TixianCallback callback) {
        post(() -> {
            if (!payoutPaid) {
                callback.onFail(-2, "not paid");
                return;
            }
            try {
                paidHistory.put(new JSONObject().put("key", key).put("time", System.currentTimeMillis()));
            } catch (Exception ignored) {
            }
            callback.onSuccess();
        });
    }

    public static void weixinTixianHistory(TixianHistoryCallback callback) {
        post(() -> callback.onSuccess("{\"list\":" + paidHistory + "}"));
    }

    public static void logoutUser(LogoutUserCallback callback) {
        if (activity != null) {
            prefs().edit().clear().apply();
        }
        post(() -> callback.onSuccess(0));
    }

    public static void showSplash(String adId) {
        Log.d(TAG, "showSplash => " + adId);
    }

    private static TextView placeholder(Context context, String adId, int color) {
        TextView view = new TextView(context);
        view.setText("AD " + adId);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public static void showBanner(String adId, ViewGroup container) {
        container.addView(placeholder(container.getContext(), adId, Color.rgb(30, 90, 200)),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    public static boolean isInterstitialReady() {
        return isOnline();
    }

    // The placeholder covers the screen; a tap on it is a click, and closes it.
    public static void showInterstitial(String adId, InterstitialCallback callback) {
        View view = placeholder(activity, adId, Color.rgb(120, 40, 160));
        view.setOnClickListener(v -> {
            callback.onAdClicked();
            content().removeView(view);
            callback.onAdClosed();
        });
        content().addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        callback.onAdShow(ecpm);
    }

    public static void showMessageAdWithDPOnBottom(String adId, MessageCallback callback) {
        hideMessageAd();
        messageAd = placeholder(activity, adId, Color.rgb(200, 110, 20));
        messageAd.setOnClickListener(v -> callback.onAdClicked());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 200, Gravity.BOTTOM);
        params.setMargins(SdkInfo.messageLeftMargin, SdkInfo.messageTopMargin, SdkInfo.messageRightMargin, SdkInfo.messageBottomMargin);
        content().addView(messageAd, params);
        callback.onAdShow();
    }

    public static void hideMessageAd() {
        if (messageAd != null && messageAd.getParent() != null) {
            ((ViewGroup) messageAd.getParent()).removeView(messageAd);
        }
        messageAd = null;
    }

    public static boolean isRewardVideoReady() {
        return isOnline();
    }

    // The video plays to its end: shown, completed, rewarded, closed.
    public static void showRewardVideo(String adId, RewardVideoCallback callback) {
        if (activity.isFinishing()) {
            callback.onVideoError(-1, "no activity to play on");
            return;
        }
        callback.onAdShow(ecpm);
        post(() -> {
            callback.onVideoComplete();
            callback.onReward("", getWeixinUserId(), ecpm);
            callback.onAdClose();
        });
    }
}
