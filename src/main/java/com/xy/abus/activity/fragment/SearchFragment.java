/*
 * Shows a search bar above a list of bus stations near the device's current position, each station
 * followed by the lines that stop there. Tapping the search bar makes sure a city is cached before
 * it opens the search screen: the chosen city is used first, then the located city, and otherwise
 * a dialog offers the city picker. Each load request from MyListView runs initData, which gets a
 * location fix from MapManager, caches the located city and its id, and queries Api.stationNearby.
 * On success, the adapter receives the new station list in refresh mode and the list reloads.
 * onLoadData then flattens stations, lines and "more" rows into one row list. Each result path
 * ends with didLoad so the list leaves its loading state.
 */
package com.xy.abus.activity.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.xy.abus.R;
import com.xy.abus.activity.BaseActivity;
import com.xy.abus.activity.CitySelectActivity;
import com.xy.abus.activity.LineStationTimeActivity;
import com.xy.abus.activity.MainActivity;
import com.xy.abus.activity.SearchActivity;
import com.xy.abus.bean.CityEntity;
import com.xy.abus.bean.StationNearby;
import com.xy.abus.common.Utils;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;
import com.xy.abus.service.ACache;
import com.xy.abus.service.MapManager;
import com.xy.abus.ui.view.listview.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends BaseFragment {
    private static String TAG = SearchFragment.class.getSimpleName();
    /**
     * 搜索栏
     **/
    private TextView tvSearch;

    private MyListView listView;

    private int headerHeight;
    /**
     * Kept across view recreation, so returning to this tab reuses the built hierarchy and the
     * loaded list instead of inflating and querying again.
     */
    private View rootView;

    /**
     * Set from the latest located city and passed to the timetable screen when a line row is
     * tapped, so it stays null until a location fix resolves to a city.
     */
    private String cityId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle("搜索");
        ((BaseActivity) getActivity()).getSupportActionBar().hide();
        // Inflation and wiring happen only once per fragment instance; later calls skip straight
        // to detaching and returning the cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, null);

            LinearLayout headerLL = (LinearLayout) rootView.findViewById(R.id.search_header);
            headerHeight = headerLL.getHeight();

            tvSearch = (TextView) rootView.findViewById(R.id.tv_search);
            tvSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The city the user picked takes priority; "location_city" is the fallback
                    // written by initData after a successful fix.
                    CityEntity city = (CityEntity) ACache.get(SearchFragment.this.getActivity())
                            .getAsObject("selected_city");
                    if (city == null) {
                        CityEntity locCity = (CityEntity) ACache.get(SearchFragment.this.getActivity())
                                .getAsObject("location_city");
                        if (locCity == null) {
                            new AlertDialog.Builder(SearchFragment.this.getActivity())
                                    .setTitle(R.string.select_city)
                                    .setMessage(R.string.select_city_msg)
                                    .setPositiveButton(R.string.select_city, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(SearchFragment.this.getActivity(), CitySelectActivity.class);
                                            SearchFragment.this.getActivity().startActivity(intent);
                                        }
                                    }).setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        // Cancel only dismisses the dialog, and the search screen
                                        // is not opened.
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                        } else {
                            // Promotes the located city to the selected city, so later taps take
                            // the direct branch and skip this fallback.
                            ACache.get(SearchFragment.this.getActivity()).put("selected_city", locCity);
                            startSearch();
                        }
                    } else {
                        startSearch();
                    }
                }
            });

            listView = (MyListView) rootView.findViewById(R.id.listView);
            // Every load request reruns the whole location-then-query sequence, so each refresh
            // also refreshes the position and city.
            listView.setLoadListener(new MyListView.LoadListener() {
                @Override
                public void onLoad() {
                    initData();
                }
            });

            // The adapter must be attached before the first load, because onSuccess fetches it
            // back from the list view to hand over the stations.
            listView.setAdapter(new StationNearbyListAdapter(getActivity()));
            listView.onLoad();
        }
        // A cached root may still belong to the previous container, and the platform refuses to
        // add a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    private void initData() {
        // A null city means the fix could not be matched to a city; that branch shows the location
        // error instead of querying.
        MapManager.getInstance().startLocation(getContext(), new MapManager.MapManagerListener() {
            @Override
            public void onLocationChanged(CityEntity city, AMapLocation location) {
                Log.d("abus", "location:" + location.toString());
                if (city != null) {
                    SearchFragment.this.cityId = city.getId();
                    ACache.get(SearchFragment.this.getActivity()).put("location_city", city);
                    double longitude = location.getLongitude();
                    double latitude = location.getLatitude();
                    // Fixed radius passed as the distance argument of the nearby-station query.
                    double distance = 1000;
                    Api.stationNearby(cityId, longitude, latitude, distance, new HttpClient.Handler() {

                        @Override
                        public void onFailure(String error) {
                            Log.d("abus", "station nearby failed...");
                            // Failure shows a retry hint in place of the list; didLoad is still
                            // needed to end the loading state.
                            listView.showError("暂未获取周边站点信息，下拉刷新再试试");
                            listView.didLoad();
                        }

                        @Override
                        public void onSuccess(Object response) {
                            Log.d("abus", response.toString());
                            // The list view returns its adapter wrapped in a
                            // HeaderViewListAdapter, so the station adapter is unwrapped before it
                            // gets the data.
                            HeaderViewListAdapter headerListAdapter = (HeaderViewListAdapter) listView.getAdapter();
                            StationNearbyListAdapter adapter = (StationNearbyListAdapter) headerListAdapter.getWrappedAdapter();
                            adapter.setList((List<StationNearby>) response);
                            // Refresh mode makes the next onLoadData allocate fresh flags sized to
                            // the new list, so every station starts collapsed again.
                            adapter.setRefresh(true);
                            listView.reloadData();
                            listView.didLoad();
                        }
                    });
                } else {
                    listView.showError(getResources().getString(R.string.location_error) + "，下拉刷新再试试");
                    listView.didLoad();
                }
            }
        });
    }

    /**
     * Flattens the station list into one row list of three kinds: a station header
     * (StationNearby), a line row (LineName), and a String "more" row. The row kind is decided by
     * the object's class, so the order of entries in data alone defines the layout.
     */
    private class StationNearbyListAdapter extends MyListView.MyListViewAdapter {
        private final Integer DATA_TYPE_STATION = 0;
        private final Integer DATA_TYPE_LINE = 1;
        private final Integer DATA_TYPE_MORE = 2;

        /**
         * One flag per station; true means the station currently ends in a "more" row, and a click
         * sets it false until the next refresh.
         */
        private boolean[] hasMore;
        private List<StationNearby> list;
        private List<Object> data;
        /**
         * Maps the row position of each "more" row to its station index; it is rebuilt on every
         * load because positions shift once a station expands.
         */
        private Map<Integer, Integer> positionSectionMap;

        /**
         * Starts true so the first load creates the containers instead of clearing ones that do
         * not exist yet.
         */
        private boolean refresh = true;

        public StationNearbyListAdapter(Context context) {
            super(context);
        }

        @Override
        public int count() {
            return data == null ? 0 : data.size();
        }

        @Override
        public int viewTypeCount() {
            return 3;
        }

        @Override
        public int itemViewType(int position) {
            Object obj = getItem(position);
            return obj instanceof StationNearby ? DATA_TYPE_STATION : (obj instanceof StationNearby.LineName ? DATA_TYPE_LINE : DATA_TYPE_MORE);
        }

        @Override
        public Object item(int position) {
            return data.get(position);
        }

        @Override
        public long itemId(int position) {
            return position;
        }

        @Override
        public void itemClick(int position) {
            // Station header rows match neither branch, so clicking them does nothing.
            Integer itemType = getItemViewType(position);
            if (itemType == DATA_TYPE_LINE) {
                Intent intent = new Intent(SearchFragment.this.getActivity(), LineStationTimeActivity.class);
                intent.putExtra("city_id", cityId);
                intent.putExtra("line_name", ((StationNearby.LineName) getItem(position)).getName());
                startActivity(intent);
            } else if (itemType != DATA_TYPE_STATION) {
                // Only "more" rows are keys here. Example: station 0 with five lines fills rows 0
                // to 3 and puts "more" at row 4, giving {4→0}. Clicking row 4 clears hasMore[0]
                // and disables refresh, and the rebuild then lists all five lines in rows 1 to 5.
                Integer section = positionSectionMap.get(position);
                hasMore[section] = false;
                refresh = false;
                reloadData();
            }
        }

        @Override
        public void itemLongClick(int position) {
        }

        @Override
        public View view(int position, View convertView, ViewGroup parent) {
            Object item = data.get(position);
            // Fresh views are built per row kind. Station and line views get their text and a
            // holder, while the "more" row is built in code without a holder because its text
            // never changes.
            if (convertView == null) {
                if (getItemViewType(position) == DATA_TYPE_STATION) {
                    convertView = LayoutInflater.from(SearchFragment.this.getContext())
                            .inflate(R.layout.station_section_header, null);
                    TextView textView = (TextView) convertView.findViewById(R.id.tv_station);
                    textView.setText(((StationNearby) item).getName());
                    textView = (TextView) convertView.findViewById(R.id.tv_distance);
                    textView.setText(((StationNearby) item).getDistance() + "米");
                    convertView.setTag(new StationViewHolder(convertView));
                } else if (getItemViewType(position) == DATA_TYPE_LINE) {
                    convertView = LayoutInflater.from(SearchFragment.this.getContext())
                            .inflate(R.layout.line_item_layout, null);
                    TextView textView = (TextView) convertView.findViewById(R.id.tv_line);
                    textView.setText(((StationNearby.LineName) item).getName());
                    convertView.setTag(new LineViewHolder(convertView));
                } else {
                    LinearLayout ll = new LinearLayout(context);
                    ll.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    ll.setPadding(0, 10, 0, 10);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setGravity(Gravity.CENTER);

                    TextView tv = new TextView(context);
                    ll.addView(tv, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    tv.setText((String) item);
                    tv.setTextColor(SearchFragment.this.getResources().getColor(R.color.blueFontColor));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
                    tv.setGravity(Gravity.CENTER);
                    convertView = ll;
                }
            } else {
                // Recycled views match the row's type because of the three view types declared
                // above; recycled "more" rows are returned unchanged.
                if (getItemViewType(position) == DATA_TYPE_STATION) {
                    StationViewHolder vh = (StationViewHolder) convertView.getTag();
                    vh.name.setText(((StationNearby) item).getName());
                    vh.distance.setText(((StationNearby) item).getDistance() + "米");
                } else if (getItemViewType(position) == DATA_TYPE_LINE) {
                    LineViewHolder vh = (LineViewHolder) convertView.getTag();
                    vh.name.setText(((StationNearby.LineName) item).getName());
                }
            }
            return convertView;
        }

        @Override
        public int onErrorHeight() {
            // Height for the error view: screen height minus the theme's action bar size, the
            // host's tab bar and the status bar, e.g. 1920 − 168 − 150 − 72 = 1530 px. The host
            // must be a MainActivity for the cast to succeed.
            DisplayMetrics dm = Utils.displayMetrics();
            TypedArray actionbarSizeTypedArray = getActivity().obtainStyledAttributes(
                    new int[]{android.R.attr.actionBarSize});
            // Resolves actionBarSize from the current theme, falling back to 0 if the attribute is
            // absent; recycle then releases the TypedArray.
            int h = (int) actionbarSizeTypedArray.getDimension(0, 0);
            actionbarSizeTypedArray.recycle();
            int height = dm.heightPixels - h - ((MainActivity) getActivity()).tabHeight() - Utils.statusBarHeight();
            return height;
        }

        @Override
        public void onLoadData() {
            // Refresh builds new containers and resets all expand flags. Otherwise the containers
            // are cleared but hasMore is kept, so expanded stations stay expanded. setList must
            // have supplied a list before this runs.
            if (refresh) {
                data = new ArrayList<>();
                hasMore = new boolean[list.size()];
                positionSectionMap = new HashMap<>();
            } else {
                data.clear();
                positionSectionMap.clear();
            }

            // An empty result leaves data empty, so count() is 0 and only the empty-station
            // message is shown.
            if (list.size() == 0) {
                showError(getString(R.string.empty_nearby_station));
            } else {
                for (int i = 0; i < list.size(); i++) {
                    StationNearby stationNearby = list.get(i);
                    data.add(stationNearby);

                    for (int j = 0; j < stationNearby.getLines().size(); j++) {
                        // The first three lines always show, so a station with three or fewer
                        // lines never gets a "more" row. From the fourth line on, a collapsed or
                        // refreshing station gets a single "more" row and the loop stops; an
                        // expanded station gets every remaining line.
                        if (j < 3) {
                            data.add(stationNearby.getLines().get(j));
                        } else {
                            if (refresh || hasMore[i]) {
                                data.add("查看更多");
                                hasMore[i] = true;
                                // The key is the position just taken by the "more" row, i.e. the
                                // last index of data.
                                positionSectionMap.put(data.size() - 1, i);
                                break;
                            } else {
                                data.add(stationNearby.getLines().get(j));
                            }
                        }
                    }
                }
            }
        }

        public void setList(List<StationNearby> list) {
            this.list = list;
        }

        public void setRefresh(boolean refresh) {
            this.refresh = refresh;
        }
    }

    /**
     * Cached text views so recycled station rows can be refilled without searching the layout
     * again.
     */
    class StationViewHolder {
        TextView name;
        TextView distance;

        StationViewHolder(View view) {
            this.name = (TextView) view.findViewById(R.id.tv_station);
            this.distance = (TextView) view.findViewById(R.id.tv_distance);
        }
    }

    class LineViewHolder {
        TextView name;

        LineViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.tv_line);
        }
    }

    /**
     * Opens the search screen; the fade transition is set right after startActivity, which is when
     * overridePendingTransition applies.
     */
    private void startSearch() {
        Intent intent = new Intent(SearchFragment.this.getActivity(), SearchActivity.class);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
