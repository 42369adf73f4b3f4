/*
 * Reads ad placement ids and sizes from the plugin's CONFIG object when the application starts.
 * When an activity initializes ads, per-type overrides from the ADConfig's extended config can
 * replace those values, and one helper object is built for each enabled type. Load, show, close,
 * status and update calls are then routed to the helper that matches the numeric ad type. Splash
 * works differently: initAd saves its id and enabled flag to version-keyed SharedPreferences, and
 * only onApplicationCreate reads them back, so saved values reach the splash shown in
 * onActivityCreate on a later start. Every entry point except getAdId first checks isInit, which
 * only onApplicationCreate sets.
 */
package com.obravan.plugins.ad.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.anythink.core.api.ATSDK;
import com.obravan.account.GameUserProfile;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.plugins.ad.ADConfig;
import com.obravan.plugins.ad.ADHelper;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.sdk.common.utils.BaseUtils;
import com.qmwan.merge.SdkManager;
import com.qmwan.merge.agent.topon.CacheTopOnUtil;

import org.json.JSONArray;
import org.json.JSONObject;

// Ad types: 1 splash, 3 interstitial, 4 banner, 5 native, 7 reward
public class QMAdProvider extends ADProvider {

	/**
	 * Taken from SPLASH_ID, then possibly replaced by a stored id in loadConfig or by an "s"
	 * override in initAd.
	 */
	public static String SPLASH_AD_ID = null;
	public static JSONArray SPLASH_AD_BASE_ARGS = null;
	/**
	 * Assigned only in loadConfig; when nothing is stored it is true only if SPLASH_FLAG is 1.
	 */
	static boolean SPLASH_AD_ENABLED = false;
	/**
	 * Read only as the default for the stored enabled flag, so it must be assigned before
	 * loadConfig runs.
	 */
	private int SPLASH_AD_FLAG = 0;

	private static String BANNER_AD_ID = null;
	/**
	 * Default 640 by 100 when the config omits the banner size; initAd overrides replace them only
	 * with positive values.
	 */
	private static int BANNER_AD_WIDTH;
	private static int BANNER_AD_HEIGHT;

	private static String INTERSTITIAL_AD_ID = null;

	private static String NATIVE_AD_ID = null;
	private static int NATIVE_AD_WIDTH;
	private static int NATIVE_AD_HEIGHT;

	private static String REWARD_AD_ID = null;

	/**
	 * Becomes true only after CONFIG parses without an exception; it stays false in non-main
	 * processes or when CONFIG is missing.
	 */
	static boolean isInit = false;

	/**
	 * Value returned by getId.
	 */
	final static int providerId = 28;

	/**
	 * Overwritten by most calls, so it always holds the latest activity passed in.
	 */
	private GameActivity _activity;

	private QMBannerAdProvider mBannerAdProvider;
	private QMInterstitialAdProvider mInterstitialAdProvider;
	private QMRewardAdProvider mRewardAdProvider;
	private QMNativeAdProvider mNativeAdProvider;

	/**
	 * Starts at construction time, so the first forwarded update comes at least 60 seconds after
	 * the provider is created.
	 */
	private long lastCheckTimeStamp = System.currentTimeMillis();

	@Override
	public int getId() {
		return providerId;
	}

