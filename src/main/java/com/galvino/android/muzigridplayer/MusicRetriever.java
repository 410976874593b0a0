/*
 * Builds the application's song library and playlists from the device media store. prepare uses
 * the saved song list when readSongList succeeds and no rescan is forced. Otherwise it queries the
 * music rows and turns each one into an Item passed to addSong. It then reads the playlist names
 * and the member file paths of each playlist into the application's PlayList objects. A full scan
 * ends by flagging a save and calling prepareApplication. Item is the per-song record, and its
 * equality and hashing go by file path.
 */
package com.galvino.android.muzigridplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/**
 * Retrieves and organizes media to play. Before being used, you must call
 * {@link #prepare(GalvinoApplication, boolean)}, which will retrieve all of the music on the
 * user's device (by performing a query on a content resolver).
 */
public class MusicRetriever {
    final String TAG = "MusicRetriever";

    /**
     * Every media-store query in prepare goes through this resolver, which the constructor sets
     * once.
     */
    ContentResolver mContentResolver;

    public MusicRetriever(ContentResolver cr) {
        mContentResolver = cr;
    }


    /**
     * Loads music data. This method may take long, so be sure to call it asynchronously without
     * blocking the main thread.
     */
    public void prepare(final GalvinoApplication mApp, boolean forceScan) {

        // The cache is used only when forceScan is false and readSongList returns true. In that
        // case status becomes RETREIVED and no media-store or playlist query runs. Neither
        // setSaveRequired nor prepareApplication is called either.
        if(!forceScan && mApp.readSongList())
        {
            mApp.mRetrievingStatus = GalvinoApplication.RetrievingStatus.RETREIVED;
            return;
        }
        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Log.e(TAG, "Querying media...");
        Log.e(TAG, "URI: " + uri.toString());

        // Perform a query on the content resolver. The URI we're passing specifies that we
        // want to query for all audio media on external storage (e.g. SD card)

        Cursor cur = null;
        try {
            // The selection keeps only rows flagged as music. The null projection returns all
            // columns, so the column lookups below can find each field.
            cur = mContentResolver.query(uri, null,
                    MediaStore.Audio.Media.IS_MUSIC + " = 1", null, null);
            Log.e(TAG, "Query finished. " + (cur == null ? "Returned NULL." : "Returned a cursor."));

            // A null cursor or an empty result returns at once, so RETREIVED is not set, playlists
            // are not read and prepareApplication is not called. The finally block still closes
            // the cursor.
            if (cur == null) {
                Log.e(TAG, "Failed to retrieve music: cursor is null :-(");
                return;
            }
            if (!cur.moveToFirst()) {
                // empty media store
                Log.e(TAG, "Failed to move cursor to first row (no query results).");
                return;
            }
            // The row count is passed before the first addSong, so the application knows how many
            // songs are about to arrive.
            mApp.prepareFolderPlayLists(cur.getCount());
            Log.i(TAG, "Listing...");
            // Indices are resolved once outside the loop; getColumnIndex gives -1 for a column
            // absent from the result.
            int artistColumn = cur.getColumnIndex(AudioColumns.ARTIST);
            int titleColumn = cur.getColumnIndex(AudioColumns.TITLE);
            int albumColumn = cur.getColumnIndex(AudioColumns.ALBUM);
            int durationColumn = cur.getColumnIndex(AudioColumns.DURATION);
            int composerColumn = cur.getColumnIndex(AudioColumns.COMPOSER);
            int idColumn = cur.getColumnIndex(AudioColumns._ID);
            int pathColumn = cur.getColumnIndex(AudioColumns.DATA);
            int yearColumn = cur.getColumnIndex(AudioColumns.YEAR);
            int trackColumn = cur.getColumnIndex(AudioColumns.TRACK);
            int filecount = 0;
            do {
                String title = cur.getString(titleColumn);
                String artist = cur.getString(artistColumn);
                String composer = cur.getString(composerColumn);
                String album   = cur.getString(albumColumn);
                int year     = cur.getInt(yearColumn);
                int track    = cur.getInt(trackColumn);
                String path = cur.getString(pathColumn);
                // The date is the file's modification time on disk, not a media-store field.
                // File.lastModified returns 0 for a missing file, so such a song gets the epoch
                // date.
                Date date = new Date(new File(path).lastModified());
                // Arguments follow the constructor order, where composer precedes artist; fullName
                // is left as an empty string here.
                Item item = new Item(
                        cur.getLong(idColumn),
                        composer,
                        artist, title, album, path, "", cur.getLong(durationColumn), date, year, track
                );
                mApp.addSong(item);
                filecount ++;
            } while (cur.moveToNext());
            // Status is set only after every row has been added.
            mApp.mRetrievingStatus = GalvinoApplication.RetrievingStatus.RETREIVED;
            Log.e(TAG, "Done querying media. MusicRetriever is ready. Total Files:" + filecount);
        }
        finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }



        // loop over playlist



