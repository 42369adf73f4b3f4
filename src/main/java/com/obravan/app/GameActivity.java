/*
 * Hosts the game in one activity whose static instance other classes reach, and forwards its
 * lifecycle to the account and ad providers. onCreate sets an empty FrameLayout as content and
 * notifies both providers. If fine location is already granted, it tells the account provider at
 * once; otherwise it asks for fine and coarse location and tells the provider from the result
 * callback. While the activity is resumed, a main-thread task gives the ad provider an update tick
 * each second. Static helpers build script calls such as loginCallback(1) and run them on the main
 * thread through ScriptBridge.
 */
package com.obravan.app;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.obravan.account.AccountProvider;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.sdk.common.utils.BaseUtils;

import org.json.JSONObject;

import game.engine.ScriptBridge;

public class GameActivity extends Activity {

    private static final int REQUEST_LOCATION = 1;

    /**
     * Set in onCreate; null before the first activity is created.
     */
    private static GameActivity instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private FrameLayout frameLayout;

    // Hands the ad provider its update tick while the activity is resumed.
    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            adProvider().onUpdate(GameActivity.this);
            // Re-posts itself every second until onPause removes it; onResume posts it again.
            handler.postDelayed(this, 1000);
        }
    };

    public static GameActivity getInstance() {
        return instance;
    }

    private static AccountProvider accountProvider() {
        return GameApplication.getInstance().getAccountProvider();
    }

    private static ADProvider adProvider() {
        return ADManager.getInstance().getProvider();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        frameLayout = new FrameLayout(this);
        setContentView(frameLayout);

        accountProvider().onActivityCreate(this, savedInstanceState);
        adProvider().onActivityCreate(this, savedInstanceState);

        if (BaseUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            accountProvider().onPermissionRequested();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // Called for any answer, granted or refused.
            accountProvider().onPermissionRequested();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        accountProvider().onActivityResume(this);
        handler.post(updateTask);
    }

    @Override
    protected void onPause() {
        // Removed before the provider hears of the pause, so no tick follows it.
        handler.removeCallbacks(updateTask);
        accountProvider().onActivityPause(this);
        super.onPause();
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public static void startValidate() {
        accountProvider().doValidate(instance);
    }

    public static void loginCallback(int code) {
        callGameFunction("loginCallback", code);
    }

    public static void callGameFunction(String name, String arg) {
        callGameFunction(name, arg, 0);
    }

    public static void callGameFunction(String name, int arg) {
        // The int is pasted in as it is: name loginCallback with 2 gives loginCallback(2).
        evalOnMain(name + "(" + arg + ")", 0);
    }

    public static void callGameFunction(String name, String arg, int delayMs) {
        // JSONObject.quote makes the text a quoted and escaped string literal, so text holding
        // quotes or newlines stays a single argument.
        evalOnMain(name + "(" + JSONObject.quote(arg) + ")", delayMs);
    }

    // The game's script runs on the main thread.
    private static void evalOnMain(final String script, int delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> ScriptBridge.evalString(script), delayMs);
    }
}
