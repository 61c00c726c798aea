package com.amap.api.location;

/**
 * Stand-in for the AMap SDK's location callback: told each fix, or failure, on the main thread.
 */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
