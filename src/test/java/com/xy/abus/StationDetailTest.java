/*
 * Checks the station detail screen against the test server: waiting times, the line header and
 * station diagram, manual refresh, the map action before data arrives, and deleting a favorite
 * line. Each timed test pins the clock with clockAt before the screen loads, and every test
 * selects a city first. The delete test signs in and adds a favorite through Api. It then opens
 * the screen with the line entity the favorite list returns.
 */
package com.xy.abus;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xy.abus.activity.StationDetailActivity;
import com.xy.abus.bean.FavoriteLineEntity;
import com.xy.abus.bean.FavoriteStationEntity;
import com.xy.abus.network.Api;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StationDetailTest extends AppTest {

    /**
     * Fetches the favorite list for city id 1 through Api and blocks on the Answer. The cast is
     * unchecked, so a differently typed answer fails only where an element is used.
     */
    private static List<FavoriteStationEntity> favorites() {
        Answer answer = new Answer();
        Api.favoriteList("1", answer);
        return (List<FavoriteStationEntity>) answer.get();
    }

    private static String text(StationDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Joins the three time labels with single spaces and compares the whole string. For example,
     * this 4分钟, next 9分钟 and later 14分钟 must read "4分钟 9分钟 14分钟".
     */
    private static void awaitTimes(final StationDetailActivity activity, final String times) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return times.equals(text(activity, R.id.tv_this_time) + " " + text(activity, R.id.tv_next_time)
                        + " " + text(activity, R.id.tv_later_time));
            }
        });
    }

    /**
     * Builds the line extra by hand with only id, name, direction and number set, for tests that
     * need no signed-in favorite.
     */
    private static Intent open(int direction) {
        FavoriteLineEntity line = new FavoriteLineEntity();
        line.setId(1);
        line.setName("1路");
        line.setDirection(direction);
        line.setNumber(3);
        return new Intent(app(), StationDetailActivity.class).putExtra("line_entity", line);
    }

    @Test
    public void mapWaitsForTheFirstLoad() {
        selectCity("1", "杭州");
        // the server knows no direction 3
        StationDetailActivity activity = start(StationDetailActivity.class, open(3));
        awaitLoaded();
        // With no data, the current-time label stays at the dash placeholder.
        assertEquals("-", text(activity, R.id.tv_this_time));
        shadowOf(activity).clickMenuItem(R.id.action_map);
        // The map item must start nothing while no load has filled the screen.
        assertNull(next(activity));
    }

    @Test
    public void refreshAnsweredAfterLeavingStartsNoTimer() {
        clockAt(8, 0);
        selectCity("1", "杭州");
        ActivityController<StationDetailActivity> controller =
                Robolectric.buildActivity(StationDetailActivity.class, open(1)).setup();
        StationDetailActivity activity = controller.get();
        awaitTimes(activity, "4分钟 9分钟 14分钟");
        // Passes the controller, not just the activity, on to the shared check.
        assertRefreshAfterLeavingStartsNoTimer(controller);
    }

    @Test
    public void showsTimesAndLineRefreshesAndDeletesFavorite() {
        clockAt(8, 0);
        selectCity("1", "杭州");
        signIn("13800000011");
        Answer added = new Answer();
        Api.favoriteAdd("1", 1, 103, added);
        added.get();
        FavoriteLineEntity line = favorites().get(0).getLines().get(0);
        Intent intent = new Intent(app(), StationDetailActivity.class).putExtra("line_entity", line);
        final StationDetailActivity activity = start(StationDetailActivity.class, intent);

        awaitTimes(activity, "4分钟 9分钟 14分钟");
        assertEquals("浙大玉泉 → 市民中心", text(activity, R.id.tv_line_direction));
        assertEquals("06:00", text(activity, R.id.tv_first_time));
        assertEquals("22:30", text(activity, R.id.tv_last_time));
        // The diagram is the first child of the sv_line container; its TextViews mix station names
        // with purely numeric labels.
        ViewGroup diagram = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sv_line)).getChildAt(0);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < diagram.getChildCount(); i++) {
            if (diagram.getChildAt(i) instanceof TextView) {
                String s = ((TextView) diagram.getChildAt(i)).getText().toString();
                // Digit-only texts such as "3" are dropped, so only the station names remain, in
                // order.
                if (!s.matches("\\d+")) {
                    names.add(s);
                }
            }
        }
        assertEquals(Arrays.asList("浙大玉泉", "黄龙体育中心", "武林广场", "凤起路", "庆春广场", "市民中心"), names);

        // One minute later each wait is one minute shorter: 4, 9 and 14 become 3, 8 and 13.
        clockAt(8, 1);
        activity.findViewById(R.id.tv_refresh).performClick();
        awaitTimes(activity, "3分钟 8分钟 13分钟");

        activity.findViewById(R.id.btn_delete).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Only the newest broadcast is checked, so it must be the favorite-change one sent by the
        // delete.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("broadcast_favorite_change", last.getAction());
        assertTrue(last.getBooleanExtra("favorite_changed", false));
        assertTrue(favorites().isEmpty());
    }
}
