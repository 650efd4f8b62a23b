/*
 * Serves a pager a fixed sequence of fragments and tab titles, kept in two parallel lists that
 * addFragment fills and the getters read by position.
 */
package com.pelretro.common.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private final ArrayList<String> mLabels = new ArrayList<>();

    public ViewPagerAdapter(final Context context, final FragmentManager fm) {
        // With this behavior only the page on screen is resumed, while other pages the adapter has
        // created stay at a lower lifecycle state.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Appends to both lists together so each fragment and its title share the same index.
     */
    public void addFragment(Fragment fragment, String name) {
        mFragments.add(fragment);
        mLabels.add(name);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mLabels.get(position);
    }
}
