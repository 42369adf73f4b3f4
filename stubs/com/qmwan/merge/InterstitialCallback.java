// Stand-in for the QM SDK's InterstitialCallback (outside code, not served by any registry); only the members the app calls.
package com.qmwan.merge;

public interface InterstitialCallback {
    void onAdShow(double ecpm);

    void onAdClicked();

    void onAdClosed();

    void onFail(String reason);
}
