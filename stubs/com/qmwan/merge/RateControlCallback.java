// Stand-in for the QM SDK's RateControlCallback (outside code, not served by any registry); only the members the app calls.
package com.qmwan.merge;

public interface RateControlCallback {
    void onSuccess(String jsonRes);

    void onFail(int errCode, String msg);
}
