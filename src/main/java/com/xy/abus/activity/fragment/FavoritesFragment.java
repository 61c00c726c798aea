/*
 * Shows the user's favourite bus stations and their lines for the current city, with upcoming
 * times. loadData, the list's load listener, picks the city from the cache and calls
 * loadFavoriteList, which hands the stations to FavoriteListAdapter and then requests times line
 * by line through loadBusTime. The adapter flattens stations and lines into one row list and maps
 * each line row back to its station, which long-press deletion uses. Broadcasts passed to
 * onReceive can mark the favourites as changed and request a load. Otherwise refreshes are
 * throttled to once a minute.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.xy.abus.R;
import com.xy.abus.activity.BaseActivity;
import com.xy.abus.activity.CitySelectActivity;
import com.xy.abus.activity.MainActivity;
import com.xy.abus.activity.StationDetailActivity;
import com.xy.abus.bean.CityEntity;
import com.xy.abus.bean.FavoriteLineEntity;
import com.xy.abus.bean.FavoriteStationEntity;
import com.xy.abus.bean.LineTimeEntity;
import com.xy.abus.common.Utils;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;
import com.xy.abus.service.ACache;
import com.xy.abus.ui.view.dialog.LoadingDialog;
import com.xy.abus.ui.view.listview.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesFragment  extends BaseFragment{

    private static String TAG = "FavoritesFragment";

    /**
     * Inflated once and kept across onCreateView calls, so the list and its adapter outlive a
     * recreated fragment view.
     */
    private View rootView;

    private MyListView listView;

    private String cityId;

    /**
     * Time of the last refresh in milliseconds; it starts at 0, so the first loadData always
     * refreshes.
     */
    private long lastRefreshTime;

    /**
     * Set by onReceive to push the next loadData past the one-minute throttle; loadData clears it
     * when it refreshes.
     */
    private boolean favoriteChanged;

    private static final int RESULT_REQUEST_CODE=0x02;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((BaseActivity)getActivity()).getSupportActionBar().show();

        getActivity().setTitle(R.string.app_name);

        if(rootView == null) {
            rootView = inflater.inflate(R.layout.focus_page_layout, null);
            listView = (MyListView)rootView.findViewById(R.id.listView);
            listView.setLoadListener(new MyListView.LoadListener() {
                @Override
                public void onLoad() {
                    loadData();
                }
            });
            // loadFavoriteList and loadBusTime get this adapter back by unwrapping the
            // HeaderViewListAdapter that listView.getAdapter returns.
            listView.setAdapter(new FavoriteListAdapter(getActivity()));
            listView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return false;
                }
            });
            listView.onLoad();
        }

        // A View can have only one parent, and a reused rootView may still be attached to the
        // previous container; detaching it lets the fragment add it again.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        String action = intent.getAction();

        // City change, sign-out and sign-in always force a refresh. A favourite change forces one
        // only if favorite_changed is true, and false clears a pending flag.
        if(action.equals("broadcast_city_change") || action.equals("broadcast_sign_out") || action.equals("broadcast_sign_in")) {
            favoriteChanged = true;
        } else if(action.equals("broadcast_favorite_change")) {
            favoriteChanged = intent.getBooleanExtra("favorite_changed",false);
        }

        // listView is null until the first onCreateView, so a broadcast received earlier only sets
        // the flag.
        if(listView != null) {
            listView.onLoad();
        }
    }

    /**
     * Example: with lastRefreshTime 100000, a call at 130000 is 30000 ms later, under 60000, so
     * with no change it only ends the load; a call at 170000 refreshes. Every path ends in
     * listView.didLoad, directly or in the favourite-list callbacks.
     */
    private void loadData() {
        long currentTime = System.currentTimeMillis();
        // refresh at most once a minute unless the favorites changed
        if(currentTime - lastRefreshTime < 60000L && !favoriteChanged) {
            listView.didLoad();
        } else {
            // The timestamp and flag are reset before the request, so a failed request still
            // counts toward the throttle.
            lastRefreshTime = currentTime;
            favoriteChanged = false;

            // selected_city wins. When only location_city is cached, it is copied to
            // selected_city, so later loads use it directly.
            CityEntity selectCity = (CityEntity)ACache.get(getActivity()).getAsObject("selected_city");
            if(selectCity == null) {
                CityEntity locCity = (CityEntity)ACache.get(getActivity()).getAsObject("location_city");
                if(locCity == null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.select_city)
                            .setMessage(R.string.select_city_msg)
                            .setPositiveButton(R.string.select_city, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), CitySelectActivity.class);
                                    getActivity().startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();

                    // The dialog does not block, so the error shows and the load ends at once.
                    listView.showError(getString(R.string.select_city_msg));
                    listView.didLoad();
                } else {
                    cityId = locCity.getId();

                    ACache.get(getActivity()).put("selected_city",locCity);

                    loadFavoriteList();
                }
            } else {
                cityId = selectCity.getId();
                loadFavoriteList();
            }
        }
    }

    private void loadFavoriteList() {
        Api.favoriteList(cityId, new HttpClient.Handler() {
            @Override
            public void onSuccess(Object response) {
                // onLoadData builds the rows from list, so the stations are stored with setList
                // before reloadData.
                FavoriteListAdapter adapter = (FavoriteListAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                adapter.setList((List<FavoriteStationEntity>)response);
                listView.reloadData();
                listView.didLoad();
                // Times are requested only after the rows are shown; each line shows "-" until its
                // own time arrives.
                loadBusTime((List<FavoriteStationEntity>)response);
            }

            @Override
            public void onFailure(String msg) {
                Log.d("abus","station nearby failed...");
                listView.showError("暂未获取关注信息，下拉刷新再试试");
                listView.didLoad();
            }
        });
    }

    private void loadBusTime(List<FavoriteStationEntity> list) {
        if(list == null || list.size() == 0) {
            return;
        }
        for(FavoriteStationEntity entity : list) {
            for(final FavoriteLineEntity line : entity.getLines()) {
                // One request per favourite line with its id, direction and number; a station with
                // three lines sends three requests.
                Api.lineTime(cityId, line.getId(), line.getDirection(), line.getNumber(), 2, new HttpClient.Handler() {
                    @Override
                    public void onSuccess(Object response) {
                        LineTimeEntity lineTime = (LineTimeEntity)response;
                        FavoriteListAdapter adapter = (FavoriteListAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                        // The time is stored on the line entity, which view reads when the rows
                        // are redrawn; a failed request leaves that line showing "-".
                        line.setLineTime(lineTime);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(String msg) {

                    }
                });
            }
        }

    }

    /**
     * Flattens the station list into data, a station row followed by one row per line, and maps
     * row positions back to stations. count, item and view all index data, which onLoadData
     * rebuilds.
     */
    private class FavoriteListAdapter extends MyListView.MyListViewAdapter {

        private final Integer DATA_TYPE_STATION = 0;
        private final Integer DATA_TYPE_LINE    = 1;

        private List<FavoriteStationEntity> list;
        /**
         * Maps the position of each line row to the index of its station in list; station rows
         * have no entry.
         */
        private Map<Integer,Integer> positionSectionMap;
        /**
         * Row to delete. deleteItem acts only when it is 0 or more and then sets it to -1;
         * itemClick also sets it.
         */
        private int selectedPosition;

        public FavoriteListAdapter(Context context) {
            super(context);
        }

        @Override
        public int count() {
            return data == null ? 0 : data.size();
        }

        @Override
        public int viewTypeCount() {
            return 2;
        }

        @Override
        public int itemViewType(int position) {
            // Rows are told apart by class: stations get type 0, lines type 1, and anything else
            // falls back to the station type.
            Object obj = getItem(position);
            if(obj instanceof FavoriteStationEntity) {
                return DATA_TYPE_STATION;
            } else if(obj instanceof FavoriteLineEntity) {
                return DATA_TYPE_LINE;
            }
            return DATA_TYPE_STATION;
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
            Integer itemType = getItemViewType(position);
            // Only line rows open the detail screen; station rows serve as headers and ignore
            // clicks.
            if(itemType == DATA_TYPE_LINE) {
                selectedPosition = position;
                Intent intent = new Intent(getActivity(), StationDetailActivity.class);
                FavoriteLineEntity lineEntity = (FavoriteLineEntity)getItem(position);
                intent.putExtra("line_entity",lineEntity);
                FavoritesFragment.this.startActivity(intent);
            }
        }

        @Override
        public void itemLongClick(final int position) {
            Integer itemType = getItemViewType(position);
            if(itemType == DATA_TYPE_LINE) {
                final FavoriteLineEntity entity = (FavoriteLineEntity)getItem(position);
                // Any entry picked from favorite_actions runs the delete, since which is not
                // checked. The row goes only after the server deletion succeeds; on failure only
                // the loading dialog closes.
                new AlertDialog.Builder(FavoritesFragment.this.getContext()).setItems(R.array.favorite_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final LoadingDialog loadingDialog = new LoadingDialog(FavoritesFragment.this.getContext());
                        loadingDialog.show();
                        Api.favoriteDelete(cityId, entity.getFavoriteId(), new HttpClient.Handler() {
                            @Override
                            public void onSuccess(Object response) {
                                // The list may have been reloaded since the long press, so the
                                // line is looked up again. deleteItem reads selectedPosition, so
                                // it is set just before the call; -1 deletes nothing.
                                selectedPosition = data.indexOf(entity);
                                deleteItem();
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onFailure(String msg) {
                                loadingDialog.dismiss();
                            }
                        });
                    }
                }).show();
            }
        }

        @Override
        public View view(final int position, View convertView, ViewGroup parent) {
            final Object item = data.get(position);

            // Fresh views are inflated by row type with a matching holder. Recycled views keep the
            // holder set at inflation, which fits because ListView reuses views only within one
            // type.
            if(convertView == null) {
                if(getItemViewType(position) == DATA_TYPE_STATION) {
                    convertView = LayoutInflater.from(FavoritesFragment.this.getContext()).inflate(R.layout.station_section_header,null);
                    StationViewHolder holder = new StationViewHolder(convertView);
                    holder.name.setText(((FavoriteStationEntity)item).getName());
                    convertView.setTag(holder);
                } else if(getItemViewType(position) == DATA_TYPE_LINE) {
                    convertView = LayoutInflater.from(FavoritesFragment.this.getContext()).inflate(R.layout.favorite_item_layout,null);
                    LineViewHolder holder = new LineViewHolder(convertView);
                    FavoriteLineEntity entity = (FavoriteLineEntity)item;
                    holder.tvLineName.setText(entity.getName());
                    holder.tvDirection.setText(String.format(FavoritesFragment.this.getResources().getString(R.string.direction_format),entity.getStationFirst(),entity.getStationLast()));
                    // Until loadBusTime stores a time, or if that request failed, each slot shows
                    // "-".
                    if(entity.getLineTime() != null) {
                        holder.tvThisTime.setText(Utils.formatTime(entity.getLineTime().getT1()));
                        holder.tvNextTime.setText(Utils.formatTime(entity.getLineTime().getT2()));
                        holder.tvLaterTime.setText(Utils.formatTime(entity.getLineTime().getT3()));
                    } else {
                        holder.tvThisTime.setText("-");
                        holder.tvNextTime.setText("-");
                        holder.tvLaterTime.setText("-");
                    }
                    convertView.setTag(holder);
                }
            } else {
                if(getItemViewType(position) == DATA_TYPE_STATION) {
                    StationViewHolder holder = (StationViewHolder)convertView.getTag();
                    holder.name.setText(((FavoriteStationEntity)item).getName());
                } else if(getItemViewType(position) == DATA_TYPE_LINE) {
                    LineViewHolder holder = (LineViewHolder)convertView.getTag();
                    FavoriteLineEntity entity = (FavoriteLineEntity)item;
                    holder.tvLineName.setText(entity.getName());
                    holder.tvDirection.setText(String.format(FavoritesFragment.this.getResources().getString(R.string.direction_format),entity.getStationFirst(),entity.getStationLast()));
                    if(entity.getLineTime() != null) {
                        holder.tvThisTime.setText(Utils.formatTime(entity.getLineTime().getT1()));
                        holder.tvNextTime.setText(Utils.formatTime(entity.getLineTime().getT2()));
                        holder.tvLaterTime.setText(Utils.formatTime(entity.getLineTime().getT3()));
                    } else {
                        holder.tvThisTime.setText("-");
                        holder.tvNextTime.setText("-");
                        holder.tvLaterTime.setText("-");
                    }
                }
            }
            return convertView;
        }

        @Override
        public int onErrorHeight() {
            // Height left for the error view: screen height minus action bar, MainActivity's tab
            // bar and status bar, e.g. 1920 - 168 - 150 - 72 = 1530 pixels. The cast needs the
            // fragment to be hosted in MainActivity.
            DisplayMetrics displayMetrics = Utils.displayMetrics();
            TypedArray actionbarSizeTypedArray = getActivity().obtainStyledAttributes(new int[] {
                    android.R.attr.actionBarSize
            });
            int h = (int) actionbarSizeTypedArray.getDimension(0, 0);
            actionbarSizeTypedArray.recycle();

            int height = displayMetrics.heightPixels - h - ((MainActivity)getActivity()).tabHeight() - Utils.statusBarHeight();

            return height;
        }

        @Override
        public void onLoadData() {
            // data and the map are created on the first build and cleared on later ones, so the
            // adapter keeps the same objects.
            if(data == null) {
                data = new ArrayList<>();
                positionSectionMap = new HashMap<>();
            } else {
                data.clear();
                positionSectionMap.clear();
            }

            // No stations shows the empty-favourites message and leaves data empty.
            if(list.size() == 0) {
                showError(FavoritesFragment.this.getString(R.string.empty_focus_bus));
            } else {
                // Example: station A with lines a1, a2 and station B with line b1 give data [A,
                // a1, a2, B, b1] and positionSectionMap {1:0, 2:0, 4:1}.
                for(int i=0;i<list.size();i++) {
                    FavoriteStationEntity station = list.get(i);
                    data.add(station);
                    for(int j=0;j<station.getLines().size();j++) {
                        data.add(station.getLines().get(j));
                        positionSectionMap.put(data.size() - 1, i);
                    }
                }
            }
        }

        public void setList(List<FavoriteStationEntity> data) {
            this.list = data;
        }

        public void deleteItem() {
            if(selectedPosition >= 0) {
                // With the rows above, deleting a1 at position 1 finds section 0; A keeps a2 and
                // the rows become [A, a2, B, b1]. Deleting b1 at position 4 finds section 1, and B
                // has one line, so B itself is removed.
                int section = positionSectionMap.get(selectedPosition);
                FavoriteStationEntity station = list.get(section);
                // A station with a single line is removed whole, so no station row is left without
                // lines.
                if(station.getLines().size() <= 1) {
                    list.remove(section);
                } else {
                    List<FavoriteLineEntity> lines= station.getLines();
                    lines.remove(data.get(selectedPosition));
                }
                // Positions after the deleted row shift, so the rows and the map are rebuilt
                // before the view refreshes.
                onLoadData();
                notifyDataSetChanged();
                selectedPosition = -1;
            }
        }
    }

    /**
     * View references for a line row, looked up once when the row is inflated.
     */
    class LineViewHolder{
        TextView tvLineName;
        TextView tvDirection;
        TextView tvThisTime;
        TextView tvNextTime;
        TextView tvLaterTime;
        LineViewHolder(View view) {
            tvLineName = (TextView)view.findViewById(R.id.tv_line_name);
            tvDirection = (TextView)view.findViewById(R.id.tv_line_direction);
            tvThisTime = (TextView)view.findViewById(R.id.tv_this_time);
            tvNextTime = (TextView)view.findViewById(R.id.tv_next_time);
            tvLaterTime = (TextView)view.findViewById(R.id.tv_later_time);
        }
    }

    class StationViewHolder {
        TextView name;
        StationViewHolder(View view) {
            name = (TextView)view.findViewById(R.id.tv_station);
        }
    }
}
