/*
 * One-method callback that is handed a response as text.
 */
package com.obravan.plugins.push;

public interface IPushResponseCallback {

    void onResponse(String response);
}
