package com.zenbetix.android.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.viewpagerindicator.IconPagerAdapter;

/**
 * Three parallel arrays indexed by page position. The count comes from fragments, so titles and
 * icons need at least as many entries.
 */
public class TabPagerAdapter extends android.support.v4.app.w implements IconPagerAdapter {

    private final Fragment[] fragments;
    private final String[] titles;
    private final int[] icons;

    public TabPagerAdapter(FragmentManager fm, Fragment[] fragments, String[] titles, int[] icons) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public Fragment a(int position) {
        return fragments[position];
    }

    @Override
    public int b() {
        return fragments.length;
    }

    @Override
    public CharSequence b(int position) {
        return titles[position];
    }

    @Override
    public int d(int position) {
        return icons[position];
    }
}
