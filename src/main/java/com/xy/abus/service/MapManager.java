package com.xy.abus.service;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.xy.abus.bean.CityEntity;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;

import java.util.List;

/**
 * Locates the device once and finds the app's city for it.
 */
public class MapManager {
    private static MapManager instance;

    /**
     * Told once per startLocation, on the main thread. location is never null; city is null when
     * there was no fix, the city list failed or no listed city matches.
     */
    public interface MapManagerListener {
        void onLocationChanged(CityEntity city, AMapLocation location);
    }

    private MapManager() {
    }

    public static synchronized MapManager getInstance() {
        if (instance == null) {
            instance = new MapManager();
        }
        return instance;
    }

    /**
     * Runs one location with its own client, destroyed after its report.
     */
    public void startLocation(Context context, final MapManagerListener listener) {
        final AMapLocationClient client = new AMapLocationClient(context);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                client.onDestroy();
                if (location.getErrorCode() != AMapLocation.LOCATION_SUCCESS || location.getCity() == null) {
                    listener.onLocationChanged(null, location);
                } else {
                    findCity(location, listener);
                }
            }
        });
        client.startLocation();
    }

    /**
     * The server lists short names ("杭州") while the device names the city in full ("杭州市"), so
     * the listed city whose name the located name holds is taken.
     */
    private void findCity(final AMapLocation location, final MapManagerListener listener) {
        Api.cityList(new HttpClient.Handler() {
            @Override
            public void onFailure(String msg) {
                listener.onLocationChanged(null, location);
            }

            @Override
            public void onSuccess(Object data) {
                CityEntity found = null;
                for (CityEntity city : (List<CityEntity>) data) {
                    if (location.getCity().contains(city.getName())) {
                        found = city;
                        break;
                    }
                }
                listener.onLocationChanged(found, location);
            }
        });
    }
}
