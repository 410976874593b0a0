/*
 * Drives the list tab, play queue, search box and clipboard through the started activity, checking
 * queue contents, shown rows, counters and toasts. showList and check idle the looper after
 * acting, so the list adapter has refreshed before count reads the selected/total label. The later
 * tests call GalvinoApplication methods on plain items and PlayList objects to pin the queue
 * order, sort orders, merging, copying and selection limit.
 */
package com.galvino.android.muzigridplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvino.android.muzigridplayer.GalvinoApplication.PlayList;
import com.galvino.android.muzigridplayer.MusicService.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 6 to 9: queue, list view, search, clipboard. */
public class ListTest extends AppTestBase {

    private void showList() {
        activity.switchTab("list");
        idle();
    }

    private void check(String name) {
        row(name).findViewById(R.id.songselected).performClick();
        idle();
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.songcount)).getText().toString();
    }

    @Test
    public void queueGrowsFromCellMenuListRowsAndSelections() {
        addLibrary();
        startApp();
        // Adding from the Jazz cell queues its one song.
        chooseMenuItem(cell("Jazz").findViewById(R.id.morebutton), R.id.add);
        assertEquals("1 Tracks added to play queue.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.getCurrentQueue().size());

        showList();
        // Tapping a row starts playback with a queue of just that song; adding it again later
        // leaves the queue at one.
        row("Second Wind").findViewById(R.id.ripple).performClick();
        deliverServiceIntents();
        assertEquals(State.Playing, app.getPlayerStatus());
        assertEquals(Arrays.asList(song("Second Wind")), app.getCurrentQueue());

        showList();
        row("Second Wind").findViewById(R.id.ripple).performClick();
        chooseMenuItem(row("Second Wind").findViewById(R.id.morebutton), R.id.add);
        assertEquals(1, app.getCurrentQueue().size());

        // After stop, adding two ticked rows grows the queue from one to three.
        activity.findViewById(R.id.stop).performClick();
        deliverServiceIntents();
        showList();
        check("Blue Note");
        check("First Light");
        chooseMenuItem(activity.findViewById(R.id.morebutton), R.id.add);
        assertEquals("2 Tracks added to Play Queue", ShadowToast.getTextOfLatestToast());
        assertEquals(3, app.getCurrentQueue().size());
    }

    @Test
    public void sortSpinnerReordersTheShownList() {
        addLibrary();
        startApp();
        showList();
        assertEquals(Arrays.asList("Blue Note", "First Light", "Second Wind"), shownList());
        sleep(1500);
        Spinner sort = (Spinner) activity.findViewById(R.id.sort);
        // The spinner's listener is called directly; position 2 puts First Light, Second Wind,
        // Blue Note, and position 3 keeps all three rows.
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 2, 2);
        assertEquals(Arrays.asList("First Light", "Second Wind", "Blue Note"), shownList());
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 3, 3);
        assertEquals(3, shownList().size());
    }

    @Test
    public void shuffleFromTheDrawerAndTheTabsSkipsInShuffleOrder() {
        addLibrary();
        startApp();
        tapCell("Rock");
        activity.findViewById(R.id.shuffle).performClick();
        deliverServiceIntents();
        // Shuffle resets the sort order to 0, whether started from the drawer, the list tab or the
        // song tab, and the spinner follows it.
        assertEquals(0, app.getSortOrder());
        assertEquals(State.Playing, app.getPlayerStatus());

        app.setSortOrder(1);
        showList();
        listTab().shuffle();
        deliverServiceIntents();
        assertEquals(0, app.getSortOrder());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.sort)).getSelectedItemPosition());

        app.setSortOrder(1);
        activity.switchTab("song");
        idle();
        activity.findViewById(R.id.shuffle).performClick();
        deliverServiceIntents();
        assertEquals(0, app.getSortOrder());
    }


    @Test
    public void listShowsLibraryQueuePlaylistsAndSelections() {
        addLibrary();
        startApp();
        showList();
        assertEquals(3, shownList().size());
        View first = row("First Light");
        // Durations show as minutes and seconds: First Light reads 3:00.
        assertEquals("3:00", ((TextView) first.findViewById(R.id.songduration)).getText().toString());

        check("First Light");
        check("Second Wind");
        check("Blue Note");
        assertEquals("3/3", count());
        activity.switchTab("grid");
        idle();
        // Listing the Favou cell shows only its playlist song, and tapping Rock lists its two
        // songs.
        chooseMenuItem(cell("Favou").findViewById(R.id.morebutton), R.id.list);
        assertEquals(Arrays.asList("First Light"), shownList());

        activity.switchTab("grid");
        idle();
        tapCell("Rock");
        showList();
        assertEquals(Arrays.asList("First Light", "Second Wind"), shownList());
    }

    @Test
    public void trialSelectsAtMostThreeAndSelectAllCounts() {
        addLibrary();
        addSong("Jazz", "take five.mp3", "Take Five", "Trio", "Night", 1999, 2, 300);
        startApp();
        showList();
        check("Blue Note");
        check("First Light");
        check("Second Wind");
        // The fourth tick is refused with a toast, so the counter stays at 3/4.
        check("Take Five");
        assertEquals("Only 3 items allowed in trial version.", ShadowToast.getTextOfLatestToast());
        assertEquals("3/4", count());

        // Refreshing clears the ticks; select all then picks three of four, and a second press
        // clears them again.
        listTab().refreshShowList();
        assertEquals("0/4", count());
        activity.findViewById(R.id.songselectall).performClick();
        assertEquals("3/4", count());
        activity.findViewById(R.id.songselectall).performClick();
        assertEquals("0/4", count());
    }

    @Test
    public void searchFiltersByEveryCommaSeparatedTerm() {
        addLibrary();
        startApp();
        activity.findViewById(R.id.searchbutton).performClick();
        idle();
        MultiAutoCompleteTextView box = (MultiAutoCompleteTextView) activity.findViewById(R.id.searchtext);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertNotNull(box.getAdapter());
        // Every comma-separated term must match: band and light leaves First Light, while dawn
        // alone matches First Light and Second Wind.
        box.setText("band, light");
        idle();
        assertEquals(Arrays.asList("First Light"), shownList());
        box.setText("dawn");
        idle();
        assertEquals(Arrays.asList("First Light", "Second Wind"), shownList());

        // Pressing the search button again hides the box and shows all three rows.
        activity.findViewById(R.id.searchbutton).performClick();
        idle();
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(3, shownList().size());
    }

    @Test
    public void cutAndCopyFillTheClipboardAndPasteMergesIt() {
        addLibrary();
        startApp();
        showList();
        // Cut with nothing ticked only shows a toast.
        chooseMenuItem(activity.findViewById(R.id.morebutton), R.id.cut);
        assertEquals("Please select a few items and try again", ShadowToast.getTextOfLatestToast());

        showList();
        check("Blue Note");
        // Copying one song shows the clipboard card with a count of 1, and tapping the card lists
        // its songs.
        chooseMenuItem(activity.findViewById(R.id.morebutton), R.id.copy);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clipboard).getVisibility());
        assertEquals("1", ((TextView) activity.findViewById(R.id.clipcount)).getText().toString());
        PlayList jazz = app.getPlayList(song("Blue Note"));
        activity.findViewById(R.id.clipboard).performClick();
        idle();
        assertEquals(Arrays.asList("Blue Note"), shownList());

        listTab().refreshShowList();
        // Cutting Second Wind moves its ownership to the clipboard and raises the count to 2.
        chooseMenuItem(row("Second Wind").findViewById(R.id.morebutton), R.id.cut);
        idle();
        assertEquals("2", ((TextView) activity.findViewById(R.id.clipcount)).getText().toString());
        assertSame(app.clipboard, app.getPlayList(song("Second Wind")));

        // Paste into Jazz moves Second Wind there, Jazz now counts 2 and the card hides; a second
        // paste reports an empty clipboard.
        chooseMenuItem(cell("Jazz").findViewById(R.id.morebutton), R.id.paste);
        assertSame(jazz, app.getPlayList(song("Second Wind")));
        assertEquals(2, jazz.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.clipboard).getVisibility());
        chooseMenuItem(cell("Jazz").findViewById(R.id.morebutton), R.id.paste);
        assertEquals("Clipboard is empty. Cut/Copy items from List View and try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void droppingTheClipboardCardOnACellPastesIntoIt() {
        addLibrary();
        startApp();
        app.cut(song("Blue Note"));
        activity.refreshClipBoard();
        GridPageFragment page = currentGridPage();
        View target = page.gridView.getChildAt(3);
        View tabhost = activity.findViewById(android.R.id.tabhost);
        View card = activity.findViewById(R.id.clipboard);
        // Touching the card hides it as a drag begins; a drag that ends with no drop shows it
        // again.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.INVISIBLE, card.getVisibility());
        tabhost.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 2000, 2000, 0, 0, 0, null, null, null, null, null, false));
        tabhost.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, 0, 0, 0, 0, 0, null, null, null, null, null, false));
        assertEquals(View.VISIBLE, card.getVisibility());
        tabhost.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 2000, 2000, 0, 0, 0, null, null, null, null, null, false));
        // A drop over grid child 3 pastes Blue Note into that cell, sets the cell's icon path to
        // the song's path and empties the clipboard.
        tabhost.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, target.getLeft() + 5, target.getTop() + 5, 0, 0, 0, null, null, null, null, null, false));
        idle();
        PlayList cell = app.getPlayLists(0).get(3);
        assertSame(cell, app.getPlayList(song("Blue Note")));
        assertEquals(song("Blue Note").getPath(), cell.getIconPath());
        assertEquals(0, app.clipboard.getCount());
    }

    @Test
    public void recycledCellsAndRowsShowOnlyTheirOwnArt() {
        addLibrary();
        startApp();
        List<Runnable> loads = new ArrayList<Runnable>();
        // Art loads are captured instead of run, so the test decides when each one finishes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        GridPageFragment page = currentGridPage();
        View cell = page.gridDynamicAdapter.getView(1, null, page.gridView);
        ImageView icon = (ImageView) cell.findViewById(R.id.item_img);
        // The view made for position 1 is rebound to position 0 before its load runs, so it must
        // show no image yet.
        page.gridDynamicAdapter.getView(0, cell, page.gridView);
        assertNull(icon.getDrawable());
        // Running the captured load and binding back to position 1 gives the Jazz art, and a later
        // idle must not replace it.
        loads.remove(0).run();
        page.gridDynamicAdapter.getView(1, cell, page.gridView);
        Drawable jazz = icon.getDrawable();
        idle();
        assertSame(jazz, icon.getDrawable());

        showList();
        ListView list = (ListView) activity.findViewById(R.id.songselection);
        View row = list.getAdapter().getView(0, null, list);
        // The row's load finishes only after the row is reused for position 1, so the bitmap it
        // leaves is null.
        loads.remove(loads.size() - 1).run();
        list.getAdapter().getView(1, row, list);
        idle();
        assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.item_img)).getDrawable()).getBitmap());
    }

    // The rules the jobs rest on.

    @Test
    public void queuedItemGoesRightAfterTheCurrentOne() {
        MusicRetriever.Item a = item("/a"), b = item("/b"), c = item("/c");
        // With no current item, songs append: a, b. With a current, c goes right after it: a, c,
        // b; re-adding b moves it there: a, b, c. With c current, d and then a each go right after
        // c: b, c, a, d.
        app.addToQueue(a);
        app.addToQueue(b);
        assertEquals(Arrays.asList(a, b), app.getCurrentQueue());
        app.setCurrentPlayItem(a);
        app.addToQueue(c);
        assertEquals(Arrays.asList(a, c, b), app.getCurrentQueue());
        app.addToQueue(b);
        assertEquals(Arrays.asList(a, b, c), app.getCurrentQueue());
        MusicRetriever.Item d = item("/d");
        app.setCurrentPlayItem(c);
        app.addToQueue(d);
        app.addToQueue(a);
        assertEquals(Arrays.asList(b, c, a, d), app.getCurrentQueue());
    }

    @Test
    public void sortOrdersFollowTheSpinnersEntries() {
        MusicRetriever.Item a = item("/a"), b = item("/b"), c = item("/c");
        a.fullName = "zulu"; a.album = "x"; a.track = 2; a.date = new java.util.Date(1);
        b.fullName = "alpha"; b.album = "x"; b.track = 1; b.date = new java.util.Date(3);
        c.fullName = "mike"; c.album = "a"; c.track = 9; c.date = new java.util.Date(2);
        ArrayList<MusicRetriever.Item> list = new ArrayList<MusicRetriever.Item>(Arrays.asList(a, b, c));
        // Position 1 orders by name (alpha, mike, zulu). Position 2 orders by album, then track:
        // c, then b and a. Position 3 orders by date, oldest first: a, c, b. Position 0's order is
        // not fixed, so only that all three remain is checked.
        app.sortItems(list, 1);
        assertEquals(Arrays.asList(b, c, a), list);
        app.sortItems(list, 2);
        assertEquals(Arrays.asList(c, b, a), list);
        app.sortItems(list, 3);
        assertEquals(Arrays.asList(a, c, b), list);
        app.sortItems(list, 0);
        assertEquals(3, new java.util.HashSet<MusicRetriever.Item>(list).size());
    }

    @Test
    public void mergeMovesOwnedSongsAndFoldsListedPaths() {
        MusicRetriever.Item a = item("/a"), b = item("/b");
        // Source's listed paths name /b and a path no item has. After the merge, a belongs to
        // target, target counts 2, and both path strings are empty.
        PlayList source = new PlayList(1, 0, 0, 0, 0, "", "", "s", "\"/b\"/dropped by a rescan");
        PlayList target = new PlayList(2, 1, 0, 0, 0, "", "", "t", "");
        app.songs.put(a, source);
        source.increment();
        app.songs.put(b, target);
        target.increment();
        app.mergePlayLists(source, target);
        assertSame(target, app.songs.get(a));
        assertEquals(0, source.getCount());
        assertEquals("", target.getSongs());
        assertEquals("", source.getSongs());
        assertEquals(2, target.getCount());
    }

    @Test
    public void copyKeepsOwnershipUnlessTheTrialHasPassed() {
        MusicRetriever.Item a = item("/a");
        PlayList owner = new PlayList(1, 0, 0, 0, 1, "", "", "o", "");
        app.songs.put(a, owner);
        // With checksum 1, copying keeps a with its owner and lists /a in the clipboard; with
        // checksum -1 copying moves a into the clipboard and lists nothing.
        app.checksum = 1;
        app.copy(a);
        assertSame(owner, app.songs.get(a));
        assertTrue(app.clipboard.getSongs().contains("/a"));
        app.checksum = -1;
        app.copy(a);
        assertSame(app.clipboard, app.songs.get(a));
        assertFalse(app.clipboard.getSongs().contains("/a"));
    }

    @Test
    public void requestsAreLimitedToThreeUnlessUnlocked() {
        MusicRetriever.Item a = item("/a"), b = item("/b"), c = item("/c"), d = item("/d");
        // With checksum 2 only the first three requests are kept and d stays unselected; with
        // checksum 0 d is accepted.
        app.checksum = 2;
        for (MusicRetriever.Item i : Arrays.asList(a, b, c, d))
            app.addNextRequest(i);
        assertEquals(Arrays.asList(a, b, c), app.mRequests);
        assertFalse(d.isSelected());
        app.checksum = 0;
        app.addNextRequest(d);
        assertTrue(d.isSelected());
    }
}
