/*
 * Shows a song list tab. It builds a filtered list of songs from the application object (the
 * current queue, search matches or one playlist) and displays it through an inner adapter with
 * per-row checkboxes, album art and popup menus. Play, queue, clipboard and edit requests are
 * forwarded to the application, the activity or the music service. refreshShowList is the central
 * step: it rebuilds filteredPlayList, replaces the adapter, clears selections and updates the
 * count. The sort spinner, select-all box and row checkboxes all change filteredPlayList or the
 * per-song selection through the application object, then redraw.
 */
package com.galvino.android.muzigridplayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements GalvinoTab so the activity can drive it through refresh, setShown, play and shuffle.
 */
public class ListTabFragment extends Fragment implements GalvinoTab {
    View rootView;
    /**
     * Songs currently shown, and the list that the play, select-all, sort and row-click handlers
     * all index into. Each refresh replaces it with a new list rather than clearing it, and
     * ListView positions map directly to indices here.
     */
    ArrayList<MusicRetriever.Item> filteredPlayList = new ArrayList<>();
    Map<GalvinoApplication.PlayList, TextView> bucketList = new HashMap<>();
    GalvinoApplication mApp;
    /**
     * Null until refreshShowList first runs; refresh and refreshPlayStatus dereference it, so they
     * rely on onCreateView having already run.
     */
    ShowListAdapter mListAdapter = null;
    /**
     * Starts true so that selection events fired while the view is being set up do not trigger a
     * re-sort. refreshShowList sets it true during its work and false at the end.
     */
    boolean ignoreSortChanges = true;

    public ListTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so no view is built and none of
        // the setup below runs.
        if(container == null) {
            return null;
        }

        rootView =   inflater.inflate(R.layout.listtab_fragment, container, false);
        getArguments();

        ((MainActivity)getActivity()).setListTabFragmentTag(getTag());
        // mApp must be set before setupList, because setupList calls refreshShowList, which reads
        // the application state.
        mApp = ((GalvinoApplication) getActivity().getApplicationContext());

        // Order matters: setupList fills the list and adapter first, and setupSorting comes last,
        // after refreshShowList has already moved the spinner to the stored sort order.
        setupList();
        setupSelectAll();
        setupPopupMenu();
        setupSorting();

