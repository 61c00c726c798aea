package com.amap.api.maps;

import android.location.Location;

/**
 * Stand-in for the AMap SDK's location source: the map activates it when its location layer is
 * on, and it reports locations through the listener it was handed.
 */
public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
