/*
 * Shows the current city in one settings row and opens CitySelectActivity when it is tapped. The
 * label is filled in onResume from the cache. It falls back from the chosen city to the located
 * one, and to an empty label when neither is cached.
 */
package com.xy.abus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xy.abus.R;
import com.xy.abus.bean.CityEntity;
import com.xy.abus.service.ACache;

/**
 * Settings: one row showing the current city, which opens the city list.
 */
public class SettingActivity extends BaseActivity {

    private LinearLayout llCity;
    private TextView tvCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMyContentView(R.layout.activity_setting);
        addBackButton();
        setTitle(R.string.user_center_setting);

        tvCity = (TextView) findViewById(R.id.tv_city);
        llCity = (LinearLayout) findViewById(R.id.ll_city);
        llCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, CitySelectActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again each time, so a city picked in CitySelectActivity shows on return.
        CityEntity city = (CityEntity) ACache.get(this).getAsObject("selected_city");
        // A city the user picked wins; the located city only fills in when nothing was picked.
        if (city == null) {
            city = (CityEntity) ACache.get(this).getAsObject("location_city");
        }
        tvCity.setText(city != null ? city.getName() : "");
    }
}
