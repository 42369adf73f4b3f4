/*
 * Static helpers for reading text from assets, writing and reading private files in the
 * application's internal storage, and storing single string values in named SharedPreferences
 * files. Failures are logged and become a null return or a no-op rather than an exception. The
 * user tag helpers build on the preference helpers, and debugLog builds on Log.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameApplication;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class Utils {
    private static final String TAG = "ENJOY_GAME";

    /**
     * Each line is re-joined with "\n", so CRLF endings become LF and the result always ends with
     * a newline. For example, "a\r\nb" returns "a\nb\n", an empty asset returns "" and a missing
     * one returns null.
     */
    public static String getFromAssets(Context context, String fileName) {
        BufferedReader bufReader = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
            bufReader = new BufferedReader(inputReader);
            String line = "";
            StringBuilder sb = new StringBuilder();
            while ((line = bufReader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Utils.getFromAssets Error => " + fileName, e);
        } finally {
            IOUtils.close(bufReader);
        }
        return null;
    }


    public static void saveLocalConfig(String fileName, String content) {
        // An empty name or empty content is skipped, so this cannot blank a file; otherwise the
        // file is replaced, not appended to, using the platform default charset.
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(content)) return;
        FileOutputStream fos = null;
        try {
            fos = GameApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(content.getBytes());
            fos.flush();
        } catch (Exception e) {
            Log.e(TAG, "Utils.saveLocalConfig Error => " + fileName, e);
        } finally {
            IOUtils.close(fos);
        }
    }

    /**
     * Returns null for a missing file, which is logged without a stack trace, and for any read
     * error.
     */
    public static String loadLocalConfig(String fileName) {
        FileInputStream fis = null;
        try {
            fis = GameApplication.getInstance().openFileInput(fileName);
            return StrUtils.readFrom(fis);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Utils.loadLocalConfig FileNotFound => " + fileName);
        } catch (Exception e) {
            Log.e(TAG, "Utils.loadLocalConfig Error => " + fileName, e);
        } finally {
            IOUtils.close(fis);
        }
        return null;
    }

    public static void savePreference(Context context, String name, String key, String value) {
        try {
            SharedPreferences spf = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spf.edit();
            // A null value is stored as "", so readPreference later returns "" rather than null;
            // removePreference is what clears a key.
            editor.putString(key, value == null ? "" : value);
            editor.apply();

        } catch (Exception e) {
            Log.e(TAG, "Utils.savePreference Error => " + e + " : " + name, e);
        }
    }

    public static void removePreference(Context context, String name, String key) {
        try {
            SharedPreferences spf = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spf.edit();
            editor.remove(key);
            editor.apply();

        } catch (Exception e) {
            Log.e(TAG, "Utils.removePreference Error => " + e + " : " + name, e);
        }
    }


    public static String readPreference(Context context, String name, String key) {
        try {
            SharedPreferences spf = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // Returns null when the key is absent or the file cannot be read.
            return spf.getString(key, null);
        } catch (Exception e) {
            Log.e(TAG, "Utils.readPreference Error => " + e + " : " + name, e);
        }
        return null;
    }

    /**
     * Stored under the key member_tag in the member_info preferences file.
     */
    public static void saveUserTag(Context context, String userTag) {
        savePreference(context, "member_info", "member_tag", userTag);
    }

    public static String loadUserTag(Context context) {
        return readPreference(context, "member_info", "member_tag");
    }


    public static void debugLog(String msg) {
        debugLog(TAG, msg);
    }

    /**
     * Logs only when App.IS_DEBUG_MODE is set.
     */
    public static void debugLog(String tag, String msg) {
        if (App.IS_DEBUG_MODE) {
            Log.d(tag, msg);
        }
    }
}
