package com.obravan.net;

public class Hosts {

    // host:port of the game's server, set from the settings file at start.
    public static String API_SERVER;

    public static String getValidateUrl() {
        return "https://" + API_SERVER + "/user/validate";
    }

    public static String getRealnameQueryUrl() {
        return "https://" + API_SERVER + "/realname/query";
    }

    public static String getRealnameAuthUrl() {
        return "https://" + API_SERVER + "/realname/auth";
    }
}
