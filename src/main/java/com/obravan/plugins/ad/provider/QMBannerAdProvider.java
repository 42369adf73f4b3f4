/*
 * Shows a banner from the QM SDK inside a view container that this class builds and positions over
 * the game's frame layout, and reports failures to ADManager. showBannerAd records the ad id and
 * position tag, then on the UI thread builds a fresh child view through getAdContainer and hands
 * it to SdkManager.showBanner. A single full-screen transparent layout is created lazily and
 * reused. Both closeBannerAd and each new show empty it and hide it. The ad id and tag are kept in
 * fields, so a failure report uses the values from the latest show call.
 */
package com.obravan.plugins.ad.provider;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;
import com.qmwan.merge.SdkManager;

/**
 * QM SDK 的Banner广告提供者实现类
 */
public class QMBannerAdProvider {

    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final int _adWidthDesign;
    private final int _adHeightDesign;
    private final String _defaultAdId;

    private String mCurrentAdId;
    private int mAdPosTag = 0;

    private RelativeLayout _adLayout = null;

    QMBannerAdProvider(GameActivity activity, String defaultAdId, int adWidthDesign, int adHeightDesign) {
        this._activity = activity;
        this._defaultAdId = defaultAdId;
        this.mCurrentAdId = defaultAdId;
        this._adWidthDesign = adWidthDesign;
        this._adHeightDesign = adHeightDesign;
    }

    void onUpdate() {
    }

    private void onFail() {
        Log.e(TAG, "QM BannerAd onFail.");
        ADManager.getInstance().onAdEvent(
                4,
                1,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag));
    }

    String getBannerAdSize() {
        return _adWidthDesign + "," + _adHeightDesign;
    }

    int loadAd() {
        return 1;
    }

    int showBannerAd(final int adPosDef, String adId, final int align, final int x, final int y, final int width, final int height, int adPos) {
        // A non-positive adPos falls back to the caller's default, for example adPos 0 with
        // adPosDef 7 gives tag 7.
        mAdPosTag = adPos > 0 ? adPos : adPosDef;
        // An empty or null adId uses the id given to the constructor.
        mCurrentAdId = TextUtils.isEmpty(adId) ? _defaultAdId : adId;
        if (App.IS_DEBUG_MODE) {
            App.showToast("BannerCode : " + mCurrentAdId, true);
        }
        // The SDK call runs on the UI thread, so the 1 returned below only means the show was
        // posted; a thrown exception is reported through onFail instead.
        _activity.runOnUiThread(() -> {
            Log.d(TAG, "QM BannerAd showBanner => " + mAdPosTag + " : " + mCurrentAdId + " : align=" + align + " x=" + x + " y=" + y + " w=" + width + " h=" + height + " tag=" + adPos);
            try {
                SdkManager.showBanner(mCurrentAdId, getAdContainer(_activity, align, x, y, width, height, adPos));
            } catch (Exception e) {
                Log.e(TAG, "QM BannerAd showBanner Error => " + e, e);
                onFail();
            }
        });
        return 1;
    }

    int closeBannerAd() {
        Log.d(TAG, "QM BannerAd closeBannerAd.");
        // Returns 1 only if the shared layout existed and was visible at the time of the call; the
        // clearing itself is posted to the UI thread.
        return clearAdLayout() ? 1 : 0;
    }

    private RelativeLayout getAdContainer(GameActivity gameActivity, int align, int adMgrX, int adMgrY, int width, int height, int adPos) {
        // This runs on the UI thread from showBannerAd, so the runOnUiThread inside clearAdLayout
        // clears at once, before the new view is added.
        clearAdLayout();

        Log.d(TAG, "QM BannerAd Size  = " + width + ", " + height);

        RelativeLayout rootView = getAdLayout(gameActivity);
        rootView.removeAllViews();
        // Tags the root with the raw adPos, not the fallback tag computed in showBannerAd.
        rootView.setTag(adPos);

        int x = adMgrX, y = adMgrY;

        RelativeLayout adView = new RelativeLayout(gameActivity);
        adView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(width, height);
        // The view is pinned to the parent's bottom, so the bottom margin y is measured upward
        // from the screen bottom and (x, y) acts as an anchor point.
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // 根据对齐方式调整左边距和下边距
        switch (align) {
            // Each case shifts the anchor onto a different point of the view; with no matching
            // case the anchor is the view's bottom-left corner. For case 3 with x=540, y=300,
            // width=600 and height=100, the left margin becomes 240 and the bottom margin 200, so
            // the anchor is the midpoint of the top edge. Halves use integer division.
            case 1:
                x -= (width / 2);
                y -= (height / 2);
                break;
            case 2:
                y -= height;
                break;
            case 3:
                x -= (width / 2);
                y -= height;
                break;
            case 4:
                x -= width;
                y -= height;
                break;
            case 5:
                y -= (height / 2);
                break;
            case 6:
                x -= width;
                y -= (height / 2);
                break;
            case 8:
                x -= width;
                break;
            case 9:
                x -= (width / 2);
                break;
        }
        // Only the left and bottom margins are set, and the shifted values are used as they are,
        // even when negative.
        adParams.setMargins(x, 0, 0, y);
        adView.setLayoutParams(adParams);
        rootView.addView(adView);
        // Makes the root visible again after clearAdLayout or its initial state hid it.
        rootView.setVisibility(View.VISIBLE);
        return adView;
    }

    private RelativeLayout getAdLayout(GameActivity gameActivity) {
        // Created once, starting hidden, and added to the activity's frame layout; later calls
        // reuse the same instance.
        if (this._adLayout == null) {
            this._adLayout = new RelativeLayout(gameActivity);
            this._adLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            this._adLayout.setBackgroundColor(Color.TRANSPARENT);
            this._adLayout.setVisibility(View.GONE);
            gameActivity.getFrameLayout().addView(this._adLayout);
        }
        return this._adLayout;
    }

    boolean isAdVisible() {
        // True only when the layout exists, is visible and holds at least one child.
        return this._adLayout != null && this._adLayout.getVisibility() == View.VISIBLE && this._adLayout.getChildCount() > 0;
    }

    public int getAdStatus() {
        // Returns a fixed value; banner readiness is not queried from the SDK.
        return 3;
    }

    private boolean clearAdLayout() {
        if (this._adLayout == null) {
            return false;
        }
        // Read on the calling thread before the posted clear runs, so it reflects the visibility
        // at the time of the call.
        final boolean result = this._adLayout.getVisibility() == View.VISIBLE;
        _activity.runOnUiThread(() -> {
            try {
                _adLayout.removeAllViews();
                _adLayout.setTag(null);
                _adLayout.setVisibility(View.GONE);
            } catch (Exception e) {
                Log.e(TAG, "QM BannerAd clearAdLayout Error => " + e, e);
            }
        });
        return result;
    }
}
