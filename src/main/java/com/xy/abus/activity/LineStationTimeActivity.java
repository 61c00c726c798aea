/*
 * Shows one bus line's stations with arrival times for up to two directions, and refreshes the
 * selected station's times once a minute. The line description request in onCreate keeps the first
 * two returned directions and builds the direction header and hint row; loadData then fetches
 * times for the current direction and station. A full request (type 0) rebuilds the scrolling
 * station list and the station copy handed to the map screen, while a times-only request (type 1)
 * updates the existing list in place. isDirection1 and currentStationNum are shared by the header
 * tabs, station taps, the timer and the map menu; each change stops the timer before reloading.
 */
package com.xy.abus.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xy.abus.R;
import com.xy.abus.bean.LineEntity;
import com.xy.abus.bean.LineTimeEntity;
import com.xy.abus.bean.StationEntity;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;
import com.xy.abus.ui.view.LineTimeStationList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the station list listener so that taps on a station arrive in onClick(StationEntity).
 */
public class LineStationTimeActivity  extends BaseActivity implements LineTimeStationList.LineTimeStationListListener{

    private LinearLayout rootLayout;
    private LayoutInflater rootInflater;
    private LinearLayout lineHintLL;
    private LineTimeStationList lineTimeStationList;
    private ScrollView scrollView;
    /**
     * Holds at most two directions, index 0 for the first and index 1 for the second; stays null
     * until the description request succeeds.
     */
    private List<LineEntity> lines;
    /**
     * Bar under the two direction tabs that slides between them; it is created only when two
     * directions exist.
     */
    private View borderView;
    private String cityId;
    private String lineName;
    private MenuItem mapMenuItem;
    /**
     * True selects lines.get(0) and false selects lines.get(1); it changes only when the tab
     * animation ends.
     */
    private boolean isDirection1 = true;
    /**
     * A non-null timer means a refresh is scheduled, and startTimer relies on this to avoid
     * scheduling twice.
     */
    private Timer timer;
    private TimerTask task;
    /**
     * Copy of the station list from the last full reply, passed to the map screen as a
     * Serializable extra.
     */
    private List<StationEntity> stations;
    /**
     * Station number that times are requested for; it starts at 1 and resets to 1 on a direction
     * change, and replies for any other number are dropped.
     */
    private Integer currentStationNum = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are read first because the title and both requests depend on them.
        Intent intent = getIntent();
        lineName = intent.getStringExtra("line_name");
        cityId = intent.getStringExtra("city_id");

        // Children are appended in order: direction header, border bar, hint row, then scroll
        // view; the scroll view is sized from the hint row's bottom edge.
        rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        setMyContentView(rootLayout);
        setTitle(lineName);
        addBackButton();
        rootInflater = LayoutInflater.from(this);

