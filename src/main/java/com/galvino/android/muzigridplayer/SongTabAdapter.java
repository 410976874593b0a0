/*
 * Pages through the current queue with one SongFragment per position. The page count is read from
 * the application's current queue at each call. Each page gets only its position, and titles are
 * numbered from 1.
 */
package com.galvino.android.muzigridplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class SongTabAdapter extends FragmentStatePagerAdapter {

    MainActivity mainActivity;
    public SongTabAdapter(FragmentManager fm, MainActivity activity) {
        super(fm);
        mainActivity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built each time, carrying the position under the SONG key that
        // SongFragment reads.
        Fragment fragment = new SongFragment();
        Bundle args = new Bundle();
        args.putInt("SONG", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemPosition(Object item) {
        // POSITION_NONE makes the pager treat every existing page as removed on
        // notifyDataSetChanged, so all pages are rebuilt after the queue changes.
        return POSITION_NONE;
    }
    @Override
    public int getCount() {
        return mainActivity.mApp.getCurrentQueue().size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        MusicRetriever.Item item = mainActivity.getItemAt(position);
        // Position 4 with fullName "Blue in Green" gives "5. Blue in Green", 16 characters, which
        // is kept whole and upper-cased.
        String title = ((position+1) + ". " + item.fullName);
        // A title over 20 characters is cut to its first 20 before upper-casing.
        return title.length()>20?title.substring(0, 20).toUpperCase():title.toUpperCase();
    }
}
