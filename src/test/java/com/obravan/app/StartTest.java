/*
 * Checks that a single start of the game sets the API host and debug mode, picks the ad ids, asks
 * for the splash, sets up and initialises the SDK, and fetches and keeps the two ecpm params.
 */
package com.obravan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.obravan.GameTestBase;
import com.obravan.net.Hosts;
import com.obravan.plugins.ad.ADManager;

import org.junit.Test;

public class StartTest extends GameTestBase {

    @Test
    public void startConfiguresProvidersAndInitialisesTheSdkOncePermissionIsAnswered() {
        startGame();

        // Every value checked here comes from startup alone; the test configures nothing first.
        assertEquals("127.0.0.1:8081", Hosts.API_SERVER);
        assertTrue(App.IS_DEBUG_MODE);
        assertEquals("banner_1001", ADManager.getInstance().getProvider().getAdId(4));
        assertTrue(logged("QM_SDK_STUB", "showSplash => splash_1001"));
        assertTrue(logged("QM_SDK_STUB", "setCSJAppIdPlacementId => csj_app_1001 : csj_splash_1001"));
        assertTrue(logged("QM_SDK_STUB", "init => qm_app_1001 : official"));

        // The two ecpm params come from the param server, times 100, and are kept.
        SharedPreferences params = activity.getSharedPreferences("QM_SDK_PARAMS", Context.MODE_PRIVATE);
        // The fetch is asynchronous, so the test waits for ecpm_2 before reading both values.
        await(() -> params.getLong("ecpm_2", -1) > 0);
        assertEquals(850, params.getLong("ecpm_1", -1));
        assertEquals(1234, params.getLong("ecpm_2", -1));
    }
}
