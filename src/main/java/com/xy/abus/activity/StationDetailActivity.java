/*
 * Shows one favourite line at one station: the first and last times, the arrivals of the next
 * three buses, and a horizontal strip of every station with the current one highlighted and
 * animated bus markers. The line comes from the intent under "line_entity" and the city from the
 * cache. loadData asks Api.lineTime for data, attaches the LineTimeEntity to line, then redraws
 * the times and rebuilds the strip. While the page is resumed, a Timer reloads quietly every
 * minute. onResume starts the timer, onPause and onDestroy stop it, and the refresh button stops
 * it and reloads, with a successful load starting it again. Delete removes the favourite on the
 * server, broadcasts the change and closes the page.
 */
package com.xy.abus.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xy.abus.R;
import com.xy.abus.app.ABusApp;
import com.xy.abus.bean.CityEntity;
import com.xy.abus.bean.FavoriteLineEntity;
import com.xy.abus.bean.LineTimeEntity;
import com.xy.abus.bean.StationEntity;
import com.xy.abus.common.DisplayUtil;
import com.xy.abus.common.Utils;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;
import com.xy.abus.service.ACache;

import java.io.Serializable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Station Detail Page
 */
public class StationDetailActivity extends BaseActivity {
    /**
     * Id of the track view, so that dots, pins and numbers can be placed relative to it.
     */
    private static final int ID_IMAGEVIEW_LINE = 0x01;
    /**
     * Base id for the station number labels. Station i gets this plus i, so its name label can be
     * placed BELOW its number.
     */
    private static final int ID_TEXTVIEW_NUMBER = 0x64;

    /**
     * Horizontal spacing between station centres, 46 dp in pixels. These three sizes are computed
     * once at class load through the application instance.
     */
    private static final int LINE_ITEM_WIDTH = DisplayUtil.dip2px(ABusApp.getInstance(), 46);
    /**
     * Side of each small station dot, 6 dp in pixels.
     */
    private static final int STATION_ITEM_WIDTH = DisplayUtil.dip2px(ABusApp.getInstance(), 6);
    private static final int LINE_HEIGHT = DisplayUtil.dip2px(ABusApp.getInstance(), 6);


    private FavoriteLineEntity line;
    private HorizontalScrollView mLineScrollView;
    private Button mBtnDelete;
    /**
     * Scroll offset found in setupLineView for the current station. It is applied in a posted
     * runnable once the strip is laid out.
     */
    private int scrollLeft;
    private TextView mTvDirection;
    private TextView mTvFirstTime;
    private TextView mTvLastTime;
    private TextView mTvThisTime;
    private TextView mTvNextTime;
    private TextView mTvLaterTime;

    private String cityId;

