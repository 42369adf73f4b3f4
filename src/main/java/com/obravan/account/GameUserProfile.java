/*
 * Keeps, in one static slot, the member id and tag from the last successful validation. BaseGame
 * sets it, and the ad config rules read its tag.
 */
package com.obravan.account;

/**
 * The member that the last validation returned.
 */
public class GameUserProfile {

    /**
     * Null until the first successful validation.
     */
    private static GameUserProfile currentProfile;

    private final int memberId;
    private final String tag;

    public GameUserProfile(int memberId, String tag) {
        this.memberId = memberId;
        this.tag = tag;
    }

    public static GameUserProfile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(GameUserProfile profile) {
        currentProfile = profile;
    }

    public int getMemberId() { return memberId; }

    public String getTag() { return tag; }
}
