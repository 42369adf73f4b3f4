/*
 * Exercises the account provider through the game's application: login, rate-control lookup,
 * WeChat binding, the AB start mode, LTV and withdrawals, event reporting, lifecycle hooks and SDK
 * params. Most answers reach the game as script calls logged under GAME_SCRIPT, so tests either
 * check a direct return code or wait for the named callback and parse its JSON. The base class
 * resets the provider's static ecpm and rate-control fields and the SDK values before each test,
 * which is what lets several tests rely on empty or zero starting values.
 */
package com.obravan.account.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.obravan.GameTestBase;
import com.obravan.account.AccountProvider;
import com.obravan.account.GameUserProfile;
import com.obravan.app.GameApplication;
import com.obravan.sdk.common.utils.Utils;
import com.qmwan.merge.SdkManager;

import org.json.JSONObject;
import org.junit.Test;

public class QMAccountProviderTest extends GameTestBase {

    /**
     * The application singleton exists before startGame, so this also works in tests that change
     * the provider's config before starting.
     */
    private AccountProvider provider() {
        return GameApplication.getInstance().getAccountProvider();
    }

    /**
     * Writes ANDROID_ID, which the login test expects to become the saved uid; it needs a started
     * activity for its content resolver.
     */
    private void setDeviceId(String id) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private String savedUid() {
        // The uid that a login saved in QM_DDZ_USER_INFO, or null when none is saved.
        return activity.getSharedPreferences("QM_DDZ_USER_INFO", Context.MODE_PRIVATE).getString("user_id", null);
    }

    @Test
    public void loginValidatesWithTheGameServerAndLoadsRateControl() {
        startGame();
        setDeviceId("device-1");
        // The rate-control rules are set on the SDK before login and are expected to load only
        // afterwards, hence the wait further down.
        SdkManager.setRateControl("[{\"coefficientType\":1,\"ecpmInterval\":\"10,20\",\"coefficientValue\":1.5,\"minValue\":1,\"maxValue\":9}]");

        provider().startLogin(activity, "12", " tom ", "pw", 1);

        // Callback 1 means success: the device id becomes the saved uid and the account id, and
        // the profile tag "new" is kept both in memory and in local storage.
        assertEquals("loginCallback(1)", awaitGameCall("loginCallback"));
        assertEquals("device-1", savedUid());
        assertEquals("new", GameUserProfile.getCurrentProfile().getTag());
        assertEquals("new", Utils.loadUserTag(activity));
        assertEquals("device-1", provider().getSDKAccountInfo().getId());

        // Waits until the rules have loaded, meaning until a lookup first gives a non-empty
        // answer.
        await(() -> !QMAccountProvider.getAdCoefficient("{\"type\":1,\"ecpm\":1250}").isEmpty());
        // For ecpm 1250 the only rule, type 1 with interval "10,20", matches, and its bounds and
        // coefficient come back as one JSON object.
        assertEquals("{\"type\":1,\"min\":1,\"max\":9,\"ecpmMin\":10,\"ecpmMax\":20,\"coefficient\":1.5}",
                QMAccountProvider.getAdCoefficient("{\"type\":1,\"ecpm\":1250}"));
        // The interval's max is excluded, the type must match, and unreadable data gives "".
        assertEquals("", QMAccountProvider.getAdCoefficient("{\"type\":1,\"ecpm\":2000}"));
        assertEquals("", QMAccountProvider.getAdCoefficient("{\"type\":2,\"ecpm\":1250}"));
        assertEquals("", QMAccountProvider.getAdCoefficient("{\"ecpm\":1250}"));
    }

    @Test
    public void loginFallsBackToTheSavedUidAndFailsWithCode3() {
        startGame();
        // No device id: the SDK hands back a blank uid and none is saved yet.
        provider().startLogin(activity, "0", null, null, 1);
        // With neither a device id nor a saved uid the login reports 3.
        assertEquals("loginCallback(3)", awaitGameCall("loginCallback"));

        // commit writes synchronously, so the saved uid is already there when the next login
        // starts.
        activity.getSharedPreferences("QM_DDZ_USER_INFO", Context.MODE_PRIVATE).edit().putString("user_id", "saved-uid").commit();
        provider().startLogin(activity, "0", null, null, 1);
        // Callbacks pile up in the log, so the second login is found by count 2 and read at index
        // 1.
        await(() -> gameCalls("loginCallback").size() == 2);
        assertEquals("loginCallback(1)", gameCalls("loginCallback").get(1));
        assertEquals("saved-uid", provider().getSDKAccountInfo().getId());

        // Offline, the SDK's login fails.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        provider().startLogin(activity, "0", null, null, 1);
        await(() -> gameCalls("loginCallback").size() == 3);
        assertEquals("loginCallback(3)", gameCalls("loginCallback").get(2));
    }

