/*
 * Finds the device's city and address and caches it, both in the private "geo_info"
 * SharedPreferences file and in memory. A new lookup happens only when the cached record is at
 * least LOCATION_UPDATE_INTERVAL whole days old. updateCurrentLocation first tries the most
 * accurate last-known fix, or else registers a one-shot LocationListener; each fix is turned into
 * a GEOInfo by a Baidu reverse-geocoding request on a background task. updateCurrentLocationWithIP
 * is the fallback: it acts only when LOCATION_QUERY_STATE is 1 or 2, cancels any pending listener
 * and looks the location up by IP. Every successful result goes through saveLatestLocation, which
 * updates the preferences and the copy returned by getLatestLocation.
 */
package com.obravan.sdk.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.sdk.common.net.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class GEOUtils {

    public static final int DEFAULT_LOCATION_UPDATE_INTERVAL = 7;


    private static final String dtFormat = "yyyy-MM-dd HH:mm:ss";


    private static final String TAG = "ENJOY_GAME";

    static final String IP_QUERY_URL = "https://api.map.baidu.com/location/ip";
    static final String LOCATION_QUERY_URL = "https://api.map.baidu.com/geocoder/v2/?output=json&pois=0";
    static final int TIMEOUT_CONN = 3000;
    static final int TIMEOUT_SO = 6000;

    /**
     * Number of whole days a cached record counts as fresh; setUpdateInterval changes it for the
     * whole process.
     */
    private static int LOCATION_UPDATE_INTERVAL = DEFAULT_LOCATION_UPDATE_INTERVAL;
    /**
     * Non-null only while a one-shot listener is registered; while it is set,
     * updateCurrentLocation returns early instead of registering another.
     */
    private static LocationListener locationListener;

    /**
     * In-memory copy of the last loaded or saved record; null until getLatestLocation finds a
     * stored one or saveLatestLocation stores one.
     */
    private static GEOInfo _latestGEOInfo;

    /**
     * Values set in this class: 0 when the cache was fresh, 1 while a query is pending, 2 after a
     * failure, 3 once a fix or IP result is found. Because it starts at 0,
     * updateCurrentLocationWithIP does nothing until updateCurrentLocation has run.
     */
    private static int LOCATION_QUERY_STATE;

    public static GEOInfo getLatestLocation(Context context) {
        // If nothing is stored, the field stays null and the next call reads preferences again.
        if (_latestGEOInfo == null) {
            _latestGEOInfo = loadLatestLocation(context);
        }
        return _latestGEOInfo;
    }

    private static GEOInfo loadLatestLocation(Context context) {

        try {
            SharedPreferences preferences = context.getSharedPreferences("geo_info", Context.MODE_PRIVATE);

            // The city code is stored as a string. The "-1" default for a missing key means
            // nothing was ever saved; a value that fails to parse throws into the catch below,
            // which also returns null.
            int cityCode = Integer.parseInt(preferences.getString("citycode", "-1"));
            if (cityCode < 0) {
                Log.d(TAG, "No local Location info");
                return null;
            }

            // geotype is written by saveLatestLocation together with citycode; 2 is used only if
            // it is absent.
            GEOInfo result = new GEOInfo(preferences.getInt("geotype", 2));

            double latitude = Double.parseDouble(preferences.getString("latitude", "0"));
            double longitude = Double.parseDouble(preferences.getString("longitude", "0"));

            result.setLatitude(latitude);
            result.setLongitude(longitude);

            result.setCityCode(cityCode);

            result.setCityName(preferences.getString("cityname", ""));
            result.setProvinceName(preferences.getString("province", ""));
            result.setDistrictName(preferences.getString("district", ""));
            result.setStreetName(preferences.getString("street", ""));
            result.setStreetNumber(preferences.getString("streetnumber", ""));
            result.setAddress(preferences.getString("address", ""));

            // An empty or unparsable time gives a null update time, which makes
            // updateCurrentLocation treat the record as stale.
            result.setUpdateTime(getDateTimeFromStr(preferences.getString("updatetime","")));

            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Latest Location => " + result.toString());
            }

            return result;
        } catch (Exception e) {
            Log.e(TAG, "loadLatestLocation error => " + e, e);
        }

        return null;
    }

    private static void saveLatestLocation(Context context, GEOInfo geoInfo) {
        // A null geoInfo is ignored, so a failed query leaves the previous cached record in place.
        if (context == null || geoInfo == null) return;

        try {
            SharedPreferences preferences = context.getSharedPreferences("geo_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt("geotype", geoInfo.getGEOType());

            // Coordinates are stored as strings so that loadLatestLocation can read them back with
            // Double.parseDouble.
            editor.putString("latitude", String.valueOf(geoInfo.getLatitude()));
            editor.putString("longitude", String.valueOf(geoInfo.getLongitude()));

            editor.putString("citycode", String.valueOf(geoInfo.getCityCode()));
            // Fields a query left unset are stored as "", which loadLatestLocation also uses as
            // its default.
            editor.putString("cityname", getEmptyStringWhenNull(geoInfo.getCityName()));
            editor.putString("province", getEmptyStringWhenNull(geoInfo.getProvinceName()));
            editor.putString("district", getEmptyStringWhenNull(geoInfo.getDistrictName()));

            editor.putString("street", getEmptyStringWhenNull(geoInfo.getStreetName()));
            editor.putString("streetnumber", getEmptyStringWhenNull(geoInfo.getStreetNumber()));
            editor.putString("address", getEmptyStringWhenNull(geoInfo.getAddress()));

            // Stamps the passed object itself with the current time, so the in-memory copy and the
            // stored updatetime match.
            geoInfo.setUpdateTime(new Date());
            editor.putString("updatetime", getDateTimeStr(geoInfo.getUpdateTime()));

            // apply() writes asynchronously, so getLatestLocation relies on the field set next to
            // return the new record at once.
            editor.apply();

            _latestGEOInfo = geoInfo;

        } catch (Exception e) {
            Log.e(TAG, "saveLatestLocation error => " + e, e);
        }

    }


    private static GEOInfo queryGEOInfoByLocation(String appKey, double latitude, double longitude) {
        // Coordinates are appended as latitude,longitude; for example, latitude 39.9 and longitude
        // 116.4 give "&location=39.9,116.4".
        String queryUrl = LOCATION_QUERY_URL + "&ak=" + appKey + "&location=" + latitude + "," + longitude;
        try {
            String result = HttpUtils.doGet(queryUrl);
            Log.d(TAG, "Baidu Location GEO Query Response  ======== " + result);

            if (TextUtils.isEmpty(result)) {
                return null;
            }

            JSONObject response = new JSONObject(result);
            // A non-zero status rejects the reply; a missing status field throws a JSONException,
            // which the catch below treats as a failed query.
            if (response.getInt("status") != 0) return null;

            JSONObject geoResult = response.getJSONObject("result");
            // Replies without a non-negative cityCode are discarded, the same rule
            // loadLatestLocation applies to stored records.
            int cityCode = geoResult.optInt("cityCode", -1);
            if (cityCode < 0) {
                return null;
            }

            String address = geoResult.optString("formatted_address", "");
            // This path builds GEOInfo with 2 and the IP path with 1; the value is saved as
            // geotype.
            GEOInfo geoInfo = new GEOInfo(2);
            geoInfo.setCityCode(cityCode);
            geoInfo.setAddress(address);
            geoInfo.setLatitude(latitude);
            geoInfo.setLongitude(longitude);

            JSONObject addr = geoResult.optJSONObject("addressComponent");
            // Without addressComponent the record is still returned, and its city, province,
            // district and street fields are saved as "".
            if (addr == null) return geoInfo;
            geoInfo.setCityName(addr.optString("city", ""));
            geoInfo.setDistrictName(addr.optString("district", ""));
            geoInfo.setProvinceName(addr.optString("province", ""));
            geoInfo.setStreetName(addr.optString("street", ""));
            geoInfo.setStreetNumber(addr.optString("street_number", ""));

            Log.d(TAG, "Baidu Location GEO Query Result  ======== " + geoInfo.toJSONStr());
            return geoInfo;

        } catch (Throwable error) {
            Log.e(TAG, "Query GEOINFO by Location fail => " + error, error);
        }

        return null;
    }

    private static GEOInfo queryGEOInfoByIP(String appKey) {
        String queryUrl = IP_QUERY_URL + "?ak=" + appKey + "&coor=bd09ll";
        try {
            String result = HttpUtils.doGet(queryUrl);

            if (TextUtils.isEmpty(result)) {
                return null;
            }

            JSONObject response = new JSONObject(result);
            if (response.getInt("status") != 0) return null;

            JSONObject content = response.getJSONObject("content");
            // content and address_detail are required, because getJSONObject throws if either is
            // missing; point below is optional.
            JSONObject addr = content.getJSONObject("address_detail");

            int cityCode = addr.optInt("city_code", -1);
            if (cityCode < 0) {
                return null;
            }

            GEOInfo geoInfo = new GEOInfo(1);
            geoInfo.setCityCode(cityCode);
            geoInfo.setCityName(addr.optString("city", ""));
            geoInfo.setDistrictName(addr.optString("district", ""));
            geoInfo.setProvinceName(addr.optString("province", ""));
            geoInfo.setStreetName(addr.optString("street", ""));
            geoInfo.setStreetNumber(addr.optString("street_number", ""));
            // The address is read from the top level of the reply, not from content.
            geoInfo.setAddress(response.optString("address", ""));

            JSONObject pt = content.optJSONObject("point");
            if (pt != null) {
                double latitude = 0;
                double longitude = 0;
                try {
                    // x is read as the longitude and y as the latitude. If x fails to parse, both
                    // stay 0; if only y fails, the parsed longitude is kept.
                    longitude = Double.parseDouble(pt.optString("x", "0"));
                    latitude = Double.parseDouble(pt.optString("y", "0"));

                } catch (Throwable e) {
                    Log.e(TAG, "Point Data Format Error => " + e, e);
                }

                geoInfo.setLatitude(latitude);
                geoInfo.setLongitude(longitude);
            }

            Log.d(TAG, "Baidu IP GEO Query Result  ======== " + geoInfo.toJSONStr());
            return geoInfo;

        } catch (Exception error) {
            Log.e(TAG, "Query GEOINFO by IP fail => " + error, error);
        }

        return null;
    }


    /**
     * Runs the reverse-geocoding on a background task. The caller has already set the state to 3,
     * and it drops to 2 only if the lookup returns nothing.
     */
    private static void queryGEOInfo(final Context context, final String appKey, final Location location) {
        if (context == null || location == null) return;

        final double longitude = location.getLongitude();
        final double latitude = location.getLatitude();

        Log.d(TAG, "Location: Query for Location : " + longitude + "," + latitude);

        App.execute(new Runnable() {
            @Override
            public void run() {
                GEOInfo geoInfo = queryGEOInfoByLocation(appKey, latitude, longitude);
                if (geoInfo == null) LOCATION_QUERY_STATE = 2;
                // saveLatestLocation ignores a null result, so the old cached record survives a
                // failed lookup.
                saveLatestLocation(context, geoInfo);

            }
        });
    }

    private static int getIntervalDays(Date d1, Date d2) {
        if (d1 == null || d2 == null) return 0;
        // Whole days from d1 to d2, truncated toward zero. For example, dates 7.5 days apart give
        // 648000000 / 86400000 = 7, and a d2 earlier than d1 gives a negative count.
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Returns the state it leaves in LOCATION_QUERY_STATE. With the interval at 7, a record saved
     * 6 days ago returns 0 at once, while one saved 7 days ago goes on to a new query.
     */
    public static int updateCurrentLocation(final Context context, final String appKey) {

        LOCATION_QUERY_STATE = 0;

        GEOInfo latestLocation = getLatestLocation(context);
        // Only a record with a positive city code and a parsed update time can skip the refresh; a
        // city code of 0 always triggers a new query.
        if (latestLocation != null && latestLocation.getCityCode() > 0 &&
                latestLocation.getUpdateTime() != null) {
            // Math.abs counts an update time in the future by its distance from now, the same way
            // as one in the past.
            int interval = Math.abs(getIntervalDays(latestLocation.getUpdateTime(), new Date()));
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Last Update : " + getDateTimeStr(latestLocation.getUpdateTime()) + " [ " + interval + " days before ]");
            }

            if (interval < LOCATION_UPDATE_INTERVAL) {
                Log.d(TAG, "Ignore Location Update, Interval < " + LOCATION_UPDATE_INTERVAL);
                return LOCATION_QUERY_STATE;
            }
        }

        LOCATION_QUERY_STATE = 1;

        // A listener from an earlier call is still waiting, so this call reports pending without
        // registering another.
        if (locationListener != null) {
            return LOCATION_QUERY_STATE;
        }

        try {
            // Either coarse or fine location permission is enough to continue.
            if (!BaseUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    !BaseUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // 无权限
                Log.w(TAG, "Location: Location Permission Not Available.");
                LOCATION_QUERY_STATE = 2;
                return LOCATION_QUERY_STATE;
            }

            // 获取LocationService 系统服务
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                Log.w(TAG, "Location: LocationManager Not Available.");
                LOCATION_QUERY_STATE = 2;
                return LOCATION_QUERY_STATE;
            }

            // A last-known fix from any enabled provider is used at once, with no wait for a new
            // reading.
            Location loc = getLastKnownLocation(locationManager);
            if (loc != null) {
                Log.d(TAG, "Location: Using LastKnownLocation.");
                LOCATION_QUERY_STATE = 3;
                queryGEOInfo(context, appKey, loc);
                return LOCATION_QUERY_STATE;
            }

            Log.d(TAG, "Location: LastKnownLocation Not Found.");

            // 找不到上次的位置信息，开始查询当前定位
            String bestProvider = locationManager.getBestProvider(new Criteria(), true);
            if (TextUtils.isEmpty(bestProvider)) {
                Log.d(TAG, "Location: No available provider.");
                LOCATION_QUERY_STATE = 2;
                return LOCATION_QUERY_STATE;
            }
            if (!locationManager.isProviderEnabled(bestProvider)) {
                Log.d(TAG, "Location: Provider disabled : " + bestProvider);
                LOCATION_QUERY_STATE = 2;
                return LOCATION_QUERY_STATE;
            }

            Log.d(TAG, "Location: Start Location Listener with Provider = " + bestProvider);


            // One-shot listener: the first non-null fix is geocoded, then the listener unregisters
            // itself and clears the field, so a later updateCurrentLocation can register a new
            // one.
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        Log.d(TAG, "Location: Location Changed");
                        LOCATION_QUERY_STATE = 3;
                        queryGEOInfo(context, appKey, location);
                        locationManager.removeUpdates(this);
                        locationListener = null;
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                    Log.d(TAG, "Location: Provider disabled : " + provider);
                    locationManager.removeUpdates(this);
                    locationListener = null;
                    LOCATION_QUERY_STATE = 2;
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Log.d(TAG, "Location: Provider enabled : " + provider);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.d(TAG, "Location: Status Changed : " + provider + " => " + status);
                }
            };

            // Requests updates at least 100 ms apart with no minimum distance; only the first fix
            // is used.
            locationManager.requestLocationUpdates(bestProvider, 100, 0, locationListener);


            return LOCATION_QUERY_STATE;

        } catch (Throwable e) {
            // any failure while requesting a location counts as failed
            Log.e(TAG, "Location: Request error => " + e, e);
            // Clearing the field keeps later calls from returning early as if a listener were
            // still pending.
            locationListener = null;
        }

        LOCATION_QUERY_STATE = 2;
        return LOCATION_QUERY_STATE;
    }

    /**
     * Returns the fix with the smallest accuracy value among the enabled providers' last-known
     * locations; returns null if none has one or the lookup throws.
     */
    private static Location getLastKnownLocation(LocationManager locationManager) {
        if (locationManager == null) return null;
        try {
            List<String> providers = locationManager.getProviders(true);
            if (providers == null || providers.isEmpty()) return null;
            Location bestLocation = null;
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null) {
                    continue;
                }
                // keep the most accurate location
                if (bestLocation == null
                        || location.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = location;
                }
            }
            return bestLocation;

        } catch (Throwable error) {
            Log.e(TAG, "getLastKnownLocation error => " + error, error);
        }
        return null;
    }

    public static void updateCurrentLocationWithIP(final Context context, final String appKey) {

        // Skips when the cache was fresh (0) or a result was already found (3); only a pending (1)
        // or failed (2) request falls back to IP.
        if (LOCATION_QUERY_STATE == 0 || LOCATION_QUERY_STATE == 3) {
            Log.d(TAG, "Location Query Ignored : " + LOCATION_QUERY_STATE);
            return;
        }
        // A pending listener is unregistered first, so a later fix from it no longer competes with
        // the IP result.
        if (locationListener != null) {

            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    locationManager.removeUpdates(locationListener);
                    locationListener = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "GEOUtils updateCurrentLocationWithIP error => " + e, e);
            }
        }

        // Marks the query as pending until the background task sets it to 2 or 3.
        LOCATION_QUERY_STATE = 1;

        App.execute(new Runnable() {
            @Override
            public void run() {
                GEOInfo geoInfo = queryGEOInfoByIP(appKey);

                LOCATION_QUERY_STATE = (geoInfo == null ? 2 : 3);
                
                saveLatestLocation(context, geoInfo);
            }
        });
    }

    /**
     * Creates a new formatter on each call; a null date or a formatting error gives null.
     */
    private static String getDateTimeStr(Date date) {
        if (date == null) return null;
        try {
            return new SimpleDateFormat(dtFormat).format(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty or unparsable string gives null; this covers the "" default used when no updatetime
     * was stored.
     */
    private static Date getDateTimeFromStr(String dateStr) {
        if (TextUtils.isEmpty(dateStr)) return null;

        try {
            return new SimpleDateFormat(dtFormat).parse(dateStr);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Takes effect on the next updateCurrentLocation; because the day count compared is never
     * negative, 0 or less forces a refresh on every call.
     */
    public static void setUpdateInterval(int interval) {
        LOCATION_UPDATE_INTERVAL = interval;
    }


    private static String getEmptyStringWhenNull(String s) {
        return (s == null ? "" : s);
    }


}
