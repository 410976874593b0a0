/*
 * Supplies the seven grid pages, each a new GridPageFragment told its index through the PAGE
 * argument. It keeps a reference to the page the pager shows, and the forwarding methods call that
 * page only, doing nothing before any page has been shown.
 */
package com.galvino.android.muzigridplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

public class GridPagerAdapter extends FragmentStatePagerAdapter {
    private  GridPageFragment mCurrentFragment;
    public GridPageFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    public GridPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        GridPageFragment fragment = new GridPageFragment();
        Bundle args = new Bundle();
        args.putInt("PAGE", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemPosition(Object item) {
        // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, which is
        // how callers force the pages to reload.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, final int position, Object object) {
        // The pager calls this for the page it shows; only the stored reference is updated before
        // the normal handling.
        if ( getCurrentFragment() != object)
        {
            mCurrentFragment = ((GridPageFragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Show 7 total pages.
        return 7;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Titles count from one: position 0 reads "PAGE  1".
        return "PAGE  " + (position+1);
    }

    public void onLongClickItem() {
        if (getCurrentFragment() != null)
            getCurrentFragment().onLongClickItem();
    }

    public void clipboardDrop(int x,int y) {
        if (getCurrentFragment() != null) {
            Log.e("====CLIPBOARDDRAG", "Grid Pager Drop At: " + x + " " + y);
            getCurrentFragment().clipboardDrop(x, y);
        }
    }

    public void refreshGrid() {
        if (getCurrentFragment() != null)
            getCurrentFragment().refreshGrid();
    }

    public void doneEditingGrid() {
        if (getCurrentFragment() != null)
            getCurrentFragment().doneEditingGrid();
    }
}