    /**
     * Null while stopped. startTimer and stopTimer use null as the "not running" flag.
     */
    private Timer timer;
    private TimerTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.abus_toolbar);
        setSupportActionBar(toolbar);
        addBackButton();

        CityEntity city = (CityEntity) ACache.get(this).getAsObject("selected_city");
        cityId = city.getId();

        // loadData attaches each new LineTimeEntity to this object, and the menu, time views and
        // strip all read it from here.
        line = (FavoriteLineEntity) getIntent().getSerializableExtra("line_entity");
        setTitle(line.getName());

        setupView();
        // The first load shows the loading indicator. onResume, which follows onCreate, also
        // starts the timer.
        loadData(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops reloads while the page is off screen. onResume makes a fresh timer, whose first
        // tick comes a full minute later.
        stopTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopTimer does nothing when the timer is already null, so stopping again after onPause
        // is harmless.
        stopTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_station_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The map needs the stations, which come with the first successful load.
        if (item.getItemId() == R.id.action_map && line.getLineTime() != null) {
            // goto map
            Intent intent = new Intent(StationDetailActivity.this, MapActivity.class);
            intent.putExtra("city_id", cityId);
            intent.putExtra("line_name", line.getName());
            intent.putExtra("line_id", line.getId());
            intent.putExtra("current_station_number", line.getNumber());
            // The stations list is cast to Serializable, so its runtime type must be serializable
            // to go in the intent.
            intent.putExtra("stations", (Serializable) line.getLineTime().getStations());
            startActivity(intent);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    // 跟新数据
    private void loadData(final boolean showLoading) {
        // Manual loads (first load and refresh) pass true. Timer ticks pass false, so background
        // reloads show no indicator and hide none.
        if (showLoading) {
            showLoading();
        }

        Api.lineTime(cityId, line.getId(), line.getDirection(), line.getNumber(), 0, new HttpClient.Handler() {
            @Override
            public void onFailure(String result) {
                if (showLoading) {
                    hideLoading();
                }
            }

            @Override
            public void onSuccess(Object result) {
                if (showLoading) {
                    hideLoading();
                }
                // For this call, result must be a LineTimeEntity.
                LineTimeEntity lineTime = (LineTimeEntity) result;
                line.setLineTime(lineTime);
                updateTimeView();
                setupLineView();

                // startTimer does nothing while a timer exists. Resume and every successful load
                // can both call it without stacking timers. A page paused or closed meanwhile
                // gets its timer from onResume, if ever.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    startTimer();
                }

            }
        });
    }

    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            // run executes on the Timer's own thread, not on the main thread.
            task = new TimerTask() {
                @Override
                public void run() {
                    loadData(false);
                }
            };
            // First tick after 60 s, then every 60 s. For example, resuming at t=0 gives reloads
            // at 60 s, 120 s and so on.
            timer.schedule(task, 60 * 1000, 60 * 1000);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so it is dropped, and startTimer builds a
            // new one.
            timer.cancel();
            timer = null;
        }
    }

    private void setupView() {
        // 刷新提示
        TextView refreshTV = (TextView) findViewById(R.id.tv_line_hint_refresh);
        SpannableStringBuilder style = new SpannableStringBuilder(
                refreshTV.getText());
        // Colours one character, the span from index 1 up to index 2 of the hint text.
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueFontColor)), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        refreshTV.setText(style);

        TextView tvRefresh = (TextView) findViewById(R.id.tv_refresh);
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping first means the periodic schedule restarts from this load, since a
                // successful load calls startTimer and creates a fresh timer.
                stopTimer();
                loadData(true);
            }
        });

        mTvDirection = (TextView) findViewById(R.id.tv_line_direction);
        mTvFirstTime = (TextView) findViewById(R.id.tv_first_time);
        mTvLastTime = (TextView) findViewById(R.id.tv_last_time);
        mTvThisTime = (TextView) findViewById(R.id.tv_this_time);
        mTvNextTime = (TextView) findViewById(R.id.tv_next_time);
        mTvLaterTime = (TextView) findViewById(R.id.tv_later_time);

        mBtnDelete = (Button) findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFavorite();
            }
        });

        mLineScrollView = (HorizontalScrollView) findViewById(R.id.sv_line);

        mTvDirection.setText(String.format(getResources().getString(R.string.direction_format), line.getStationFirst(), line.getStationLast()));
        mTvFirstTime.setText(line.getTimeFirst());
        mTvLastTime.setText(line.getTimeLast());

        // Shows dashes until a LineTimeEntity is attached to line.
        updateTimeView();

    }


    private void deleteFavorite(){
        showLoading();

        // Reads the city again from the same cache key as cityId.
        CityEntity city = (CityEntity) ACache.get(this).getAsObject("selected_city");

        Api.favoriteDelete(city.getId(), line.getFavoriteId(), new HttpClient.Handler() {
            @Override
            public void onSuccess(Object result) {
                // Tells listeners of this action that favourites changed before closing. The
                // loading indicator stays up, since the page finishes.
                Intent intent = new Intent();
                intent.setAction("broadcast_favorite_change");
                intent.putExtra("favorite_changed", true);
                sendBroadcast(intent);
                finish();
            }

            @Override
            public void onFailure(String result) {
                hideLoading();
            }
        });
    }


    // 更新时间
    private void updateTimeView() {
        if (line.getLineTime() != null) {
            // Utils.formatTime formats the arrival times of the next three buses, T1 to T3.
            mTvThisTime.setText(Utils.formatTime(line.getLineTime().getT1()));
            mTvNextTime.setText(Utils.formatTime(line.getLineTime().getT2()));
            mTvLaterTime.setText(Utils.formatTime(line.getLineTime().getT3()));
        } else {
            mTvThisTime.setText("-");
            mTvNextTime.setText("-");
            mTvLaterTime.setText("-");
        }
    }

    // 更新线路
    private void setupLineView() {
        // Each successful load rebuilds the strip from scratch, so old dots and bus markers go
        // first.
        mLineScrollView.removeAllViews();

        LineTimeEntity lineTime = line.getLineTime();
        int stationsCount = lineTime.getStations().size();
        int lineMarginLeft = LINE_ITEM_WIDTH / 2;
        // Runs from the first dot's left edge to the last dot's right edge. For example, with 5
        // stations at 46 px spacing and 6 px dots: 5*46-46+6 = 190, and the container is 23+190+23
        // = 236 wide.
        int lineWidth = stationsCount * LINE_ITEM_WIDTH - LINE_ITEM_WIDTH + STATION_ITEM_WIDTH;
        // 主布局
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                lineMarginLeft + lineWidth + lineMarginLeft, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout view = new RelativeLayout(StationDetailActivity.this);
        view.setLayoutParams(params);
        mLineScrollView.addView(view);

        // 画一条长线
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(lineWidth, LINE_HEIGHT);
        // The track sits 40 dp down, which leaves room above it for the location pin and the bus
        // markers.
        vlp.topMargin = DisplayUtil.dip2px(this, 40);
        vlp.leftMargin = lineMarginLeft;
        ImageView ivLine = new ImageView(StationDetailActivity.this);
        ivLine.setId(ID_IMAGEVIEW_LINE);
        ivLine.setBackgroundResource(R.drawable.line_corner);
        ivLine.setLayoutParams(vlp);
        view.addView(ivLine);

        // 画站点位置
        int currentStationPos = -1;
        // Offset of station i from the track start, always i*LINE_ITEM_WIDTH.
        int pos = 0;
        List<LineTimeEntity.BusLoc> locs = lineTime.getLocs();
        for (int i = 0; i < stationsCount; i++) {
            StationEntity station = lineTime.getStations().get(i);
            // Matched by station number, not by list index.
            if (station.getNumber() == line.getNumber()) {
                currentStationPos = i;
            }
            ImageView ivStation = new ImageView(StationDetailActivity.this);

            TextView tvStationNumber = new TextView(StationDetailActivity.this);
            TextView tvStationName = new TextView(StationDetailActivity.this);

            if (i == currentStationPos) {
                Bitmap bitMap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_direction);

                RelativeLayout.LayoutParams vlsp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Centres the larger icon on the dot by shifting it left half the size difference.
                // For example, a 30 px icon over a 6 px dot shifts 12 px left.
                vlsp.leftMargin = vlp.leftMargin + pos - (bitMap.getWidth() - STATION_ITEM_WIDTH) / 2;
                vlsp.addRule(RelativeLayout.ALIGN_TOP, ID_IMAGEVIEW_LINE);
                vlsp.topMargin = -(bitMap.getHeight() - STATION_ITEM_WIDTH) / 2;
                ivStation.setBackgroundResource(R.mipmap.icon_direction);
                ivStation.setLayoutParams(vlsp);


                tvStationNumber.setTextColor(getResources().getColor(R.color.redFontColor));
                tvStationNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_large));

                tvStationName.setTextColor(getResources().getColor(R.color.redFontColor));
                tvStationName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_large));
            } else {
                // 其它站点
                RelativeLayout.LayoutParams vlsp = new RelativeLayout.LayoutParams(
                        STATION_ITEM_WIDTH, STATION_ITEM_WIDTH - 1);
                vlsp.leftMargin = vlp.leftMargin + pos;
                vlsp.addRule(RelativeLayout.ALIGN_TOP, ID_IMAGEVIEW_LINE);
                ivStation.setBackgroundResource(R.drawable.station_corner);
                ivStation.setLayoutParams(vlsp);

                tvStationNumber.setTextColor(getResources().getColor(R.color.blackColor));
                tvStationNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));

                tvStationName.setTextColor(getResources().getColor(R.color.blackColor));
                tvStationName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
            }
            view.addView(ivStation);

            // number
            tvStationNumber.setText(i + 1 + "");
            tvStationNumber.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams vlhp = new RelativeLayout.LayoutParams(LINE_ITEM_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
            vlhp.addRule(RelativeLayout.BELOW, ID_IMAGEVIEW_LINE);
            // The box is LINE_ITEM_WIDTH wide, so its centre lines up with the dot. For example,
            // pos 0 gives a box from 3 to 49, centre 26, and the dot's centre is 23+3 = 26.
            vlhp.leftMargin = STATION_ITEM_WIDTH / 2 + pos;
            vlhp.topMargin = DisplayUtil.dip2px(StationDetailActivity.this, 4);
            tvStationNumber.setLayoutParams(vlhp);
            view.addView(tvStationNumber);
            // The id is set after addView. RelativeLayout resolves the name's BELOW rule at layout
            // time, so this order still works.
            tvStationNumber.setId(ID_TEXTVIEW_NUMBER + i);

            // station name
            tvStationName.setSingleLine(false);
            tvStationName.setText(station.getName());
            tvStationName.setGravity(Gravity.CENTER);
            TextPaint paint = tvStationName.getPaint();
            // The box is one character wide, so multi-line text wraps the name into a vertical
            // column. Its left margin centres that column on the dot.
            int textWidth = (int) Layout.getDesiredWidth("国", paint);  // 计算出一个字的宽度
            RelativeLayout.LayoutParams vlsp = new RelativeLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            vlsp.addRule(RelativeLayout.BELOW, ID_TEXTVIEW_NUMBER + i);
            // For example, a 40 px character width with 6 px dots gives 23 + pos - 17.
            vlsp.leftMargin = vlp.leftMargin + pos - (vlsp.width - STATION_ITEM_WIDTH) / 2;
            vlsp.topMargin = DisplayUtil.dip2px(StationDetailActivity.this, 2);
            tvStationName.setLayoutParams(vlsp);
            view.addView(tvStationName);

            if (i == currentStationPos) {
                // Puts the current station's name column about half a screen from the left edge,
                // clamped at 0. For example, a margin of 600 on a 1080 px screen gives 60.
                scrollLeft = vlsp.leftMargin - Utils.displayMetrics().widthPixels / 2;
                if (scrollLeft < 0) {
                    scrollLeft = 0;
                }
            }

            pos = pos + LINE_ITEM_WIDTH;
        }

        // 添加定位图标
        Bitmap bitMap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_location);
        RelativeLayout.LayoutParams vlsp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres the pin over the current station's dot: 23 + 46*index + 3 minus half the pin's
        // width.
        vlsp.leftMargin = vlp.leftMargin + LINE_ITEM_WIDTH * currentStationPos + STATION_ITEM_WIDTH / 2 - bitMap.getWidth() / 2;
        // Raises the pin above the track by its own height plus 4 dp.
        vlsp.topMargin = vlp.topMargin - bitMap.getHeight() - DisplayUtil.dip2px(StationDetailActivity.this, 4);
        ImageView ivStation = new ImageView(StationDetailActivity.this);
        ivStation.setBackgroundResource(R.mipmap.icon_location);
        ivStation.setLayoutParams(vlsp);
        view.addView(ivStation);

        // 添加实时公交动画
        for (LineTimeEntity.BusLoc loc : locs) {
            RelativeLayout.LayoutParams vlpl = new RelativeLayout.LayoutParams(
                    DisplayUtil.dip2px(StationDetailActivity.this, 40), DisplayUtil.dip2px(StationDetailActivity.this, 25));

            // Centred over station loc.getNumber(), counted from 1, then moved left by
            // loc.getLoc() half-spacings. For example, with 40 px wide markers, number 3 and loc 1
            // give 23 + 92 + 3 - 20 - 23 = 75.
            vlpl.leftMargin = vlp.leftMargin + (loc.getNumber() - 1) * LINE_ITEM_WIDTH + STATION_ITEM_WIDTH / 2 - vlpl.width / 2
                    - (loc.getLoc() * LINE_ITEM_WIDTH / 2);
            // The marker's bottom edge rests on the top of the track.
            vlpl.topMargin = vlp.topMargin - vlpl.height;

            ImageView ivLocation = new ImageView(view.getContext());
            AnimationDrawable animDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.bus_animation);
            ivLocation.setImageDrawable(animDrawable);
            ivLocation.setLayoutParams(vlpl);
            view.addView(ivLocation);

            // The frame animation does not run until start is called.
            animDrawable.start();
        }
        // Posted so the scroll happens after the new strip is laid out. Before that the child has
        // no laid-out width to scroll within.
        mLineScrollView.post(new Runnable() {
            @Override
            public void run() {
                mLineScrollView.scrollTo(scrollLeft, 0);
            }
        });
    }

}
