/*
 * One page of the grid, showing the playlists of the page given in its PAGE argument in a
 * three-column DynamicGridView. The pager adapter forwards calls for the shown page here: starting
 * edit mode, dropping clipboard items at a point, reloading the playlists and ending an edit.
 * Because edit mode is stored in the application, onResume puts a recreated grid back into it.
 * doneEditingGrid writes the dragged order back into the playlists before stopping edit mode.
 */
package com.galvino.android.muzigridplayer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.askerov.dynamicgrid.DynamicGridView;

public class GridPageFragment extends Fragment {

    DynamicGridView gridView;
    GalvinoApplication mApp;
    View rootView;
    int mPage;
    GridDynamicAdapter gridDynamicAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.gridpage_fragment, container, false);
        Bundle args = getArguments();
        mPage = args.getInt("PAGE");

        mApp = (GalvinoApplication) getActivity().getApplicationContext();

        gridView = (DynamicGridView) rootView.findViewById(R.id.dynamic_grid);
        try {
            gridDynamicAdapter = new GridDynamicAdapter(getActivity(), mApp.getPlayLists(mPage), 3);
            gridView.setAdapter(gridDynamicAdapter);
        } catch (Exception e) {}

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mApp.mGridMode == GalvinoApplication.GridMode.EDIT) {
            // Edit mode is started 300 ms after resume rather than at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    gridView.startEditMode();
                }
            }, 300);
        }
    }

    public void onLongClickItem() { gridView.startEditMode(); }

    public void clipboardDrop(int x,int y) {
        Log.e("====CLIPBOARDDRAG", "Grid PAge Fragemnt Drop At: " + x + " " + y);
        // pointToPosition yields -1 when the point lies on no item, and the drop is then ignored;
        // e.g. a drop on the third cell pastes into the playlist at position 2.
        if (gridView.pointToPosition(x,y) != -1) {
            Log.e("====CLIPBOARDDRAG", "Position:" + gridView.pointToPosition(x, y));
            final MainActivity mainActivity = (MainActivity) getActivity();
            final GalvinoApplication.PlayList playList = (GalvinoApplication.PlayList) gridDynamicAdapter.getItem(gridView.pointToPosition(x, y));
            mainActivity.mApp.paste(playList);
            gridDynamicAdapter.notifyDataSetChanged();
            mainActivity.refreshClipBoard();
        }
    }

    public void refreshGrid() {
        Log.e("---GridTabFragment", "GridRefresh");
        // Replaces the adapter's items with a fresh list for this page, so changes made in the
        // application show up.
        gridDynamicAdapter.set(mApp.getPlayLists(mPage));
        gridDynamicAdapter.notifyDataSetChanged();
    }

    public void doneEditingGrid() {
        // Each playlist's column becomes its index in the adapter's current order, e.g. after a
        // drag the first item gets column 0 and the second column 1.
        int col = 0;
        for (Object o : gridDynamicAdapter.getItems()) {
            final GalvinoApplication.PlayList p = (GalvinoApplication.PlayList) o;
            p.setColumn(col);
            col++;
        }
        gridView.stopEditMode();
        gridDynamicAdapter.notifyDataSetChanged();
    }

}
