/*
 * Drives the app through Robolectric. Each scenario test builds a library, starts the main
 * activity, and works it with clicks, drags and dialogs. It then checks GalvinoApplication state
 * and the labels shown on the grid. The save test passes the written private files to a second
 * application object built by nextStart, and compares its cells with the first object's. Scan,
 * drag and rapid-move steps call idle or deliverServiceIntents after each action, so that dialog,
 * service and loading work has run before anything is read. The last four tests call application
 * methods directly, without starting the activity, to pin the rules the scenarios rely on.
 */
package com.galvino.android.muzigridplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.galvino.android.muzigridplayer.GalvinoApplication.GridMode;
import com.galvino.android.muzigridplayer.GalvinoApplication.PlayList;
import com.galvino.android.muzigridplayer.MusicService.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2, 3, 10, 11, 17 and 20: save, scan, grid editing and pages, icon palette, rapid move, exit. */
public class GridTest extends AppTestBase {

    /** A new process's application object over the same private files, started as MusicRetriever does. */
    private GalvinoApplication nextStart() throws Exception {
        // The fresh object is bound, through the protected attachBaseContext, to the running app's
        // base context, so it shares the same files directory and reads what the first object
        // saved.
        GalvinoApplication fresh = new GalvinoApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(fresh, app.getBaseContext());
        // The save test empties the media store before this call, so any songs the fresh object
        // ends up with can only come from the saved files.
        new MusicRetriever(app.getContentResolver()).prepare(fresh, false);
        return fresh;
    }

    /**
     * Flattens each cell into one string of id, row, column, title, icon, icon path, count and
     * song paths. Two application objects can then be compared with one list equality that also
     * checks cell order.
     */
    private static List<String> describe(GalvinoApplication a) {
        List<String> cells = new ArrayList<String>();
        for (PlayList p : a.getPlayLists())
            cells.add(p.getId() + "|" + p.getRow() + "|" + p.getColumn() + "|" + p.getTitle() + "|" + p.getIcon()
                    + "|" + p.getIconPath() + "|" + p.getCount() + "|" + p.getSongs());
        return cells;
    }

    @Test
    public void saveWritesTheLibraryAndTheNextStartRestoresItWithoutAScan() throws Exception {
        addLibrary();
        startApp();
        // Cutting a song fills the clipboard, so the restore must also bring back which list owns
        // that song; the bass boost and equalizer flag check that settings persist too.
        app.cut(song("Second Wind"));
        app.bassBoost = 300;
        app.isEqualizerEnabled = true;
        activity.findViewById(R.id.save).performClick();
        assertEquals("Saving Completed!", ShadowToast.getTextOfLatestToast());
        // The save button's output is the .gridlist file in the private files directory.
        assertTrue(new File(app.getFilesDir(), ".gridlist").exists());

        media.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        GalvinoApplication fresh = nextStart();

        assertEquals(describe(app), describe(fresh));
        assertEquals(3, fresh.getSongItems().size());
        assertEquals(1, fresh.clipboard.getCount());
        // The restored song must belong to the restored clipboard object itself, found by its
        // path, not to some other cell.
        assertSame(fresh.clipboard, fresh.getPlayList(fresh.getItemBySongPath(song("Second Wind").getPath())));
        assertEquals(300, fresh.bassBoost);
        assertTrue(fresh.isEqualizerEnabled);
        assertEquals(song("Blue Note").getFullName(), fresh.getItemBySongPath(song("Blue Note").getPath()).getFullName());
    }

    /**
     * Runs one scan through its confirmation dialog: erase clicks checkbox and delete clicks
     * checkbox1 before the positive button is pressed.
     */
    private void scan(boolean erase, boolean delete) {
        activity.findViewById(R.id.scan).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (erase)
            dialog.findViewById(R.id.checkbox).performClick();
        if (delete)
            dialog.findViewById(R.id.checkbox1).performClick();
        // The loaded count is read before confirming, so waitForMediaLoaded waits for this scan's
        // load rather than returning on an earlier one.
        int loaded = mediaLoadedCount();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliverServiceIntents();
        waitForMediaLoaded(loaded);
        // A null progress field shows the scan's progress display has been dismissed.
        assertNull(activity.progress);
    }

