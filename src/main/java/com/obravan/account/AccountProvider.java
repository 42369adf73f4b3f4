/*
 * Defines what an account provider must supply: an id, validation, login, binding, event reports
 * and unregistering. It also keeps the settings entry, application and activity it was last
 * handed. GameApplication calls setConfig and then onApplicationCreate at start. The activity's
 * onCreate, onResume and onPause each store the activity passed in, so getActivity returns the
 * most recent one. onPermissionRequested comes from GameActivity, either at once when fine
 * location is already granted or after the permission request answers.
 */
package com.obravan.account;

import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

/**
 * Base of the account providers. GameApplication hands each provider its entry of the settings
 * file and drives the lifecycle calls; the game reaches the rest through the provider.
 */
public abstract class AccountProvider {

    /**
     * Null until setConfig, and null as well when the settings file has no entry for this
     * provider, because optJSONObject then yields null.
     */
    private JSONObject config;
    private GameApplication application;
    private GameActivity activity;

    /**
     * Sent as providerId in the validation request.
     */
    public abstract int getId();

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /**
     * This provider's entry in the settings file, holding CONFIG.
     */
    public JSONObject getConfig() {
        return config;
    }

    public GameApplication getApplication() {
        return application;
    }

    public GameActivity getActivity() {
        return activity;
    }

    public void onApplicationCreate(GameApplication application) {
        this.application = application;
    }

    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }

    public abstract void onPermissionRequested();

    public void onActivityResume(GameActivity activity) {
        this.activity = activity;
    }

    public void onActivityPause(GameActivity activity) {
        this.activity = activity;
    }

    /**
     * GameActivity.startValidate calls this with its current static instance.
     */
    public abstract void doValidate(GameActivity activity);

    public abstract void startLogin(GameActivity activity, String memberid, String username, String password, int type);

    public abstract String queryUserBindStatus(GameActivity activity, String extra);

    public abstract int launchUserBind(GameActivity activity, String signData, String url);

    public abstract AccountInfo getSDKAccountInfo();

    public abstract int isUserBindEnabled(GameActivity activity, String account);

    public abstract int reportEvent(GameActivity activity, int eventType, int subType, JSONObject event);

    public abstract int unregisterAccount(GameActivity activity, int status, String username, String password, String userUID);
}
