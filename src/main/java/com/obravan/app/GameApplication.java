/*
 * Reads settings.json from assets at process start and sets the debug flag and the game server
 * host. It then builds the account and ad providers, hands each its settings entry, registers the
 * ad provider with ADManager, and calls onApplicationCreate on both. One RealNameManager lives for
 * the application's lifetime.
 */
package com.obravan.app;

import android.app.Application;
import android.util.Log;

import com.obravan.account.AccountProvider;
import com.obravan.account.RealNameManager;
import com.obravan.account.provider.QMAccountProvider;
import com.obravan.net.Hosts;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.provider.QMAdProvider;
import com.obravan.sdk.common.utils.Utils;

import org.json.JSONObject;

public class GameApplication extends Application {
    private static final String TAG = "ENJOY_GAME";

    private static GameApplication instance;

    private AccountProvider accountProvider;
    private final RealNameManager realNameManager = new RealNameManager();

    public static GameApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            // The shipped settings: debug flag, the game server's host:port and each provider's entry.
            JSONObject settings = new JSONObject(Utils.getFromAssets(this, "settings.json"));
            App.IS_DEBUG_MODE = settings.optBoolean("DEBUG");
            // getString throws when API_SERVER is missing. The catch then skips all provider
            // setup, leaving accountProvider null.
            Hosts.API_SERVER = settings.getString("API_SERVER");

            accountProvider = new QMAccountProvider();
            accountProvider.setConfig(settings.optJSONObject("QMAccountProvider"));
            QMAdProvider adProvider = new QMAdProvider();
            adProvider.setConfig(settings.optJSONObject("QMAdProvider"));
            ADManager.getInstance().registerProvider(adProvider);

            // These calls come after setConfig, so each provider can already read its entry in
            // onApplicationCreate.
            accountProvider.onApplicationCreate(this);
            adProvider.onApplicationCreate(this);
        } catch (Exception e) {
            Log.e(TAG, "GameApplication Settings Error => " + e, e);
        }
    }

    public AccountProvider getAccountProvider() {
        return accountProvider;
    }

    public RealNameManager getRealNameManager() {
        return realNameManager;
    }
}
