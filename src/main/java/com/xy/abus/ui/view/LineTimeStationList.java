/*
 * Draws a bus line's stations as a vertical timetable: a 45dp left column holds a connecting line,
 * one numbered badge per station and one marker per bus, and each station has a row to its right
 * that is 45dp tall, or 113dp when extended to show three arrival times. The outer list measures
 * the rows, adds up their heights and hands that total to the column, which places its badges with
 * the same 45dp/113dp steps so each badge lines up with its row. setItem and updateData change one
 * row and then realign the column. In real-time mode, tapping a row reports its station to the
 * listener, and the row's favorite icon adds or deletes a favorite through Api and then broadcasts
 * the change.
 */
package com.xy.abus.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xy.abus.R;
import com.xy.abus.app.ABusApp;
import com.xy.abus.bean.CityEntity;
import com.xy.abus.bean.LineEntity;
import com.xy.abus.bean.LineTimeEntity;
import com.xy.abus.bean.StationEntity;
import com.xy.abus.common.DisplayUtil;
import com.xy.abus.common.Utils;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;
import com.xy.abus.service.ACache;

import java.util.ArrayList;
import java.util.List;

public class LineTimeStationList extends ViewGroup {

    /**
     * Set through setListener and checked for null before each call, so a row tapped before a
     * listener is set does nothing.
     */
    private LineTimeStationListListener listener;

    public interface LineTimeStationListListener {
        public void onClick(StationEntity station);
    }

    public LineTimeStationList(Context context) {
        super(context);
    }

    public LineTimeStationList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 1-based station number whose row starts extended; stations are matched to it by
     * StationEntity.getNumber.
     */
    private Integer currentStationNum = 1;
    private List<StationEntity> stations;
    /**
     * Parallel to stations by index; setItem and updateData reach station n as items.get(n - 1),
     * so station numbers are expected to run 1..size in list order.
     */
    private List<LineTimeStationItem> items;
    private LineTimeStationNumView numView;

