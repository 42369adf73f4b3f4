/*
 * Holds the SDK account's id, openId, nickname, avatar URL and extra JSON as plain mutable fields.
 * Api.validate reads each one into the account object of the validation request.
 */
package com.obravan.account;

import org.json.JSONObject;

/**
 * The SDK account that a validation carries to the game server.
 */
public class AccountInfo {

    private String id;
    private String openId;
    private String nickname;
    private String avatarUrl;
    /**
     * Sent unchanged under ext in the validation request; when it is null, org.json leaves the key
     * out.
     */
    private JSONObject ext;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getOpenId() { return openId; }

    public void setOpenId(String openId) { this.openId = openId; }

    public String getNickname() { return nickname; }

    public void setNickname(String nickname) { this.nickname = nickname; }

    public String getAvatarUrl() { return avatarUrl; }

    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }

    public JSONObject getExt() { return ext; }

    public void setExt(JSONObject ext) { this.ext = ext; }
}
