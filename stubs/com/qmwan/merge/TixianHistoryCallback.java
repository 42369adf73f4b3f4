// Stand-in for the QM SDK's TixianHistoryCallback (outside code, not served by any registry); only the members the app calls.
package com.qmwan.merge;

public interface TixianHistoryCallback {
    void onSuccess(String data);

    void onFail(String msg);
}
