/*
 * Shows QM SDK rewarded videos and turns the SDK's reward-video callbacks into ADManager events
 * and error logs. showRewardAd stores the ad id and position tag. When no video is ready, it
 * refuses with a toast to the user. Otherwise it starts the video on the UI thread with this
 * object as the callback. The show and reward callbacks report eCPM multiplied by 100, and a debug
 * flag can override that value. The latest ad id is attached to every report, and the position tag
 * to every event.
 */
package com.obravan.plugins.ad.provider;

import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.StrUtils;
import com.qmwan.merge.RewardVideoCallback;
import com.qmwan.merge.SdkManager;

/**
 * QM SDK 的Reward（激励视频）广告提供者实现类
 */
public class QMRewardAdProvider implements RewardVideoCallback {

    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final String _defaultAdId;

    private String mCurrentAdId;
    private int mAdPosTag = 0;

    QMRewardAdProvider(GameActivity activity, String defaultAdId) {
        this._activity = activity;
        this._defaultAdId = defaultAdId;
        this.mCurrentAdId = defaultAdId;
    }

    void onUpdate() {
    }

    int loadAd() {
        return 1;
    }

    private void onAdFail() {
        onAdFail(null, null);
    }

    private void onAdFail(final Integer errNo, final String errMsg) {
        Log.e(TAG, "QM RewardAd onAdFail => " + " : " + errNo + " : " + errMsg);
        // Only errNo is passed to the event params; errMsg appears only in the log.
        ADManager.getInstance().onAdEvent(
                7,
                1,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag, errNo));
    }

    int showRewardAd(int adPos, String adId) {
        this.mAdPosTag = adPos;
        // An empty or null adId uses the default id.
        this.mCurrentAdId = TextUtils.isEmpty(adId) ? _defaultAdId : adId;
        // The debug toast runs before the readiness check, so it appears even when no video is
        // ready.
        if (App.IS_DEBUG_MODE) {
            App.showToast("RewardCode : " + mCurrentAdId, true);
        }
        // Returns 0 when the SDK has no video ready, after a toast asking the user to retry in a
        // few seconds.
        if (!SdkManager.isRewardVideoReady()) {
            App.showToast("视频正在准备中，请稍候几秒再试哦.", true);
            return 0;
        }
        _activity.runOnUiThread(() -> {
            Log.d(TAG, "QM RewardAd showRewardVideoAd => " + mAdPosTag + " : " + mCurrentAdId);
            try {
                SdkManager.showRewardVideo(mCurrentAdId, QMRewardAdProvider.this);
            } catch (Exception e) {
                Log.e(TAG, "QM RewardAd showRewardVideoAd Error => " + e, e);
                onAdFail();
            }
        });
        // 1 means the show was posted to the UI thread, not that the video played.
        return 1;
    }

    @Override
    public void onAdShow(double ecpm) {
        // 调试标志 adecpm_ 可覆盖上报的 ecpm
        double debugEcpm = StrUtils.getLong(BaseUtils.getDebugFlag("adecpm_"), -1L);
        Log.d(TAG, "QM RewardAd onAdShow => " + ecpm + " / " + debugEcpm);
        // The flag is read in hundredths, so a flag of 250 gives an eCPM of 2.5, reported as 250
        // below; a value of -1 or 0 keeps the SDK's eCPM.
        if (debugEcpm > 0) {
            ecpm = debugEcpm / 100.0;
        }
        // 100 * ecpm is truncated to int, so an SDK eCPM of 1.239 is reported as 123.
        ADManager.getInstance().onAdEvent(
                7,
                3,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag, (int) (100 * ecpm)));
    }

    @Override
    public void onAdClose() {
        Log.d(TAG, "QM RewardAd onAdClose.");
        ADManager.getInstance().onAdEvent(
                7,
                5,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag));
    }

    @Override
    public void onVideoComplete() {
        // Only logged; the reward itself is reported from onReward.
        Log.d(TAG, "QM RewardAd onVideoComplete.");
    }

    @Override
    public void onVideoError(int errNo, final String errMsg) {
        // 视频广告播放失败
        Log.e(TAG, "QM RewardAd onVideoError => " + errNo + " : " + errMsg);
        // Playback errors go to logAdError with fixed codes instead of a failure event, and they
        // carry no position tag.
        ADManager.getInstance().logAdError(
                7,
                QMAdProvider.providerId,
                mCurrentAdId,
                3,
                66602,
                null);
    }

    @Override
    public void onReward(String coin, String account, double ecpm) {
        // Same debug override as in onAdShow, applied before the reward event is reported.
        double debugEcpm = StrUtils.getLong(BaseUtils.getDebugFlag("adecpm_"), -1L);
        Log.d(TAG, "QM RewardAd onReward : " + coin + ", " + account + " >> " + ecpm + " / " + debugEcpm);
        if (debugEcpm > 0) {
            ecpm = debugEcpm / 100.0;
        }
        if (App.IS_DEBUG_MODE) {
            App.showToast("ECPM : " + ecpm + " / " + debugEcpm, true);
        }
        ADManager.getInstance().onAdEvent(
                7,
                6,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag, (int) (100 * ecpm)));
    }

    @Override
    public void onAdClick() {
        Log.d(TAG, "QM RewardAd onAdClick.");
        ADManager.getInstance().onAdEvent(
                7,
                4,
                QMAdProvider.providerId,
                mCurrentAdId,
                Reporter.getAdEventParams(mAdPosTag));
    }

    @Override
    public void onFail(final int errNo, final String errMsg) {
        Log.e(TAG, "QM RewardAd onFail => " + errNo + " : " + errMsg);
        // Routes SDK failures into the shared failure event along with the SDK's error number.
        onAdFail(errNo, errMsg);
    }

    int getAdStatus() {
        // 3 when the SDK reports a video ready, 2 otherwise.
        return SdkManager.isRewardVideoReady() ? 3 : 2;
    }
}
