/*
 * Shows a line's route and stations on an AMap map, with the user's location layer and a traffic
 * toggle. The stations and current station number arrive as intent extras. onCreate sets up the
 * map and calls loadData, whose reply supplies the route coordinates for the polyline, after which
 * the station markers are added. Lifecycle calls are forwarded to the MapView. As the map's
 * LocationSource, activate creates and starts a location client whose fixes go to the map's
 * listener, and deactivate, also called on pause, stops and discards it.
 */
package com.xy.abus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.xy.abus.R;
import com.xy.abus.bean.StationEntity;
import com.xy.abus.common.Utils;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends BaseActivity implements
        AMap.OnMarkerClickListener,
        LocationSource,
        AMapLocationListener{

    private MapView mapView;
    private AMap aMap;
    private OnLocationChangedListener mListener;
    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;
    private List<StationEntity> stations;
    /**
     * Defaults to -1 when the extra is missing, so no station matches and every station gets the
     * plain icon.
     */
    private int currentNumber;
    private String cityId;
    private int lineId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMyContentView(R.layout.activity_map);
        addBackButton();

        String lineName = getIntent().getStringExtra("line_name");
        cityId = getIntent().getStringExtra("city_id");
        lineId = getIntent().getIntExtra("line_id", 0);
        currentNumber = getIntent().getIntExtra("current_station_number", -1);
        stations = (List<StationEntity>) getIntent().getSerializableExtra("stations");

        setTitle(lineName);

        //获取地图控件引用
        mapView = (MapView) findViewById(R.id.map);
        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位
        // 设置定位的类型为定位模式
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        aMap.setOnMarkerClickListener(this);

        final ImageView mapTraffic = (ImageView) findViewById(R.id.map_traffic);
        mapTraffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state flips first and then serves as the traffic flag, so each tap
                // turns traffic on or off.
                mapTraffic.setSelected(!mapTraffic.isSelected());
                aMap.setTrafficEnabled(mapTraffic.isSelected());
            }
        });

        loadData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        deactivate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void loadData() {
        showLoading();
        Api.lineCoordinates(cityId, lineId, new HttpClient.Handler() {
            @Override
            public void onFailure(String msg) {
                hideLoading();
            }

            @Override
            public void onSuccess(Object data) {
                hideLoading();
                // The reply should be a JSON object whose "coordinates" string holds
                // space-separated "longitude;latitude" pairs. For example, "120.1;30.2 120.3;30.4"
                // gives LatLng(30.2, 120.1) and LatLng(30.3, 120.4); pairs without exactly two
                // parts are skipped. Markers are added only after a route string is drawn.
                if (data instanceof JSONObject) {
                    String coordinatesStr = ((JSONObject) data).getString("coordinates");
                    if (!Utils.isEmpty(coordinatesStr)) {
                        String[] coordinatesArr = coordinatesStr.split(" ");
                        PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.color(getResources().getColor(R.color.blueBackgroundColor));
                        polylineOptions.width(20);
                        for (String s : coordinatesArr) {
                            String[] temp = s.split(";");
                            if (temp.length == 2) {
                                polylineOptions.add(new LatLng(Double.parseDouble(temp[1]), Double.parseDouble(temp[0])));
                            }
                        }
                        aMap.addPolyline(polylineOptions);

                        addStationMarks();
                    }
                }
            }
        });

    }

    /**
     * Each station gets a centred marker, and the current station gets a different icon.
     * Coordinates are divided by 10^6, so a latitude of 30200000 becomes 30.2. The first and last
     * stations also get a second marker at the same point with the start or end icon. Passing true
     * asks AMap to move the camera to show the markers.
     */
    private void addStationMarks() {
        ArrayList<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
        MarkerOptions temp;
        int i = 0;

        for (StationEntity station : stations) {
            temp = new MarkerOptions();
            temp.position(new LatLng(station.getLatitude() / Math.pow(10, 6), station.getLongitude() / Math.pow(10, 6)));
            temp.title(station.getName());
            temp.anchor(0.5f, 0.5f);
            if (currentNumber == station.getNumber()) {
                temp.icon(BitmapDescriptorFactory.fromResource(R.mipmap.annotation_current_station));
            } else {
                temp.icon(BitmapDescriptorFactory.fromResource(R.mipmap.annotation_station));
            }
            markerOptions.add(temp);
            // With a single station, i is both 0 and the last index, and it gets the start icon
            // because i == 0 is checked first.
            if (i == 0 || i == stations.size() - 1) {
                temp = new MarkerOptions();
                temp.position(new LatLng(station.getLatitude() / Math.pow(10, 6), station.getLongitude() / Math.pow(10, 6)));
                temp.title(station.getName());
                if (i == 0) {
                    temp.icon(BitmapDescriptorFactory.fromResource(R.mipmap.annotation_start));
                } else {
                    temp.icon(BitmapDescriptorFactory.fromResource(R.mipmap.annotation_last));
                }
                markerOptions.add(temp);
            }
            i++;
        }
        aMap.addMarkers(markerOptions, true);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves AMap's default marker handling in place.
        return false;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes that arrive after deactivate cleared the listener are ignored.
        if (mListener != null) {
            mListener.onLocationChanged(aMapLocation);
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
        // The client is built only when none exists; deactivate clears it, so a later activate
        // starts a new one.
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mLocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
        }

    }

    @Override
    public void deactivate() {
        // Clearing the listener and the client means the next activate starts from scratch.
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }
}
