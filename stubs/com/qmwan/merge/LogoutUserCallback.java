// Stand-in for the QM SDK's LogoutUserCallback (outside code, not served by any registry); only the members the app calls.
package com.qmwan.merge;

public interface LogoutUserCallback {
    void onSuccess(int err);

    void onFail(int err, String msg);
}