        showLoading();
        //初始化线路列表
        Api.lineDesc(cityId, lineName, new HttpClient.Handler() {
            @Override
            public void onFailure(String msg) {
                hideLoading();
            }

            @Override
            public void onSuccess(Object data) {
                lines = new ArrayList<LineEntity>();
                List<LineEntity> rs = (List<LineEntity>) data;
                // Caps the copy at two entries: three results keep the first two, and one result
                // keeps one.
                for (int i = 0; i < rs.size() && i < 2; i++) {
                    lines.add(rs.get(i));
                }
                if (lines.size() > 0 && mapMenuItem != null) {
                    // The options menu disables this item while lines is null or empty, so it must
                    // be enabled here once a line exists. A menu built later leaves it enabled.
                    mapMenuItem.setEnabled(true);
                }
                // initView runs before loadData so that lineHintLL exists when initStationsView
                // reads its bottom.
                initView();
                loadData(0, true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops its thread from issuing refresh requests after the screen is
        // gone.
        stopTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while paused and onResume schedules it again.
        stopTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If lines is still null when the first tick fires, loadData returns early without a
        // request.
        startTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_station_detail, menu);
        // The first item of the menu is the one disabled until a line has loaded.
        mapMenuItem = menu.getItem(0);
        if (lines == null || lines.size() <= 0) {
            mapMenuItem.setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The map action sends the selected direction's name and id, the current station number
        // and the station copy.
        int id = item.getItemId();
        if (id == R.id.action_map) {
            LineEntity entity;
            if (isDirection1) {
                entity = lines.get(0);
            } else {
                entity = lines.get(1);
            }
            Intent intent = new Intent(this, MapActivity.class);
            intent.putExtra("city_id", this.cityId);
            intent.putExtra("line_name", entity.getName());
            intent.putExtra("line_id", entity.getId());
            intent.putExtra("current_station_number", currentStationNum);
            intent.putExtra("stations", (Serializable) stations);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With zero lines nothing is added, and loadData later returns early, so only the title
     * remains.
     */
    private void initView(){
        if (lines.size() != 0) {
            initLineDescView();
            initHintView();
        }

    }

    private void initLineDescView() {
        // The two-direction header shows, for each side, the terminal station followed by "方向" and
        // its first and last times.
        if (lines.size() == 2) {
            LinearLayout lineDescLL = (LinearLayout) rootInflater.inflate(R.layout.line_desc_double_direction_layout, null);
            rootLayout.addView(lineDescLL);

            TextView direction = (TextView)lineDescLL.findViewById(R.id.tv_direction1);
            direction.setText(lines.get(0).getStationLast() + "方向");
            TextView timeFirst = (TextView)lineDescLL.findViewById(R.id.tv_timeFirst1);
            timeFirst.setText(lines.get(0).getTimeFirst());
            TextView timeLast = (TextView)lineDescLL.findViewById(R.id.tv_timeLast1);
            timeLast.setText(lines.get(0).getTimeLast());

            direction = (TextView)lineDescLL.findViewById(R.id.tv_direction2);
            direction.setText(lines.get(1).getStationLast() + "方向");
            timeFirst = (TextView)lineDescLL.findViewById(R.id.tv_timeFirst2);
            timeFirst.setText(lines.get(1).getTimeFirst());
            timeLast = (TextView)lineDescLL.findViewById(R.id.tv_timeLast2);
            timeLast.setText(lines.get(1).getTimeLast());

            borderView = new View(this);
            // The bar is 4 pixels high and half the root width wide, which matches the distance
            // lineDescClick slides it.
            borderView.setLayoutParams(new LinearLayout.LayoutParams(rootLayout.getWidth() / 2, 4));
            borderView.setBackgroundColor(getResources().getColor(R.color.blueBackgroundColor));
            rootLayout.addView(borderView);
            // Each tab passes its side to lineDescClick.
            lineDescLL.findViewById(R.id.direction1_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lineDescClick(true);
                }
            });
            lineDescLL.findViewById(R.id.direction2_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lineDescClick(false);
                }
            });
        } else if (lines.size() == 1) {
            LinearLayout lineDescLL = (LinearLayout) rootInflater.inflate(R.layout.line_desc_single_direction_layout, null);
            rootLayout.addView(lineDescLL);
            TextView direction = (TextView)lineDescLL.findViewById(R.id.tv_direction);
            direction.setText(lines.get(0).getStationLast() + "方向");
            TextView timeFirst = (TextView)lineDescLL.findViewById(R.id.tv_timeFirst);
            timeFirst.setText(lines.get(0).getTimeFirst());
            TextView timeLast = (TextView)lineDescLL.findViewById(R.id.tv_timeLast);
            timeLast.setText(lines.get(0).getTimeLast());
        }
    }

    /**
     * Tapping the tab that is already selected does nothing. Otherwise the bar slides half the
     * root width to the right when leaving direction 1, or back to the left, over 300 ms.
     */
    private void lineDescClick(final boolean direction1){
        if (isDirection1 != direction1) {

            TranslateAnimation animation;
            if (isDirection1) {
                animation = new TranslateAnimation(0, rootLayout.getWidth() / 2, 0, 0);
            } else {
                animation = new TranslateAnimation(rootLayout.getWidth() / 2, 0, 0, 0);
            }
            animation.setDuration(300);//设置动画持续时间
            animation.setFillAfter(true);//动画执行完后是否停留在执行完的状态
            borderView.startAnimation(animation);   //添加动画效果并开始执行动画
            // The state switch waits for the animation to end, so isDirection1 still names the old
            // side while the bar moves.
            animation.setAnimationListener(new Animation.AnimationListener(){

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After the switch, the station resets to 1 and the hint is refreshed for the
                    // new line's status. The timer is stopped and a full reload is made, because
                    // each direction has its own stations.
                    isDirection1 = direction1;
                    currentStationNum = 1;
                    initHintView();
                    stopTimer();
                    loadData(0, true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }

    /**
     * The hint row is inflated, and its refresh handler wired, only on the first call. Every call
     * switches between the refresh row for realtime lines and the "none" text for all other
     * statuses.
     */
    private void initHintView() {
            if (lineHintLL == null) {
                lineHintLL = (LinearLayout) rootInflater.inflate(R.layout.line_station_time_hint_layout, null);
                rootLayout.addView(lineHintLL);
                TextView refreshTV = (TextView) lineHintLL.findViewById(R.id.tv_line_hint_refresh);
                SpannableStringBuilder builder = new SpannableStringBuilder(refreshTV.getText());
                ForegroundColorSpan blueSpan = new ForegroundColorSpan(getResources()
                        .getColor(R.color.blueFontColor));
                // Colours the single character at index 1 of the hint text blue, so the text needs
                // at least two characters.
                builder.setSpan(blueSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                refreshTV.setText(builder);
                TextView refresh = (TextView) lineHintLL.findViewById(R.id.tv_refresh);
                refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stopping first means the reply's startTimer schedules a full new minute
                        // from this refresh.
                        stopTimer();
                        loadData(1, true);
                    }
                });
            }
            LineEntity lineEntity = getCurrentLine();
            if (lineEntity.getStatus() == LineEntity.STATUS_REALTIME) {
                LinearLayout refreshLL = (LinearLayout)lineHintLL.findViewById(R.id.ll_line_time_hint_refresh);
                refreshLL.setVisibility(View.VISIBLE);
                TextView noneTV = (TextView)lineHintLL.findViewById(R.id.tv_line_hint_none);
                noneTV.setVisibility(View.GONE);
            } else {
                LinearLayout refreshLL = (LinearLayout)lineHintLL.findViewById(R.id.ll_line_time_hint_refresh);
                refreshLL.setVisibility(View.GONE);
                TextView noneTV = (TextView)lineHintLL.findViewById(R.id.tv_line_hint_none);
                noneTV.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Removes any earlier scroll view so the root holds one station list. The height is the root
     * height minus the hint row's bottom; for example 1600 − 400 = 1200 pixels for the area below
     * the hint.
     */
    private void initStationsView(final LineTimeEntity lineTime) {
        if (scrollView != null) {
            rootLayout.removeView(scrollView);
            scrollView = null;
        }
        scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rootLayout.getHeight() - lineHintLL.getBottom()));
        rootLayout.addView(scrollView);

        // The list marks currentStationNum as selected, and this activity receives its taps.
        lineTimeStationList = new LineTimeStationList(this, lineTime, currentStationNum);
        lineTimeStationList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(lineTimeStationList);

        lineTimeStationList.setListener(this);
    }

    /**
     * type 0 asks for stations and times, and type 1 asks for times only. The loading flag decides
     * whether the indicator is shown and hidden; the timer passes false so its refresh is silent.
     */
    private void loadData(final Integer type, final boolean loading){
        // no line loaded yet (request failed or empty result)
        if (lines == null || lines.isEmpty()) {
            if (loading) {
                hideLoading();
            }
            return;
        }
        if (loading) {
            showLoading();
        }
        // The direction is read at request time. The callback uses whatever list state exists when
        // it returns. A times-only request becomes a full one while no station list was built.
        final LineEntity lineEntity = getCurrentLine();
        final Integer requestType = lineTimeStationList == null ? 0 : type;
        Api.lineTime(cityId, lineEntity.getId(), lineEntity.getDirection(), currentStationNum, requestType, new HttpClient.Handler() {
            @Override
            public void onFailure(String msg) {
                if (loading) {
                    hideLoading();
                }
            }

            @Override
            public void onSuccess(Object data) {
                if (loading) {
                    hideLoading();
                }
                LineTimeEntity tmpEntity = (LineTimeEntity) data;
                // Ignores replies for a station the user has since left. The timer is restarted
                // only by a matching reply, and only while the screen is resumed.
                if (tmpEntity.getNum() == currentStationNum) {
                    // Only a full reply replaces the station copy and rebuilds the list; a
                    // times-only reply passes the three times and the locations to the existing
                    // list.
                    if (requestType == 0) {
                        stations = new ArrayList<StationEntity>(tmpEntity.getStations());
                        initStationsView(tmpEntity);
                    } else {
                        lineTimeStationList.updateData(currentStationNum, tmpEntity.getT1(), tmpEntity.getT2(),
                                tmpEntity.getT3(), tmpEntity.getLocs());
                    }
                    // A screen paused or closed meanwhile gets its timer from onResume, if ever.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        startTimer();
                    }
                }
            }
        });
    }

    /**
     * Index 1 is reached only after the second tab is tapped, and that tab exists only when two
     * lines are held.
     */
    private LineEntity getCurrentLine() {
        LineEntity lineEntity;
        if (isDirection1) {
            lineEntity = lines.get(0);
        } else {
            lineEntity = lines.get(1);
        }
        return lineEntity;
    }

    /**
     * The first tick comes after 60 000 ms and later ticks every 60 000 ms, each one a silent
     * times-only load run on the Timer's own thread.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    loadData(1, false);
                }
            };
            timer.schedule(task, 1000 * 60, 1000 * 60);
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is cleared and startTimer builds a new
     * one.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Tapping the selected station does nothing. With station 1 selected, tapping 5 unmarks 1,
     * marks 5 and requests times for 5; a late reply for 1 is then discarded.
     */
    @Override
    public void onClick(StationEntity station) {
        if (station.getNumber() != currentStationNum) {
            lineTimeStationList.setItem(currentStationNum, false);
            lineTimeStationList.setItem(station.getNumber(), true);
            currentStationNum = station.getNumber();
            stopTimer();
            loadData(1, true);
        }
    }
}