	@Override
	public void onApplicationCreate(GameApplication app) {
		// Secondary processes return here, leaving isInit false so every later call there fails
		// fast.
		if (!BaseUtils.isMainProcess(app)) {
			return;
		}
		try {
			// getJSONObject throws when CONFIG is absent; the catch below logs it and isInit is
			// never set.
			JSONObject config = getConfig().getJSONObject("CONFIG");

			// optString yields an empty string, not null, for a missing key, so absent ids later
			// fail the isEmpty checks and no helper is built for them.
			SPLASH_AD_ID = config.optString("SPLASH_ID");
			SPLASH_AD_FLAG = config.optInt("SPLASH_FLAG", 0);
			SPLASH_AD_BASE_ARGS = config.optJSONArray("SPLASH_BASE_ARGS");

			INTERSTITIAL_AD_ID = config.optString("INTERSTITIAL_ID");

			BANNER_AD_ID = config.optString("BANNER_ID");
			BANNER_AD_WIDTH = config.optInt("BANNER_WIDTH", 640);
			BANNER_AD_HEIGHT = config.optInt("BANNER_HEIGHT", 100);

			NATIVE_AD_ID = config.optString("NATIVE_ID");
			NATIVE_AD_WIDTH = config.optInt("NATIVE_WIDTH", 264);
			NATIVE_AD_HEIGHT = config.optInt("NATIVE_HEIGHT", 225);

			REWARD_AD_ID = config.optString("REWARD_ID");

			// Must come after SPLASH_AD_FLAG is read, because loadConfig uses it as the default
			// for the enabled flag.
			loadConfig(app.getApplicationContext());

			Log.d("ENJOY_AD", "QM AD SPLASH_AD_ID : " + SPLASH_AD_ID);
			Log.d("ENJOY_AD", "QM AD INTERSTITIAL_AD_ID : " + INTERSTITIAL_AD_ID);
			Log.d("ENJOY_AD", "QM AD BANNER_AD_ID : " + BANNER_AD_ID + " : " + BANNER_AD_WIDTH + "," + BANNER_AD_HEIGHT);
			Log.d("ENJOY_AD", "QM AD NATIVE_AD_ID : " + NATIVE_AD_ID + " : " + NATIVE_AD_WIDTH + "," + NATIVE_AD_HEIGHT);
			Log.d("ENJOY_AD", "QM AD REWARD_AD_ID : " + REWARD_AD_ID);

			Log.d("ENJOY_AD", "QM AD Init Success");
			isInit = true;
			// In test mode, turns on TopOn network debug logging and runs its integration check
			// and device-info callback.
			if (isTestMode()) {
				ATSDK.setNetworkLogDebug(true);
				Log.i("ENJOY_AD", "Topon SDK version: " + ATSDK.getSDKVersionName());
				ATSDK.integrationChecking(app);
				ATSDK.testModeDeviceInfo(app, deviceInfo -> Log.i("ENJOY_AD", "QM Topon deviceInfo: " + deviceInfo));
			}
		} catch (Exception e) {
			Log.e("ENJOY_AD", "QM AD Config Error => " + e, e);
		}
	}

