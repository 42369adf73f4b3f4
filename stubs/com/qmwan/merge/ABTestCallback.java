// Stand-in for the QM SDK's ABTestCallback (outside code, not served by any registry); only the members the app calls.
package com.qmwan.merge;

public interface ABTestCallback {
    void initSuccess();

    void onFail(int errCode, String msg);
}