    @Test
    public void rateControlIsEmptyUntilLoaded() {
        // Without startGame nothing loads the rules and the base class cleared rateConfigList, so
        // any lookup gives "".
        assertEquals("", QMAccountProvider.getAdCoefficient("{\"type\":1,\"ecpm\":1250}"));
    }

    @Test
    public void weChatBindMakesTheAccountAWeChatOne() throws Exception {
        startGame();
        // Before binding both bind flags are 0 and binding is reported as enabled.
        assertEquals("{\"weixin\":0,\"ali\":0}", provider().queryUserBindStatus(activity, null));
        assertEquals(1, provider().isUserBindEnabled(activity, null));

        // launchUserBind returns 1 when it starts a bind; the callback then carries code 1 and the
        // SDK's WeChat user id, open id and nickname.
        assertEquals(1, provider().launchUserBind(activity, null, null));
        JSONObject bind = jsonArg(awaitGameCall("userBindCallback"));
        assertEquals(1, bind.getInt("code"));
        assertEquals(SdkManager.getWeixinUserId(), bind.getString("sdkuid"));
        assertEquals(SdkManager.getWeixinOpenId(), bind.getString("sdkopenid"));
        assertEquals(SdkManager.getWeixinNickname(), bind.getString("sdkunick"));
        assertEquals("{\"weixin\":1,\"ali\":0}", provider().queryUserBindStatus(activity, null));
        // After the bind the account info switches to the WeChat user id and open id.
        assertEquals(SdkManager.getWeixinUserId(), provider().getSDKAccountInfo().getId());
        assertEquals(SdkManager.getWeixinOpenId(), provider().getSDKAccountInfo().getOpenId());

        // Already bound: 3 at once.
        assertEquals(3, provider().launchUserBind(activity, null, null));
        // The second callback sits at index 1 and carries the same 3 that the call returned.
        await(() -> gameCalls("userBindCallback").size() == 2);
        assertEquals(3, jsonArg(gameCalls("userBindCallback").get(1)).getInt("code"));
    }

    @Test
    public void abModeStartsTheSdkThroughInitAbAndKeepsTheFlag() throws Exception {
        // The extra CONFIG keys must be in place before onApplicationCreate runs again, because
        // that run is what picks the AB start.
        JSONObject config = provider().getConfig().getJSONObject("CONFIG");
        config.put("APP_ID_2", "qm_app_1002").put("CHANNEL_ID_2", "partner").put("AB_URL", "https://ab.example/ab");
        provider().onApplicationCreate(GameApplication.getInstance());
        startGame();

        // The AB init finishes asynchronously, so the test waits for its success log line before
        // reading the flag.
        await(() -> logged("ENJOY_GAME", "QM ABTest initSuccess"));
        String flag = SdkManager.getABFlag();
        // Flag "A" selects the first app id and any other flag selects the second.
        assertEquals("A".equals(flag) ? "qm_app_1001" : "qm_app_1002", SdkManager.getAppId());
        // The flag appears lower-cased in the account's ext and unchanged under ab_flag in
        // QM_SDK_PARAMS.
        assertEquals(flag.toLowerCase(), provider().getSDKAccountInfo().getExt().getString("abFlag"));
        assertEquals(flag, activity.getSharedPreferences("QM_SDK_PARAMS", Context.MODE_PRIVATE).getString("ab_flag", null));
        // In this mode the analytics init is logged with its key and the channel, while the plain
        // init line never appears.
        assertTrue(logged("QM_SDK_STUB", "initUM => umeng_key_1001 : " + SdkManager.getChannel()));
        assertFalse(logged("QM_SDK_STUB", "init => "));
    }

    @Test
    public void plainModeAccountInfoHasNoFlag() {
        startGame();
        // Without the AB keys the account info carries no ext at all.
        assertNull(provider().getSDKAccountInfo().getExt());
    }

