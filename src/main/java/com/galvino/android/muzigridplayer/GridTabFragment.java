/*
 * Hosts the grid tab: a GridViewPager filled by GridPagerAdapter, with each selected page reported
 * to MainActivity. Calls from the activity, such as long click, clipboard drop, refresh and done
 * editing, are passed through the pager adapter to the page now shown. Edit mode is stored in the
 * application's mGridMode: a long click sets EDIT and turns paging off, doneEditingGrid turns
 * paging back on, and a view recreated in EDIT starts with paging off. Play and shuffle hand
 * actions to MusicService through intents.
 */
package com.galvino.android.muzigridplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

// Fragment of Grid Tab (GridPager and GridPagerAdapter)
public class GridTabFragment extends Fragment
        implements GalvinoTab
{
    private static final String TAG = GridTabFragment.class.getName();
    public static final String ARG_OBJECT = "object";
    GalvinoApplication mApp;
    View rootView;
    GridViewPager mViewPager;
    GridPagerAdapter mGridPagerAdapter;
    protected ArrayList<GalvinoApplication.PlayList> playLists;
    protected ArrayList<TextView> selectedCells = new ArrayList<TextView>();
    protected TextView selectedCell = null;
    TextView selectedForAddSong = null;
    boolean isTableReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.e("==GridTabFragment", "Craete");

        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.gridtab_fragment, container, false);
        Bundle args = getArguments();
        ((MainActivity)getActivity()).setGridTabFragmentTag(getTag());

        // The application context must be the GalvinoApplication; it holds the grid mode and the
        // playlists shared with the pages.
        mApp = (GalvinoApplication)getActivity().getApplicationContext();

        mViewPager = (GridViewPager) rootView.findViewById(R.id.pager);
        // Pages are managed by this fragment's child manager, so they come back with its view.
        mGridPagerAdapter = new GridPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mGridPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                ((MainActivity) getActivity()).onGridPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Keeps paging off for a view recreated while EDIT mode is still set, as onLongClickItem
        // does.
        if (mApp.mGridMode == GalvinoApplication.GridMode.EDIT)
            mViewPager.setPagingEnabled(false);

        return rootView;
    }

    public void doneEditingGrid() {
        mGridPagerAdapter.doneEditingGrid();
        mViewPager.setPagingEnabled(true);
    }

    public void switchToPage(int n) {
        mViewPager.setCurrentItem(n);
        // Because the adapter answers POSITION_NONE, this rebuilds every page, so the target page
        // reloads its playlists, e.g. after a playlist was moved to it.
        mGridPagerAdapter.notifyDataSetChanged();
    }

    private void invokeMusicService(String action) {
        Intent intent = new Intent(((MainActivity) getActivity()).mApp, MusicService.class);
        intent.setAction(action);
        getActivity().startService(intent);
    }

    public void play() {
        // The index of the page now shown is given to the application before the PLAY action is
        // sent.
        mApp.setForPlay(mViewPager.getCurrentItem());
        invokeMusicService("com.galvino.android.muzigridplayer.action.PLAY");
    }

    public void shuffle() {
        // Sets sort order 0 and then sends SKIP through the activity.
        mApp.setSortOrder(0);
        ((MainActivity) getActivity()).invokeMusicService("com.galvino.android.muzigridplayer.action.SKIP");
    }

    public void refreshPlayStatus() {
    }

    /**
     * Pages left of centre stay at full size and in place; a page to the right fades and shrinks
     * toward MIN_SCALE, e.g. position 0.5 gives alpha 0.5 and scale 0.75 + 0.25 * 0.5 = 0.875.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 0) { // [-1,0]
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else if (position <= 1) { // (0,1]
                view.setAlpha(1 - position);
                // Cancels the pager's own sliding, so the incoming page stays in place while it
                // fades.
                view.setTranslationX(pageWidth * -position);
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                view.setAlpha(0);
            }
        }
    }

    /**
     * Scales pages down to at least MIN_SCALE and fades them with the scale, e.g. position 0.1
     * gives scale 0.9 and alpha 0.5 + (0.05 / 0.15) * 0.5, about 0.67, while position 0.5 is held
     * at 0.85 and alpha 0.5.
     */
    private class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Left pages are shifted right and right pages left by the horizontal margin less
                // half the vertical one, so the shrinking page stays near the centre.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    public void setShown(boolean b) {
        // Rebuilds every page through POSITION_NONE, whatever b is, while the tab has its view.
        if (getView() != null)
            mGridPagerAdapter.notifyDataSetChanged();
    }

    public void onLongClickItem() {
        // The mode is set before the page is told, so its cells already ignore touches once the
        // grid starts editing.
        mApp.mGridMode = GalvinoApplication.GridMode.EDIT;
        mViewPager.setPagingEnabled(false);
        mGridPagerAdapter.onLongClickItem();
    }

    public void clipboardDrop(int x,int y) {
        Log.e("====CLIPBOARDDRAG", "Grid Tab Fragment Drop At: " + x + " " + y);
        mGridPagerAdapter.clipboardDrop(x,y);
    }

    @Override
    public void refresh() {
        // GalvinoTab refresh: reloads only the page now shown.
        mGridPagerAdapter.refreshGrid();
    }
}