    @Test
    public void scanAddsNewSongsAndDropsDeletedOnes() {
        addLibrary();
        startApp();
        addSong("Pop", "new song.mp3", "New Song", "Star", "Hits", 2010, 1, 150);
        // A plain scan picks up the new Pop song and shows it as a one-song cell.
        scan(false, false);
        assertTrue(shownCells().toString(), shownCells().contains("Pop:1"));

        media.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = ?", new String[] {"Blue Note"});
        // With delete checked, the removed Blue Note is dropped: three songs remain, Rock still
        // has two and no Jazz:1 cell is shown.
        scan(false, true);
        assertEquals(3, app.getSongItems().size());
        assertTrue(shownCells().contains("Rock:2"));
        assertFalse(shownCells().contains("Jazz:1"));

        // With erase checked the library is rebuilt from the media store, which still holds three
        // songs, so Pop:1 is shown again.
        scan(true, false);
        assertEquals(3, app.getSongItems().size());
        assertTrue(shownCells().toString(), shownCells().contains("Pop:1"));

        media.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        // Erasing over an empty store leaves no songs.
        scan(true, false);
        assertEquals(0, app.getSongItems().size());
    }

    /**
     * Sends down, move and up events to the grid, 50 ms apart, each 5 px inside the top-left
     * corner of the source or target child, so that each point lands inside the intended cell.
     */
    private void drag(View grid, View from, View to) {
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.getLeft() + 5, from.getTop() + 5, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to.getLeft() + 5, to.getTop() + 5, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to.getLeft() + 5, to.getTop() + 5, 0));
        idle();
    }

    @Test
    public void editModeLetsCellsBeDraggedAndCloseKeepsTheOrder() {
        addLibrary();
        startApp();
        // A long click on the first cell's ripple view puts the grid into EDIT mode and shows the
        // floating button that ends it.
        currentGridPage().gridView.getChildAt(0).findViewById(R.id.ripple).performLongClick();
        idle();
        assertEquals(GridMode.EDIT, app.mGridMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonFloat).getVisibility());
        PlayList rock = app.getPlayLists(0).get(0);
        GridPageFragment page = currentGridPage();
        // Dragging child 0 onto child 2 moves Rock from column 0 to column 2 of page 0; the
        // floating button then returns to NORMAL with that order kept.
        drag(page.gridView, page.gridView.getChildAt(0), page.gridView.getChildAt(2));

        activity.findViewById(R.id.buttonFloat).performClick();
        idle();
        assertEquals(GridMode.NORMAL, app.mGridMode);
        assertEquals(2, rock.getColumn());
        assertEquals(rock, app.getPlayLists(0).get(2));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonFloat).getVisibility());
    }

    @Test
    public void moveToNextPageSwapsWithAnEmptyCellAndShowsThatPage() {
        addLibrary();
        startApp();
        PlayList jazz = app.getPlayList(song("Blue Note"));
        // Jazz moves from row 0 to row 1, and the grid then shows that page, titled PAGE 2;
        // moveprev brings it back to row 0.
        chooseMenuItem(cell("Jazz").findViewById(R.id.morebutton), R.id.movenext);
        idle();
        assertEquals(1, jazz.getRow());
        assertEquals("PAGE 2", ((TextView) activity.findViewById(R.id.gridtitle)).getText().toString());
        assertTrue(shownCells().contains("Jazz:1"));
        chooseMenuItem(cell("Jazz").findViewById(R.id.morebutton), R.id.moveprev);
        assertEquals(0, jazz.getRow());
    }

    @Test
    public void paletteSetsAnIconAndATitle() {
        addLibrary();
        startApp();
        PlayList rock = app.getPlayList(song("First Light"));
        chooseMenuItem(cell("Rock").findViewById(R.id.morebutton), R.id.icon);
        AppCompatDialog palette = (AppCompatDialog) ShadowDialog.getLatestDialog();
        RecyclerView icons = (RecyclerView) palette.findViewById(R.id.recycler_view);
        // The palette's recycler view is measured and laid out at 480 by 800, so it has child
        // views to click.
        icons.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        icons.layout(0, 0, 480, 800);
        // Clicking the sixth thumbnail gives icon index 5; with the new title saved, the cell
        // shows Loud:2.
        icons.getChildAt(5).findViewById(R.id.img_thumbnail).performClick();
        ((EditText) palette.findViewById(R.id.title)).setText("Loud");
        palette.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals(5, rock.getIcon());
        assertEquals("Loud", rock.getTitle());
        assertTrue(shownCells().contains("Loud:2"));

        chooseMenuItem(cell("Loud").findViewById(R.id.morebutton), R.id.icon);
        palette = (AppCompatDialog) ShadowDialog.getLatestDialog();
        ((EditText) palette.findViewById(R.id.title)).setText("|\n");
        palette.findViewById(R.id.btn_save).performClick();
        assertEquals("Loud", rock.getTitle());
        assertEquals(5, rock.getIcon());
    }

    @Test
    public void rapidMoveMovesOrCopiesThePlayingSongAndSkips() {
        addLibrary();
        addSong("Rock", "03 third day.mp3", "Third Day", "Band", "Dawn", 2001, 3, 220);
        startApp();
        // With nothing playing, rapid move stays unchecked and only opens a dialog.
        activity.findViewById(R.id.rapidmove).performClick();
        idle();
        assertFalse(((CompoundButton) activity.findViewById(R.id.rapidmove)).isChecked());
        assertNotNull(ShadowDialog.getLatestDialog());

        tapCell("Rock");
        activity.findViewById(R.id.rapidmove).performClick();
        idle();
        assertEquals(GridMode.RAPIDMOVE, app.mGridMode);
        // Timer threads are counted while rapid move is on. After the activity is recreated (which
        // keeps the list tab) and then destroyed and rebuilt, the loop waits up to two seconds for
        // the count to fall back.
        int timers = timerThreads();
        activity.switchTab("list");
        controller.recreate();
        activity = controller.get();
        assertEquals("list", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        layOut();
        long end = System.currentTimeMillis() + 2000;
        while (timerThreads() > timers && System.currentTimeMillis() < end)
            sleep(20);
        assertEquals(timers, timerThreads());
        AlertDialog instructions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(instructions.findViewById(R.id.checkbox).isEnabled());
        PlayList jazz = app.getPlayList(song("Blue Note"));
        // With the instructions checkbox unticked, tapping Jazz moves the playing First Light into
        // Jazz and skips to Second Wind.
        cell("Jazz").findViewById(R.id.ripple).performClick();
        deliverServiceIntents();
        assertSame(jazz, app.getPlayList(song("First Light")));
        assertEquals("Second Wind", app.getCurrentPlayItem().getFullName().split(" - ")[0]);

        // Ticking the checkbox switches to copying: Second Wind keeps its owner, its path is
        // listed in Jazz, and playback skips to Third Day.
        instructions.findViewById(R.id.checkbox).performClick();
        cell("Jazz").findViewById(R.id.ripple).performClick();
        deliverServiceIntents();
        assertNotSame(jazz, app.getPlayList(song("Second Wind")));
        assertTrue(jazz.getSongs().contains(song("Second Wind").getPath()));
        assertEquals("Third Day", app.getCurrentPlayItem().getFullName().split(" - ")[0]);

        // Ending rapid move returns the grid to NORMAL and resets auto jump to 0.
        activity.findViewById(R.id.buttonFloat).performClick();
        assertEquals(GridMode.NORMAL, app.mGridMode);
        assertEquals(0, app.getAutoJump());
    }

    @Test
    public void exitSavesStopsAndEndsTheProcess() {
        addLibrary();
        startApp();
        tapCell("Rock");
        // Marking a save as required lets the test check that exit saves before it stops playback.
        app.setSaveRequired();
        activity.findViewById(R.id.exit).performClick();
        deliverServiceIntents();
        assertEquals(State.Stopped, app.getPlayerStatus());
        assertFalse(app.isSaveRequired());
        // Idling 3000 ms of looper time lets the delayed process kill run.
        idleFor(3000);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        controller = null; // the process has gone with its activity
    }

    // The rules the jobs rest on.

    @Test
    public void addSongFillsFolderCellsAndGrowsAFullGrid() {
        // Songs a and b sit in folder f1 and c in f2; the grid starts from one empty cell.
        MusicRetriever.Item a = new MusicRetriever.Item(1, "", "", "A", "", "/m/f1/a.mp3", "", 0, null, 0, 0);
        MusicRetriever.Item b = new MusicRetriever.Item(2, "", "", "B", "", "/m/f1/b.mp3", "", 0, null, 0, 0);
        MusicRetriever.Item c = new MusicRetriever.Item(3, "", "", "C", "", "/m/f2/c.mp3", "", 0, null, 0, 0);
        app.cells.add(new PlayList(1, 0, 0, 0, 0, "", "", "x", ""));
        app.addSong(a);
        app.addSong(b);
        // Both f1 songs fill the existing cell, which takes the folder name f1 as its title and a
        // count of 2.
        assertEquals(1, app.cells.size());
        assertEquals("f1", app.cells.get(0).getTitle());
        assertEquals(2, app.cells.get(0).getCount());
        // The f2 song finds no free cell, so the grid grows from one cell to four, and the new
        // cell at index 3 sits at row 0, column 1.
        app.addSong(c);
        assertEquals(4, app.cells.size());
        assertSame(app.cells.get(3), app.getPlayList(c));
        assertEquals(0, app.getPlayList(c).getRow());
        assertEquals(1, app.getPlayList(c).getColumn());
        // Re-adding a song marked for deletion only clears the mark; the library still has three
        // songs.
        a.markedForDeletion = true;
        app.addSong(a);
        assertFalse(a.markedForDeletion);
        assertEquals(3, app.getSongItems().size());
    }

    @Test
    public void movesStayWithinThePagesAndNeedAnEmptyCell() {
        PlayList p = new PlayList(1, 0, 0, 0, 0, "", "", "p", "\"/x");
        PlayList full = new PlayList(2, 0, 6, 0, 0, "", "", "f", "\"/y");
        app.cells.add(p);
        app.cells.add(full);
        // Pages -1 and 7 are refused, and so is page 6 while full is there; after all three
        // attempts p is still on row 0.
        assertFalse(app.movePlayListToPage(p, -1));
        assertFalse(app.movePlayListToPage(p, 7));
        assertFalse(app.movePlayListToPage(p, 6));
        assertEquals(0, p.getRow());
    }

    @Test
    public void metadataBuildsNamesYearsAndTrackNumbers() {
        MusicRetriever.Item item = new MusicRetriever.Item(1, null, null, "Hello World", null,
                "/m/01 hello world 1999.mp3", "", 0, null, 0, 0);
        // Track and year come in as 0, so both are read from the file name: the leading 01 gives
        // track 1, and 1999 ends up in the full name.
        app.processMetadata(item);
        assertEquals(1, item.getTrack());
        assertEquals("Hello World  - 1999 ", item.getFullName());

        item = new MusicRetriever.Item(1, "", "Singer", "Song", "Album", "/m/[www.site.com] 07_song.mp3", "", 0, null, 2050, 3);
        // The supplied track 3 is kept; the year 2050 does not appear in the name, and the
        // bracketed prefix of the file name plays no part in it.
        app.processMetadata(item);
        assertEquals(3, item.getTrack());
        assertEquals("Song - Singer - Album ", item.getFullName());
    }

    @Test
    public void titlesAreShortenedToSixCharacters() {
        // Rock Hits loses its space and is cut to RockH, Short is unchanged, and A_B_C_D_E_F_G_H
        // becomes fldr.
        assertEquals("RockH", app.makeTitle("Rock Hits"));
        assertEquals("Short", app.makeTitle("Short"));
        assertEquals("fldr", app.makeTitle("A_B_C_D_E_F_G_H"));
    }
}
