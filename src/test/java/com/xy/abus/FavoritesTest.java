/*
 * Tests the favourites tab of MainActivity against the stub server. Favourite lines added through
 * Api show under their station with three arrival times. Tapping a line row opens
 * StationDetailActivity with that line. A long-press delete removes a line both on the server and
 * from the list. Without a selected city, the list shows a disabled message row and a dialog until
 * the city-change broadcast reloads it. rows reads the shown list as strings, and serverLines
 * counts what the server still holds, so each step checks both sides. The server clock is fixed at
 * 8:00, so the shown minutes are fixed.
 */
package com.xy.abus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.abus.activity.CitySelectActivity;
import com.xy.abus.activity.MainActivity;
import com.xy.abus.activity.StationDetailActivity;
import com.xy.abus.bean.FavoriteLineEntity;
import com.xy.abus.bean.FavoriteStationEntity;
import com.xy.abus.network.Api;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends AppTest {

    /**
     * Favourites line lid at station sid and returns the favourite id from the answer; get fails
     * the test if the server refuses.
     */
    private static int add(int lid, int sid) {
        Answer answer = new Answer();
        Api.favoriteAdd("1", lid, sid, answer);
        return (Integer) answer.get();
    }

    private static ListView openFavorites(MainActivity activity) {
        activity.findViewById(R.id.tv_tab_favorite).performClick();
        // The tab's fragment sits in fl_content, and its list is looked up in that fragment's
        // view.
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fl_content)
                .getView().findViewById(R.id.listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The shown rows below the pull header: a station's name, a line's name and its times, or
     * the error text.
     */
    private static List<String> rows(ListView list) {
        layout(list);
        List<String> rows = new ArrayList<String>();
        // Starts at child 1 because child 0 is the pull header. With no scrolling, child i is list
        // position i.
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.tv_station) != null) {
                rows.add(text(row, R.id.tv_station));
            } else if (row.findViewById(R.id.tv_line_name) != null) {
                rows.add(text(row, R.id.tv_line_name) + " " + text(row, R.id.tv_line_direction) + " "
                        + text(row, R.id.tv_this_time) + " " + text(row, R.id.tv_next_time) + " "
                        + text(row, R.id.tv_later_time));
            } else {
                // A row with neither station nor line views is the message row, read through the
                // view tagged "ErrorView".
                rows.add(((TextView) row.findViewWithTag("ErrorView")).getText().toString());
            }
        }
        return rows;
    }

    /**
     * Waits until the shown rows equal expected exactly and in order. It lays the list out again
     * on every poll, because the adapter changes as answers arrive.
     */
    private static void awaitRows(final ListView list, final String... expected) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list).equals(Arrays.asList(expected));
            }
        });
    }

    /**
     * Asks the server directly and sums the lines of every favourite station, so deletes are
     * checked on the server and not only in the list.
     */
    private static int serverLines() {
        Answer answer = new Answer();
        Api.favoriteList("1", answer);
        int n = 0;
        for (FavoriteStationEntity station : (List<FavoriteStationEntity>) answer.get()) {
            n += station.getLines().size();
        }
        return n;
    }

    private static void longPressDelete(ListView list, int position) {
        layout(list);
        // Child index and list position agree here because the list is laid out unscrolled.
        list.getChildAt(position).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除", shadowOf(dialog).getItems()[0].toString());
        // The first item, 删除, carries out the delete.
        shadowOf(dialog).clickOnItem(0);
    }

    @Test
    public void listsFavoritesWithTimesOpensDetailAndDeletesByLongPress() {
        clockAt(8, 0);
        selectCity("1", "杭州");
        signIn("13800000001");
        // The id of the first favourite is kept to compare against the one the detail screen
        // receives.
        int id = add(1, 103);
        add(3, 104);
        add(4, 103);
        MainActivity activity = start(MainActivity.class);
        ListView list = openFavorites(activity);
        // Station 103 holds two of the added lines and 104 holds one. That gives 武林广场 with 1路 and
        // 7路, then 凤起路 with 52路; 7路 has no times at 8:00 and shows dashes.
        awaitRows(list, "武林广场", "1路 浙大玉泉 → 市民中心 4分钟 9分钟 14分钟", "7路 火车东站 → 城站 - - -",
                "凤起路", "52路 西湖文化广场 → 城站 3分钟 7分钟 11分钟");

        // Position 1 is a station row, which opens nothing; position 2 is 1路.
        clickRow(list, 1);
        assertNull(next(activity));
        clickRow(list, 2);
        Intent intent = next(activity);
        assertEquals(StationDetailActivity.class.getName(), intent.getComponent().getClassName());
        FavoriteLineEntity line = (FavoriteLineEntity) intent.getSerializableExtra("line_entity");
        assertEquals("1路", line.getName());
        assertEquals(3, (int) line.getNumber());
        assertEquals(id, (int) line.getFavoriteId());

        // deleting one of a station's lines keeps the station; its last line takes it along
        longPressDelete(list, 3);
        // Position 3 was 7路; 武林广场 stays because 1路 remains.
        awaitRows(list, "武林广场", "1路 浙大玉泉 → 市民中心 4分钟 9分钟 14分钟",
                "凤起路", "52路 西湖文化广场 → 城站 3分钟 7分钟 11分钟");
        assertEquals(2, serverLines());

        // Position 4 is now 52路, the only line of 凤起路, so the station row goes with it.
        longPressDelete(list, 4);
        awaitRows(list, "武林广场", "1路 浙大玉泉 → 市民中心 4分钟 9分钟 14分钟");
        assertEquals(1, serverLines());

        // Position 2 is 1路, the last favourite. The list falls back to the empty message, and the
        // server holds no lines.
        longPressDelete(list, 2);
        awaitRows(list, app().getString(R.string.empty_focus_bus));
        assertEquals(0, serverLines());
    }

    @Test
    public void withoutCityShowsDisabledMessageRowUntilCityChanges() {
        clockAt(8, 0);
        // No city is selected in this test, which signs in with its own phone number.
        signIn("13800000003");
        add(1, 103);
        MainActivity activity = start(MainActivity.class);
        ListView list = openFavorites(activity);
        String msg = app().getString(R.string.select_city_msg);
        awaitRows(list, msg);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(msg, shadowOf(dialog).getMessage().toString());

        ListAdapter adapter = list.getAdapter();
        // Two items: the pull header at 0 and the message at 1.
        assertEquals(2, adapter.getCount());
        assertEquals(msg, adapter.getItem(1));
        // A disabled row ignores taps, so the click below starts nothing.
        assertFalse(adapter.isEnabled(1));
        clickRow(list, 1);
        assertNull(next(activity));

        // The dialog's positive button opens the picker once the main looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CitySelectActivity.class.getName(), next(activity).getComponent().getClassName());
        // Stores a city and sends the broadcast directly, as a pick in the picker would, and the
        // list then reloads with the favourite.
        selectCity("1", "杭州");
        app().sendBroadcast(new Intent("broadcast_city_change"));
        awaitRows(list, "武林广场", "1路 浙大玉泉 → 市民中心 4分钟 9分钟 14分钟");
    }
}
