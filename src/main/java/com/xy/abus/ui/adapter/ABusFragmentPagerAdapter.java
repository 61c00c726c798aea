/*
 * Keeps its own copy of the page titles and reports one page per title; getPageTitle wraps the
 * position modulo that count, so subclasses only need to supply getItem.
 */
package com.xy.abus.ui.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class ABusFragmentPagerAdapter extends FragmentPagerAdapter {

	protected final String[] CONTENT;
	protected final int mCount;

	public ABusFragmentPagerAdapter(FragmentManager fm, String[] titleArray) {
		super(fm);
		mCount = titleArray.length;
		CONTENT = new String[mCount];
		System.arraycopy(titleArray, 0, CONTENT, 0, mCount);
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return CONTENT[position % mCount];
	}

}
