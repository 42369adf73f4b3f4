/*
 * Makes blocking HTTP requests with HttpURLConnection and returns the response body as text, or
 * null on any failure, so callers here run it on App's pool. GET uses fixed timeouts of 3 s to
 * connect and 6 s to read. The two POST forms send a JSON body or a URL-encoded form. All three
 * meet in request, which switches to POST only when there is a body.
 */
package com.obravan.sdk.common.net;

import android.util.Log;

import com.obravan.sdk.common.utils.IOUtils;
import com.obravan.sdk.common.utils.StrUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class HttpUtils {
    private static final String TAG = "ENJOY_GAME";

    /**
     * Each request returns the body text, or null when it fails.
     */
    public static String doGet(String url) {
        return request(url, 3000, 6000, null, null);
    }

    public static String doPost(String url, int connTimeout, int readTimeout, JSONObject body) {
        return request(url, connTimeout, readTimeout, "application/json; charset=utf-8", body.toString());
    }

    public static String doPost(String url, int connTimeout, int readTimeout, Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                // Keys and values are each percent-encoded and joined with &, and a null value
                // becomes empty. For example, {a=1, b=null} gives a=1&b=, in the map's iteration
                // order.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            Log.e(TAG, "HttpUtils form Error => " + e, e);
            // Returns null without sending anything when encoding fails.
            return null;
        }
        return request(url, connTimeout, readTimeout, "application/x-www-form-urlencoded", body.toString());
    }

    private static String request(String url, int connTimeout, int readTimeout, String contentType, String body) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(readTimeout);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            in = conn.getInputStream();
            return StrUtils.readFrom(in);
        } catch (Exception e) {
            Log.e(TAG, "HttpUtils request Error => " + url + " : " + e);
            return null;
        } finally {
            // Runs on success and on failure alike.
            IOUtils.close(in);
            if (conn != null) conn.disconnect();
        }
    }
}
