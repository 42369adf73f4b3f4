// Stand-in for the QM SDK's RewardVideoCallback (outside code, not served by any registry); only the members the app calls.
package com.qmwan.merge;

public interface RewardVideoCallback {
    void onAdShow(double ecpm);

    void onAdClose();

    void onVideoComplete();

    void onVideoError(int errNo, String errMsg);

    void onReward(String coin, String account, double ecpm);

    void onAdClick();

    void onFail(int errNo, String errMsg);
}
