/*
 * Lists the line directions that serve one station and opens a timetable on tap. The station name
 * comes from the extra "line_name" and the city id from the cached "selected_city". Both go to
 * Api.stationLines, whose list of StationLineEntity is appended to an ArrayAdapter that draws each
 * row as the line name over its first and last station. A tap passes the same city id and the
 * tapped row's line name to LineStationTimeActivity.
 */
package com.xy.abus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.abus.R;
import com.xy.abus.bean.CityEntity;
import com.xy.abus.bean.StationLineEntity;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;
import com.xy.abus.service.ACache;

import java.util.List;

/**
 * The lines that stop at the station named by the extra "line_name", one row per direction. A row
 * opens that line's timetable.
 */
public class LineListActivity extends BaseActivity {

    private ListView listView;
    private ArrayAdapter<StationLineEntity> adapter;
    private String cityId;
    private String stationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMyContentView(R.layout.activity_line_list);
        addBackButton();
        stationName = getIntent().getStringExtra("line_name");
        setTitle(stationName);

        CityEntity city = (CityEntity) ACache.get(this).getAsObject("selected_city");
        // With no city chosen yet, the id stays null and is passed to the API and to the next
        // screen as null.
        cityId = city != null ? city.getId() : null;

        listView = (ListView) findViewById(R.id.list_view);
        // ArrayAdapter fills text1 from the item's toString(); getView then overwrites text1 with
        // the name and fills text2 itself.
        adapter = new ArrayAdapter<StationLineEntity>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                StationLineEntity line = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(line.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        getString(R.string.direction_format, line.getStationFirst(), line.getStationLast()));
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(LineListActivity.this, LineStationTimeActivity.class);
                intent.putExtra("city_id", cityId);
                // Only the line name and city id go on; the tapped row's id and direction are not
                // passed.
                intent.putExtra("line_name", adapter.getItem(position).getName());
                startActivity(intent);
            }
        });

        loadData();
    }

    private void loadData() {
        showLoading();
        Api.stationLines(cityId, stationName, new HttpClient.Handler() {
            @Override
            public void onFailure(String msg) {
                hideLoading();
                Toast.makeText(LineListActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object data) {
                hideLoading();
                // addAll appends and notifies the list. loadData runs once per onCreate, so rows
                // are not added twice within one instance.
                adapter.addAll((List<StationLineEntity>) data);
            }
        });
    }
}