        Cursor playListCursor = null;
        // Keys are media-store playlist ids, so the members of each playlist can be queried by id
        // after this cursor is closed.
        HashMap<Long, String> playLists = new HashMap<Long, String>();
        try {
            Uri tempPlaylistURI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            playListCursor = mContentResolver.query(tempPlaylistURI, new String[] { "*" }, null, null, null);
            // A null or empty result only logs, and execution continues. The member loop then has
            // no ids, and setSaveRequired and prepareApplication are still reached.
            if (playListCursor == null) {

                Log.e(TAG, "No PlayLists Found.");
            }
            else {

                if (!playListCursor.moveToFirst()) {
                    // empty media store
                    Log.e(TAG, "Failed to move cursor to first row (no query results).");
                } else {

                    do
                    {
                        String playListName = playListCursor.getString(playListCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                        playLists.put(playListCursor.getLong(playListCursor.getColumnIndex(Playlists._ID)),playListName);
                    }
                    while (playListCursor.moveToNext());
                }
            }
        }
        finally {
            if (playListCursor != null && !playListCursor.isClosed()) {
                playListCursor.close();
            }
        }
        // For each id, the PlayList is fetched by name before its members are queried. A null or
        // empty member cursor moves on to the next id, and finally still closes it.
        for(long id: playLists.keySet()) {
            Cursor pcur = null;

            try {
                // This lookup happens even when the playlist turns out to have no members.
                GalvinoApplication.PlayList pl = mApp.getPlayList(playLists.get(id));
                pcur = mContentResolver.query(
                        MediaStore.Audio.Playlists.Members.getContentUri("external", id), new String[]{Playlists.Members.DATA}, null, null, null);
                if (pcur == null) {
                    Log.i(TAG, "No Songs Found.");
                    continue;
                }
                if (!pcur.moveToFirst()) {

                    Log.e(TAG, "Failed to move cursor to first row (no query results).");
                    continue;
                }

                do {
                    String song = pcur.getString(pcur.getColumnIndex(Playlists.Members.DATA));
                    // Members are stored as file path strings, the same key Item uses for
                    // equality.
                    pl.addSong(song);
                    Log.e(TAG, playLists.get(id) + " : " + song);
                }
                while(pcur.moveToNext());
            }
            finally {
                if (pcur != null && !pcur.isClosed()) {
                    pcur.close();
                }
            }
        }
        // Both calls are reached only after a full scan, not when the cached list was used.
        mApp.setSaveRequired();
        mApp.prepareApplication();

    }



    /**
     * Returns the content resolver for this app.
     *
     * @return The ContentResolver used by this app.
     */
    public ContentResolver getContentResolver() {
        return mContentResolver;
    }

    /** Represents a song. */
    public static class Item {

        /**
         * selected, markedForDeletion and isPlaying are UI and playback flags set after
         * construction; all start false.
         */
        boolean selected = false;
        public boolean markedForDeletion = false;
        boolean isPlaying = false;
        long id;
        String artist;
        String title;
        String album;
        /**
         * The empty default is kept only by the no-arg constructor; the full constructor
         * overwrites it.
         */
        String fullName = "";
        String path;
        long duration;
        Date date;
        int year;
        int track;
        String composer;



        public Item() {
        }
        public Item(long id, String composer,  String artist, String title, String album,
                    String path, String fullname, long duration, Date date, int year, int track) {
            this.id = id;
            this.artist = artist;
            this.title = title;
            this.album = album;
            this.path = path;
            this.duration = duration;
            this.fullName = fullname;
            this.date = date;
            this.year = year;
            this.composer = composer;
            this.track = track;


        }

        @Override
        public boolean equals(Object obj) {
            // Items are equal when their paths match, whatever their ids or flags. On a match,
            // this item's id is overwritten with the other's, so saved.equals(scanned) also
            // refreshes saved's id. The comparison calls equals on other's path, so that path must
            // be non-null.
            if(obj == null || getClass() != obj.getClass())
            {
                return false;
            }
            Item other = ((Item) obj);
            if(other.getPath().equals(getPath())) {
                this.id = other.id;
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashing on path alone keeps it consistent with equals, so HashMap and HashSet treat
            // same-path items as one.
            return path.hashCode();
        }

        public void setIsPlaying(boolean value) {
            isPlaying = value;

        }
        public boolean isPlaying() {
            return isPlaying;
        }
        public void setSelected(boolean value) {
            selected = value;
        }
        public boolean isSelected() {
            return selected;
        }
        public long getId() {
            return id;
        }
        public String getArtist() {
            return artist;
        }
        public String getTitle() {
            return title;
        }
        public String getAlbum() {
            return album;
        }
        public long getDuration() {
            return duration;
        }
        public String getFullName() {
            return fullName;
        }
        public String getPath() {
            return path;
        }
        public Date getDate() {
            return date;
        }
        public int getYear() {
            return year;
        }

        public int getTrack() {
            return track;
        }


        public String getComposer() {
            return composer;
        }
        public Uri getURI() {
            // The URI is built from id. For example, id 42 yields the external audio content URI
            // with /42 appended, so it depends on id being current, which equals can change.
            return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
        }
    };
}
