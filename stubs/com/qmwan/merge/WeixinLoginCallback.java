// Stand-in for the QM SDK's WeixinLoginCallback (outside code, not served by any registry); only the members the app calls.
package com.qmwan.merge;

public interface WeixinLoginCallback {
    void onSuccess(String nickname, String headUrl, String userID);

    void onFail(int errCode, String msg);
}
