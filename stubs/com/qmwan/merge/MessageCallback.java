// Stand-in for the QM SDK's MessageCallback (outside code, not served by any registry); only the members the app calls.
package com.qmwan.merge;

public interface MessageCallback {
    void onAdShow();

    void onAdClicked();

    void onAdClosed();

    void onFail(String reason);
}