    /**
     * Adds one row per station in list order, then adds the number column last, so the children
     * are all the rows followed by the column.
     */
    public LineTimeStationList(Context context, LineTimeEntity lineTimeEntity, Integer currentStationNum) {
        super(context);

        this.stations = lineTimeEntity.getStations();
        this.currentStationNum = currentStationNum;

        // Real-time mode is on only when the line's status equals STATUS_REALTIME; it decides
        // which row starts extended, whether rows can be clicked, and whether bus markers are
        // drawn.
        boolean isRealTime;
        if (lineTimeEntity.getLine().getStatus() == LineEntity.STATUS_REALTIME) {
            isRealTime = true;
        } else {
            isRealTime = false;
        }

        items = new ArrayList<>();
        for (int i = 0; i < stations.size(); i++) {
            final StationEntity station = stations.get(i);
            LineTimeStationItem stationItem;
            // Only the current station's row, and only in real-time mode, is built extended with
            // t1..t3; every other row gets -1 for all three times and starts collapsed. Example:
            // with currentStationNum 3 on a real-time line, the third station's row opens with the
            // three times and all other rows are 45dp.
            if (stations.get(i).getNumber() == currentStationNum) {
                if (isRealTime) {
                    stationItem = new LineTimeStationItem(context, lineTimeEntity.getT1(), lineTimeEntity.getT2(), lineTimeEntity.getT3(), station, lineTimeEntity.getLine().getId(), true, isRealTime);
                } else {
                    stationItem = new LineTimeStationItem(context, -1, -1, -1, station, lineTimeEntity.getLine().getId(), false, isRealTime);
                }
            } else {
                stationItem = new LineTimeStationItem(context, -1, -1, -1, station, lineTimeEntity.getLine().getId(), false, isRealTime);
            }

            // These params are only a starting size; onMeasure gives each row its real width and
            // height.
            addView(stationItem, new ViewGroup.LayoutParams(getWidth() - DisplayUtil.dip2px(getContext(), 45), ViewGroup.LayoutParams.WRAP_CONTENT));

            // station is captured as a final local, so each row's listener reports its own station
            // rather than the last one in the loop.
            if (lineTimeEntity.getLine().getStatus() == LineEntity.STATUS_REALTIME) {
                stationItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(station);
                        }
                    }
                });
            }

            items.add(stationItem);
        }

        // The column receives the station count, the bus locations and the current station, which
        // it needs to draw badges and markers that match the rows.
        numView = new LineTimeStationNumView(context, lineTimeEntity.getStations().size(), lineTimeEntity.getLocs(), currentStationNum, isRealTime);
        addView(numView, new LinearLayout.LayoutParams(DisplayUtil.dip2px(getContext(), 45), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Measures each row at 113dp if extended or 45dp if not, and sums those heights for the whole
     * list. Example: five stations with one extended gives 4 × 45 + 113 = 293dp. The number column
     * is then measured at 45dp wide and that same total height, so its line and badges span
     * exactly the rows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = 0;

        int width45 = DisplayUtil.dip2px(getContext(), 45);
        for (int i = 0; i < items.size(); i++) {
            LineTimeStationItem v = items.get(i);
            if (v.extend) {
                v.measure(widthMeasureSpec - width45, DisplayUtil.dip2px(getContext(), 113));
            } else {
                v.measure(widthMeasureSpec - width45, DisplayUtil.dip2px(getContext(), 45));
            }
            height += v.getMeasuredHeight();
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        numView.measure(width45, height);

        this.setMeasuredDimension(width, height);
    }

    /**
     * Stacks the rows from the top in list order, each running from 45dp to the right edge, then
     * fills the left 45dp strip from 0 down to the bottom of the last row with the number column.
     * With no rows, bottom stays 0 and the column gets zero height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        int bottom = 0;
        int width = getMeasuredWidth();
        LineTimeStationItem v;
        for (int i = 0; i < items.size(); i++) {
            v = items.get(i);
            bottom = top + v.getMeasuredHeight();
            v.layout(DisplayUtil.dip2px(getContext(), 45), top, width, bottom);
            top = bottom;
        }

        numView.layout(0, 0, DisplayUtil.dip2px(getContext(), 45), bottom);
    }

    /**
     * Extends or collapses one row and realigns the badges to the new current station, or to none
     * after a collapse. stationNum is 1-based.
     */
    public void setItem(Integer stationNum, boolean extend) {
        // stationNum outside 1..items.size() throws IndexOutOfBoundsException.
        items.get(stationNum - 1).setExtend(extend);
        // Passing 0 matches no badge, so after a collapse every badge steps down 45dp.
        numView.setCurrentStationNum(extend ? stationNum : 0);
    }

    public void setListener(LineTimeStationListListener listener) {
        this.listener = listener;
    }

    /**
     * Refreshes the three times of one row and rebuilds the bus markers; remove=true makes
     * updateLocs detach the old marker views before creating new ones.
     */
    public void updateData(Integer stationNum, Integer t1, Integer t2, Integer t3, List<LineTimeEntity.BusLoc> locs) {
        items.get(stationNum - 1).updateData(t1, t2, t3);
        numView.updateLocs(locs, true);
    }

    /**
     * Left column placed by hand rather than by a layout manager: its children are the connecting
     * line first, then one 15dp badge per station numbered from 1, then one marker image per bus
     * location.
     */
    public static class LineTimeStationNumView extends ViewGroup {
        /**
         * Station count; also the number of badges created in initView.
         */
        private Integer nums;
        private List<LineTimeEntity.BusLoc> locs;
        private List<TextView> numViews;
        private List<ImageView> locViews;
        private View lineView;
        private Integer currentStationNum;
        private boolean isRealTime;

        public LineTimeStationNumView(Context context) {
            super(context);
        }

        public LineTimeStationNumView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LineTimeStationNumView(Context context, Integer nums, List<LineTimeEntity.BusLoc> locs, Integer currentStationNum, boolean isRealTime) {
            super(context);
            this.nums = nums;
            this.locs = locs;
            this.currentStationNum = currentStationNum;
            this.isRealTime = isRealTime;

            numViews = new ArrayList<>();
            locViews = new ArrayList<>();

            initView();
        }

        /**
         * Takes its size straight from the sizes in the specs the parent passes, then measures the
         * connecting line.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            this.setMeasuredDimension(width, height);

            lineView.measure(DisplayUtil.dip2px(getContext(), 4), heightMeasureSpec);
        }

        /**
         * Centres the line horizontally and gives it the height h minus 45dp, centred vertically,
         * so it runs from 22.5dp below the top to 22.5dp above the bottom. Those are the centres
         * of the first and last 45dp slots, which is where the first and last badges sit.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();

            int lineViewW = DisplayUtil.dip2px(getContext(), 4);
            int lineViewH = h - DisplayUtil.dip2px(getContext(), 45);
            int lineViewL = (w - lineViewW) / 2;
            int lineViewT = (h - lineViewH) / 2;
            lineView.layout(lineViewL, lineViewT, lineViewL + lineViewW, lineViewT + lineViewH);

            // Badges are placed on every layout pass because setCurrentStationNum centres them
            // using getMeasuredWidth, which is only known after measuring.
            setCurrentStationNum(currentStationNum);

            if (isRealTime) {
                // remove=false keeps the current marker views and only moves them to match the
                // badges just placed.
                updateLocs(locs, false);
            }
        }

        /**
         * Adds the line, then badges 1..nums, then markers in real-time mode only, which gives the
         * child order described for this column.
         */
        private void initView() {
            lineView = new View(getContext());
            addView(lineView, new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            lineView.setBackgroundColor(getResources().getColor(R.color.lineColor));

            for (int i = 1; i <= nums; i++) {
                TextView numView = new TextView(getContext());
                numView.setText(Integer.toString(i));
                numView.setTextColor(getResources().getColor(R.color.whiteColor));
                numView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
                numView.setGravity(Gravity.CENTER);
                numView.setBackgroundResource(R.drawable.station_num_bg);
                int width15 = DisplayUtil.dip2px(getContext(), 15);
                addView(numView, new ViewGroup.LayoutParams(width15, width15));
                numViews.add(numView);
            }

            if (isRealTime) {
                addLocViews(locs);
            }
        }

        /**
         * Does nothing at all, not even storing the value, when there are no stations. Otherwise
         * it centres every badge horizontally, puts the first one 15dp from the top ((45 − 15) /
         * 2), and moves each next badge down 45dp, or 113dp after the current station's badge in
         * real-time mode, to match the row heights. Example: with current station 2, the badges'
         * tops are at 15, 60 and 173dp.
         */
        public void setCurrentStationNum(Integer currentStationNum) {
            if (nums > 0){
                this.currentStationNum = currentStationNum;

                int w = getMeasuredWidth();

                int numViewW = DisplayUtil.dip2px(getContext(), 15);
                int numViewH = numViewW;
                int numViewL = (w - numViewW) / 2;
                int numViewT = (DisplayUtil.dip2px(getContext(), 45) - numViewH) / 2;
                for (int i = 0; i < nums; i++) {
                    TextView tv = numViews.get(i);
                    tv.layout(numViewL, numViewT, numViewL + numViewW, numViewT + numViewH);
                    if (i + 1 == currentStationNum && isRealTime) {
                        numViewT += DisplayUtil.dip2px(getContext(), 113);
                    } else {
                        numViewT += DisplayUtil.dip2px(getContext(), 45);
                    }
                }
            }
        }

        /**
         * A null list leaves both the stored list and the markers unchanged; otherwise it stores
         * the list and creates one marker per entry. clear only forgets the old views, because
         * updateLocs removes them from the column first.
         */
        private void addLocViews(List<LineTimeEntity.BusLoc> locs) {
            if (locs != null) {
                this.locs = locs;
                locViews.clear();
                for (int i = 0; i < locs.size(); i++) {
                    ImageView iv = new ImageView(getContext());
                    iv.setImageResource(R.mipmap.ic_bus_loc);
                    addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    locViews.add(iv);
                }
            }
        }

        /**
         * Each marker is sized from the icon bitmap and centred on the badge for its bus's station
         * number. locViews must hold at least as many entries as locs, and every station number
         * must be in 1..nums, or the index lookups throw.
         */
        public void updateLocs(List<LineTimeEntity.BusLoc> locs, boolean remove) {
            if (remove) {
                for (int i = 0; i < locViews.size(); i++) {
                    removeView(locViews.get(i));
                }

                addLocViews(locs);
            }

            if ((locs != null) && (locs.size() > 0)) {
                Bitmap bmp= BitmapFactory.decodeResource(getResources(), R.mipmap.ic_bus_loc);
                int ivW = bmp.getWidth();
                int ivH = bmp.getHeight();

                int numViewW = DisplayUtil.dip2px(getContext(), 15);
                for (int i = 0; i < locs.size(); i++) {
                    LineTimeEntity.BusLoc busLoc = locs.get(i);

                    ImageView iv = locViews.get(i);
                    TextView numView = numViews.get(busLoc.getNumber() - 1);

                    // Horizontal centring: badge left + 7.5dp − half the icon width.
                    int ivL = numView.getLeft() + numViewW / 2 - ivW / 2;
                    int ivT = numView.getTop() + numViewW / 2 - ivH / 2;
                    // a bus between stations is drawn halfway up towards the previous station
                    if (busLoc.getLoc() == 1 && busLoc.getNumber() - 2 >= 0) {
                        // Example: if the previous badge is 45dp higher, the marker moves up
                        // 22.5dp; if the previous row is extended, the gap is 113dp, so it moves
                        // up 56.5dp. A bus at station 1 stays on its badge because it has no
                        // previous station.
                        TextView previousNumView = numViews.get(busLoc.getNumber() - 2);
                        ivT = ivT - (numView.getTop() - previousNumView.getTop()) / 2;
                    }
                    iv.layout(ivL, ivT, ivL + ivW, ivT + ivH);
                }
            }
        }
    }

    /**
     * One station row: a vertical LinearLayout holding a 44dp top strip with the name and an
     * optional favorite icon, a 68dp bottom strip with three time columns, and a 1px border. That
     * gives 44 + 68 + 1 = 113 when the bottom strip is shown and 44 + 1 = 45 when it is hidden,
     * which are the heights the list uses.
     */
    public static class LineTimeStationItem extends ViewGroup {
        /**
         * Arrival times shown through Utils.formatTime; rows created without times receive -1 for
         * all three.
         */
        private Integer t1;
        private Integer t2;
        private Integer t3;
        private TextView textViewT1;
        private TextView textViewT2;
        private TextView textViewT3;
        private StationEntity station;
        private Integer lineId;
        /**
         * Whether the bottom strip is shown; the outer list reads this field directly to choose
         * 45dp or 113dp.
         */
        private boolean extend;
        private boolean isRealTime;
        /**
         * Assigned only in real-time mode, and only the favorite click handlers use it.
         */
        private ImageView favoriteView;

        public LineTimeStationItem(Context context) {
            super(context);
        }

        public LineTimeStationItem(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LineTimeStationItem(Context context, Integer t1, Integer t2, Integer t3, StationEntity station, Integer lineId, boolean extend, boolean isRealTime) {
            super(context);
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.station = station;
            this.lineId = lineId;
            this.extend = extend;
            this.isRealTime = isRealTime;

            initView();
        }

        /**
         * Takes the spec sizes as its own size and measures its single LinearLayout child with the
         * same specs. On every measure pass it also looks up the bottom strip by its tag and shows
         * or hides it, so the strip follows extend without needing a separate call.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            this.setMeasuredDimension(width, height);

            View v = this.getChildAt(0);
            v.measure(widthMeasureSpec, heightMeasureSpec);

            if (extend) {
                v.findViewWithTag("LineTimeStationItemBottom").setVisibility(VISIBLE);
            } else {
                v.findViewWithTag("LineTimeStationItemBottom").setVisibility(GONE);
            }
        }

        /**
         * Only the first child, the LinearLayout built in initView, is placed, at the top-left
         * with its measured size.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            View v;
            int vw;
            int vh;
            for (int i = 0; i < this.getChildCount(); i++) {
                v = getChildAt(i);
                vw = v.getMeasuredWidth();
                vh = v.getMeasuredHeight();
                if (i == 0) {
                    v.layout(0, 0, vw, vh);
                }
            }
        }

        private void initView() {
            LinearLayout ll = new LinearLayout(getContext());
            ll.setOrientation(LinearLayout.VERTICAL);
            addView(ll, new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            LinearLayout topLL = new LinearLayout(getContext());
            topLL.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, DisplayUtil.dip2px(getContext(), 44)));
            topLL.setOrientation(LinearLayout.HORIZONTAL);
            topLL.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
            ll.addView(topLL);

            LinearLayout bottomLL = new LinearLayout(getContext());
            bottomLL.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, DisplayUtil.dip2px(getContext(), 68)));
            bottomLL.setOrientation(LinearLayout.HORIZONTAL);
            // initView sets this tag and onMeasure uses it to find the strip again.
            bottomLL.setTag("LineTimeStationItemBottom");
            bottomLL.setBackgroundColor(getResources().getColor(R.color.grayBackgroundColor));
            // Hidden from the start when collapsed, so the first layout already matches the 45dp
            // row.
            if (! extend) {
                bottomLL.setVisibility(GONE);
            }
            ll.addView(bottomLL);

            View borderView = new View(getContext());
            borderView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
            borderView.setBackgroundColor(getResources().getColor(R.color.lightLineColor));
            ll.addView(borderView);

            TextView tv = new TextView(getContext());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tv.setText(station.getName());
            tv.setTextColor(getResources().getColor(R.color.blackColor));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
            topLL.addView(tv);

            if (isRealTime) {
                LinearLayout imageViewLL = new LinearLayout(getContext());
                imageViewLL.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                imageViewLL.setGravity(Gravity.RIGHT);
                // The 15 is in pixels, not dp.
                imageViewLL.setPadding(0, 0, 15, 0);
                topLL.addView(imageViewLL);

                ImageView iv = new ImageView(getContext());
                iv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                // A favoriteId above 0 means the station is already a favorite, so the icon offers
                // deletion; otherwise it offers to add.
                if (station.getFavoriteId() > 0) {
                    iv.setImageResource(R.mipmap.favorite_icon_delete);
                } else {
                    iv.setImageResource(R.mipmap.favorite_icon_add);
                }

                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled for the length of the request so a second tap cannot send
                        // another one; both callbacks of either request turn it back on.
                        favoriteView.setClickable(false);

                        final ACache cache = ACache.get(getContext());
                        // The city id for the request comes from the cached selected city, or the
                        // located city when none is selected.
                        CityEntity selectedCity = (CityEntity) cache.getAsObject("selected_city");
                        final CityEntity city = selectedCity != null ? selectedCity
                                : (CityEntity) cache.getAsObject("location_city");
                        // The same icon toggles: it deletes when a favoriteId is stored and adds
                        // when none is.
                        if (LineTimeStationItem.this.station.getFavoriteId() > 0) {
                            Api.favoriteDelete(city.getId(), LineTimeStationItem.this.station.getFavoriteId(), new HttpClient.Handler() {
                                @Override
                                public void onFailure(String error) {
                                    favoriteView.setClickable(true);
                                }

                                @Override
                                public void onSuccess(Object response) {
                                    favoriteView.setClickable(true);
                                    // Resetting the id to 0 makes the next tap take the add
                                    // branch.
                                    LineTimeStationItem.this.station.setFavoriteId(0);
                                    favoriteView.setImageResource(R.mipmap.favorite_icon_add);

                                    // Tells broadcast receivers registered for this action that
                                    // favorites changed.
                                    Intent intent = new Intent();
                                    intent.setAction("broadcast_favorite_change");
                                    intent.putExtra("favorite_changed", true);
                                    ABusApp.getInstance().sendBroadcast(intent);
                                }
                            });
                        } else {
                            Api.favoriteAdd(city.getId(), LineTimeStationItem.this.lineId, LineTimeStationItem.this.station.getId(), new HttpClient.Handler() {
                                @Override
                                public void onFailure(String error) {
                                    favoriteView.setClickable(true);
                                }

                                @Override
                                public void onSuccess(Object response) {
                                    favoriteView.setClickable(true);
                                    // The response is cast to Integer and stored as the new
                                    // favorite id, so the next tap takes the delete branch.
                                    LineTimeStationItem.this.station.setFavoriteId((Integer) response);
                                    favoriteView.setImageResource(R.mipmap.favorite_icon_delete);

                                    Intent intent = new Intent();
                                    intent.setAction("broadcast_favorite_change");
                                    intent.putExtra("favorite_changed", true);
                                    ABusApp.getInstance().sendBroadcast(intent);
                                }
                            });
                        }
                    }
                });
                imageViewLL.addView(iv);

                favoriteView = iv;
            }

            // Three equal-weight columns share the bottom strip; each shows a label string
            // resource over a formatted time, and the time views are kept in fields so updateData
            // can rewrite them.
            LinearLayout llt1 = new LinearLayout(getContext());
            llt1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1));
            llt1.setOrientation(LinearLayout.VERTICAL);
            llt1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            bottomLL.addView(llt1);
            TextView tvbus1 = new TextView(getContext());
            tvbus1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
            tvbus1.setText(getResources().getString(R.string.this_bus));
            tvbus1.setTextColor(getResources().getColor(R.color.blackColor));
            tvbus1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
            llt1.addView(tvbus1);
            TextView tvt1 = new TextView(getContext());
            tvt1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
            tvt1.setText(Utils.formatTime(t1));
            tvt1.setTextColor(getResources().getColor(R.color.redFontColor));
            tvt1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
            llt1.addView(tvt1);
            textViewT1 = tvt1;

            LinearLayout llt2 = new LinearLayout(getContext());
            llt2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1));
            llt2.setOrientation(LinearLayout.VERTICAL);
            llt2.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            bottomLL.addView(llt2);
            TextView tvbus2 = new TextView(getContext());
            tvbus2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
            tvbus2.setText(getResources().getString(R.string.next_bus));
            tvbus2.setTextColor(getResources().getColor(R.color.blackColor));
            tvbus2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
            llt2.addView(tvbus2);
            TextView tvt2 = new TextView(getContext());
            tvt2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
            tvt2.setText(Utils.formatTime(t2));
            tvt2.setTextColor(getResources().getColor(R.color.blueFontColor));
            tvt2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
            llt2.addView(tvt2);
            textViewT2 = tvt2;

            LinearLayout llt3 = new LinearLayout(getContext());
            llt3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1));
            llt3.setOrientation(LinearLayout.VERTICAL);
            llt3.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            bottomLL.addView(llt3);
            TextView tvbus3 = new TextView(getContext());
            tvbus3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
            tvbus3.setText(getResources().getString(R.string.later_bus));
            tvbus3.setTextColor(getResources().getColor(R.color.blackColor));
            tvbus3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
            llt3.addView(tvbus3);
            TextView tvt3 = new TextView(getContext());
            tvt3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
            tvt3.setText(Utils.formatTime(t3));
            tvt3.setTextColor(getResources().getColor(R.color.blueFontColor));
            tvt3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
            llt3.addView(tvt3);
            textViewT3 = tvt3;
        }

        /**
         * Does nothing when the value is unchanged. Otherwise it stores the flag and remeasures
         * the row; the bottom strip's visibility is applied in onMeasure.
         */
        public void setExtend(boolean extend) {
            if (this.extend != extend) {
                this.extend = extend;

                if (extend) {
                    this.measure(getMeasuredWidth(), 113);
                } else {
                    this.measure(getMeasuredWidth(), 45);
                }
            }
        }

        /**
         * Stores the new times and rewrites the three time labels; extend and the row height are
         * left as they are.
         */
        public void updateData(Integer t1, Integer t2, Integer t3) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;

            textViewT1.setText(Utils.formatTime(t1));
            textViewT2.setText(Utils.formatTime(t2));
            textViewT3.setText(Utils.formatTime(t3));
        }
    }
}
