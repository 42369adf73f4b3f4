/*
 * Defines the ad operations a provider must supply, and keeps its settings entry and the game's ad
 * config. initAd stores the config and returns 1. The isXEnabled checks then answer from the
 * config's adTypes list, so each is false before initAd or when adTypes is missing. The type
 * numbers used are 1 splash, 3 interstitial, 4 banner, 5 native and 7 reward.
 */
package com.obravan.plugins.ad;

import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

/**
 * Base of the ad providers. GameApplication hands each provider its entry of the settings file
 * and registers it with ADManager; the game's ad config arrives through initAd.
 */
public abstract class ADProvider {

	private JSONObject config;
	private ADConfig adConfig;

	public abstract int getId();

	public void setConfig(JSONObject config) {
		this.config = config;
	}

	/**
	 * This provider's entry in the settings file, holding CONFIG.
	 */
	public JSONObject getConfig() {
		return config;
	}

	public boolean isTestMode() {
		// False when there is no settings entry or when TEST_MODE is absent.
		return config != null && config.optBoolean("TEST_MODE");
	}

	public abstract void onApplicationCreate(GameApplication app);

	public abstract void onActivityCreate(GameActivity activity, Bundle savedInstanceState);

	/**
	 * Stores the config without checking it, and the return value is always 1.
	 */
	public int initAd(GameActivity activity, ADConfig config) {
		this.adConfig = config;
		return 1;
	}

	private boolean isEnabled(int adType) {
		// hasAdType compares as text, so adTypes ["3"] and [3] both turn interstitial on.
		return adConfig != null && adConfig.hasAdType(adType);
	}

	public boolean isSplashEnabled() {
		return isEnabled(1);
	}

	public boolean isInterstitialEnabled() {
		return isEnabled(3);
	}

	public boolean isBannerEnabled() {
		return isEnabled(4);
	}

	public boolean isNativeEnabled() {
		return isEnabled(5);
	}

	public boolean isRewardEnabled() {
		return isEnabled(7);
	}

	public abstract int loadAd(GameActivity activity, int adType);

	/**
	 * GameActivity calls this about once a second while it is resumed.
	 */
	public abstract int onUpdate(GameActivity activity);

	public abstract int showInterstitialAd(GameActivity activity, JSONObject option);

	public abstract String getBannerAdSize(GameActivity activity, JSONObject option);

	public abstract int showBannerAd(GameActivity activity, JSONObject option, int position, int adSizeType, int width, int height, int paddingLeft, int paddingTop, int gravity);

	public abstract int closeBannerAd(GameActivity activity, JSONObject option, int position);

	public abstract String getNativeAdSize(GameActivity activity, JSONObject option);

	public abstract int showNativeAd(GameActivity activity, JSONObject option, int position, int adSizeType, int width, int height, int paddingLeft, int paddingTop, int gravity);

	public abstract int closeNativeAd(GameActivity activity, JSONObject option, int position);

	public abstract int showRewardAd(GameActivity activity, JSONObject option);

	public abstract int getAdStatus(GameActivity activity, int adType);

	public abstract int isAdVisible(GameActivity activity, int adType, int position);

	public abstract String getAdId(int adType);
}