    @Test
    public void ltvWithdrawAndHistory() throws Exception {
        startGame();
        SdkManager.setLTV(3.456);
        // LTV comes back as a string with two decimals: 3.456 becomes "3.46".
        assertEquals("{\"ltv\":\"3.46\"}", QMAccountProvider.getLTV(null));

        // A request without a key is refused with 0; one with a key returns 1 and is answered
        // later by callback.
        assertEquals(0, QMAccountProvider.qmWithdraw("{\"amount\":1}"));
        assertEquals(1, QMAccountProvider.qmWithdraw("{\"key\":\"order-1\"}"));
        JSONObject result = jsonArg(awaitGameCall("qmWithdrawCallback"));
        // While the payout is unpaid the callback has result 0 and err_msg "not paid", and echoes
        // the request in ext.
        assertEquals(0, result.getInt("result"));
        assertEquals("not paid", result.getString("err_msg"));
        assertEquals("order-1", result.getJSONObject("ext").getString("key"));

        // Once the payout is marked paid, the next request's callback has result 1.
        SdkManager.setPayoutPaid(true);
        QMAccountProvider.qmWithdraw("{\"key\":\"order-2\"}");
        await(() -> gameCalls("qmWithdrawCallback").size() == 2);
        assertEquals(1, jsonArg(gameCalls("qmWithdrawCallback").get(1)).getInt("result"));

        assertEquals(1, QMAccountProvider.qmGetWithdrawHistory());
        JSONObject history = jsonArg(awaitGameCall("qmGetWithdrawHistoryCallback"));
        assertEquals(1, history.getInt("result"));
        // The history returned afterwards includes the paid order.
        assertTrue(history.getJSONArray("list").toString().contains("order-2"));
    }

    @Test
    public void reportEventHandsOnlyEventsWithACodeToUmeng() throws Exception {
        startGame();
        // Only a cep object with a code is passed on, logged as the code and its p value; a
        // missing cep, a missing code or null data returns 0.
        assertEquals(1, provider().reportEvent(activity, 1, 0, new JSONObject("{\"cep\":{\"code\":\"level_up\",\"p\":\"5\"}}")));
        assertTrue(logged("UMENG_STUB", "onEvent => level_up : 5"));
        assertEquals(0, provider().reportEvent(activity, 1, 0, new JSONObject("{\"other\":1}")));
        assertEquals(0, provider().reportEvent(activity, 1, 0, new JSONObject("{\"cep\":{\"p\":\"5\"}}")));
        assertEquals(0, provider().reportEvent(activity, 1, 0, null));
    }

    @Test
    public void unregisterResumeAndPause() {
        startGame();
        // startGame resumes the activity and the controller's pause pauses it, each logged with
        // the activity's simple name.
        assertTrue(logged("UMENG_STUB", "onResume => GameActivity"));
        controller.pause();
        assertTrue(logged("UMENG_STUB", "onPause => GameActivity"));
        // Unregistering returns 1 and then calls the game back with 1.
        assertEquals(1, provider().unregisterAccount(activity, 0, null, null, null));
        assertEquals("deregisterAccountCallback(1)", awaitGameCall("deregisterAccountCallback"));
    }

    @Test
    public void sdkParamsNeedAllThreeEcpmValues() throws Exception {
        startGame();
        // Waits until startup has saved ecpm_2 from the param server.
        await(() -> activity.getSharedPreferences("QM_SDK_PARAMS", Context.MODE_PRIVATE).getLong("ecpm_2", -1) > 0);
        // The base class set the SDK ecpm to 0, and while one of the three values is missing the
        // params are "".
        assertEquals("", QMAccountProvider.getSDKParams(null));

        SdkManager.setEcpm(8.5);
        // ecpm_cur is 8.5 times 100 = 850, while ecpm_1 and ecpm_2 match the 850 and 1234 that
        // startup saved.
        assertEquals("{\"ecpm_1\":850,\"ecpm_2\":1234,\"ecpm_cur\":850}", QMAccountProvider.getSDKParams(null));
    }

    @Test
    public void debugEcpmFlagOverridesTheSdkEstimate() {
        startGame();
        await(() -> activity.getSharedPreferences("QM_SDK_PARAMS", Context.MODE_PRIVATE).getLong("ecpm_2", -1) > 0);
        // Debug flags are separate lines: the ecpm_900 line makes ecpm_cur 900 in place of the
        // SDK's 850, and the test_x line changes nothing here.
        Utils.saveLocalConfig("debug_flags", "test_x\necpm_900\n");
        SdkManager.setEcpm(8.5);
        assertEquals("{\"ecpm_1\":850,\"ecpm_2\":1234,\"ecpm_cur\":900}", QMAccountProvider.getSDKParams(null));
    }
}
