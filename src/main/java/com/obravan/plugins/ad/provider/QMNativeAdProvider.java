/*
 * Shows QM SDK native message ads docked at the bottom of the screen and reports their callbacks
 * to ADManager. The constructor converts the design size from dp to pixels and sets the SDK's
 * message margins once. showNativeAd and closeNativeAd then call the SDK on the UI thread. An
 * isShowing flag backs isAdVisible. It is set after a show call returns without throwing and
 * cleared on close or on the SDK's close callback. Events carry the ad id and position tag stored
 * by the latest show call.
 */
package com.obravan.plugins.ad.provider;

import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;
import com.qmwan.merge.MessageCallback;
import com.qmwan.merge.SdkManager;
import com.qmwan.merge.util.SdkInfo;

/**
 * QM SDK 的Native（原生）广告提供者实现类
 */
public class QMNativeAdProvider implements MessageCallback {

    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final int _adWidthDesign;
    private final int _adHeightDesign;
    private final String _defaultAdId;

    private int mAdPosTag = 0;

    private String mCurrentAdId;
    private boolean isShowing = false;

    QMNativeAdProvider(GameActivity activity, String defaultAdId, int adWidthDesign, int adHeightDesign) {
        this._activity = activity;
        this._defaultAdId = defaultAdId;
        this.mCurrentAdId = defaultAdId;
        // Stored in pixels, so getNativeAdSize reports pixel values, unlike the banner provider,
        // which returns its design values unchanged.
        this._adWidthDesign = BaseUtils.dpToPx(activity, adWidthDesign);
        this._adHeightDesign = BaseUtils.dpToPx(activity, adHeightDesign);
        // These margins are set on the SdkInfo class once, before any show call made through this
        // instance.
        SdkInfo.setMessageTopMargin(0);
        SdkInfo.setMessageBottomMargin(0);
        SdkInfo.setMessageLeftMargin(20);
        SdkInfo.setMessageRightMargin(20);
    }

    void onUpdate() {
    }

    int loadAd() {
        return 1;
    }

    private void onFail() {
        onFail(null, null);
    }

    private void onFail(final Integer errNo, final String errMsg) {
        Log.e(TAG, "QM NativeAd onFail => " + " : " + errNo + " : " + errMsg);
        ADManager.getInstance().onAdEvent(
                5,
                1,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag, errNo, errMsg));
    }

    String getNativeAdSize() {
        return _adWidthDesign + "," + _adHeightDesign;
    }

    int showNativeAd(int adPosDef, String adId, int adPos) {
        this.mCurrentAdId = TextUtils.isEmpty(adId) ? _defaultAdId : adId;
        // A non-positive adPos falls back to adPosDef, and an empty adId falls back to the default
        // id.
        this.mAdPosTag = adPos > 0 ? adPos : adPosDef;
        if (App.IS_DEBUG_MODE) {
            App.showToast("NativeCode : " + mCurrentAdId, true);
        }
        _activity.runOnUiThread(() -> {
            Log.d(TAG, "QM NativeAd showNativeAd => " + mAdPosTag + " : " + mCurrentAdId);
            try {
                SdkManager.showMessageAdWithDPOnBottom(mCurrentAdId, QMNativeAdProvider.this);
                // Set only when the SDK call returns without throwing; it does not wait for
                // onAdShow.
                isShowing = true;
            } catch (Exception e) {
                Log.e(TAG, "QM NativeAd showNativeAd Error => " + e, e);
                onFail();
            }
        });
        // Returns 1 at once; failures surface only through onFail.
        return 1;
    }

    boolean isAdVisible() {
        return isShowing;
    }

    int closeNativeAd() {
        _activity.runOnUiThread(() -> {
            Log.d(TAG, "QM NativeAd closeNativeAd => " + mAdPosTag + " : " + mCurrentAdId);
            try {
                // 关闭原生广告
                SdkManager.hideMessageAd();
            } catch (Exception e) {
                Log.e(TAG, "QM NativeAd closeNativeAd Error => " + e, e);
            }
            // Cleared even if hideMessageAd throws, so isAdVisible reports false afterwards.
            isShowing = false;
        });
        return 1;
    }

    public int getAdStatus() {
        // Fixed value; native ad readiness is not queried from the SDK.
        return 3;
    }

    @Override
    public void onAdShow() {
        Log.d(TAG, "QM NativeAd onAdShow.");
        ADManager.getInstance().onAdEvent(
                5,
                3,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag));
    }

    @Override
    public void onAdClicked() {
        Log.d(TAG, "QM NativeAd onAdClicked.");
        ADManager.getInstance().onAdEvent(
                5,
                4,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag));
    }

    @Override
    public void onAdClosed() {
        Log.d(TAG, "QM NativeAd onAdClosed.");
        // Keeps isAdVisible in step when the SDK closes the ad rather than closeNativeAd.
        isShowing = false;
        ADManager.getInstance().onAdEvent(
                5,
                5,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag));
    }

    @Override
    public void onFail(final String reason) {
        Log.e(TAG, "QM NativeAd onFail => " + reason);
        // The SDK gives only a reason string, so error number 1 is reported with it.
        onFail(1, reason);
    }

}