        return rootView;
    }


    /**
     * The select-all box adds or removes every shown song through the application object, then
     * redraws the rows and the count.
     */
    private void setupSelectAll()
    {
        checkAll = (CheckBox)rootView.findViewById(R.id.songselectall);
        checkAll.setChecked(false);
        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                for(MusicRetriever.Item item: filteredPlayList)
                {
                    // The box's new state sets the direction for all items: checked adds each song
                    // as a request, unchecked removes it.
                    if(cb.isChecked())
                        mApp.addNextRequest(item);
                    else
                        mApp.removeRequest(item);
                }
                mListAdapter.notifyDataSetChanged();
                refreshSelectionCount();
            }
        });
    }

    /**
     * The header's more button opens a menu that acts on the current selection as a whole.
     */
    private void setupPopupMenu()
    {
        View v = rootView.findViewById(R.id.morebutton);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating the instance of PopupMenu
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);

                //Inflating the Popup using xml file
                popupMenu.getMenuInflater().inflate(R.menu.list, popupMenu.getMenu());

                //registering popup with OnMenuItemClickListener
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int count=0;
                        switch (item.getItemId()) {
                            case R.id.add:
                                // addSelectedToQueue returns how many tracks it queued, and the
                                // toast reports that number; select-all is cleared afterwards.
                                count = mApp.addSelectedToQueue();
                                checkAll.setChecked(false);
                                mListAdapter.notifyDataSetChanged();
                                Toast.makeText(getActivity(), count + " Tracks added to Play Queue", Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.cut:
                                // cut and copy return false when they fail, and the toast then
                                // asks for a selection. Only on success does the view move to the
                                // grid tab so the user can paste. The clipboard display is
                                // refreshed in both cases.
                                if(!mApp.cut()) {
                                    Toast.makeText(getActivity(), "Please select a few items and try again", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    checkAll.setChecked(false);
                                    ((MainActivity) getActivity()).switchTab("grid");
                                    Toast.makeText(getActivity(), "Paste the items into any PlayList", Toast.LENGTH_SHORT).show();
                                }
                                ((MainActivity) getActivity()).refreshClipBoard();
                                break;
                            case R.id.copy:
                                if(!mApp.copy()) {
                                    Toast.makeText(getActivity(), "Please select a few items and try again", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    checkAll.setChecked(false);
                                    ((MainActivity) getActivity()).switchTab("grid");
                                    Toast.makeText(getActivity(), "Paste the items into any PlayList", Toast.LENGTH_SHORT).show();
                                }
                                ((MainActivity) getActivity()).refreshClipBoard();

                                break;
                       }
                        // Returning false reports the menu click as not consumed.
                        return false;
                    }
                });

                popupMenu.show(); //showing popup menu
            }
        });
    }

    private void setupSorting()
    {
        Spinner dropdown = (Spinner) rootView.findViewById(R.id.sort);
        // The array index is the sort code passed unchanged to sortItems, so position 0 is
        // Shuffle, which is the code shuffle() stores.
        String[] sortlist = new String[]{"Shuffle", "Sort by Title", "Sort by Album/Track", "Sort by Date"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sortlist);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Selections are ignored while a refresh runs and for 1500 ms after one ends, because
            // the setSelection call in refreshShowList can deliver its event later. For example,
            // an event 400 ms after refreshTime is dropped, while one at 2000 ms re-sorts.
            if(!ignoreSortChanges && (System.currentTimeMillis() - refreshTime)>=1500 ) {
                // The list is sorted in place. A new adapter is then built because the adapter
                // keeps its own copy of the songs and would not see the new order.
                mApp.sortItems(filteredPlayList, position);
                ListView lv = (ListView) rootView.findViewById(R.id.songselection);
                mListAdapter = new ShowListAdapter(getActivity(), R.layout.songitem, filteredPlayList);
                lv.setAdapter(mListAdapter);
                mListAdapter.notifyDataSetChanged();
                songListScrollTo();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    });
    }

    private void setupList() {
        ListView lv = (ListView) rootView.findViewById(R.id.songselection);
        // Tapping a row tells MusicService to play that song by path. The position indexes
        // filteredPlayList, which matches the adapter's order because both are rebuilt together.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(mApp, MusicService.class);
                intent.setAction("com.galvino.android.muzigridplayer.action.PLAYTHIS");
                intent.putExtra("SongPath", filteredPlayList.get(position).path);
                getActivity().startService(intent);
            }

        });

        refreshShowList();
    }

    /**
     * Rebuilds the shown list from the application's current list mode and replaces the adapter.
     * ignoreSortChanges is held true throughout so the spinner update at the start does not
     * re-sort the list being built.
     */
    public void refreshShowList()
    {
        ignoreSortChanges = true;
        Spinner dropdown = (Spinner) rootView.findViewById(R.id.sort);
        dropdown.setSelection(mApp.getSortOrder());

        // Any earlier selection is discarded, so the count starts at 0 and select-all is unchecked
        // to match.
        mApp.clearSelections();
        checkAll = (CheckBox)rootView.findViewById(R.id.songselectall);
        checkAll.setChecked(false);

        if(mApp.mListContentType == GalvinoApplication.ListContent.ALL) {
            // While something is playing or paused, the current queue is copied into a new list,
            // so sorting it here does not reorder the queue's own list object. Otherwise the full
            // song list is shown.
            if(mApp.getPlayerStatus()== MusicService.State.Playing || mApp.getPlayerStatus()== MusicService.State.Paused) {
                filteredPlayList = new ArrayList<>();
                for (MusicRetriever.Item item : mApp.getCurrentQueue()) {
                    filteredPlayList.add(item);
                }
                Log.e("--List Refresh", "Current Queue");
            }
            else {
                filteredPlayList = mApp.prepareSongList();
                Log.e("--List Refresh", "ALL");
            }
        }
        else if(mApp.mListContentType == GalvinoApplication.ListContent.SEARCH)
        {
            // Search keeps songs whose full name contains every search term, ignoring case. With
            // the terms "love" and "live", "Live Love" matches but "Love Song" does not. Null
            // terms give an empty list.
            String[] searchParams = ((MainActivity)getActivity()).getSearchParameters();
            filteredPlayList = new ArrayList<>();
            // Add only the items that have searchParam
            if(searchParams != null) {
                ArrayList<MusicRetriever.Item> playList = mApp.prepareSongList();
                for(MusicRetriever.Item item: playList) {
                    boolean add = true;
                    for (String searchParam : searchParams){
                        if (!item.fullName.toLowerCase().contains(searchParam.toLowerCase())){
                            add = false;
                            break;
                        }
                    }
                    if(add) filteredPlayList.add(item);
                }
            }
            Log.e("--List Refresh", "SEARCH");
        }
        else {
            // Otherwise the single requested playlist is expanded into songs. The mode is then
            // reset to ALL, so a later refresh without a new playlist request shows the queue or
            // all songs.
            ArrayList<GalvinoApplication.PlayList> list = new ArrayList<>();
            list.add(mApp.mListContentPlayList);
            filteredPlayList = mApp.prepareSongList(list);

            mApp.mListContentType = GalvinoApplication.ListContent.ALL;
            Log.e("--List Refresh", "PLAYLIST");
        }

        ListView lv = (ListView) rootView.findViewById(R.id.songselection);
        mListAdapter = new ShowListAdapter(getActivity(), R.layout.songitem, filteredPlayList);
        lv.setAdapter(mListAdapter);
        mListAdapter.notifyDataSetChanged();

        refreshSelectionCount();
        // refreshTime starts the 1500 ms window that the sort listener checks.
        refreshTime = System.currentTimeMillis();
        ignoreSortChanges = false;
    }

    long refreshTime = 0;

    /**
     * Counts the selected songs among those shown and displays them over the total; 3 of 40
     * selected shows "3/40".
     */
    void refreshSelectionCount()
    {
        TextView tv = (TextView) rootView.findViewById(R.id.songcount);
        int count=0;
        for(MusicRetriever.Item p: filteredPlayList)
            if(p.isSelected())
                count ++;

        tv.setText(count+"/"+filteredPlayList.size());

    }


    @Override
    public void refresh() {
        Log.e("===List Tag", "Refresh...");
        // Only redraws the rows from the current items; it does not rebuild the list.
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Scrolls only when the playing song is in the shown list and off screen. With rows 10 to 20
     * visible, a song at index 25 is jumped to, one at 15 leaves the scroll alone, and one missing
     * from the list (index -1) is ignored.
     */
    void songListScrollTo()
    {
        MusicRetriever.Item item = mApp.getCurrentPlayItem();
        if(item != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            ListView l = (ListView) rootView.findViewById(R.id.songselection);
            int index = filteredPlayList.indexOf(item);
            int last = l.getLastVisiblePosition();
            int first = l.getFirstVisiblePosition();
            if(index>=0 && (index <first || index > last))
                l.setSelection(index);
        }
    }

    /**
     * Redraws the rows so the playing title's colour is current, then brings the playing song into
     * view.
     */
    public void refreshPlayStatus() {
        mListAdapter.notifyDataSetChanged();
        songListScrollTo();
    }

    @Override
    public void setShown(boolean isShown) {
        // Each time the tab is shown, the playing song is scrolled into view.
        songListScrollTo();
    }

    private CheckBox checkAll;
    /**
     * Draws each song row and wires up its checkbox, art, play area and per-song menu.
     */
    private class ShowListAdapter extends ArrayAdapter<MusicRetriever.Item> {

        MainActivity mainActivity = null;

        private class ViewHolder
        { TextView  title;
            TextView songName;
            TextView duration;
            CheckBox selection;
            ImageView image;
            String path;
        }

        /**
         * The adapter's own copy of the songs, taken at construction; getView reads from it, so
         * later changes to filteredPlayList appear only after a new adapter is made.
         */
        private ArrayList<MusicRetriever.Item> songList;
        public ShowListAdapter(Context context, int textViewResourceId,
                               ArrayList<MusicRetriever.Item> songList) {
            super(context, textViewResourceId, songList);
            this.mainActivity = (MainActivity)context;
            this.songList = new ArrayList<>();
            this.songList.addAll(songList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Listeners are attached only when a row is first inflated. Recycled rows keep those
            // listeners and learn the current song from view tags that are set further down.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.songitem, null);

                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.songName = (TextView) convertView.findViewById(R.id.songname);
                holder.duration = (TextView) convertView.findViewById(R.id.songduration);
                holder.selection = (CheckBox) convertView.findViewById(R.id.songselected);
                holder.image = (ImageView)convertView.findViewById(R.id.item_img);

                convertView.setTag(holder);

                holder.selection.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        MusicRetriever.Item item = (MusicRetriever.Item) cb.getTag();

                        // If the item is still unselected after addNextRequest, the request was
                        // refused. The trial-limit message is then shown, and the row redraw
                        // unchecks the box again.
                        if (cb.isChecked()) {
                            mApp.addNextRequest(item);
                            if(!item.isSelected())
                                Toast.makeText(mApp, "Only 3 items allowed in trial version.", Toast.LENGTH_LONG).show();
                        }
                        else {
                            mApp.removeRequest(item);
                        }
                        refreshSelectionCount();
                        mListAdapter.notifyDataSetChanged();
                    }

                });

                holder.duration.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MusicRetriever.Item item = songList.get(position);

            String title = item.getFullName();
            String rest = item.getFullName();
            // The name is split at the first dash only when that dash lies past index 10. "Some
            // Artist - Song Name" has its dash at 12, giving the title "Some Artist" and the
            // second line "Song Name". With no dash (-1) or an earlier one, both lines show the
            // full name.
            int i = title.indexOf('-');

            if(i>10)
            {
                title = title.substring(0, i).trim();
                rest = rest.substring(i + 1).trim();
            }

            holder.title.setText(title);
            holder.songName.setText(rest);
            // Converts milliseconds to m:ss, with all the minutes: 3725000 ms shows "62:05".
            holder.duration.setText(""+ String.format("%d:%02d",
                    (int)(item.getDuration() / 60000),
                    (int)(item.getDuration() / 1000 ) % 60));

            // The checkbox and tags are reset on every call because the row may be a recycled one
            // showing a different song.
            holder.selection.setChecked(item.isSelected());

            holder.songName.setTag(item);
            holder.selection.setTag(item);

            // The playing song's title is drawn in the accent colour.
            holder.title.setTextColor( getResources().getColor(item.isPlaying?R.color.accent:R.color.fontcolor) );

            // holder.path records which song the row shows now; the background art load compares
            // against it to skip results for a row that has since been reused.
            holder.path = item.getPath();
            final String path = holder.path;
            Bitmap b = mainActivity.mApp.getBitmapFromMemCache(item.getPath());
            // Setting the cached bitmap even when it is null clears art left over from the row's
            // previous song.
            holder.image.setImageBitmap(b);
            if(b == null) {
                // On a cache miss, art is loaded off the UI thread and cached. The task checks the
                // cache again because another row may have loaded it in the meantime. The art is
                // set only if the row still shows this song.
                new AsyncTask<ViewHolder, Void, Bitmap>() {

                    private ViewHolder v;

                    @Override
                    protected Bitmap doInBackground(ViewHolder... params) {
                        v = params[0];
                        Bitmap bitmap = mainActivity.mApp.getBitmapFromMemCache(path);
                        if (bitmap == null) {
                            bitmap = Utility.prepareAlbumArt(path, false);
                            if (bitmap != null)
                                mainActivity.mApp.addBitmapToMemoryCache(path, bitmap);
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        if (path.equals(v.path))
                            v.image.setImageBitmap(result);
                    }
                }.execute(holder);
            }

            // Tapping the row body plays the tagged song through the activity.
            RippleView rv = (RippleView)convertView.findViewById(R.id.ripple);
            rv.setTag(item);
            rv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicRetriever.Item item = (MusicRetriever.Item) v.getTag();
                    ((MainActivity)getActivity()).playThis(item);
                }
            });

          View v = convertView.findViewById(R.id.morebutton);
            // The per-song menu reads its song from this button's tag, which is reset on each
            // getView.
            v.setTag(item);
           v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    //Creating the instance of PopupMenu
                    PopupMenu popupMenu = new PopupMenu(getActivity(), v);

                    //Inflating the Popup using xml file
                    popupMenu.getMenuInflater().inflate(R.menu.listitem, popupMenu.getMenu());

                    //registering popup with OnMenuItemClickListener
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                // Play queues the song before asking the activity to play it.
                                case R.id.play:
                                    MusicRetriever.Item pListItem = (MusicRetriever.Item) v.getTag();
                                    mApp.addToQueue(pListItem);
                                    ((MainActivity)getActivity()).playThis(pListItem);
                                    break;
                                case R.id.add:
                                    pListItem = (MusicRetriever.Item) v.getTag();
                                    mApp.addToQueue(pListItem);
                                    Toast.makeText(getActivity(), "1 Track added to Play Queue", Toast.LENGTH_SHORT).show();
                                    break;
                            case R.id.cut:
                                pListItem = (MusicRetriever.Item) v.getTag();
                                mApp.cut(pListItem);
                                // After a cut, the song is also dropped from filteredPlayList and
                                // the view moves to the grid tab for pasting.
                                filteredPlayList.remove(pListItem);
                                ((MainActivity)getActivity()).switchTab("grid");

                                Toast.makeText(getActivity(), "Paste the items into any PlayList", Toast.LENGTH_SHORT).show();
                                ((MainActivity) getActivity()).refreshClipBoard();
                                break;
                            case R.id.copy:
                                pListItem = (MusicRetriever.Item) v.getTag();
                                mApp.copy(pListItem);
                                ((MainActivity)getActivity()).switchTab("grid");

                                Toast.makeText(getActivity(), "Paste the items into any PlayList", Toast.LENGTH_SHORT).show();
                                ((MainActivity) getActivity()).refreshClipBoard();
                                break;
                            // After opening the album-art editor, the cached bitmap for this song
                            // is removed so the row loads its art again the next time it is drawn.
                            case R.id.setalbum:
                                pListItem = (MusicRetriever.Item) v.getTag();
                                MainActivity activity = (MainActivity)ListTabFragment.this.getActivity();
                                activity.mApp.mIconMakerMode = GalvinoApplication.IconMakerMode.Album;
                                IconMaker iconMaker = new IconMaker(activity, pListItem);
                                iconMaker.showIconMaker();
                                activity.mApp.removeFromMemCache(pListItem.getPath());
                                break;
                            case R.id.edit:
                                pListItem = (MusicRetriever.Item) v.getTag();
                                activity = (MainActivity)ListTabFragment.this.getActivity();
                                TagEditor tagEditor = new TagEditor(activity, pListItem);
                                tagEditor.showTagEditor();
                                break;

                            // Lyrics reuse the IconMaker dialog, which is told which job to do
                            // through mIconMakerMode, set just before.
                            case R.id.addlyrics:
                                pListItem = (MusicRetriever.Item) v.getTag();
                                activity = (MainActivity)ListTabFragment.this.getActivity();
                                activity.mApp.mIconMakerMode = GalvinoApplication.IconMakerMode.Lyrics;
                                iconMaker = new IconMaker(activity, pListItem);
                                iconMaker.showIconMaker();
                                break;

                            }

                            return false;
                        }
                    });

                    popupMenu.show(); //showing popup menu
                }
            });

            return convertView;
        }

    }

    //////////////////////////////////////////////////////////
    /////////////  Play Queue


    @Override
    public void play() {
        // Hands the shown songs, in their shown order, to the application as the items to play,
        // then tells the music service to start.
        mApp.setItemsToPlay(filteredPlayList);

        ((MainActivity)getActivity()).invokeMusicService("com.galvino.android.muzigridplayer.action.PLAY");
    }

    @Override
    public void shuffle() {
        // Sort order 0 is the Shuffle entry. The list is refreshed so the spinner shows it, and
        // the service is asked to skip to the next track.
        mApp.setSortOrder(0);
        refreshShowList();

        ((MainActivity)getActivity()).invokeMusicService("com.galvino.android.muzigridplayer.action.SKIP");
    }

}
