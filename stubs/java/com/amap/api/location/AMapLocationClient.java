package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap SDK's location client, a device service that can't run here. Each
 * startLocation reads the device's last known location from Android's LocationManager and its
 * city from Android's Geocoder, off the main thread, and reports it once to the listener on the
 * main thread. With no location, the report carries a non-zero error code.
 */
public class AMapLocationClient {
    private static volatile Geocoder geocoder;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option;
    /** Bumped by every start and stop, so a report from an older start is dropped. */
    private volatile int generation;
    private boolean destroyed;

    public AMapLocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /**
     * Sets the geocoder every client names cities with (a test can hand in one it has primed);
     * null goes back to a new android.location.Geocoder per location.
     */
    public static void setGeocoder(Geocoder geocoder) {
        AMapLocationClient.geocoder = geocoder;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        if (destroyed) {
            return;
        }
        final int current = ++generation;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final AMapLocation location = locate();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current == generation && !destroyed && listener != null) {
                            listener.onLocationChanged(location);
                        }
                    }
                });
            }
        }, "AMapLocationClient");
        thread.setDaemon(true);
        thread.start();
    }

    public void stopLocation() {
        generation++;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        stopLocation();
        destroyed = true;
        listener = null;
    }

    private AMapLocation locate() {
        Location last = lastKnownLocation();
        if (last == null) {
            AMapLocation failed = new AMapLocation("");
            failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
            failed.setErrorInfo("no location available");
            return failed;
        }
        AMapLocation location = new AMapLocation(last);
        location.setCity(cityOf(last));
        return location;
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        List<String> providers = new ArrayList<>();
        try {
            providers.addAll(manager.getProviders(true));
            for (String provider : manager.getAllProviders()) {
                if (!providers.contains(provider)) {
                    providers.add(provider);
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        for (String provider : providers) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (RuntimeException e) {
                // No permission for this provider, or it went away: try the next one.
            }
        }
        return null;
    }

    private String cityOf(Location location) {
        Geocoder coder = geocoder;
        if (coder == null) {
            if (!Geocoder.isPresent()) {
                return null;
            }
            coder = new Geocoder(context);
        }
        try {
            List<Address> addresses = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            String city = address.getLocality();
            return city != null && city.length() > 0 ? city : address.getAdminArea();
        } catch (Exception e) {
            return null;
        }
    }
}
