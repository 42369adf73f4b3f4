/*
 * Connects the game to the qmwan merge SDK for login, A/B testing, ad rate rules, analytics, eCPM
 * parameters and Weixin withdrawals. onApplicationCreate reads the SDK keys from config, and
 * onPermissionRequested uses them to initialize the SDK, so that order is required. A successful
 * anonymous login in startLogin starts game validation and fetches the rate-control rules. Static
 * methods answer direct calls from the game and report asynchronous results back through
 * GameActivity.callGameFunction. Static fields hold the state these calls share: config keys,
 * parsed rate rules, the last withdraw order, and eCPM values persisted in the "QM_SDK_PARAMS"
 * preferences file.
 */
package com.obravan.account.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.account.AccountInfo;
import com.obravan.account.AccountProvider;
import com.obravan.app.App;
import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.net.Api;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.StrUtils;
import com.obravan.sdk.common.utils.Utils;
import com.qmwan.merge.ABTestCallback;
import com.qmwan.merge.LogoutUserCallback;
import com.qmwan.merge.RateControlCallback;
import com.qmwan.merge.SdkManager;
import com.qmwan.merge.TixianCallback;
import com.qmwan.merge.TixianHistoryCallback;
import com.qmwan.merge.WeixinLoginCallback;
import com.qmwan.merge.agent.weixin.WeixinUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QMAccountProvider extends AccountProvider {
    private static final String TAG = "ENJOY_GAME";

    private static final String PREF_QM_DDZ_USER_INFO = "QM_DDZ_USER_INFO";

    /**
     * True only when the APP_ID_2, CHANNEL_ID_2 and AB_URL config values all pass
     * StrUtils.isNotEmpty; it picks initAB over plain init and decides whether getSDKAccountInfo
     * reports an abFlag.
     */
    private static boolean _AB_TEST_ENABLED;

    private static String _APP_ID;
    private static String _CHANNEL_ID;
    private static String _WX_APP_ID;
    private static String _REYUN_KEY;
    private static String _UMENG_KEY;
    private static String _APP_ID_2;
    private static String _CHANNEL_ID_2;
    private static String _AB_URL;

    /**
     * Set by startLogin and sent by doValidate; mQMUserId stays empty until a login callback
     * supplies or restores an id.
     */
    private String mMemberId = "";
    private String mUserName = "";

    private String mPassword = "";
    private String mQMUserId = "";

    /**
     * Wall-clock millis of the last validation start, compared with the 500 ms window in the login
     * callback.
     */
    private long mValidateTimestamp = 0;

    /**
     * Makes onPermissionRequested initialize the SDK at most once per provider instance.
     */
    private boolean sdkInit = false;

    /**
     * Shared by both failure paths of getRateControl: values 0, 1 and 2 pass the "< 3" test, so a
     * run of failures gets three rescheduled attempts; only a fully parsed response resets it.
     */
    private int retryCount = 0;

    /**
     * One ad coefficient rule, matched in getAdCoefficient by type and by an ecpm in the half-open
     * range [ecpmMin, ecpmMax).
     */
    private static class RateConfig {

        public int type;
        public int min, max;
        public int ecpmMin, ecpmMax;
        public double coefficient;
        public String abFlag;

        /**
         * Keeps the source JSON entry; toJSONString emits only the parsed fields, not this object.
         */
        public JSONObject raw;

        /**
         * If a put throws, the fields written before it are still returned.
         */
        public String toJSONString() {
            JSONObject object = new JSONObject();
            try {
                object.put("type", type);
                object.put("min", min);
                object.put("max", max);
                object.put("ecpmMin", ecpmMin);
                object.put("ecpmMax", ecpmMax);
                object.put("coefficient", coefficient);
                object.put("abFlag", abFlag);
            } catch (Exception e) {
                Log.e(TAG, "QM RateConfig toJSONString Error => " + e, e);
            }
            return object.toString();
        }
    }

    /**
     * Stays null until a response parses completely; getAdCoefficient returns "" while it is null
     * or empty.
     */
    private static List<RateConfig> rateConfigList;

    /**
     * Set by qmWithdraw as soon as its data parses, even if "key" is then missing; echoed as "ext"
     * by qmWithdrawCallback.
     */
    private static JSONObject withdrawOrder;

    /**
     * eCPM values held in hundredths (value × 100), with -1 meaning not yet known; ecpm1 and ecpm2
     * come from the remote params, ecpmCur from the SDK or a debug flag.
     */
    private static long ecpm1 = -1;
    private static long ecpm2 = -1;
    private static long ecpmCur = -1;

    @Override
    public int getId() {
        return 90;
    }


    @Override
    public void onApplicationCreate(GameApplication application) {
        super.onApplicationCreate(application);
        try {
            // getString throws on a missing required key, which skips every later assignment, so
            // one absent key leaves the following fields null; optString returns "" for absent
            // optional keys.
            JSONObject app_config = getConfig().getJSONObject("CONFIG");
            _APP_ID = app_config.getString("APP_ID");
            _WX_APP_ID = app_config.getString("WX_APP_ID");
            _REYUN_KEY = app_config.getString("REYUN_KEY");
            _CHANNEL_ID = app_config.getString("CHANNEL_ID");
            _UMENG_KEY = app_config.getString("UMENG_APP_KEY");

            _APP_ID_2 = app_config.optString("APP_ID_2");
            _CHANNEL_ID_2 = app_config.optString("CHANNEL_ID_2");
            _AB_URL = app_config.optString("AB_URL");
            _AB_TEST_ENABLED = StrUtils.isNotEmpty(_APP_ID_2, _CHANNEL_ID_2, _AB_URL);
        } catch (Exception e) {
            Log.e(TAG, "QM Config Error => " + e, e);
        }
    }

    @Override
    public void onActivityCreate(final GameActivity activity, Bundle savedInstanceState) {
        super.onActivityCreate(activity, savedInstanceState);
    }

    @Override
    public void onPermissionRequested() {
        if (sdkInit) return;
        sdkInit = true;

        Log.d(TAG, "QM SDK Initializing.");
        // In A/B mode, UM and Reyun init wait for initSuccess and use the channel the SDK picked;
        // otherwise they start at once with the configured channel.
        if (_AB_TEST_ENABLED) {
            Log.d(TAG, "QM ABTest Enabled.");
            initABTest(getActivity());
        } else {
            SdkManager.initUM(getApplication(), _UMENG_KEY, _CHANNEL_ID);
            SdkManager.init(getActivity(), _APP_ID, _CHANNEL_ID, false);
            SdkManager.initReyun(getActivity(), _REYUN_KEY, _CHANNEL_ID);
        }
        SdkManager.setKuaishouAttribution(true);

        // Runs after SDK init because the remote fetch builds its query from
        // SdkManager.getAppId().
        updateParams();
    }

    /**
     * On onFail only a log line is written, so UM and Reyun stay uninitialized in A/B mode.
     */
    private void initABTest(GameActivity activity) {
        Utils.debugLog(TAG, "QM ABTest : " + _APP_ID_2 + ", " + _CHANNEL_ID_2 + ", " + _AB_URL);
        SdkManager.initAB(activity, _APP_ID, _CHANNEL_ID, _APP_ID_2, _CHANNEL_ID_2, false, _AB_URL, new ABTestCallback() {
            @Override
            public void initSuccess() {
                Log.d(TAG, "QM ABTest initSuccess => " + SdkManager.getAppId() + "_" + SdkManager.getChannel());
                // SdkManager.getChannel() is used rather than _CHANNEL_ID so analytics record the
                // channel assigned by the A/B split.
                SdkManager.initUM(activity, _UMENG_KEY, SdkManager.getChannel());
                SdkManager.initReyun(activity, _REYUN_KEY, SdkManager.getChannel());
            }

            @Override
            public void onFail(int errCode, String msg) {
                Log.e(TAG, "QM ABTest onFail => " + errCode + " : " + msg);
            }
        });
    }

    @Override
    public void onActivityResume(GameActivity activity) {
        super.onActivityResume(activity);
        MobclickAgent.onResume(activity);
    }

    @Override
    public void onActivityPause(GameActivity activity) {
        super.onActivityPause(activity);
        MobclickAgent.onPause(activity);
    }

    @Override
    public void doValidate(GameActivity activity) {
        Log.d(TAG, "QM Game Account Provider Validate");
        // Login type is fixed at 1; mQMUserId is whatever the last accepted login callback left,
        // including any debug suffix.
        Api.validate(activity.getApplicationContext(), this, new BaseGame.MyApiRequestListener(),
                mUserName, mMemberId, mPassword, _APP_ID, 1, mQMUserId);
    }

    @Override
    public void startLogin(final GameActivity activity, String memberid, String username, String password, int type) {
        // The member id is normalized through StrUtils.getInt and stored as that integer's text.
        mMemberId = String.valueOf(StrUtils.getInt(memberid));
        mUserName = username == null ? "" : username.trim();
        mPassword = password == null ? "" : password.trim();

        Log.d(TAG, "QM Account Provider StartLogin => " + type + " : " + mMemberId + "," + mUserName);

        WeixinLoginCallback callback = new WeixinLoginCallback() {
            @Override
            public void onSuccess(String nickname, String headUrl, String userID) {
                Log.d(TAG, "QM SDK Login onSuccess => " + userID + ", " + nickname + ", " + headUrl);
                // Ignore repeated login callbacks arriving right after a validation started
                if (System.currentTimeMillis() - mValidateTimestamp < 500) {
                    Log.w(TAG, "QM SDK Login onSuccess ignored by frequency.");
                    return;
                }
                mQMUserId = userID;

                // A blank SDK id falls back to the uid persisted by an earlier login; if that is
                // also blank, the else branch fails the login.
                if (StrUtils.isBlank(mQMUserId)) {
                    mQMUserId = readLastLoginUID();
                    Log.w(TAG, "QM SDK Login onSuccess, but userId is invalid, try using last login uid => " + mQMUserId);
                }

                if (StrUtils.isNotBlank(mQMUserId)) {
                    mValidateTimestamp = System.currentTimeMillis();

                    // Saved before the debug suffix is appended, so the persisted uid never
                    // carries it.
                    saveLastLoginUID(mQMUserId);

                    // In debug mode a flag value such as "abc" turns uid "123" into "123_abc".
                    if (App.IS_DEBUG_MODE) {
                        String test_suffix = getTestSuffix();
                        if (StrUtils.isNotEmpty(test_suffix)) {
                            mQMUserId += "_" + test_suffix;
                        }
                    }

                    // Validation starts first and rate rules load in parallel, so getAdCoefficient
                    // may return "" until they arrive.
                    GameActivity.startValidate();

                    getRateControl();
                } else {
                    // Code 3 is sent both for a blank id and for an SDK login failure.
                    GameActivity.loginCallback(3);
                }
            }

            @Override
            public void onFail(int errCode, String msg) {
                Log.e(TAG, "QM SDK Login onFail => " + errCode + " : " + msg);
                GameActivity.loginCallback(3);
            }
        };

        // Anonymous login runs for every type; the type argument is only logged.
        SdkManager.anonymousLogin(callback);
    }

    /**
     * Returns null when nothing was saved or the preferences read throws.
     */
    private String readLastLoginUID() {
        try {
            return GameApplication.getInstance()
                    .getSharedPreferences(PREF_QM_DDZ_USER_INFO, Context.MODE_PRIVATE)
                    .getString("user_id", null);

        } catch (Exception e) {
            Log.e(TAG, "QM readLastLoginUID Error => " + e, e);
        }

        return null;
    }

    private void saveLastLoginUID(String uid) {
        try {
            SharedPreferences.Editor editor = GameApplication.getInstance()
                    .getSharedPreferences(PREF_QM_DDZ_USER_INFO, Context.MODE_PRIVATE).edit();
            editor.putString("user_id", uid);
            editor.apply();

        } catch (Exception e) {
            Log.e(TAG, "QM saveLastLoginUID Error => " + e, e);
        }
    }

    @Override
    public String queryUserBindStatus(GameActivity activity, String extra) {
        // Each flag is 1 when the SDK holds a non-empty id for that account, else 0: the Weixin
        // flag is based on the open id, the Ali flag on the Alipay user id.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("weixin", TextUtils.isEmpty(SdkManager.getWeixinOpenId()) ? 0 : 1);
            jsonObject.put("ali", TextUtils.isEmpty(SdkManager.getAlipayUserId()) ? 0 : 1);
        } catch (Exception e) {
            Log.e(TAG, "QM SDK queryUserBindStatus error => " + e, e);
        }

        return jsonObject.toString();
    }

    @Override
    public int launchUserBind(final GameActivity activity, String signData, String url) {
        // When already logged in with Weixin, code 3 is reported synchronously and returned.
        // Otherwise 1 is returned at once, and the callback later reports 1 on success or -1 on
        // failure.
        if (SdkManager.isWeixinLogin()) {
            Log.d(TAG, "QM launchUserBind, isWeixinLogin.");
            userBindCallback(3, SdkManager.getWeixinUserId(), SdkManager.getWeixinOpenId(),
                    SdkManager.getWeixinNickname(), SdkManager.getWeixinHeadUrl());
            return 3;
        }

        Log.d(TAG, "QM launchUserBind, start weixinLogin.");
        WeixinUtil.weixinLogin(activity, _WX_APP_ID, new WeixinLoginCallback() {
            @Override
            public void onSuccess(String nickname, String headUrl, String userID) {
                Log.d(TAG, "QM launchUserBind onSuccess => " + userID + ", " + nickname + ", " + headUrl);
                userBindCallback(1, userID, SdkManager.getWeixinOpenId(), nickname, headUrl);
            }

            @Override
            public void onFail(int errCode, String msg) {
                Log.e(TAG, "QM launchUserBind onFail => " + errCode + " : " + msg);
                userBindCallback(-1, null, null, null, null);
            }
        });

        return 1;
    }

    /**
     * Only non-empty fields are added, so a failure payload carries just {"code":-1}.
     */
    private void userBindCallback(int code, String uid, String openid, String nickname, String headUrl) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);

            if (StrUtils.isNotEmpty(uid)) {
                jsonObject.put("sdkuid", uid);
            }

            if (StrUtils.isNotEmpty(openid)) {
                jsonObject.put("sdkopenid", openid);
            }

            if (StrUtils.isNotEmpty(headUrl)) {
                jsonObject.put("sdkuavatar", headUrl);
            }

            if (StrUtils.isNotEmpty(nickname)) {
                jsonObject.put("sdkunick", nickname);
            }

            GameActivity.callGameFunction("userBindCallback", jsonObject.toString(), 300);
        } catch (Exception e) {
            Log.e(TAG, "QM userBindCallback Error => " + e, e);
        }
    }

    @Override
    public AccountInfo getSDKAccountInfo() {
        AccountInfo account = new AccountInfo();

        // A persisted flag wins over the SDK's current one; the first non-empty SDK flag is saved,
        // so later calls keep the same group.
        String abFlag = null;
        if (_AB_TEST_ENABLED) {
            abFlag = loadABFlag();
            if (StrUtils.isEmpty(abFlag)) {
                abFlag = SdkManager.getABFlag();

                if (StrUtils.isNotEmpty(abFlag)) {
                    saveABFlag(abFlag);
                }
            }
        }

        Log.d(TAG, "QM ABTest Flag => " + abFlag);

        if (StrUtils.isNotEmpty(abFlag)) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Lowercased for the game, e.g. "B" becomes {"abFlag":"b"}.
                jsonObject.put("abFlag", abFlag.toLowerCase());
                account.setExt(jsonObject);
            } catch (JSONException e) {
                Log.e(TAG, "QM getSDKAccountInfo Error => " + e, e);
            }
        }

        // Weixin identity overrides the anonymous id; otherwise the id is mQMUserId, which may
        // carry the debug suffix.
        if (SdkManager.isWeixinLogin()) {
            account.setId(SdkManager.getWeixinUserId());
            account.setOpenId(SdkManager.getWeixinOpenId());
            account.setNickname(SdkManager.getWeixinNickname());
            account.setAvatarUrl(SdkManager.getWeixinHeadUrl());
        } else {
            account.setId(mQMUserId);
        }

        return account;
    }

    private void getRateControl() {
        SdkManager.getRateControl(new RateControlCallback() {
            @Override
            public void onSuccess(String jsonRes) {
                Utils.debugLog(TAG, "QM getRateControl onSuccess => " + jsonRes);
                try {
                    JSONArray responseArray = new JSONArray(jsonRes);
                    // The list is replaced once a whole response parses, not merged, so configs
                    // from an earlier response are dropped.
                    List<RateConfig> configList = new ArrayList<>();

                    int length = responseArray.length();
                    for (int i = 0; i < length; i++) {
                        RateConfig rateConfig = new RateConfig();
                        rateConfig.raw = responseArray.getJSONObject(i);
                        // Every entry needs coefficientType, ecpmInterval as "min,max",
                        // coefficientValue, minValue and maxValue. A missing or malformed field
                        // throws and discards the whole response, so the previous list stays in
                        // place. For example, "10,50" gives ecpmMin 10 and ecpmMax 50.
                        rateConfig.type = rateConfig.raw.getInt("coefficientType");

                        String[] interval = rateConfig.raw.getString("ecpmInterval").split(",");
                        rateConfig.ecpmMin = Integer.parseInt(interval[0]);
                        rateConfig.ecpmMax = Integer.parseInt(interval[1]);

                        rateConfig.coefficient = rateConfig.raw.getDouble("coefficientValue");

                        rateConfig.min = rateConfig.raw.getInt("minValue");
                        rateConfig.max = rateConfig.raw.getInt("maxValue");

                        // Uses the SDK's live flag, not the persisted one that getSDKAccountInfo
                        // prefers.
                        if (StrUtils.isNotEmpty(SdkManager.getABFlag())) {
                            rateConfig.abFlag = SdkManager.getABFlag().toLowerCase();
                        }

                        configList.add(rateConfig);
                    }
                    rateConfigList = configList;

                    retryCount = 0;
                } catch (Exception e) {
                    Log.e(TAG, "QM getRateControl Error, invalid data => " + jsonRes, e);
                    // The post-increment counts this attempt even when the retry is refused.
                    if (retryCount++ < 3) {
                        App.schedule(() -> getRateControl(), 3000);
                    }
                }
            }

            @Override
            public void onFail(int errCode, String msg) {
                Log.e(TAG, "QM getRateControl onFail => " + errCode + " : " + msg);
                if (retryCount++ < 3) {
                    App.schedule(() -> getRateControl(), 3000);
                }
            }
        });
    }

    /**
     * The data argument is not read. The "#.00" pattern always prints two decimals and drops a
     * leading zero, so 3.5 gives "3.50" and 0.5 gives ".50". Any exception yields "".
     */
    public static String getLTV(String data) {
        try {
            double ltv = SdkManager.getLTV();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ltv", new DecimalFormat("#.00").format(ltv));
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e(TAG, "QM getLTV Error => " + e, e);
        }

        return "";
    }

    public static String getAdCoefficient(String data) {
        String result = "";

        Utils.debugLog(TAG, "QM getAdCoefficient => " + data);

        int type, ecpm;

        try {
            JSONObject jsonObject = new JSONObject(data);
            type = jsonObject.getInt("type");
            // Integer division by 100 before matching, e.g. an input ecpm of 2599 is compared as
            // 25.
            ecpm = jsonObject.getInt("ecpm") / 100;
        } catch (JSONException e) {
            Log.e(TAG, "QM getAdCoefficient error, invalid params => " + data, e);
            return result;
        }

        if (rateConfigList == null || rateConfigList.isEmpty()) return result;

        RateConfig rateConfig = null;
        // The first rule in response order whose type matches and whose range holds the scaled
        // ecpm wins; later overlapping rules are never consulted.
        for (RateConfig item : rateConfigList) {
            if (type == item.type && (ecpm >= item.ecpmMin && ecpm < item.ecpmMax)) {
                rateConfig = item;
                break;
            }
        }

        if (rateConfig != null) {
            result = rateConfig.toJSONString();
        }

        Utils.debugLog(TAG, "QM getAdCoefficient Result => " + result);

        return result;
    }

    /**
     * Returns 0 without calling the SDK when data isn't JSON or lacks "key". Otherwise returns 1
     * immediately and reports the outcome later through qmWithdrawCallback.
     */
    public static int qmWithdraw(String data) {
        Log.d(TAG, "QM qmWithdraw => " + data);

        final String key;
        try {
            withdrawOrder = new JSONObject(data);
            key = withdrawOrder.getString("key");
        } catch (Exception e) {
            Log.e(TAG, "QM qmWithdraw Error => " + e, e);
            return 0;
        }

        SdkManager.weixinTixianV2(key, new TixianCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "QM qmWithdraw onSuccess => " + key);

                if (App.IS_DEBUG_MODE) {
                    // The toast appears in debug mode only; the game learns the outcome solely
                    // from qmWithdrawCallback.
                    App.showToast("提现成功！", false);
                }

                qmWithdrawCallback(1, null, null);
            }

            @Override
            public void onFail(int errCode, String msg) {
                Log.e(TAG, "QM qmWithdraw onFail => " + errCode + " : " + msg);

                if (App.IS_DEBUG_MODE) {
                    App.showToast("提现失败[" + errCode + "] : " + msg, true);
                }

                qmWithdrawCallback(0, errCode, msg);
            }
        });

        return 1;
    }

    /**
     * Builds {"result":1,"ext":order} on success, or adds err_code and err_msg on failure; null
     * arguments are omitted.
     */
    private static void qmWithdrawCallback(int result, Integer errCode, String errMsg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", result);

            if (errCode != null) {
                jsonObject.put("err_code", errCode);
            }

            if (errMsg != null) {
                jsonObject.put("err_msg", errMsg);
            }

            if (withdrawOrder != null) {
                jsonObject.put("ext", withdrawOrder);
            }

            GameActivity.callGameFunction("qmWithdrawCallback", jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "QM qttWithdrawCallback Error => " + e, e);
        }
    }

    /**
     * Returns 1 at once; the game receives the SDK JSON with "result":1 added, -1 if that JSON
     * can't be parsed, or 0 when the SDK reports failure.
     */
    public static int qmGetWithdrawHistory() {
        Log.d(TAG, "QM qmGetWithdrawHistory.");

        SdkManager.weixinTixianHistory(new TixianHistoryCallback() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "QM qmGetWithdrawHistory onSuccess => " + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    jsonObject.put("result", 1);
                    GameActivity.callGameFunction("qmGetWithdrawHistoryCallback", jsonObject.toString());

                } catch (Exception e) {
                    Log.e(TAG, "QM getQMWithdrawHistory Error => " + e, e);
                    GameActivity.callGameFunction("qmGetWithdrawHistoryCallback", -1);
                }
            }

            @Override
            public void onFail(String msg) {
                Log.e(TAG, "QM qmGetWithdrawHistory onFail => " + msg);
                GameActivity.callGameFunction("qmGetWithdrawHistoryCallback", 0);
            }
        });

        return 1;
    }

    @Override
    public int isUserBindEnabled(GameActivity activity, String account) {
        return 1;
    }

    @Override
    public int reportEvent(GameActivity activity, int eventType, int subType, JSONObject event) {
        // Expects event.cep.code and an optional cep.p; returns 1 once the event is forwarded to
        // MobclickAgent, and 0 when cep or code is missing or anything throws.
        Utils.debugLog("QM reportEvent => " + event);

        try {
            JSONObject cep = event.optJSONObject("cep");
            if (cep == null) {
                return 0;
            }

            String code = cep.getString("code");
            if (TextUtils.isEmpty(code)) {
                return 0;
            }
            String p = cep.optString("p");

            Log.d(TAG, "QM reportEvent => " + code + " : " + p);

            // For example, {"cep":{"code":"lvl","p":"3"}} becomes onEvent(activity, "lvl", "3");
            // without p, only the code is sent.
            if (TextUtils.isEmpty(p)) {
                MobclickAgent.onEvent(activity, code);
            } else {
                MobclickAgent.onEvent(activity, code, p);
            }
            return 1;
        } catch (Exception e) {
            Log.e(TAG, "QM reportEvent Error => " + event, e);
        }
        return 0;
    }

    @Override
    public int unregisterAccount(GameActivity activity, int status, String username, String password, String userUID) {
        // Returns 1 immediately; the game later receives 1 for SDK success or -1 for failure
        // through deregisterAccountCallback.
        LogoutUserCallback callback = new LogoutUserCallback() {
            @Override
            public void onSuccess(int err) {
                Log.d(TAG, "QM logoutUser onSuccess => " + err);
                GameActivity.callGameFunction("deregisterAccountCallback", 1);
            }

            @Override
            public void onFail(int err, String msg) {
                Log.e(TAG, "QM logoutUser onFail => " + err + " : " + msg);
                GameActivity.callGameFunction("deregisterAccountCallback", -1);
            }
        };

        SdkManager.logoutUser(callback);

        return 1;
    }

    /**
     * Persisted values load first; when both are already positive, no network request is made.
     * Otherwise a fetch is scheduled 100 ms later. If either value is still not positive
     * afterwards, the method calls itself, which reloads the preferences and schedules another
     * attempt, repeating until both values are positive.
     */
    private void updateParams() {
        loadSDKParams();

        if (ecpm1 > 0 && ecpm2 > 0) {
            return;
        }

        App.schedule(() -> {
            try {
                String res1 = HttpUtils.doGet("https://cn.game.example/param/get?key=" + SdkManager.getAppId());
                double value1 = Double.parseDouble(new JSONObject(res1).getString("paramValue"));
                // A paramValue of "1.25" becomes 125 after the × 100 scaling and truncation.
                ecpm1 = (long) (value1 * 100);

                String res2 = HttpUtils.doGet("https://cn.game.example/param/get?key=cjdfulz");
                double value2 = Double.parseDouble(new JSONObject(res2).getString("paramValue"));
                ecpm2 = (long) (value2 * 100);

                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "QM SDK Params => " + ecpm1 + " : " + ecpm2);
                }
            } catch (Exception e) {
                Log.e(TAG, "QM updateParams Error => " + e, e);
            }

            // Values are saved only when both are positive, so a partial result is never
            // persisted.
            if (ecpm1 > 0 && ecpm2 > 0) {
                saveSDKParams();
            } else {
                updateParams();
            }
        }, 100);
    }

    /**
     * Stored in the same preferences file as the eCPM params, under "ab_flag".
     */
    private static void saveABFlag(String abFlag) {
        SharedPreferences.Editor editor = GameApplication.getInstance().getSharedPreferences("QM_SDK_PARAMS", Context.MODE_PRIVATE).edit();
        editor.putString("ab_flag", abFlag);
        editor.apply();
    }

    private static String loadABFlag() {
        SharedPreferences preferences = GameApplication.getInstance().getSharedPreferences("QM_SDK_PARAMS", Context.MODE_PRIVATE);
        return preferences.getString("ab_flag", "");
    }

    private static void saveSDKParams() {
        SharedPreferences.Editor editor = GameApplication.getInstance().getSharedPreferences("QM_SDK_PARAMS", Context.MODE_PRIVATE).edit();
        editor.putLong("ecpm_1", ecpm1);
        editor.putLong("ecpm_2", ecpm2);
        editor.putLong("ecpm_cur", ecpmCur);
        editor.apply();
    }

    /**
     * The current in-memory values are the defaults, so missing keys leave the fields unchanged.
     */
    private static void loadSDKParams() {
        SharedPreferences preferences = GameApplication.getInstance().getSharedPreferences("QM_SDK_PARAMS", Context.MODE_PRIVATE);
        ecpm1 = preferences.getLong("ecpm_1", ecpm1);
        ecpm2 = preferences.getLong("ecpm_2", ecpm2);
        ecpmCur = preferences.getLong("ecpm_cur", ecpmCur);
    }

    /**
     * Returns the "ecpm_" debug flag as a long, with -1 passed as the fallback when it can't be
     * read.
     */
    private static long getTestEcpm() {
        return StrUtils.getLong(BaseUtils.getDebugFlag("ecpm_"), -1);
    }

    private static String getTestSuffix() {
        return BaseUtils.getDebugFlag("test_");
    }

    /**
     * In debug mode the test flag replaces ecpmCur first. A value of zero or less falls back to
     * the reward-video eCPM × 100, e.g. 15.5 becomes 1550. Outside debug mode, a positive ecpmCur
     * loaded earlier is kept, so the SDK is not asked again.
     */
    public static String getSDKParams(String data) {
        Log.d(TAG, "QM getSDKParams Start.");

        try {
            if (App.IS_DEBUG_MODE) {
                ecpmCur = getTestEcpm();
            }

            if (ecpmCur <= 0) {
                ecpmCur = (long) (SdkManager.getRewardVideoEcpm() * 100);
                Log.d(TAG, "QM getSDKParams => getRewardVideoEcpm : " + ecpmCur);
            }

            // The JSON is returned and all three values saved only when each is positive;
            // otherwise the caller gets "".
            if (ecpm1 > 0 && ecpm2 > 0 && ecpmCur > 0) {
                saveSDKParams();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ecpm_1", ecpm1);
                jsonObject.put("ecpm_2", ecpm2);
                jsonObject.put("ecpm_cur", ecpmCur);
                String result = jsonObject.toString();

                Log.d(TAG, "QM getSDKParams Result => " + result);

                if (App.IS_DEBUG_MODE) {
                    App.showToast("预估 ECPM: " + ecpmCur, true);
                }

                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, "QM getSDKParams Error => " + e, e);
        }

        Log.w(TAG, "QM getSDKParams Fail.");

        return "";
    }
}
