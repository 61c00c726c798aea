package com.amap.api.maps;

/**
 * Stand-in for the AMap SDK's map controls settings: keeps whether the my-location button shows.
 */
public class UiSettings {
    private boolean myLocationButtonEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
