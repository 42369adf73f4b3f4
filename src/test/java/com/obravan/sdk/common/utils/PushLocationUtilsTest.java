/*
 * Tests, under Robolectric, the push-token upload in PushHelper, the location lookup in GEOUtils,
 * and the asset, local-config, preference, user-tag and debug-log helpers of Utils. Answers arrive
 * asynchronously, so the tests wait on them with await. Each location test except the permission
 * test first grants both location permissions. Some tests also place a GPS fix through the shadow
 * LocationManager. The ENJOY_GAME log lines are checked where a call's effect is only logged.
 */
package com.obravan.sdk.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obravan.GameTestBase;
import com.obravan.app.App;
import com.obravan.app.GameApplication;
import com.obravan.plugins.push.PushHelper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class PushLocationUtilsTest extends GameTestBase {

    private final Application app = GameApplication.getInstance();

    /**
     * Grants permission through Robolectric's shadow application; locationNeedsThePermission skips
     * this step and expects result 2.
     */
    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void pushTokenIsUploadedToTheGameServer() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        // The calls with a null context and with a null map are expected to leave the answer
        // unset, since the wait below would otherwise end on their reply and the token check would
        // fail.
        PushHelper.updateToken(null, Map.of("token", "tk-0"), answer::set);
        PushHelper.updateToken(app, null, answer::set);
        PushHelper.updateToken(app, Map.of("token", "tk-1", "mid", "5"), answer::set);
        await(() -> answer.get() != null);
        // The reply is JSON holding code 0 and the uploaded token.
        JSONObject result = new JSONObject(answer.get());
        assertEquals(0, result.getInt("code"));
        assertEquals("tk-1", result.getString("token"));
    }

    @Test
    public void locationByLastKnownPositionIsSavedAndKeptForTheInterval() throws Exception {
        grantLocation();
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(31.24);
        position.setLongitude(121.49);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position);

        // Result 3 means a query was started from the last known position; the other tests expect
        // 1 when no position is known, 2 without permission, and 0 when the call is skipped.
        assertEquals(3, GEOUtils.updateCurrentLocation(app, "ak"));
        await(() -> GEOUtils.getLatestLocation(app) != null);
        GEOInfo place = GEOUtils.getLatestLocation(app);
        // The fix at 31.24, 121.49 is expected to resolve to city code 289 with GEO type 2, while
        // the IP fallback in the next tests gives type 1.
        assertEquals(289, place.getCityCode());
        assertEquals("上海市", place.getCityName());
        assertEquals("黄浦区", place.getDistrictName());
        assertEquals(2, place.getGEOType());

        // A second call inside the update interval returns 0, and the IP lookup is ignored as
        // well, logging "Location Query Ignored : 0".
        assertEquals(0, GEOUtils.updateCurrentLocation(app, "ak"));
        GEOUtils.updateCurrentLocationWithIP(app, "ak");
        assertTrue(logged("ENJOY_GAME", "Location Query Ignored : 0"));
        // An interval of 0 lets the next call query again; the default is put back because the
        // interval outlives this test.
        GEOUtils.setUpdateInterval(0);
        assertEquals(3, GEOUtils.updateCurrentLocation(app, "ak"));
        GEOUtils.setUpdateInterval(GEOUtils.DEFAULT_LOCATION_UPDATE_INTERVAL);

        // After a restart the place comes from the saved preferences.
        setStatic(GEOUtils.class, "_latestGEOInfo", null);
        // With the cached field cleared, the place, its latitude and its update time are read back
        // from saved preferences.
        GEOInfo saved = GEOUtils.getLatestLocation(app);
        assertEquals(289, saved.getCityCode());
        assertEquals(31.24, saved.getLatitude(), 0.0001);
        assertNotNull(saved.getUpdateTime());
    }

    @Test
    public void locationWaitsForAPositionAndFallsBackToIp() {
        grantLocation();
        // No fix has been placed, so the call returns 1 and the place comes from the IP lookup:
        // city code 131, GEO type 1, longitude 116.3975.
        assertEquals(1, GEOUtils.updateCurrentLocation(app, "ak"));
        GEOUtils.updateCurrentLocationWithIP(app, "ak");
        await(() -> GEOUtils.getLatestLocation(app) != null);
        GEOInfo place = GEOUtils.getLatestLocation(app);
        assertEquals(131, place.getCityCode());
        assertEquals("北京市", place.getProvinceName());
        assertEquals(1, place.getGEOType());
        assertEquals(116.3975, place.getLongitude(), 0.0001);
    }

    @Test
    public void locationFallsBackToIpWhenTheLastKnownPositionHasNoPlace() {
        grantLocation();
        Location abroad = new Location(LocationManager.GPS_PROVIDER);
        abroad.setLatitude(1.35);
        abroad.setLongitude(103.82);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(abroad);

        // The fix at 1.35, 103.82 is expected to find no place, so the IP lookup has to supply it.
        GEOUtils.updateCurrentLocation(app, "ak");
        // The IP lookup is ignored while the position's lookup counts as found.
        await(() -> {
            // Each round counts the ignore messages around one IP lookup; the wait ends on the
            // first lookup that is not ignored.
            long before = logCount("ENJOY_GAME", "Location Query Ignored");
            GEOUtils.updateCurrentLocationWithIP(app, "ak");
            return logCount("ENJOY_GAME", "Location Query Ignored") == before;
        });
        await(() -> GEOUtils.getLatestLocation(app) != null);
        assertEquals(131, GEOUtils.getLatestLocation(app).getCityCode());
        assertEquals(1, GEOUtils.getLatestLocation(app).getGEOType());
    }

    @Test
    public void locationNeedsThePermission() {
        assertEquals(2, GEOUtils.updateCurrentLocation(app, "ak"));
    }

    @Test
    public void utilsAssetsLocalConfigPreferencesAndUserTag() {
        // A missing asset gives null rather than an exception.
        assertTrue(Utils.getFromAssets(app, "settings.json").contains("\"API_SERVER\""));
        assertNull(Utils.getFromAssets(app, "missing.json"));

        assertNull(Utils.loadLocalConfig("local.cfg"));
        Utils.saveLocalConfig("local.cfg", "a=1");
        assertEquals("a=1", Utils.loadLocalConfig("local.cfg"));

        Utils.savePreference(app, "prefs", "k", "v");
        assertEquals("v", Utils.readPreference(app, "prefs", "k"));
        // Saving null reads back as an empty string, while removing the key reads back as null.
        Utils.savePreference(app, "prefs", "k", null);
        assertEquals("", Utils.readPreference(app, "prefs", "k"));
        Utils.removePreference(app, "prefs", "k");
        assertNull(Utils.readPreference(app, "prefs", "k"));

        Utils.saveUserTag(app, "vip");
        assertEquals("vip", Utils.loadUserTag(app));

        Utils.debugLog("shown in debug");
        // Only the message logged while debug mode was on is expected in the ENJOY_GAME log.
        App.IS_DEBUG_MODE = false;
        Utils.debugLog("hidden outside debug");
        assertTrue(logged("ENJOY_GAME", "shown in debug"));
        assertFalse(logged("ENJOY_GAME", "hidden outside debug"));
    }
}
