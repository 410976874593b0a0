/*
 * Starts the app over a prepared library and over empty storage. It checks that the splash view
 * gives way to the main UI, and which title:count labels the grid shows.
 */
package com.galvino.android.muzigridplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: start and load the library. */
public class LaunchTest extends AppTestBase {

    @Test
    public void startShowsACellPerFolderAndPerPlaylist() {
        addLibrary();
        startApp();

        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainui).getVisibility());
        // Labels read title:count, so Rock:2 is a two-song cell and Favou:1 a one-song cell whose
        // title is shortened.
        assertTrue(shownCells().toString(), shownCells().contains("Rock:2"));
        assertTrue(shownCells().contains("Jazz:1"));
        assertTrue(shownCells().toString(), shownCells().contains("Favou:1"));
    }

    @Test
    public void emptyStorageStartsToEmptyCellsWithTheNoMediaToast() {
        startApp();

        assertEquals("There are no media files found on your SD card. Please load some music and try again.",
                ShadowToast.getTextOfLatestToast());
        // With no media the page still lists 30 cells, and an empty cell's label is a bare colon.
        assertEquals(30, shownCells().size());
        assertTrue(shownCells().contains(":"));
    }
}
