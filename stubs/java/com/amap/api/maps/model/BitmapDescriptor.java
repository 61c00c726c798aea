package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK's marker image: keeps the drawable resource it was made from.
 */
public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
