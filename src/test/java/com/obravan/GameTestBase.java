package com.obravan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.obravan.account.provider.QMAccountProvider;
import com.obravan.app.GameActivity;
import com.obravan.sdk.common.utils.GEOUtils;
import com.qmwan.merge.SdkManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * Robolectric creates GameApplication from the manifest for each test; the stand-in servers run for
 * the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        StubServer.start();
    }

    /** The classes keep static state that a new process would not have. */
    @Before
    public void freshProcess() throws Exception {
        setStatic(QMAccountProvider.class, "ecpm1", -1L);
        setStatic(QMAccountProvider.class, "ecpm2", -1L);
        setStatic(QMAccountProvider.class, "ecpmCur", -1L);
        setStatic(QMAccountProvider.class, "rateConfigList", null);
        setStatic(GEOUtils.class, "_latestGEOInfo", null);
        setStatic(GEOUtils.class, "locationListener", null);
        SdkManager.setRateControl(null);
        SdkManager.setEcpm(0);
        SdkManager.setLTV(0);
        SdkManager.setPayoutPaid(false);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the game's activity as Android would, with the location permission granted. */
    protected GameActivity startGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    /** The calls made into the game's script so far, to the named function. */
    protected static List<String> gameCalls(String name) {
        return ShadowLog.getLogsForTag("GAME_SCRIPT").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(name + "(")).collect(Collectors.toList());
    }

    /** Waits for a call into the game's script and returns its last one. */
    protected static String awaitGameCall(String name) {
        await(() -> !gameCalls(name).isEmpty());
        List<String> calls = gameCalls(name);
        return calls.get(calls.size() - 1);
    }

    /** The JSON handed to the game in a script call such as name('{...}'). */
    protected static JSONObject jsonArg(String call) throws JSONException {
        return new JSONObject(new JSONArray("[" + call.substring(call.indexOf('(') + 1, call.length() - 1) + "]").getString(0));
    }

    /** How many log lines under the tag start with the text. */
    protected static long logCount(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(text)).count();
    }

    protected static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}
