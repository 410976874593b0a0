/*
 * Holds tag data for one track; the strings start as null and genre, year and track as -1 until
 * set.
 */
package com.galvino.android.muzigridplayer;

import android.graphics.Bitmap;

public class ID3Data {
    String title = null;
    String album = null;
    String composer = null;
    String artist = null;
    String lyrics = null;
    int genre = -1;
    int year = -1;
    int track = -1;
    Bitmap cover;
    String url;
}
