/*
 * Holds one location fix: coordinates, administrative names, street address and update time. The
 * kind of fix is fixed at construction, while every other field starts at zero or null until set.
 * toJSONStr serializes the fix to a flat JSON string with lowercase keys.
 */
package com.obravan.sdk.common.utils;

import java.util.Date;

import org.json.JSONObject;

public class GEOInfo {

    // 1: by IP, 2: by position
    private final int geoType;
    private double latitude;
    private double longitude;
    private int cityCode;
    private String cityName;
    private String provinceName;
    private String districtName;
    private String streetName;
    private String streetNumber;
    private String address;
    /**
     * Null until set, in which case toJSONStr leaves updatetime out.
     */
    private Date updateTime;

    public GEOInfo(int geoType) {
        this.geoType = geoType;
    }

    public int getGEOType() { return geoType; }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public int getCityCode() { return cityCode; }

    public void setCityCode(int cityCode) { this.cityCode = cityCode; }

    public String getCityName() { return cityName; }

    public void setCityName(String cityName) { this.cityName = cityName; }

    public String getProvinceName() { return provinceName; }

    public void setProvinceName(String provinceName) { this.provinceName = provinceName; }

    public String getDistrictName() { return districtName; }

    public void setDistrictName(String districtName) { this.districtName = districtName; }

    public String getStreetName() { return streetName; }

    public void setStreetName(String streetName) { this.streetName = streetName; }

    public String getStreetNumber() { return streetNumber; }

    public void setStreetNumber(String streetNumber) { this.streetNumber = streetNumber; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    public Date getUpdateTime() { return updateTime; }

    public void setUpdateTime(Date updateTime) { this.updateTime = updateTime; }

    public String toJSONStr() {
        JSONObject object = new JSONObject();
        try {
            object.put("geotype", geoType);
            // Doubles are written as numbers. A NaN or infinite value makes put throw, and the
            // catch then stops filling, so the later keys are missing.
            object.put("latitude", latitude);
            object.put("longitude", longitude);
            object.put("citycode", cityCode);
            // A null name is put as null, which org.json drops, so the key is absent from the
            // output.
            object.put("cityname", cityName);
            object.put("province", provinceName);
            object.put("district", districtName);
            object.put("street", streetName);
            object.put("streetnumber", streetNumber);
            object.put("address", address);
            // Written as epoch milliseconds. A null time puts null, so the key is absent.
            object.put("updatetime", updateTime == null ? null : updateTime.getTime());
        } catch (Exception ignored) {
        }
        return object.toString();
    }

    @Override
    public String toString() {
        // Gives the same JSON prefixed with GEOInfo, for example GEOInfo{"geotype":1,...}.
        return "GEOInfo" + toJSONStr();
    }
}
