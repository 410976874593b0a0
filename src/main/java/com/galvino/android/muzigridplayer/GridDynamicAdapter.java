/*
 * Binds the playlists of one grid page to cells of a draggable grid, reusing each inflated cell
 * through a PlaylistViewHolder. getView inflates a cell only when none is handed in, wires the
 * ripple area and the more button once, and stores the same holder as the tag of the cell, the
 * ripple and the button. build() then fills title, track count and icon for whatever position the
 * cell now shows. The listeners read the holder from the clicked view at click time, so a recycled
 * cell always acts on its current playlist. Each action is handed to MainActivity or its
 * application object.
 */
package com.galvino.android.muzigridplayer;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

//PlaylistViewHolder is Holder for View
public class GridDynamicAdapter extends BaseDynamicGridAdapter
{
    // PlaylistViewHolder is Holder for View
    private class PlaylistViewHolder
    {
        /**
         * Playlist most recently passed to build; it changes each time the cell is recycled, and
         * both the menu actions and the icon task read it.
         */
        private GalvinoApplication.PlayList playList;

        private TextView titleText;
        private ImageView image;
        private TextView countText;

        public GalvinoApplication.PlayList getPlayList()
        {
            return playList;
        }

        /**
         * Looks up the three child views once per inflated cell, so rebinding a recycled cell
         * needs no further findViewById calls.
         */
        private PlaylistViewHolder(View v)
        {
            titleText = (TextView) v.findViewById(R.id.item_title);
            image = (ImageView) v.findViewById(R.id.item_img);
            countText = (TextView) v.findViewById(R.id.count);
        }

        void build(final GalvinoApplication.PlayList playList)
        {
            this.playList = playList;
            titleText.setText(playList.getTitle());
            final int count = playList.getCount();
            // A count of zero shows blank text rather than "0"; a count of 12 shows "12".
            countText.setText(count == 0 ? "" : "" + count);
            // The flag-true call is made on the UI thread; only when it returns null is the
            // flag-false call made in the background task below.
            BitmapDrawable bd = mainActivity.getPlayListIcon(playList, true);
            if (bd != null) {
                this.image.setImageDrawable(bd);
            } else {
                // The task gets this holder as its parameter and sets the image in onPostExecute,
                // on the UI thread, only if the cell still shows this playlist. Until then the
                // cell shows no icon rather than a recycled cell's one.
                this.image.setImageDrawable(null);
                new AsyncTask<PlaylistViewHolder, Void, BitmapDrawable>() {

                    // Holder captured in doInBackground so onPostExecute can compare the playlist
                    // the holder shows now with the one this task was started for.
                    private PlaylistViewHolder v;

                    @Override
                    protected BitmapDrawable doInBackground(PlaylistViewHolder... params) {
                        this.v = params[0];
                        // Runs off the UI thread; playList here is the build parameter captured by
                        // the anonymous class, not the holder field, which may change meanwhile.
                        return mainActivity.getPlayListIcon(playList, false);
                    }

                    @Override
                    protected void onPostExecute(BitmapDrawable result) {
                        super.onPostExecute(result);
                        if (result != null && this.v.playList == playList) {
                            this.v.image.setImageDrawable(result);
                        }
                    }
                }.execute(this);
            }
        }
    }

    /**
     * Context given to the constructor, cast to MainActivity; the cast throws ClassCastException
     * for any other context.
     */
    MainActivity mainActivity;

