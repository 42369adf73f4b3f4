/*
 * Tests the ad provider behind ADManager: initialisation from an ADConfig with optional per-type
 * sub-configs, ad ids and sizes, showing and closing each ad type, and status and update checks.
 * Shown ads report back through onAdEvent script calls, which adEvents flattens in order so that a
 * whole sequence can be compared as one string. Tests that go offline clear the active network to
 * get status 2 and refused shows, and tests that need a given ecpm set it on the SDK before
 * starting.
 */
package com.obravan.plugins.ad.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obravan.GameTestBase;
import com.obravan.account.GameUserProfile;
import com.obravan.app.GameApplication;
import com.obravan.plugins.ad.ADConfig;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.sdk.common.utils.Utils;
import com.qmwan.merge.SdkManager;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class QMAdProviderTest extends GameTestBase {

    /**
     * Types 1, 3, 4, 5 and 7 pair with the splash, interstitial, banner, native and reward ids
     * that these tests read back.
     */
    private static final String ALL_TYPES = "{\"adTypes\":[1,3,4,5,7]}";

    private ADProvider provider() {
        return ADManager.getInstance().getProvider();
    }

    /**
     * initAd returns 1 on success and needs the started activity.
     */
    private void startAndInit(String adConfig) throws Exception {
        startGame();
        assertEquals(1, provider().initAd(activity, ADConfig.parse(new JSONObject(adConfig))));
    }

    private static JSONObject option(int adPosTag) throws Exception {
        return new JSONObject().put("adPosTag", adPosTag);
    }

    /** The ad events the game has been handed, as "adType/eventType/adId/params". */
    private static String adEvents() throws Exception {
        StringBuilder events = new StringBuilder();
        for (String call : gameCalls("onAdEvent")) {
            JSONObject event = jsonArg(call);
            events.append(event.getInt("adType")).append('/').append(event.getInt("eventType")).append('/')
                    .append(event.getString("adId")).append('/').append(event.getJSONObject("params")).append(' ');
            // Every event's providerId is expected to be 28.
            assertEquals(28, event.getInt("providerId"));
        }
        // Each event is followed by a space, and trim drops the last one.
        return events.toString().trim();
    }

    /**
     * The newest child of the content view, where the full-screen ads in these tests are expected
     * to land.
     */
    private View lastScreenView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static long splashRequests() {
        // Counts showSplash lines in the SDK log; startup itself makes one.
        return logCount("QM_SDK_STUB", "showSplash");
    }

    private void goOffline() {
        // With no active network the provider reports status 2 and refuses to show.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void initSwitchesSubConfigsThatApplyAndSavesTheSplashId() throws Exception {
        // Tag-restricted sub-configs are matched against this profile's tag "new".
        GameUserProfile.setCurrentProfile(new GameUserProfile(10001, "new"));
        startAndInit("{\"adTypes\":[1,3,4,5,7],\"ext\":{\"s\":{\"adId\":\"splash_2\"},"
                + "\"b\":{\"adId\":\"banner_new\",\"width\":600,\"height\":90,\"tags\":[\"new\"]},"
                + "\"i\":{\"adId\":\"inter_vip\",\"tags\":[\"vip\"]},\"r\":{\"adId\":\"reward_x\",\"adTypes\":[3]},"
                + "\"n\":{\"width\":300}}}");

        // Only s and b, whose tags include "new", apply; i needs "vip" and r is not applied
        // either, so their ids stay as in CONFIG.
        assertEquals("splash_2", provider().getAdId(1));
        assertEquals("inter_1001", provider().getAdId(3));
        assertEquals("banner_new", provider().getAdId(4));
        assertEquals("native_1001", provider().getAdId(5));
        assertEquals("reward_1001", provider().getAdId(7));
        // b's width and height give the banner size, and n's width alone gives a native size of
        // 300,225.
        assertEquals("600,90", provider().getBannerAdSize(activity, null));
        assertEquals("300,225", provider().getNativeAdSize(activity, null));

        SharedPreferences saved = activity.getSharedPreferences("qm_ad_config_1", Context.MODE_PRIVATE);
        // The splash id and an enabled flag are saved so that the next start can use them.
        assertEquals("splash_2", saved.getString("splash_id", null));
        assertTrue(saved.getBoolean("splash_enabled", false));

        // A new start keeps the saved splash id and reads the others from CONFIG again.
        provider().onApplicationCreate(GameApplication.getInstance());
        // onApplicationCreate reads CONFIG again: the banner falls back to banner_1001, while the
        // splash keeps the saved splash_2.
        assertEquals("splash_2", provider().getAdId(1));
        assertEquals("banner_1001", provider().getAdId(4));
    }

    @Test
    public void memberTagRuleNeedsAMember() throws Exception {
        // With no current profile the "new" tag cannot match, so the banner keeps its CONFIG id.
        GameUserProfile.setCurrentProfile(null);
        startAndInit("{\"adTypes\":[4],\"ext\":{\"b\":{\"adId\":\"banner_new\",\"tags\":[\"new\"]}}}");
        assertEquals("banner_1001", provider().getAdId(4));
        // Types not turned on get no part.
        assertEquals(-1, provider().loadAd(activity, 3));
        // Native was not turned on, so it has no size.
        assertNull(provider().getNativeAdSize(activity, null));

        // Splash was not turned on, so the next start asks for none.
        assertEquals(1, splashRequests());
        // The single splash request is the startup one; with splash off, the restarted create
        // hooks ask for none.
        provider().onApplicationCreate(GameApplication.getInstance());
        provider().onActivityCreate(activity, null);
        assertEquals(1, splashRequests());
    }

    @Test
    public void everyCallFailsBeforeTheProviderIsInitialised() throws Exception {
        startGame();
        // isInit is static, so it has to be cleared before a new instance can be seen
        // uninitialised.
        QMAdProvider.isInit = false;
        QMAdProvider provider = new QMAdProvider();
        provider.setConfig(new JSONObject());
        provider.onApplicationCreate(GameApplication.getInstance());

        // A new instance with an empty config asks for no splash on activity create; after that
        // initAd and onUpdate return 0 and the other calls -1 or null.
        provider.onActivityCreate(activity, null);
        assertEquals(1, splashRequests());
        assertEquals(0, provider.initAd(activity, ADConfig.parse(new JSONObject(ALL_TYPES))));
        assertEquals(-1, provider.loadAd(activity, 3));
        assertEquals(-1, provider.showInterstitialAd(activity, null));
        assertEquals(-1, provider.showRewardAd(activity, null));
        assertEquals(-1, provider.showBannerAd(activity, null, 0, 0, 0, 0, 100, 50, 0));
        assertEquals(-1, provider.closeNativeAd(activity, null, 0));
        assertEquals(-1, provider.getAdStatus(activity, 7));
        assertEquals(-1, provider.isAdVisible(activity, 4, 0));
        assertEquals(0, provider.onUpdate(activity));
        assertNull(provider.getBannerAdSize(activity, null));
    }

    @Test
    public void interstitialShowClickAndClose() throws Exception {
        SdkManager.setEcpm(1.234);
        startAndInit(ALL_TYPES);
        // Online the interstitial reports status 3 and showing it returns 1.
        assertEquals(3, provider().getAdStatus(activity, 3));
        assertEquals(1, provider().showInterstitialAd(activity, option(5)));
        await(() -> !gameCalls("onAdEvent").isEmpty());
        // The click brings the other two events; the first event's ecpm is 1.234 times 100, giving
        // 123, and the other two carry only the position tag.
        lastScreenView().performClick();
        await(() -> gameCalls("onAdEvent").size() == 3);
        assertEquals("3/3/inter_1001/{\"adPosTag\":5,\"ecpm\":123} 3/4/inter_1001/{\"adPosTag\":5} "
                + "3/5/inter_1001/{\"adPosTag\":5}", adEvents());

        goOffline();
        // Offline the status drops to 2 and showing returns 0.
        assertEquals(2, provider().getAdStatus(activity, 3));
        assertEquals(0, provider().showInterstitialAd(activity, option(5)));
    }

    private RelativeLayout.LayoutParams showBanner(int align) throws Exception {
        // Shows a 600 by 100 banner at point 540,300 with the given alignment; await(() -> true)
        // lets the posted layout run once.
        assertEquals(1, provider().showBannerAd(activity, option(2), 0, align, 540, 300, 600, 100, 0));
        await(() -> true);
        // The ad layout is the first child of the activity's frame layout, and the banner is its
        // first child.
        ViewGroup adLayout = (ViewGroup) activity.getFrameLayout().getChildAt(0);
        return (RelativeLayout.LayoutParams) adLayout.getChildAt(0).getLayoutParams();
    }

    @Test
    public void bannerShowsAtItsAlignedPointAndCloses() throws Exception {
        startAndInit(ALL_TYPES);
        assertEquals("640,100", provider().getBannerAdSize(activity, null));
        RelativeLayout.LayoutParams params = showBanner(1);
        // Alignment 1 centres the banner on the point: 540 - 600/2 = 240 and 300 - 100/2 = 250.
        assertEquals(240, params.leftMargin);
        assertEquals(250, params.bottomMargin);
        assertEquals(600, params.width);
        assertEquals(1, provider().isAdVisible(activity, 4, 0));
        ViewGroup adView = (ViewGroup) activity.getFrameLayout().getChildAt(0);
        // After the show there is exactly one view inside the banner container.
        assertEquals(1, ((ViewGroup) adView.getChildAt(0)).getChildCount());

        params = showBanner(4);
        // Alignment 4 puts the point at the banner's right and top edges: 540 - 600 = -60 and 300
        // - 100 = 200.
        assertEquals(-60, params.leftMargin);
        assertEquals(200, params.bottomMargin);
        params = showBanner(7);
        // Alignment 7 puts the point at the banner's left and bottom edges, so the margins equal
        // the point.
        assertEquals(540, params.leftMargin);
        assertEquals(300, params.bottomMargin);

        // Closing returns 1 while a banner is shown and 0 once none is.
        assertEquals(1, provider().closeBannerAd(activity, null, 0));
        await(() -> true);
        assertEquals(0, provider().isAdVisible(activity, 4, 0));
        assertEquals(0, provider().closeBannerAd(activity, null, 0));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void nativeShowsInPixelsAndCloses() throws Exception {
        startAndInit(ALL_TYPES);
        // The default native size is in pixels, and xhdpi has a density of 2.
        assertEquals("528,450", provider().getNativeAdSize(activity, null));
        assertEquals(1, provider().showNativeAd(activity, option(3), 0, 0, 0, 0, 0, 0, 0));
        await(() -> !gameCalls("onAdEvent").isEmpty());
        assertEquals(1, provider().isAdVisible(activity, 5, 0));
        View ad = lastScreenView();
        // The click and the close bring two events in total, and the closed view is detached from
        // its parent.
        ad.performClick();
        assertEquals(1, provider().closeNativeAd(activity, null, 0));
        await(() -> gameCalls("onAdEvent").size() == 2);
        assertEquals(0, provider().isAdVisible(activity, 5, 0));
        assertNull(ad.getParent());
        assertEquals("5/3/native_1001/{\"adPosTag\":3} 5/4/native_1001/{\"adPosTag\":3}", adEvents());
    }

    @Test
    public void rewardShowsRewardsAndCloses() throws Exception {
        SdkManager.setEcpm(2.5);
        startAndInit(ALL_TYPES);
        assertEquals(1, provider().showRewardAd(activity, option(7)));
        await(() -> gameCalls("onAdEvent").size() == 3);
        // Events 3 and 6 carry the ecpm 2.5 times 100 = 250, and event 5 carries only the position
        // tag.
        assertEquals("7/3/reward_1001/{\"adPosTag\":7,\"ecpm\":250} 7/6/reward_1001/{\"adPosTag\":7,\"ecpm\":250} "
                + "7/5/reward_1001/{\"adPosTag\":7}", adEvents());

        // adecpm_300 replaces the ecpm in event 6; adEvents returns all six events, hence the
        // endsWith check.
        Utils.saveLocalConfig("debug_flags", "adecpm_300");
        provider().showRewardAd(activity, option(7));
        await(() -> gameCalls("onAdEvent").size() == 6);
        assertTrue(adEvents().endsWith("7/6/reward_1001/{\"adPosTag\":7,\"ecpm\":300} 7/5/reward_1001/{\"adPosTag\":7}"));
    }

    @Test
    public void rewardNotReadyAndVideoError() throws Exception {
        startAndInit(ALL_TYPES);
        activity.finish();
        // With the activity finished, showing still returns 1, but the ad fails and the failure is
        // logged with error 3 / 66602.
        assertEquals(1, provider().showRewardAd(activity, option(7)));
        await(() -> logged("ENJOY_AD", "AD Error => type 7, provider 28, reward_1001 : 3 / 66602"));

        goOffline();
        assertEquals(2, provider().getAdStatus(activity, 7));
        // Offline, showing returns 0 and a toast asks the player to wait, and no event reaches the
        // game.
        assertEquals(0, provider().showRewardAd(activity, option(7)));
        await(() -> "视频正在准备中，请稍候几秒再试哦.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(gameCalls("onAdEvent").isEmpty());
    }

    @Test
    public void loadStatusAndUpdate() throws Exception {
        startAndInit(ALL_TYPES);
        for (int type : new int[]{3, 4, 5, 7}) {
            // Interstitial, banner, native and reward each load with 1 and then report status 3.
            assertEquals(1, provider().loadAd(activity, type));
            assertEquals(3, provider().getAdStatus(activity, type));
        }
        // Splash cannot be loaded or queried this way, and visibility is not answered for
        // interstitials.
        assertEquals(-1, provider().loadAd(activity, 1));
        assertEquals(-1, provider().getAdStatus(activity, 1));
        assertEquals(-1, provider().isAdVisible(activity, 3, 0));

        // A pass right after init returns 0.
        assertEquals(0, provider().onUpdate(activity));
        // A minute has gone by since the last pass.
        Field lastCheck = QMAdProvider.class.getDeclaredField("lastCheckTimeStamp");
        lastCheck.setAccessible(true);
        // Moving the last check 61 s back makes the next onUpdate run a pass and return 1, and the
        // call after that returns 0 again.
        lastCheck.setLong(provider(), System.currentTimeMillis() - 61000);
        assertEquals(1, provider().onUpdate(activity));
        assertEquals(0, provider().onUpdate(activity));
    }
}
