/*
 * Feeds a ViewPager tab indicator from three parallel arrays: the fragments, their titles and
 * their icon resource IDs. A position indexes all three arrays alike. The page count comes from
 * the fragments array alone, so titles and icons must be at least as long.
 */
package com.zenbetix.android.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.viewpagerindicator.IconPagerAdapter;

public class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements IconPagerAdapter {

    private final Fragment[] fragments;
    private final String[] titles;
    private final int[] icons;

    public TabPagerAdapter(FragmentManager fm, Fragment[] fragments, String[] titles, int[] icons) {
        super(fm);
        // The arrays are stored by reference, so later changes to them by the caller show through
        // this adapter.
        this.fragments = fragments;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getIconResId(int position) {
        return icons[position];
    }
}
