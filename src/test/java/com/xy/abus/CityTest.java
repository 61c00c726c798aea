/*
 * Tests the city picker against the stub server, which lists 杭州 then 苏州. Picking a row stores the
 * city under "selected_city" in ACache and broadcasts "broadcast_city_change" only when the stored
 * city changes. The list checks only the selected city's row, even in a reused row view. The
 * settings screen, reached from the user centre tab, shows the selected city and opens the picker.
 * pick drives the picker, cityChanges counts the broadcasts and selectedName reads the cache back.
 */
package com.xy.abus;

import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.abus.activity.CitySelectActivity;
import com.xy.abus.activity.MainActivity;
import com.xy.abus.activity.SettingActivity;
import com.xy.abus.bean.CityEntity;
import com.xy.abus.service.ACache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CityTest extends AppTest {

    /**
     * Counts every broadcast with that action sent so far in the test, so the count keeps growing
     * across several picks.
     */
    private static int cityChanges() {
        int n = 0;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            n += "broadcast_city_change".equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private static CitySelectActivity pick(int position) {
        CitySelectActivity activity = start(CitySelectActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // More than one row means both cities have arrived.
        awaitRows(list, 1);
        // Lays the list out so that getChildAt returns row views.
        layout(list);
        assertEquals("杭州", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("苏州", ((TextView) list.getChildAt(1)).getText().toString());
        clickRow(list, position);
        // A tap both stores the choice and closes the picker.
        assertTrue(activity.isFinishing());
        return activity;
    }

    private static String selectedName() {
        return ((CityEntity) ACache.get(app()).getAsObject("selected_city")).getName();
    }

    @Test
    public void pickingCityStoresItAndBroadcastsOnlyWhenItChanges() {
        // Position 1 is 苏州 with id "2"; this pick is a change and gives the first broadcast.
        pick(1);
        assertEquals("苏州", selectedName());
        assertEquals("2", ((CityEntity) ACache.get(app()).getAsObject("selected_city")).getId());
        assertEquals(1, cityChanges());

        // Picking the city that is already stored sends no broadcast, so the count stays at one.
        pick(1);
        assertEquals(1, cityChanges());

        // Switching back to 杭州 is a change again, making two broadcasts.
        pick(0);
        assertEquals("杭州", selectedName());
        assertEquals(2, cityChanges());
    }

    @Test
    public void recycledRowIsCheckedOnlyForTheSelectedCity() {
        // Writes the cache directly, with no broadcast, before the picker reads it.
        selectCity("1", "杭州");
        CitySelectActivity activity = start(CitySelectActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        awaitRows(list, 1);
        ListAdapter adapter = list.getAdapter();
        // A fresh view for row 0, the selected city, is checked. Reusing that checked view for row
        // 1 must uncheck it, so the adapter sets the check state for each row.
        CheckedTextView row = (CheckedTextView) adapter.getView(0, null, list);
        assertTrue(row.isChecked());
        assertFalse(((CheckedTextView) adapter.getView(1, row, list)).isChecked());
    }

    @Test
    public void settingsFromUserCentreShowsSelectedCityAndOpensPicker() {
        selectCity("1", "杭州");
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tv_tab_mine).performClick();
        ListView list = (ListView) main.findViewById(R.id.user_list_view);
        layout(list);
        ArrayList<View> found = new ArrayList<View>();
        int row = -1;
        // Scans the laid-out rows from the top until one holds the settings text, leaving row at
        // its position; if no row holds it, getChildAt returns null and the test ends with a
        // NullPointerException.
        while (found.isEmpty()) {
            list.getChildAt(++row).findViewsWithText(found, app().getString(R.string.user_center_setting),
                    View.FIND_VIEWS_WITH_TEXT);
        }
        clickRow(list, row);
        Intent intent = next(main);
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());

        // The controller is kept so that the lifecycle can be driven below.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        SettingActivity setting = controller.get();
        TextView city = (TextView) setting.findViewById(R.id.tv_city);
        assertEquals("杭州", city.getText().toString());
        setting.findViewById(R.id.ll_city).performClick();
        assertEquals(CitySelectActivity.class.getName(), next(setting).getComponent().getClassName());

        // The cache changes while the screen is stopped, again with no broadcast. The new name
        // shows after restart and resume, so the screen reads the cache again when it comes back.
        controller.pause().stop();
        selectCity("2", "苏州");
        controller.restart().resume();
        assertEquals("苏州", city.getText().toString());
    }
}
