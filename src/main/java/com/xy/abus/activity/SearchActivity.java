/*
 * Searches bus lines and stations in the city cached under "selected_city", and refreshes the
 * results as the user types. Each edit of the search box reaches afterTextChanged. An empty
 * trimmed keyword clears the list at once, while any other keyword goes to searchWithKeyword,
 * whose success handler refills the shared result list and notifies SearchAdapter. The adapter
 * holds that same list object, so the list is only changed in place and never reassigned. Tapping
 * a row opens the timetable page for type-1 items and the line list page for every other type.
 */
package com.xy.abus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.abus.R;
import com.xy.abus.bean.BusSearchEntity;
import com.xy.abus.bean.CityEntity;
import com.xy.abus.bean.LineEntity;
import com.xy.abus.common.KeyBoardUtil;
import com.xy.abus.common.Utils;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;
import com.xy.abus.service.ACache;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own TextWatcher, so every edit of etSearch runs afterTextChanged below.
 */
public class SearchActivity extends BaseActivity implements TextWatcher {
    private EditText etSearch;
    private TextView tvCancel;
    private ListView mListView;
    /**
     * Backing list of mAdapter. It is only cleared and refilled, never replaced, so
     * notifyDataSetChanged is enough for the adapter to show the new rows.
     */
    private List<BusSearchEntity> result;
    private SearchAdapter mAdapter;
    /**
     * Read once in onCreate. It goes with every search request and with the timetable page's
     * intent.
     */
    private String cityId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        CityEntity city = (CityEntity)ACache.get(this).getAsObject("selected_city");
        // city is used with no null check, so a city must already be cached before this page
        // opens.
        cityId = city.getId();

        setupView();
    }

    private void setupView(){
        tvCancel = (TextView)findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        });
        etSearch = (EditText)findViewById(R.id.et_search);
        etSearch.addTextChangedListener(this);
        mListView = (ListView)findViewById(R.id.search_list_view);
        // Returning false hides the keyboard without consuming the touch, so the list still
        // scrolls and still gets item clicks.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyBoardUtil.hideKeyboard(SearchActivity.this);
                return false;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are looked up in result by position, because the adapter's getItem returns
                // null.
                BusSearchEntity item = result.get(position);
                if(item != null){
                    // Type 1 rows, drawn with the bus icon, open the timetable with the city id
                    // and name. Every other type opens the line list with the name only.
                    if(item.getType() == 1) {
                        // 查看时刻表
                        Intent intent = new Intent(SearchActivity.this, LineStationTimeActivity.class);
                        intent.putExtra("city_id", cityId);
                        intent.putExtra("line_name", item.getName());
                        startActivity(intent);
                    }
                    else{
                        // 查看线路列表
                        Intent intent = new Intent(SearchActivity.this, LineListActivity.class);
                        intent.putExtra("line_name", item.getName());
                        startActivity(intent);
                    }
                }
            }
        });
        // Created here, before any row can exist, so the click handler above always finds a list
        // to index.
        result = new ArrayList<BusSearchEntity>();
        mAdapter = new SearchAdapter(this, result);
        mListView.setAdapter(mAdapter);
    }

    private void searchWithKeyword(final String keyword){
        // Every non-empty edit sends its own request and none is cancelled. Ordering is settled in
        // onSuccess by comparing each reply's keyword with the box.
        Api.search(cityId, keyword, new HttpClient.Handler() {
            @Override
            public void onFailure(String result) {
            }
            @Override
            public void onSuccess(Object result) {
                // A null result, like a failure, leaves the previous results on screen. So does
                // the answer to a keyword that the box no longer holds.
                if(result != null && keyword.equals(etSearch.getText().toString().trim())){
                    SearchActivity.this.result.clear();
                    // The handler's result must be a List<BusSearchEntity> for this call, or the
                    // cast throws.
                    SearchActivity.this.result.addAll((List<BusSearchEntity>)result);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){
    }

    @Override
    public void onTextChanged(CharSequence s, int start,int before,int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming means "  12 " searches for "12", and a box holding only spaces counts as empty.
        String keyword = etSearch.getText().toString().trim();
        if(Utils.isEmpty(keyword)){
            // Clearing needs no request. A reply still in flight for an older keyword fails the
            // keyword check in onSuccess, because the box no longer matches it.
            result.clear();
            mAdapter.notifyDataSetChanged();
        }
        else {
            searchWithKeyword(keyword);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        // Back closes with the same fade as Cancel instead of the default transition. All other
        // keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else
            ret = super.onKeyDown(keyCode, event);
        return ret;

    }


    /**
     * Adapter
     */
    private class SearchAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * The same object as the activity's result list, so the count and rows follow it directly.
         */
        private List<BusSearchEntity> list = null;

        public SearchAdapter(Context context, List<BusSearchEntity> list) {
            this.mContext = context;
            this.list = list;
        }

        public int getCount() {
            return list.size();
        }

        /**
         * Returns null for every position. Rows are read from list in getView and from result in
         * the click handler.
         */
        public Object getItem(int position) {
            return null;
        }

        /**
         * The position doubles as the row id.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled row brings its ViewHolder in its tag, which saves the findViewById
            // lookups on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.bus_search_item_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.ivType = (ImageView) convertView.findViewById(R.id.iv_type);
                viewHolder.ivRealtime = (ImageView) convertView.findViewById(R.id.iv_realtime);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            BusSearchEntity item = list.get(position);
            viewHolder.tvTitle.setText(item.getName());

            // Type 1 gets the gray bus icon and any other type the station icon.
            if(item.getType() == 1){
                viewHolder.ivType.setImageResource(R.mipmap.icon_bus_gray);
            }
            else{
                viewHolder.ivType.setImageResource(R.mipmap.icon_station);
            }

            // Only a real-time line shows the badge. Otherwise it is GONE, so it takes no space.
            if(item.getStatus() == LineEntity.STATUS_REALTIME){
                viewHolder.ivRealtime.setVisibility(View.VISIBLE);
            }
            else{
                viewHolder.ivRealtime.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Per-row view cache, stored in the row's tag by getView.
     */
    private class ViewHolder {
        public ImageView ivType;
        public ImageView ivRealtime;
        public TextView tvTitle;
    }

}
