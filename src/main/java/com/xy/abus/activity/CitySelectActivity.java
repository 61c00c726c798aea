/*
 * Lets the user pick a city from a list fetched from the server and remembers the pick. The
 * current choice is read from ACache under "selected_city"; loadData fills cityList, the same list
 * object the adapter reads, and notifies it. Picking a different city, or any city when none was
 * stored, writes it back to the cache and sends "broadcast_city_change" through the application
 * context; either way the screen then closes.
 */
package com.xy.abus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.xy.abus.R;
import com.xy.abus.app.ABusApp;
import com.xy.abus.bean.CityEntity;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;
import com.xy.abus.service.ACache;

import java.util.ArrayList;
import java.util.List;

public class CitySelectActivity extends BaseActivity {
    
    private ListView mListView;
    private CityAdapter mAdapter;
    /**
     * Compared by getId with list entries to decide which row is checked and whether a tap changes
     * anything.
     */
    private CityEntity selectedCity;
    /**
     * Shared with CityAdapter by reference, so adding to it and calling notifyDataSetChanged
     * updates the rows.
     */
    private List<CityEntity> cityList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_select);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.abus_toolbar);
        setSupportActionBar(toolbar);
        addBackButton();
        setTitle(R.string.abus_city);
        
        selectedCity = (CityEntity) ACache.get(this).getAsObject("selected_city");
        setupView();
    }
    
    
    private void setupView() {
        mListView = (ListView) findViewById(R.id.list_view);
        cityList = new ArrayList<CityEntity>();
        mAdapter = new CityAdapter(this,cityList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              CityEntity city = cityList.get(position);
              // Tapping the city already stored skips the cache write and broadcast; for example
              // stored id 5 and tapped id 5 only closes the screen.
              if(selectedCity != null){
                  if(!city.getId().equals(selectedCity.getId())) {
                      selectedCity = city;
                      ACache.get(CitySelectActivity.this).put("selected_city", city);
                      Intent it = new Intent();
                      it.setAction("broadcast_city_change");
                      ABusApp.getInstance().sendBroadcast(it);
                  }
              } else {
                  selectedCity = city;
                  ACache.get(CitySelectActivity.this).put("selected_city", city);
                  Intent it = new Intent();
                  it.setAction("broadcast_city_change");
                  ABusApp.getInstance().sendBroadcast(it);
              }
                mListView.setItemChecked(position, true);
                CitySelectActivity.this.finish();

            }
            
        });
        // Called after the adapter is attached, so the callback's notifyDataSetChanged reaches a
        // list already wired to the view.
        loadData();
    }
    
    private class CityAdapter extends BaseAdapter {
        
        private List<CityEntity> list;
        private Context mContext;
        
        public CityAdapter(Context mContext,List<CityEntity> list) {
            this.mContext = mContext;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row data comes from the list directly; getItem returns null for every position.
            final CityEntity city = list.get(position);
            ViewHolder viewHolder = null;
            if(convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.city_item_layout, null);
                viewHolder.tvCity = (CheckedTextView) convertView.findViewById(R.id.tv_city);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            viewHolder.tvCity.setText(city.getName());

            // A recycled row may still be checked for the city it showed before.
            viewHolder.tvCity.setChecked(false);
            if(selectedCity != null) {
                // Compares ids with equals, so the stored city needs a non-null id.
                if(selectedCity.getId().equals(city.getId())) {
                    viewHolder.tvCity.setChecked(true);
                }
            }

            return convertView;
        }
        
    }
    
    private class ViewHolder {
        public CheckedTextView tvCity;
    }
    
    private void loadData(){
        // Shows the base class dialog; both callbacks hide it.
        showLoading();
        Api.cityList(new HttpClient.Handler() {

            @Override
            public void onFailure(String statusCode) {
                hideLoading();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object object) {
                hideLoading();
                // Appends rather than replaces, so each call to loadData adds the whole response
                // again; the response is cast unchecked to a list of CityEntity.
                cityList.addAll((List<CityEntity>) object);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

}
