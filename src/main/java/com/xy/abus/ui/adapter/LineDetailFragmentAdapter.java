/*
 * Supplies the pages for a two-page pager: positions 0 and 1 each get a LineDetailFragment built
 * from its own fixed string argument, and any other position gets null.
 */
package com.xy.abus.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.xy.abus.activity.fragment.LineDetailFragment;

public class LineDetailFragmentAdapter extends ABusFragmentPagerAdapter {

	public LineDetailFragmentAdapter(FragmentManager fm, String[] titleArray) {
		super(fm, titleArray);
	}

	@Override
	public Fragment getItem(int position) {
		return position == 0 ? LineDetailFragment.getInstance("上行")
				: position == 1 ? LineDetailFragment.getInstance("下行") : null;
	}

}
