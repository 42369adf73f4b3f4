/*
 * Shows QM SDK interstitial ads and forwards the SDK's callbacks to ADManager as ad events. Each
 * event carries the latest ad id and position tag. showInterstitialAd records both values and
 * checks SDK readiness. It then calls SdkManager.showInterstitial on the UI thread with this
 * object as the callback. As a result, onAdShow, onAdClicked, onAdClosed and onFail report against
 * the values stored by the most recent show call.
 */
package com.obravan.plugins.ad.provider;

import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;
import com.qmwan.merge.InterstitialCallback;
import com.qmwan.merge.SdkManager;

/**
 * QM SDK 的Interstitial（插屏）广告提供者实现类
 */
public class QMInterstitialAdProvider implements InterstitialCallback {

    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final String _defaultAdId;

    private String mCurrentAdId;
    private int mAdPosTag;

    QMInterstitialAdProvider(GameActivity activity, String defaultAdId) {
        this._activity = activity;
        this._defaultAdId = defaultAdId;
        this.mCurrentAdId = defaultAdId;
    }

    void onUpdate() {}

    int loadAd() {
        return 1;
    }

    private void onFail() {
        // Used for exceptions thrown by the show call, which have no SDK error number or message.
        onFail(null, null);
    }

    private void onFail(final Integer errNo, final String errMsg) {
        Log.e(TAG, "QM InterstitialAd onFail => " + " : " + errNo + " : " + errMsg);
        ADManager.getInstance().onAdEvent(
                3,
                1,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag, errNo, errMsg));
    }

    int showInterstitialAd(int adPos, String adId) {
        // Both fields are set before the readiness check, so they change even when 0 is returned.
        this.mAdPosTag = adPos;
        this.mCurrentAdId = TextUtils.isEmpty(adId) ? _defaultAdId : adId;
        // Returns 0 without showing anything when the SDK has no interstitial ready; the debug
        // toast is also skipped in that case.
        if (!SdkManager.isInterstitialReady()) {
            Log.w(TAG, "QM InterstitialAd is not ready.");
            return 0;
        }
        if (App.IS_DEBUG_MODE) {
            App.showToast("InterCode : " + mCurrentAdId, true);
        }
        _activity.runOnUiThread(() -> {
            Log.d(TAG, "QM InterstitialAd showInterstitialAd => " + mAdPosTag + " : " + mCurrentAdId);
            try {
                SdkManager.showInterstitial(mCurrentAdId, QMInterstitialAdProvider.this);
            } catch (Exception e) {
                Log.e(TAG, "QM InterstitialAd showInterstitialAd Error => " + e, e);
                onFail();
            }
        });
        // 1 means the show was posted to the UI thread, not that the ad was displayed.
        return 1;
    }

    @Override
    public void onAdShow(double ecpm) {
        // 广告展示回调 插屏广告
        Log.d(TAG, "QM InterstitialAd onAdShow => " + ecpm);
        // The eCPM is multiplied by 100 and truncated to int, so 1.237 is reported as 123.
        ADManager.getInstance().onAdEvent(
                3,
                3,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag, (int) (100 * ecpm)));
    }

    @Override
    public void onAdClicked() {
        // 广告点击回调 插屏广告
        Log.d(TAG, "QM InterstitialAd onAdClicked.");
        ADManager.getInstance().onAdEvent(
                3,
                4,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag));
    }

    @Override
    public void onAdClosed() {
        // 广告关闭回调 插屏广告
        Log.d(TAG, "QM InterstitialAd onAdClosed.");
        ADManager.getInstance().onAdEvent(
                3,
                5,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag));
    }

    @Override
    public void onFail(final String reason) {
        // 广告失败回调 插屏广告
        Log.e(TAG, "QM InterstitialAd onFail => " + reason);
        // SDK failures carry only a reason string, so they are reported with error number 1.
        onFail(1, reason);
    }

    public int getAdStatus() {
        // Follows the SDK's readiness: 3 when an interstitial is ready, 2 otherwise.
        return SdkManager.isInterstitialReady() ? 3 : 2;
    }

}