    public GridDynamicAdapter(Context context, List<?> items, int columnCount)
    {
        super(context, items, columnCount);
        mainActivity = (MainActivity)context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaylistViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item, null);
            View ripple = convertView.findViewById(R.id.ripple);
            View morebutton = convertView.findViewById(R.id.morebutton);
            // Created once per inflated cell, not per bind; the playlist is looked up through
            // view.getTag() only when a menu item is chosen.
            morebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                        final PopupMenu popupMenu = new PopupMenu(mainActivity, view);
                        popupMenu.getMenuInflater().inflate(R.menu.grid, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.play:
                                        // Every case reads the playlist from the more button's
                                        // tag, set below to this cell's holder.
                                        mainActivity.startPlay(((PlaylistViewHolder) view.getTag()).getPlayList());
                                        break;
                                    case R.id.add:
                                        int count = mainActivity.mApp.addToQueue(((PlaylistViewHolder) view.getTag()).getPlayList());
                                        Toast.makeText(mainActivity, count + " Tracks added to play queue.", Toast.LENGTH_LONG).show();
                                        break;
                                    case R.id.icon:
                                        IconPalette iconPalette = new IconPalette(mainActivity, ((PlaylistViewHolder) view.getTag()).getPlayList());
                                        iconPalette.showIconPalette();
                                        break;
                                    case R.id.iconmaker:
                                        // The mode is set on the application before IconMaker is
                                        // built and shown.
                                        mainActivity.mApp.mIconMakerMode = GalvinoApplication.IconMakerMode.Icon;
                                        IconMaker iconMaker = new IconMaker(mainActivity, ((PlaylistViewHolder) view.getTag()).getPlayList());
                                        iconMaker.showIconMaker();
                                        break;
                                    case R.id.paste:
                                        // With an empty clipboard only a toast is shown; otherwise
                                        // the clipboard is pasted into this playlist, the grid
                                        // redrawn and the activity's clipboard display refreshed,
                                        // in that order.
                                        if (mainActivity.mApp.clipboard.getCount() == 0) {
                                            Toast.makeText(mainActivity, "Clipboard is empty. Cut/Copy items from List View and try again.", Toast.LENGTH_LONG).show();
                                            break;
                                        }
                                        GalvinoApplication.PlayList playList = ((PlaylistViewHolder) view.getTag()).getPlayList();
                                        mainActivity.mApp.paste(playList);
                                        notifyDataSetChanged();
                                        mainActivity.refreshClipBoard();
                                        break;
                                    case R.id.list:
                                        mainActivity.mApp.mListContentPlayList = ((PlaylistViewHolder) view.getTag()).getPlayList();
                                        mainActivity.mApp.mListContentType = GalvinoApplication.ListContent.PLAYLIST;
                                        mainActivity.showListView();
                                        break;
                                    case R.id.moveprev:
                                        final GalvinoApplication.PlayList plMP = ((PlaylistViewHolder) view.getTag()).getPlayList();
                                        // The target page comes from the playlist's row, e.g. row
                                        // 2 gives page 1; the view switches only when
                                        // movePlayListToPage returns true.
                                        final int prevPage = plMP.getRow() - 1;
                                        if (mainActivity.mApp.movePlayListToPage(plMP, prevPage)) {
                                            mainActivity.switchToPage(prevPage);
                                        }
                                        break;
                                    case R.id.movenext:
                                        final GalvinoApplication.PlayList plMN = ((PlaylistViewHolder) view.getTag()).getPlayList();
                                        // Same as the previous-page case one row later, e.g. row 2
                                        // gives page 3.
                                        final int nextPage = plMN.getRow() + 1;
                                        if (mainActivity.mApp.movePlayListToPage(plMN, nextPage)) {
                                            mainActivity.switchToPage(nextPage);
                                        }
                                        break;
                                }
                                return false;
                            }
                        });
                        popupMenu.show();
                }
            });
            ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    PlaylistViewHolder holder = (PlaylistViewHolder) view.getTag();
                    // onClickGridItem returns whether the grid must be redrawn; only then is
                    // notifyDataSetChanged called.
                    boolean needToRefresh = mainActivity.onClickGridItem(holder.getPlayList());
                    if (needToRefresh)
                        notifyDataSetChanged();
                }
            });
            ripple.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mainActivity.onLongClickGridItem();
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });

            // The one holder is tagged on the cell, the ripple and the more button, so each
            // listener can reach it from the view it receives.
            holder = new PlaylistViewHolder(convertView);
            convertView.setTag(holder);
            ripple.setTag(holder);
            morebutton.setTag(holder);
        } else {
            // Recycled cell: its holder and listeners are reused as they are, and build below
            // rebinds them to the new position.
            holder = (PlaylistViewHolder) convertView.getTag();
        }
        // Items of the adapter must be PlayList objects, or this cast throws.
        holder.build((GalvinoApplication.PlayList)getItem(position));
        return convertView;
    }
}
