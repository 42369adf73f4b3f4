/*
 * Holds the single registered ad provider and forwards ad events to the game script's onAdEvent as
 * JSON text.
 */
package com.obravan.plugins.ad;

import android.util.Log;

import com.obravan.app.GameActivity;

import org.json.JSONObject;

public class ADManager {

	private static final String TAG = "ENJOY_AD";

	private static final ADManager instance = new ADManager();

	/**
	 * Holds only one provider, so a later registerProvider call replaces the earlier one.
	 */
	private ADProvider provider;

	public static ADManager getInstance() {
		return instance;
	}

	public void registerProvider(ADProvider provider) {
		this.provider = provider;
	}

	public ADProvider getProvider() {
		return provider;
	}

	/**
	 * eventType: 1 fail, 3 show, 4 click, 5 close, 6 reward.
	 */
	public void onAdEvent(int adType, int eventType, int providerId, String adId, JSONObject params) {
		try {
			JSONObject event = new JSONObject();
			event.put("adType", adType);
			event.put("eventType", eventType);
			event.put("providerId", providerId);
			event.put("adId", adId);
			event.put("params", params);
			// The event is passed as a quoted string, so the script receives text of the form
			// onAdEvent("{...}") and must parse it.
			GameActivity.callGameFunction("onAdEvent", event.toString());
		} catch (Exception e) {
			Log.e(TAG, "ADManager onAdEvent Error => " + e, e);
		}
	}

	public void logAdError(int adType, int providerId, String adId, int errType, int errCode, String msg) {
		Log.e(TAG, "AD Error => type " + adType + ", provider " + providerId + ", " + adId + " : " + errType + " / " + errCode + " : " + msg);
	}
}