	@Override
	public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
		this._activity = activity;
		// Needs at least two entries: index 0 and index 1 go to setCSJAppIdPlacementId. This runs
		// even when isInit is false.
		if (SPLASH_AD_BASE_ARGS != null && SPLASH_AD_BASE_ARGS.length() > 1) {
			try {
				CacheTopOnUtil.setCSJAppIdPlacementId(SPLASH_AD_BASE_ARGS.getString(0), SPLASH_AD_BASE_ARGS.getString(1));
			} catch (Exception e) {
				Log.e("ENJOY_AD", "QM Splash Placement Config Error => " + e, e);
			}
		}
		// Uses the enabled flag loaded at application start, not any value saved during this
		// session.
		if (isInit && SPLASH_AD_ENABLED) {
			SdkManager.showSplash(SPLASH_AD_ID);
		}
	}

	@Override
	public int initAd(GameActivity activity, ADConfig config) {
		// The base class is always initialized, even when this method then returns 0 because the
		// SDK was not initialized.
		super.initAd(activity, config);
		if (!isInit) {
			Log.e("ENJOY_AD", "QM AD initAd => SDK not init");
			return 0;
		}
		_activity = activity;
		if (_activity != null && config != null) {
			JSONObject extConfig = config.getExtConfig();
			if (extConfig != null) {
				// Override keys s, i, b, n and r map to type codes 1, 3, 4, 5 and 7. A missing key
				// or a rule rejection gives null and leaves the current values alone. An empty
				// adId keeps the old id. For example, a "b" entry with width 0 and height 150
				// keeps width 640 and sets height to 150.
				ADConfig subCfg = getExtConfig(extConfig.optJSONObject("s"), 1);
				if (subCfg != null) {
					SPLASH_AD_ID = TextUtils.isEmpty(subCfg.getAdId()) ? SPLASH_AD_ID : subCfg.getAdId();
					if (App.IS_DEBUG_MODE) {
						Log.i("ENJOY_AD", "QM AD SPLASH Switch to => " + subCfg);
					}
				}
				subCfg = getExtConfig(extConfig.optJSONObject("i"), 3);
				if (subCfg != null) {
					INTERSTITIAL_AD_ID = TextUtils.isEmpty(subCfg.getAdId()) ? INTERSTITIAL_AD_ID : subCfg.getAdId();
					if (App.IS_DEBUG_MODE) {
						Log.i("ENJOY_AD", "QM AD INTERSTITIAL Switch to => " + subCfg);
					}
				}
				subCfg = getExtConfig(extConfig.optJSONObject("b"), 4);
				if (subCfg != null) {
					BANNER_AD_ID = TextUtils.isEmpty(subCfg.getAdId()) ? BANNER_AD_ID : subCfg.getAdId();
					BANNER_AD_WIDTH = subCfg.getWidth() <= 0 ? BANNER_AD_WIDTH : subCfg.getWidth();
					BANNER_AD_HEIGHT = subCfg.getHeight() <= 0 ? BANNER_AD_HEIGHT : subCfg.getHeight();
					if (App.IS_DEBUG_MODE) {
						Log.i("ENJOY_AD", "QM AD BANNER Switch to => " + subCfg);
					}
				}
				subCfg = getExtConfig(extConfig.optJSONObject("n"), 5);
				if (subCfg != null) {
					NATIVE_AD_ID = TextUtils.isEmpty(subCfg.getAdId()) ? NATIVE_AD_ID : subCfg.getAdId();
					NATIVE_AD_WIDTH = subCfg.getWidth() <= 0 ? NATIVE_AD_WIDTH : subCfg.getWidth();
					NATIVE_AD_HEIGHT = subCfg.getHeight() <= 0 ? NATIVE_AD_HEIGHT : subCfg.getHeight();
					if (App.IS_DEBUG_MODE) {
						Log.i("ENJOY_AD", "QM AD NATIVE Switch to => " + subCfg);
					}
				}
				subCfg = getExtConfig(extConfig.optJSONObject("r"), 7);
				if (subCfg != null) {
					REWARD_AD_ID = TextUtils.isEmpty(subCfg.getAdId()) ? REWARD_AD_ID : subCfg.getAdId();
					if (App.IS_DEBUG_MODE) {
						Log.i("ENJOY_AD", "QM AD REWARD Switch to => " + subCfg);
					}
				}
			}

			// Saves the splash id after the overrides, so the next launch's loadConfig can pick it
			// up.
			saveConfig(_activity);

			Log.d("ENJOY_AD", "QM AD INTERSTITIAL_AD_ID : " + INTERSTITIAL_AD_ID);
			Log.d("ENJOY_AD", "QM AD BANNER_AD_ID : " + BANNER_AD_ID + " : " + BANNER_AD_WIDTH + "," + BANNER_AD_HEIGHT);
			Log.d("ENJOY_AD", "QM AD NATIVE_AD_ID : " + NATIVE_AD_ID + " : " + NATIVE_AD_WIDTH + "," + NATIVE_AD_HEIGHT);
			Log.d("ENJOY_AD", "QM AD REWARD_AD_ID : " + REWARD_AD_ID);

			// Each helper is built only once. A later initAd with a new id updates the field and
			// the log but keeps the existing helper with its old id.
			if (isInterstitialEnabled() && !TextUtils.isEmpty(INTERSTITIAL_AD_ID) && mInterstitialAdProvider == null) {
				try {
					mInterstitialAdProvider = new QMInterstitialAdProvider(_activity, INTERSTITIAL_AD_ID);
					Log.d("ENJOY_AD", "QM Interstitial Ad Init => " + INTERSTITIAL_AD_ID);
				} catch (Exception e) {
					Log.e("ENJOY_AD", "QM Interstitial Ad Init Exception => " + INTERSTITIAL_AD_ID + " : " + e, e);
				}
			}

			if (isBannerEnabled() && !TextUtils.isEmpty(BANNER_AD_ID) && mBannerAdProvider == null) {
				try {
					mBannerAdProvider = new QMBannerAdProvider(_activity, BANNER_AD_ID, BANNER_AD_WIDTH, BANNER_AD_HEIGHT);
					Log.d("ENJOY_AD", "QM Banner Ad Init => " + BANNER_AD_ID);
				} catch (Exception e) {
					Log.e("ENJOY_AD", "QM Banner Ad Init Exception => " + BANNER_AD_ID + " : " + e, e);
				}
			}

			if (isNativeEnabled() && !TextUtils.isEmpty(NATIVE_AD_ID) && mNativeAdProvider == null) {
				try {
					mNativeAdProvider = new QMNativeAdProvider(_activity, NATIVE_AD_ID, NATIVE_AD_WIDTH, NATIVE_AD_HEIGHT);
					Log.d("ENJOY_AD", "QM Native Ad Init => " + NATIVE_AD_ID);
				} catch (Exception e) {
					Log.e("ENJOY_AD", "QM Native Ad Init Exception => " + NATIVE_AD_ID + " : " + e, e);
				}
			}

			if (isRewardEnabled() && !TextUtils.isEmpty(REWARD_AD_ID) && mRewardAdProvider == null) {
				try {
					mRewardAdProvider = new QMRewardAdProvider(_activity, REWARD_AD_ID);
					Log.d("ENJOY_AD", "QM Reward Ad Init => " + REWARD_AD_ID);
				} catch (Exception e) {
					Log.e("ENJOY_AD", "QM Reward Ad Init Exception => " + REWARD_AD_ID + " : " + e, e);
				}
			}

			// Returns 1 even if no helper was created.
			return 1;
		}
		return 0;
	}

	@Override
	public int loadAd(GameActivity activity, int adType) {
		if (!isInit) {
			Log.e("ENJOY_AD", "QM Ad loadAd => SDK not Init");
			return -1;
		}
		if (adType == 3 && mInterstitialAdProvider != null) {
			return mInterstitialAdProvider.loadAd();
		}
		if (adType == 4 && mBannerAdProvider != null) {
			return mBannerAdProvider.loadAd();
		}
		if (adType == 5 && mNativeAdProvider != null) {
			return mNativeAdProvider.loadAd();
		}
		if (adType == 7 && mRewardAdProvider != null) {
			return mRewardAdProvider.loadAd();
		}
		Log.w("ENJOY_AD", "QM Ad loadAd Unsupported AdType => " + adType);
		return -1;
	}

	/**
	 * Returns the parsed config only if ADHelper accepts it for the current user profile and type.
	 * Parse errors are logged and treated like a rejection.
	 */
	private ADConfig getExtConfig(JSONObject subConfig, int adType) {
		if (subConfig == null) {
			return null;
		}
		try {
			GameUserProfile account = GameUserProfile.getCurrentProfile();
			ADConfig cfg = ADConfig.parse(subConfig);
			if (ADHelper.checkAdConfigRules(account, adType, cfg)) {
				return cfg;
			}
		} catch (Exception e) {
			Log.e("ENJOY_AD", "QM getExtConfig Error => " + e, e);
		}
		return null;
	}

	private void saveConfig(Context context) {
		// The preference file name includes the version code, so after an app update nothing is
		// stored and the enabled flag falls back to SPLASH_FLAG.
		SharedPreferences prefs = context.getSharedPreferences("qm_ad_config_" + BaseUtils.getVersionCode(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// A null id is stored as an empty string, which loadConfig treats as "not stored".
		editor.putString("splash_id", SPLASH_AD_ID != null ? SPLASH_AD_ID : "");
		editor.putBoolean("splash_enabled", isSplashEnabled());
		editor.apply();
	}

	private void loadConfig(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("qm_ad_config_" + BaseUtils.getVersionCode(context), Context.MODE_PRIVATE);
		String spid = prefs.getString("splash_id", null);
		// An explicitly stored flag wins over SPLASH_FLAG.
		SPLASH_AD_ENABLED = prefs.getBoolean("splash_enabled", SPLASH_AD_FLAG == 1);

		// Keeps the CONFIG id when the stored id is missing or empty.
		SPLASH_AD_ID = TextUtils.isEmpty(spid) ? SPLASH_AD_ID : spid;
	}

	@Override
	public int onUpdate(GameActivity activity) {
		if (!isInit) {
			return 0;
		}
		// Throttles helper updates to once every 60000 ms. Calls inside the window return 0
		// without touching the helpers.
		if (System.currentTimeMillis() - lastCheckTimeStamp < 60000) {
			return 0;
		}
		// The timestamp resets only when the updates are actually forwarded.
		lastCheckTimeStamp = System.currentTimeMillis();

		if (mInterstitialAdProvider != null) {
			mInterstitialAdProvider.onUpdate();
		}

		if (mBannerAdProvider != null) {
			mBannerAdProvider.onUpdate();
		}

		if (mNativeAdProvider != null) {
			mNativeAdProvider.onUpdate();
		}

		if (mRewardAdProvider != null) {
			mRewardAdProvider.onUpdate();
		}

		return 1;
	}

	@Override
	public int showInterstitialAd(GameActivity activity, JSONObject option) {
		if (!isInit) {
			Log.e("ENJOY_AD", "QM AD showInterstitialAd => SDK not Init");
			return -1;
		}
		Log.d("ENJOY_AD", "QM AD showInterstitialAd.");
		_activity = activity;
		if (_activity != null && mInterstitialAdProvider != null) {
			// With no option, the helper gets tag 0 and a null code. With an option that lacks
			// adCode, optString gives an empty string instead.
			int adPosTag = 0;
			String adCode = null;
			if (option != null) {
				adPosTag = option.optInt("adPosTag");
				adCode = option.optString("adCode");
			}
			return mInterstitialAdProvider.showInterstitialAd(adPosTag, adCode);
		}
		return -1;
	}

	@Override
	public String getBannerAdSize(GameActivity activity, JSONObject option) {
		_activity = activity;
		// Returns null when the SDK is not initialized, the activity is null, or there is no
		// banner helper.
		if (!isInit || _activity == null || mBannerAdProvider == null) {
			return null;
		}
		return mBannerAdProvider.getBannerAdSize();
	}

	@Override
	public int showBannerAd(GameActivity activity, JSONObject option, int position, int adSizeType, int width, int height, int paddingLeft, int paddingTop, int gravity) {
		_activity = activity;
		if (!isInit || _activity == null || mBannerAdProvider == null) {
			return -1;
		}

		// The position argument is not used for banners.
		int adPosTag = 0;
		String adCode = null;
		if (option != null) {
			adPosTag = option.optInt("adPosTag");
			adCode = option.optString("adCode");
		}

		// The helper receives the caller's size and padding values along with the tag and code.
		return mBannerAdProvider.showBannerAd(adPosTag, adCode, adSizeType, width, height, paddingLeft, paddingTop, gravity);
	}

	@Override
	public int closeBannerAd(GameActivity activity, JSONObject option, int position) {
		_activity = activity;
		if (!isInit || _activity == null || mBannerAdProvider == null) {
			return -1;
		}
		return mBannerAdProvider.closeBannerAd();
	}

	@Override
	public String getNativeAdSize(GameActivity activity, JSONObject option) {
		_activity = activity;
		if (!isInit || _activity == null || mNativeAdProvider == null) {
			return null;
		}
		return mNativeAdProvider.getNativeAdSize();
	}

	@Override
	public int showNativeAd(GameActivity activity, JSONObject option, int position, int adSizeType, int width, int height, int paddingLeft, int paddingTop, int gravity) {
		_activity = activity;
		if (!isInit || _activity == null || mNativeAdProvider == null) {
			return -1;
		}

		int adPosTag = 0;
		String adCode = null;
		if (option != null) {
			adPosTag = option.optInt("adPosTag");
			adCode = option.optString("adCode");
		}

		// Only tag, code and gravity reach the native helper; the size and padding arguments are
		// dropped.
		return mNativeAdProvider.showNativeAd(adPosTag, adCode, gravity);
	}

	@Override
	public int closeNativeAd(GameActivity activity, JSONObject option, int position) {
		_activity = activity;
		if (!isInit || _activity == null || mNativeAdProvider == null) {
			return -1;
		}
		// Returns -1 if there is no native helper, otherwise the helper's result.
		return mNativeAdProvider.closeNativeAd();
	}

	@Override
	public int showRewardAd(GameActivity activity, JSONObject option) {
		if (!isInit) {
			Log.e("ENJOY_AD", "QM AD showRewardAd => SDK not Init");
			return -1;
		}
		Log.d("ENJOY_AD", "QM AD showRewardAd.");
		_activity = activity;
		// Returns -1 when the activity is null or no reward helper was built in initAd.
		if (_activity != null && mRewardAdProvider != null) {
			int adPosTag = 0;
			String adCode = null;
			if (option != null) {
				adPosTag = option.optInt("adPosTag");
				adCode = option.optString("adCode");
			}
			return mRewardAdProvider.showRewardAd(adPosTag, adCode);
		}
		return -1;
	}

	@Override
	public int getAdStatus(GameActivity activity, int adType) {
		if (!isInit) {
			Log.e("ENJOY_AD", "QM AD isAdAvailable => SDK not Init");
			return -1;
		}
		// Splash (type 1) has no status here and gets -1, as do types without a helper.
		if (adType == 3 && mInterstitialAdProvider != null) {
			return mInterstitialAdProvider.getAdStatus();
		}
		if (adType == 4 && mBannerAdProvider != null) {
			return mBannerAdProvider.getAdStatus();
		}
		if (adType == 5 && mNativeAdProvider != null) {
			return mNativeAdProvider.getAdStatus();
		}
		if (adType == 7 && mRewardAdProvider != null) {
			return mRewardAdProvider.getAdStatus();
		}
		return -1;
	}

	@Override
	public int isAdVisible(GameActivity activity, int adType, int position) {
		if (!isInit) {
			Log.e("ENJOY_AD", "QM AD isAdVisible => SDK not Init");
			return -1;
		}
		// Only banner and native report visibility, as 1 or 0. Every other case, including a
		// missing helper, gives -1.
		if (adType == 4 && mBannerAdProvider != null) {
			boolean visible = mBannerAdProvider.isAdVisible();
			Log.d("ENJOY_AD", "QM Ad Banner isAdVisible => " + visible);
			return visible ? 1 : 0;
		}
		if (adType == 5 && mNativeAdProvider != null) {
			boolean visible = mNativeAdProvider.isAdVisible();
			Log.d("ENJOY_AD", "QM Ad Native isAdVisible => " + visible);
			return visible ? 1 : 0;
		}
		Log.w("ENJOY_AD", "QM AD isAdVisible Unsupported AdType => " + adType + " : " + position);
		return -1;
	}

	@Override
	public String getAdId(int adType) {
		// Has no isInit check. It returns the current id for the type, which may be empty or null
		// before configuration, and null for unknown types.
		switch (adType) {
			case 1:
				return SPLASH_AD_ID;
			case 3:
				return INTERSTITIAL_AD_ID;
			case 4:
				return BANNER_AD_ID;
			case 5:
				return NATIVE_AD_ID;
			case 7:
				return REWARD_AD_ID;
			default:
				return null;
		}
	}
}
