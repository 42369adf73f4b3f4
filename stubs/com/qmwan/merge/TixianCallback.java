// Stand-in for the QM SDK's TixianCallback (outside code, not served by any registry); only the members the app calls.
package com.qmwan.merge;

public interface TixianCallback {
    void onSuccess();

    void onFail(int errCode, String msg);
}
