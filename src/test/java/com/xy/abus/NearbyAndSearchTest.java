/*
 * Tests the nearby station list on the main screen, the search screen and the list of lines
 * through a station, against the stub server. rows() flattens an adapter into display names from
 * position 1 on, so nearby click positions count the skipped first item. A geocoder injected into
 * AMapLocationClient supplies the located city and is cleared after each test. The nearby tests
 * check that a station shows at most three lines plus a 查看更多 row that expands only that station,
 * and that a missing location yields a single error row.
 */
package com.xy.abus;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.xy.abus.activity.LineListActivity;
import com.xy.abus.activity.LineStationTimeActivity;
import com.xy.abus.activity.MainActivity;
import com.xy.abus.activity.SearchActivity;
import com.xy.abus.bean.StationNearby;
import com.xy.abus.ui.view.listview.MyListView;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NearbyAndSearchTest extends AppTest {

    @After
    public void resetGeocoder() {
        // Clears the injected geocoder so a located city does not carry into the next test.
        AMapLocationClient.setGeocoder(null);
    }

    /**
     * Skips position 0 and maps each item to a name: a station's name, a line's name, or the item
     * itself when it is a String such as 查看更多 or the error text; any other type throws
     * ClassCastException.
     */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            out.add(item instanceof StationNearby ? ((StationNearby) item).getName()
                    : item instanceof StationNearby.LineName ? ((StationNearby.LineName) item).getName()
                    : (String) item);
        }
        return out;
    }

    private static void awaitRows(final ListView list, final List<String> expected) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter may not be set yet when polling starts.
                return list.getAdapter() != null && rows(list).equals(expected);
            }
        });
    }

    /**
     * A null cityId passes when no city_id extra was given.
     */
    private static void assertStarted(Intent intent, Class<?> cls, String cityId, String name) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(cityId, intent.getStringExtra("city_id"));
        assertEquals(name, intent.getStringExtra("line_name"));
    }

    @Test
    public void nearbyListsLocatedCitysStationsAndExpandsMore() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.2730);
        location.setLongitude(120.1645);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // The geocoder answers location lookups with 杭州市 as the locality, and the app gets it
        // through AMapLocationClient.
        Geocoder geocoder = new Geocoder(app());
        Address address = new Address(Locale.CHINA);
        address.setLocality("杭州市");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        AMapLocationClient.setGeocoder(geocoder);

        MainActivity activity = start(MainActivity.class);
        MyListView list = (MyListView) activity.findViewById(R.id.listView);
        // 武林广场 has four lines, 凤起路 exactly three, 西湖文化广场 two
        awaitRows(list, Arrays.asList("武林广场", "1路", "K2路", "7路", "查看更多",
                "凤起路", "1路", "7路", "52路", "西湖文化广场", "K2路", "52路"));
        layout(list);
        // Adapter position 1 is the first station; subtracting the first visible position turns it
        // into a child index.
        View station = list.getChildAt(1 - list.getFirstVisiblePosition());
        assertEquals("武林广场", ((TextView) station.findViewById(R.id.tv_station)).getText().toString());
        // Distance is whole meters followed by 米.
        assertTrue(((TextView) station.findViewById(R.id.tv_distance)).getText().toString().matches("\\d+米"));

        // Position 5 is 武林广场's 查看更多 row (row 4 plus the skipped item); clicking swaps it for the
        // hidden fourth line, 52路.
        clickRow(list, 5);
        List<String> expanded = Arrays.asList("武林广场", "1路", "K2路", "7路", "52路",
                "凤起路", "1路", "7路", "52路", "西湖文化广场", "K2路", "52路");
        assertEquals(expanded, rows(list));

        // After expanding, position 5 is 52路, which opens its timetable for city 1.
        clickRow(list, 5);
        assertStarted(next(activity), LineStationTimeActivity.class, "1", "52路");

        // a pull to refresh collapses the station again
        list.onLoad();
        awaitRows(list, Arrays.asList("武林广场", "1路", "K2路", "7路", "查看更多",
                "凤起路", "1路", "7路", "52路", "西湖文化广场", "K2路", "52路"));
    }

    @Test
    public void nearbyWithoutLocationShowsLocationError() {
        MainActivity activity = start(MainActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        awaitRows(list, 1);
        // Without a last known location the list holds just the error row.
        assertEquals(1, rows(list).size());
        assertTrue(rows(list).get(0).startsWith(activity.getString(R.string.location_error)));
    }

    @Test
    public void moreMarkersExpandOnlyTheirOwnStation() throws Exception {
        MainActivity activity = start(MainActivity.class);
        MyListView list = (MyListView) activity.findViewById(R.id.listView);
        awaitRows(list, 1);
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<StationNearby> stations = new ArrayList<>();
        // A and B get four lines and C three, so A and B each show three lines and a 查看更多 row
        // while C shows all three.
        for (String name : new String[]{"A", "B", "C"}) {
            StationNearby station = new StationNearby();
            station.setName(name);
            station.setLines(new ArrayList<StationNearby.LineName>());
            for (int i = 1; i <= (name.equals("C") ? 3 : 4); i++) {
                StationNearby.LineName line = new StationNearby.LineName();
                line.setName(name + i);
                station.getLines().add(line);
            }
            stations.add(station);
        }
        // The wrapped adapter's setList is reached by reflection, and reloadData redraws the list
        // from it.
        Method setList = adapter.getClass().getMethod("setList", List.class);
        setList.setAccessible(true);
        setList.invoke(adapter, stations);
        list.reloadData();
        assertEquals(Arrays.asList("A", "A1", "A2", "A3", "查看更多", "B", "B1", "B2", "B3", "查看更多",
                "C", "C1", "C2", "C3"), rows(list));

        // Position 10 is B's 查看更多 row; clicking it expands B alone, and A's row still expands
        // afterwards at position 5.
        clickRow(list, 10);
        assertEquals(Arrays.asList("A", "A1", "A2", "A3", "查看更多", "B", "B1", "B2", "B3", "B4",
                "C", "C1", "C2", "C3"), rows(list));
        clickRow(list, 5);
        assertEquals(Arrays.asList("A", "A1", "A2", "A3", "A4", "B", "B1", "B2", "B3", "B4",
                "C", "C1", "C2", "C3"), rows(list));
    }

    @Test
    public void searchListsLinesAndStationsAndOpensThem() {
        selectCity("1", "杭州");
        SearchActivity activity = start(SearchActivity.class);
        EditText search = (EditText) activity.findViewById(R.id.et_search);
        ListView list = (ListView) activity.findViewById(R.id.search_list_view);
        // Searching 路 returns four lines followed by the two stations whose names contain it.
        search.setText("路");
        awaitRows(list, 5);
        layout(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        assertEquals(Arrays.asList("1路", "K2路", "7路", "52路", "凤起路", "文三路"), titles);
        // 1路 shows the real-time icon and 7路 does not.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_realtime).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.iv_realtime).getVisibility());

        // Positions here are not offset: 1 is K2路, and 4 is the station 凤起路, which opens its line
        // list without a city extra.
        clickRow(list, 1);
        assertStarted(next(activity), LineStationTimeActivity.class, "1", "K2路");
        clickRow(list, 4);
        assertStarted(next(activity), LineListActivity.class, null, "凤起路");

        // Blank text empties the list at once.
        search.setText("  ");
        assertEquals(0, list.getAdapter().getCount());

        // an answer that comes after the box was cleared leaves the list empty
        search.setText("路");
        search.setText("");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(Looper.getMainLooper()).isIdle();
            }
        }, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void errorRowTakesNoOtherRowAndAnyNewList() {
        MainActivity activity = start(MainActivity.class);
        MyListView list = (MyListView) activity.findViewById(R.id.listView);
        awaitRows(list, 1);
        // Takes the inner adapter while it holds the location error row.
        MyListView.MyListViewAdapter adapter = (MyListView.MyListViewAdapter)
                ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // a list that gets the adapter while it shows the location error
        new MyListView(activity).setAdapter(adapter);
        // a row of another kind handed on for reuse
        View row = adapter.getView(0, new LinearLayout(activity), list);
        TextView error = (TextView) row.findViewWithTag("ErrorView");
        assertTrue(error.getText().toString().startsWith(activity.getString(R.string.location_error)));
    }

    @Test
    public void stationLinesListAndOpenTimetable() {
        selectCity("1", "杭州");
        Intent intent = new Intent(app(), LineListActivity.class).putExtra("line_name", "凤起路");
        LineListActivity activity = start(LineListActivity.class, intent);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        awaitRows(list, 5);
        layout(list);
        // Each line through 凤起路 is listed twice, once per direction, so children 2 and 3 are 7路 in
        // opposite directions.
        String[] names = {"1路", "1路", "7路", "7路", "52路", "52路"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals("火车东站 → 城站",
                ((TextView) list.getChildAt(2).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("城站 → 火车东站",
                ((TextView) list.getChildAt(3).findViewById(android.R.id.text2)).getText().toString());
        // Position 3 is 7路's second direction and opens its timetable for city 1.
        clickRow(list, 3);
        assertStarted(next(activity), LineStationTimeActivity.class, "1", "7路");
    }
}
