package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap SDK's map, a renderer that can't run here: it draws nothing and keeps
 * what it is given (routes, markers, the last location, traffic on or off) for anyone to read.
 * Turning the location layer on activates the LocationSource, as the real map does; the
 * locations that source reports are kept as the map's own location.
 */
public class AMap {
    public static final int LOCATION_TYPE_LOCATE = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private LocationSource locationSource;
    private OnMarkerClickListener onMarkerClickListener;
    private boolean myLocationEnabled;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    private boolean trafficEnabled;
    private boolean paused;
    private boolean active;
    private Location myLocation;

    private final LocationSource.OnLocationChangedListener locationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (active && location != null) {
                        myLocation = location;
                    }
                }
            };

    AMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        deactivate();
        locationSource = source;
        activateIfWanted();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            activateIfWanted();
        } else {
            deactivate();
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public int getMyLocationType() {
        return myLocationType;
    }

    /**
     * The last location the LocationSource reported while active, or null.
     */
    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    /**
     * Adds one marker per option. moveToCenter would move the camera onto them; there is no
     * camera here.
     */
    public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
        ArrayList<Marker> added = new ArrayList<>();
        for (MarkerOptions option : options) {
            added.add(new Marker(option));
        }
        markers.addAll(added);
        return added;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    void onResume() {
        paused = false;
        activateIfWanted();
    }

    void onPause() {
        paused = true;
        deactivate();
    }

    void onDestroy() {
        paused = true;
        deactivate();
    }

    private void activateIfWanted() {
        if (myLocationEnabled && !paused && !active && locationSource != null) {
            active = true;
            locationSource.activate(locationListener);
        }
    }

    private void deactivate() {
        if (active) {
            active = false;
            locationSource.deactivate();
        }
    }
}
