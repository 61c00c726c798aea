/*
 * Tests the line timetable screen, its station list view, the line detail fragment, favoriting a
 * station and the route map against the stub server, with the clock set to 08:01 before each test.
 * The helpers walk view trees to find the LineTimeStationList and read a row's texts in order.
 * awaitRow polls until a row's leading texts match, so countdowns are checked only once loading
 * has settled. The last test builds the station list directly from a hand-made LineTimeEntity and
 * measures row heights in dp.
 */
package com.xy.abus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.xy.abus.activity.LineStationTimeActivity;
import com.xy.abus.activity.MapActivity;
import com.xy.abus.activity.fragment.LineDetailFragment;
import com.xy.abus.bean.CityEntity;
import com.xy.abus.bean.FavoriteStationEntity;
import com.xy.abus.bean.LineEntity;
import com.xy.abus.bean.LineTimeEntity;
import com.xy.abus.bean.StationEntity;
import com.xy.abus.network.Api;
import com.xy.abus.service.ACache;
import com.xy.abus.ui.view.LineTimeStationList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LineTest extends AppTest {

    @Before
    public void fixClock() {
        clockAt(8, 1);
    }

    /**
     * Depth-first search that tests the view itself before its children and returns the first
     * match, or null when no view in the tree is an instance of cls.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the text of every TextView in the tree in depth-first order, so a timetable row
     * reads as station name followed by label and time pairs.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the timetable's station list holds a row that reads first..., returns it. */
    private static View awaitRow(final Activity activity, final int row, final String... first) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                LineTimeStationList list = find(activity.getWindow().getDecorView(), LineTimeStationList.class);
                // The child count guard keeps getChildAt in range; only the first first.length
                // texts are compared, so later times in the row are ignored, and a row with fewer
                // texts makes subList throw.
                return list != null && list.getChildCount() > row
                        && texts(list.getChildAt(row)).subList(0, first.length).equals(Arrays.asList(first));
            }
        });
        // Looks the list up again after the wait and returns whatever row sits at that index now.
        return find(activity.getWindow().getDecorView(), LineTimeStationList.class).getChildAt(row);
    }

    /**
     * Returns an unstarted controller so a test can run the full setup or stop after create.
     */
    private static ActivityController<LineStationTimeActivity> buildLine(String name) {
        Intent intent = new Intent(app(), LineStationTimeActivity.class)
                .putExtra("city_id", "1").putExtra("line_name", name);
        return Robolectric.buildActivity(LineStationTimeActivity.class, intent);
    }

    private static LineStationTimeActivity startLine(String name) {
        return buildLine(name).setup().get();
    }

    /**
     * Asks the stub server for city 1's favorites through Api and casts the collected answer to a
     * list.
     */
    @SuppressWarnings("unchecked")
    private static List<FavoriteStationEntity> favorites() {
        Answer answer = new Answer();
        Api.favoriteList("1", answer);
        return (List<FavoriteStationEntity>) answer.get();
    }

    /**
     * Also requires the icon to be clickable, so the next performClick is not sent to an icon that
     * ignores clicks.
     */
    private static void awaitIcon(final ImageView icon, final int res) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(icon.getDrawable()).getCreatedFromResId() == res && icon.isClickable();
            }
        });
    }

    /**
     * Counts every favorite-change broadcast sent so far in the test, so the count only grows: 1
     * after adding, 2 after removing.
     */
    private static int favoriteBroadcasts() {
        int n = 0;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            n += "broadcast_favorite_change".equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void timetableSwitchesDirectionMovesTimesAndRefreshes() {
        LineStationTimeActivity activity = startLine("1路");
        // at 08:01 buses leave 浙大玉泉 every 5 minutes from 06:00 and need 2 minutes a stop
        awaitRow(activity, 0, "浙大玉泉", "本班", "4分钟", "下一班", "9分钟");
        // The header names each direction by its terminus and shows first and last departures per
        // direction.
        assertEquals("市民中心方向", text(activity, R.id.tv_direction1));
        assertEquals("浙大玉泉方向", text(activity, R.id.tv_direction2));
        assertEquals("06:00", text(activity, R.id.tv_timeFirst1));
        assertEquals("22:30", text(activity, R.id.tv_timeLast2));

        awaitRow(activity, 2, "武林广场").performClick();
        // 武林广场 is two stops on, 4 minutes after each departure: the 08:00, 08:05 and 08:10 buses
        // reach it at 08:04, 08:09 and 08:14, so at 08:01 it shows 3, 8 and 13 minutes; the
        // selected row adds the third time.
        awaitRow(activity, 2, "武林广场", "本班", "3分钟", "下一班", "8分钟", "再下一班", "13分钟");
        // Only the selected row shows its bottom part.
        assertEquals(View.GONE, awaitRow(activity, 0, "浙大玉泉").findViewWithTag("LineTimeStationItemBottom").getVisibility());
        assertEquals(View.VISIBLE, awaitRow(activity, 2, "武林广场").findViewWithTag("LineTimeStationItemBottom").getVisibility());

        activity.findViewById(R.id.direction2_ll).performClick();
        // Advances the main looper by 500 ms so work delayed up to that long after the switch runs
        // before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitRow(activity, 0, "市民中心", "本班", "4分钟");
        assertEquals("庆春广场", texts(awaitRow(activity, 1, "庆春广场")).get(0));

        // One minute later a refresh moves the next departure from 4 to 3 minutes, since 08:05
        // minus 08:02 is 3.
        clockAt(8, 2);
        activity.findViewById(R.id.tv_refresh).performClick();
        awaitRow(activity, 0, "市民中心", "本班", "3分钟");
    }

    @Test
    public void refreshAnsweredAfterLeavingStartsNoTimer() {
        ActivityController<LineStationTimeActivity> controller = buildLine("1路").setup();
        LineStationTimeActivity activity = controller.get();
        awaitRow(activity, 0, "浙大玉泉", "本班", "4分钟");
        assertRefreshAfterLeavingStartsNoTimer(controller);
    }

    @Test
    public void refreshAfterAFailedFirstLoadBuildsTheStations() {
        // A clock whose instant() throws keeps the stub server from giving times for the first
        // load.
        server.clock = new Clock() {
            @Override
            public ZoneId getZone() {
                return ZoneId.systemDefault();
            }

            @Override
            public Clock withZone(ZoneId zone) {
                return this;
            }

            @Override
            public Instant instant() {
                throw new IllegalStateException("the server cannot tell the time");
            }
        };
        ActivityController<LineStationTimeActivity> controller = buildLine("1路").create();
        LineStationTimeActivity activity = controller.get();
        awaitLoaded();
        // The direction header is still filled, but no station list exists after the failed load.
        assertEquals("市民中心方向", text(activity, R.id.tv_direction1));
        assertNull(find(activity.getWindow().getDecorView(), LineTimeStationList.class));

        // With a working clock at 08:01 again, a refresh builds the station list the first load
        // left out.
        clockAt(8, 1);
        activity.findViewById(R.id.tv_refresh).performClick();
        awaitRow(activity, 0, "浙大玉泉", "本班", "4分钟");
    }

    @Test
    public void lineDetailViewIsReusedWithoutAParent() {
        LineDetailFragment fragment = LineDetailFragment.getInstance("1路");
        LayoutInflater inflater = LayoutInflater.from(app());
        // With a null container the second call returns the view built by the first instead of a
        // new one.
        View view = fragment.onCreateView(inflater, null, null);
        assertSame(view, fragment.onCreateView(inflater, null, null));
    }

    @Test
    public void favoriteIconAddsAndRemovesTheStation() {
        signIn("13800138000");
        // a line opened from the nearby tab: only the located city is cached
        CityEntity located = new CityEntity();
        located.setId("1");
        ACache.get(app()).put("location_city", located);
        LineStationTimeActivity activity = startLine("1路");
        // The first ImageView in the 武林广场 row is its favorite icon, which starts in the add state.
        ImageView icon = find(awaitRow(activity, 2, "武林广场"), ImageView.class);
        awaitIcon(icon, R.mipmap.favorite_icon_add);

        icon.performClick();
        awaitIcon(icon, R.mipmap.favorite_icon_delete);
        List<FavoriteStationEntity> favorites = favorites();
        assertEquals(1, favorites.size());
        assertEquals("武林广场", favorites.get(0).getName());
        assertEquals("1路", favorites.get(0).getLines().get(0).getName());
        assertEquals(1, favoriteBroadcasts());

        selectCity("1", "杭州");
        // With a city now selected as well, a second click removes the station and sends a second
        // broadcast.
        icon.performClick();
        awaitIcon(icon, R.mipmap.favorite_icon_add);
        assertTrue(favorites().isEmpty());
        assertEquals(2, favoriteBroadcasts());
    }

    @Test
    public void mapShowsRouteStationsLocationAndTraffic() {
        // A last known GPS fix is set before the timetable opens so the map can show the user's
        // position.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2745);
        here.setLongitude(120.1637);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        LineStationTimeActivity line = startLine("1路");
        awaitRow(line, 2, "武林广场").performClick();
        shadowOf(line).clickMenuItem(R.id.action_map);
        Intent intent = next(line);
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());

        MapActivity activity = start(MapActivity.class, intent);
        final AMap map = ((MapView) activity.findViewById(R.id.map)).getMap();
        // Markers and the location arrive asynchronously; the wait needs both before anything is
        // read.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getMarkers().size() > 0 && map.getMyLocation() != null;
            }
        });
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(6, route.size());
        assertEquals(new LatLng(30.2638, 120.1253), route.get(0));
        assertEquals(new LatLng(30.2452, 120.2109), route.get(5));

        List<Marker> markers = map.getMarkers();
        // Eight markers in all; those with the start, last or current-station icon are checked by
        // title, and any others are only counted.
        assertEquals(8, markers.size());
        List<String> current = new ArrayList<>();
        for (Marker marker : markers) {
            int icon = marker.getOptions().getIcon().getResourceId();
            if (icon == R.mipmap.annotation_current_station) {
                current.add(marker.getTitle());
            } else if (icon == R.mipmap.annotation_start) {
                assertEquals("浙大玉泉", marker.getTitle());
            } else if (icon == R.mipmap.annotation_last) {
                assertEquals("市民中心", marker.getTitle());
            }
        }
        assertEquals(Arrays.asList("武林广场"), current);
        assertEquals(30.2745, map.getMyLocation().getLatitude(), 1e-9);

        assertFalse(map.isTrafficEnabled());
        activity.findViewById(R.id.map_traffic).performClick();
        assertTrue(map.isTrafficEnabled());
    }

    private static LineTimeEntity lineTime(int status) {
        LineTimeEntity entity = new LineTimeEntity();
        LineEntity line = new LineEntity();
        line.setId(1);
        line.setStatus(status);
        entity.setLine(line);
        entity.setStations(new ArrayList<StationEntity>());
        for (int i = 1; i <= 4; i++) {
            StationEntity station = new StationEntity();
            station.setId(100 + i);
            station.setName("S" + i);
            station.setNumber(i);
            station.setFavoriteId(0);
            entity.getStations().add(station);
        }
        entity.setT1(60);
        entity.setT2(120);
        entity.setT3(-1);
        entity.setLocs(new ArrayList<LineTimeEntity.BusLoc>());
        return entity;
    }

    /**
     * Measures at an exact 1080 px width with unbounded height and returns the first four rows'
     * heights in dp, rounded, then the list's own height; it needs at least four children. Under
     * xhdpi a 90 px row reads as 45.
     */
    private static List<Integer> heights(LineTimeStationList list) {
        float density = list.getResources().getDisplayMetrics().density;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            out.add(Math.round(list.getChildAt(i).getMeasuredHeight() / density));
        }
        out.add(Math.round(list.getMeasuredHeight() / density));
        return out;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void stationListExtendsOnlyTheCurrentRowOfRealTimeLines() {
        LineTimeStationList list = new LineTimeStationList(app(), lineTime(LineEntity.STATUS_REALTIME), 2);
        // For a real-time line, station 2 (child 1) is extended to 113 dp and the others stay 45,
        // so the list is 45 + 113 + 45 + 45 = 248.
        assertEquals(Arrays.asList(45, 113, 45, 45, 248), heights(list));
        list.setItem(2, false);
        // with no row extended the badges step 45dp: 15, 60, 105, 150
        float density = list.getResources().getDisplayMetrics().density;
        assertEquals(105, Math.round(((ViewGroup) list.getChildAt(4)).getChildAt(3).getTop() / density));
        // Extending station 4 moves the tall row to child 3 while the total stays 248.
        list.setItem(4, true);
        assertEquals(Arrays.asList(45, 45, 45, 113, 248), heights(list));

        // Status 0 extends no row even with station 2 passed: 4 × 45 = 180.
        LineTimeStationList plain = new LineTimeStationList(app(), lineTime(0), 2);
        assertEquals(Arrays.asList(45, 45, 45, 45, 180), heights(plain));
    }
}
