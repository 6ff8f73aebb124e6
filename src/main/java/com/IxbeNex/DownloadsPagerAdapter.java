/*
 * FragmentPagerAdapter calls getItem only when a page's fragment does not yet exist in the
 * FragmentManager, and reattaches that fragment later, so each page is built once per manager and
 * then kept. getCount and getPageTitle read the values given to the constructor, which nothing
 * here changes afterward.
 */
package com.IxbeNex;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.brileza.DownloadedVideosFragment;
import com.brileza.PicturesFragment;

/**
 * Has two fixed pages: pictures at 0 and videos at 1. tabCount must not exceed 2, and titles needs
 * at least tabCount entries or getPageTitle throws.
 */
public class DownloadsPagerAdapter extends FragmentPagerAdapter {
    CharSequence titles[];
    int tabCount;

    // Build a Constructor and assign the passed Values to appropriate values in the class
    public DownloadsPagerAdapter(FragmentManager fmgr, CharSequence titles[], int tabCount) {
        super(fmgr);

        // The array is stored, not copied, so later changes to it change the titles shown.
        this.titles = titles;
        this.tabCount = tabCount;

    }

    //This method return the fragment for the every position in the View Pager
    @Override
    public Fragment getItem(int position) {

        // A new fragment is built on every call. Any position other than 0 or 1 gets null.
        if (position == 0) {

            return new PicturesFragment();

        } else if (position == 1) {
            return new DownloadedVideosFragment();
        }
        return null;
    }

    // This method return the titles for the Tabs in the Tab Strip

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    // This method return the Number of tabs for the tabs Strip

    @Override
    public int getCount() {
        // Example: passing 1 shows only the pictures page; passing 2 shows both.
        return tabCount;
    }
}
