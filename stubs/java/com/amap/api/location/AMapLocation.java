package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the AMap SDK's location fix: an Android Location plus the city it lies in and an
 * error code (0 when the fix is good).
 */
public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    /** No provider had a location to give. */
    public static final int ERROR_CODE_FAILURE_LOCATION = 1;

    private String city;
    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        return super.toString() + " city=" + city + " errorCode=" + errorCode + " errorInfo=" + errorInfo;
    }
}
