package com.obravan.account;

public interface RealNameSubmitCallback {

    /**
     * status: 2 adult, 1 minor, -3 pending, -2 failed, 0 skipped.
     */
    void callback(int status, int age, String pi);
}
