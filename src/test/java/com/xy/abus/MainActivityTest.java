/*
 * Checks the main screen's tab switching. It opens on the search fragment with the action bar
 * hidden. The favorite tab swaps in the favorites fragment, shows the action bar and marks the tab
 * selected. Leaving the mine tab and coming back returns the same UserFragment instance with the
 * same root view.
 */
package com.xy.abus;

import android.support.v4.app.Fragment;
import android.view.View;

import com.xy.abus.activity.MainActivity;
import com.xy.abus.activity.fragment.FavoritesFragment;
import com.xy.abus.activity.fragment.SearchFragment;
import com.xy.abus.activity.fragment.UserFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    /**
     * Whatever fragment currently occupies fl_content, which the tab clicks replace.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_content);
    }

    @Test
    public void startsWithToolbarAndTabsAndSwitchesFragments() {
        MainActivity activity = start(MainActivity.class);
        assertNotNull(activity.findViewById(R.id.abus_toolbar));
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.ll_main).isShown());
        assertTrue(shown(activity) instanceof SearchFragment);
        assertFalse(activity.getSupportActionBar().isShowing());

        activity.findViewById(R.id.tv_tab_favorite).performClick();
        assertTrue(shown(activity) instanceof FavoritesFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(activity.findViewById(R.id.tv_tab_favorite).isSelected());

        activity.findViewById(R.id.tv_tab_mine).performClick();
        Fragment mine = shown(activity);
        assertTrue(mine instanceof UserFragment);
        // Kept to compare after a round trip through another tab.
        View root = mine.getView();

        activity.findViewById(R.id.tv_tab_nearby).performClick();
        assertTrue(shown(activity) instanceof SearchFragment);
        // Returning to the mine tab must not rebuild the fragment.
        activity.findViewById(R.id.tv_tab_mine).performClick();
        // the kept instance comes back with the root view it built
        assertEquals(mine, shown(activity));
        assertEquals(root, mine.getView());
    }
}
