/*
 * Shows a full-screen dialog where the user picks an icon from a four-column grid and may type a
 * new title for the given playlist. showIconPalette builds the dialog only when none is showing
 * and mApp.checksum is not negative. The save button then reads the selection from PaletteAdapter
 * and the title field, updates mPlayList, marks the application as needing a save and refreshes
 * MainActivity.
 */
package com.galvino.android.muzigridplayer;

import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IconPalette {
    MainActivity mainActivity = null;
    GalvinoApplication mApp;
    GalvinoApplication.PlayList mPlayList;
    AppCompatDialog iconPaletteDialog;
    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;
    PaletteAdapter mAdapter;

    public IconPalette(MainActivity ma, GalvinoApplication.PlayList pl) {
        mainActivity = ma;
        mApp = mainActivity.mApp;
        mPlayList = pl;
    }

    public void dismissDialog() {
        if (isShowing())
            iconPaletteDialog.dismiss();
    }

    public boolean isShowing() {
        if (iconPaletteDialog == null)
            return false;
        return iconPaletteDialog.isShowing();
    }

    void showIconPalette() {
        // A call while the dialog is showing does nothing; otherwise a fresh dialog replaces any
        // earlier one.
        if (iconPaletteDialog == null || !iconPaletteDialog.isShowing()) {
            if (mApp.checksum < 0) {
                mainActivity.showRestriction();
            } else {
                mApp.mShowIconDialog = false;

                iconPaletteDialog = new AppCompatDialog(mainActivity);
                iconPaletteDialog.setContentView(R.layout.palette);
                iconPaletteDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                mRecyclerView = (RecyclerView) iconPaletteDialog.findViewById(R.id.recycler_view);
                // setHasFixedSize tells RecyclerView that changes to its items don't change the
                // list's own size.
                mRecyclerView.setHasFixedSize(true);
                mLayoutManager = new GridLayoutManager(mainActivity, 4);
                mRecyclerView.setLayoutManager(mLayoutManager);
                mAdapter = new PaletteAdapter(mainActivity);
                mRecyclerView.setAdapter(mAdapter);
                final TextView title = (TextView) iconPaletteDialog.findViewById(R.id.title);

                iconPaletteDialog.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A selected item with an iconIndex above -1 is set on the playlist by
                        // that index; otherwise its file path is used. With no selection, the icon
                        // is left unchanged.
                        PaletteAdapter.PaletteItem selectedIcon = mAdapter.getSelectedIcon();
                        String newTitle = title.getText().toString();
                        // Vertical bars and newlines are stripped from the title, and if nothing
                        // remains, the old title is kept.
                        newTitle = newTitle.replace("|", "");
                        newTitle = newTitle.replace("\n", "");

                        if (selectedIcon != null) {
                            if (selectedIcon.iconIndex > -1) {
                                mPlayList.setIcon(selectedIcon.iconIndex);
                            } else {
                                mPlayList.setIcon(selectedIcon.getIconPath());
                            }
                        }
                        if (newTitle.length() > 0) {
                            mPlayList.setTitle(newTitle);
                        }
                        mApp.setSaveRequired();
                        iconPaletteDialog.dismiss();
                        mainActivity.refresh();
                    }
                });
                iconPaletteDialog.show();
            }
        }
    }
}
