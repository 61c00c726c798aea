package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK's marker image factory: the image is only named by its resource, as
 * nothing is drawn here.
 */
public class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
