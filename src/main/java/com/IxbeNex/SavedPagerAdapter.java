/*
 * Feeds a view pager two fixed pages: a saved-posts list at position 0 and a saved-collections
 * list at position 1. The page count and the titles both come from the constructor arguments.
 */
package com.IxbeNex;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.brileza.SavedPostsFragment;
import com.brileza.SavedCollectionsFragment;

public class SavedPagerAdapter extends FragmentPagerAdapter {

    CharSequence titles[];
    int count;

    /**
     * The titles array is kept by reference, not copied, so later writes to it change what
     * getPageTitle returns.
     */
    public SavedPagerAdapter(FragmentManager fm,CharSequence mTitles[],int mCount){
        super(fm);
        titles = mTitles;
        count = mCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Only positions 0 and 1 produce a fragment; any other position returns null.
        if (position == 0)
        {
            return new SavedPostsFragment();

        }
        else if (position == 1)
        {
            return new SavedCollectionsFragment();
        }

        return null;

    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles needs at least count entries, or this throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }
}
