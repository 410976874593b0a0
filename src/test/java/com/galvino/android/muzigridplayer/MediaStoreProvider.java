/*
 * Serves audio rows, playlists and playlist members from an in-memory SQLite database, picking the
 * table from the URI path. onCreate must run before any other call because it creates the database
 * and its three tables. Tests seed data in two ways: through insert, which adds audio rows, and
 * through addPlaylist, which adds a playlist and its member rows. query then reads all three
 * tables back.
 */
package com.galvino.android.muzigridplayer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * The device's MediaStore for tests: audio rows, playlists and their members in SQLite, answering
 * content://media/external/audio/... queries as the platform provider does.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Set only by onCreate, so calls made before it find a null database.
     */
    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Passing null to SQLiteDatabase.create gives a private in-memory database, so every
        // provider instance starts with empty tables.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, is_music INTEGER, title TEXT, artist TEXT,"
                + " album TEXT, composer TEXT, duration INTEGER, year INTEGER, track INTEGER, _data TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
        // There is no key or uniqueness on this table, so the same song can appear in a playlist
        // more than once.
        db.execSQL("CREATE TABLE members (playlist_id INTEGER, audio_id INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        // A third segment of "media" picks the audio table, whatever comes after it.
        if (path.get(2).equals("media"))
            return db.query("audio", projection, selection, args, null, null, sort);
        // A three-segment path that does not end in media, such as .../audio/playlists, lists the
        // playlists.
        if (path.size() == 3)
            return db.query("playlists", projection, selection, args, null, null, sort);
        // Longer paths, such as .../audio/playlists/7/members, return only the member songs' _data
        // for playlist 7. The projection, selection and sort are ignored here.
        return db.rawQuery("SELECT audio._data FROM members JOIN audio ON audio._id = members.audio_id"
                + " WHERE members.playlist_id = ?", new String[] {path.get(3)});
    }

    /**
     * Each id adds one member row, in the order given, and the new playlist id is returned for use
     * in member URIs.
     */
    long addPlaylist(String name, long... audioIds) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        long id = db.insert("playlists", null, values);
        for (long audioId : audioIds) {
            values = new ContentValues();
            values.put("playlist_id", id);
            values.put("audio_id", audioId);
            db.insert("members", null, values);
        }
        return id;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ignores the given URI's path and always adds to the audio table. The new row id is
        // appended to the URI, so -1 appears there when the insert fails.
        return Uri.withAppendedPath(uri, "" + db.insert("audio", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes from the audio table whatever the URI, so playlists and members stay as they
        // are.
        return db.delete("audio", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
