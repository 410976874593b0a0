/*
 * Drives the editing features end to end on the simulated device from AppTestBase. Most tests add
 * the library, start the app and open an editor through the same menus, taps and keys a user
 * would. They then check the result in the MP3 files' tags, in GalvinoApplication's stored state
 * or in MusicService's audio effects. Pending work runs through idle and idleFor, and intents
 * meant for the service take effect only after deliverServiceIntents. The equalizer tests swap in
 * the DeviceEffects shadows so that effect levels can be read back.
 */
package com.galvino.android.muzigridplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Jobs 12 to 16 and 19: icon maker, lyrics, tag editor, track tab, equalizer, trial. */
public class EditorsTest extends AppTestBase {

    /**
     * The newest dialog shown anywhere in the app, so a call right after a click returns whatever
     * that click opened.
     */
    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Each press is a separate key-down event sent straight to the bar and moves it by one key
     * step. For example, three DPAD_RIGHT presses move it three steps right.
     */
    private static void key(SeekBar bar, int keyCode, int times) {
        for (int i = 0; i < times; i++)
            bar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Rereads the file from disk at the song's current path, so tags written by the app are seen.
     * The song is found by the start of its full name, as in song().
     */
    private Mp3File mp3(String name) throws Exception {
        return new Mp3File(song(name).getPath());
    }


    /** The page of the icon maker's web view, which hands selected text to the app. */
    private static MyWebView.WebAppInterface page(Dialog maker) {
        // The object the icon maker registered under the name JSInterface. Calling its getText
        // acts as the page handing over the user's selected text.
        return (MyWebView.WebAppInterface) shadowOf((android.webkit.WebView) maker.findViewById(R.id.webview))
                .getJavascriptInterface("JSInterface");
    }

    /**
     * Builds one event with one pointer per x,y pair, with ids 0, 1, ... in order, so four values
     * make a two-finger event. Down time and event time are both t.
     */
    private static MotionEvent touch(long t, int action, float... xy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(t, t, action, ids.length, ids, points, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers pinch in from 470 px apart on both axes to 130 px. */
    private static void pinch(View view) {
        long t = SystemClock.uptimeMillis();
        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger rather than the first.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 0, 0));
        view.dispatchTouchEvent(touch(t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 0, 0, 470, 470));
        // Ten moves, 20 ms apart, each bring the second finger 34 px closer on both axes. After
        // the tenth it sits at 470 - 340 = 130, the point where it lifts.
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(touch(t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 0, 0, 470 - 34 * i, 470 - 34 * i));
        view.dispatchTouchEvent(touch(t + 300, MotionEvent.ACTION_POINTER_UP | second, 0, 0, 130, 130));
        view.dispatchTouchEvent(touch(t + 310, MotionEvent.ACTION_UP, 0, 0));
    }

    /**
     * Switches the maker into camera mode, drags the icon frame and saves. The drag from (10,10)
     * to (60,40) must move the frame's margins by 60 - 10 = 50 and 40 - 10 = 30. A capture
     * followed by a tap on the icon completes the job, which the callers check, and idle runs the
     * work it posts.
     */
    private void cameraCapture(Dialog maker) {
        ((CompoundButton) maker.findViewById(R.id.toggle_camera)).setChecked(true);
        assertEquals(View.VISIBLE, maker.findViewById(R.id.iconarea).getVisibility());
        assertTrue(maker.findViewById(R.id.capturebutton).isEnabled());
        View background = maker.findViewById(R.id.iconbg);
        long t = SystemClock.uptimeMillis();
        background.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        background.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        ViewGroup.MarginLayoutParams frame = (ViewGroup.MarginLayoutParams) maker.findViewById(R.id.iconarea).getLayoutParams();
        assertEquals(50, frame.leftMargin);
        assertEquals(30, frame.topMargin);
        maker.findViewById(R.id.capturebutton).performClick();
        maker.findViewById(R.id.icon).performClick();
        idle();
    }

    @Test
    public void iconMakerCapturesAPlaylistIconAndAnAlbumCover() throws Exception {
        addLibrary();
        startApp();
        // Taken before any edit, so the icon path this playlist gets can be checked afterwards.
        GalvinoApplication.PlayList rock = app.getPlayList(song("First Light"));
        chooseMenuItem(cell("Rock").findViewById(R.id.morebutton), R.id.iconmaker);
        Dialog maker = dialog();
        // Outside camera mode the capture button is off; cameraCapture checks that it turns on.
        assertFalse(maker.findViewById(R.id.capturebutton).isEnabled());
        cameraCapture(maker);
        // A finished capture closes the maker, stores a PNG under the app's files directory and
        // makes it loadable as a bitmap.
        assertFalse(maker.isShowing());
        assertTrue(rock.getIconPath().endsWith(".png"));
        assertTrue(new File(app.getFilesDir(), rock.getIconPath()).exists());
        assertNotNull(app.getBitmap(rock.getIconPath()));

        activity.switchTab("list");
        idle();
        chooseMenuItem(row("Second Wind").findViewById(R.id.morebutton), R.id.setalbum);
        ((CompoundButton) dialog().findViewById(R.id.toggle_camera)).setChecked(true);
        // The pinch runs before the capture, and the frame must still have a positive width after
        // it.
        pinch(dialog().findViewById(R.id.iconbg));
        assertTrue(dialog().findViewById(R.id.iconarea).getLayoutParams().width > 0);
        cameraCapture(dialog());
        // For a song, the capture goes into the file's ID3v2 tag as its album image.
        assertNotNull(mp3("Second Wind").getId3v2Tag().getAlbumImage());
    }

    @Test
    public void iconMakerBackLeavesCameraModeThenCloses() {
        addLibrary();
        startApp();
        chooseMenuItem(cell("Rock").findViewById(R.id.morebutton), R.id.iconmaker);
        Dialog maker = dialog();
        ((CompoundButton) maker.findViewById(R.id.toggle_camera)).setChecked(true);
        // The first press only leaves camera mode and keeps the maker open; the second press
        // closes it.
        maker.findViewById(R.id.leftbutton).performClick();
        assertFalse(((CompoundButton) maker.findViewById(R.id.toggle_camera)).isChecked());
        assertTrue(maker.isShowing());
        maker.findViewById(R.id.leftbutton).performClick();
        assertFalse(maker.isShowing());
    }

    @Test
    public void lyricsAreShownAndSetFromTheSelectedPageText() throws Exception {
        addLibrary();
        startApp();
        // Tapping the Rock cell plays its first song, so the song tab and its lyrics button refer
        // to First Light.
        tapCell("Rock");
        activity.switchTab("song");
        idle();
        activity.findViewById(R.id.lyrics).performClick();
        com.gc.materialdesign.widgets.Dialog lyrics = (com.gc.materialdesign.widgets.Dialog) dialog();
        // Accepting the prompt opens the maker with its lyrics controls visible.
        lyrics.getButtonAccept().performClick();
        Dialog maker = dialog();
        assertEquals(View.VISIBLE, maker.findViewById(R.id.lyricsgroup).getVisibility());
        MyWebView.WebAppInterface page = page(maker);

        maker.findViewById(R.id.blyrics).performClick();
        // After blyrics, an empty selection only raises the toast. The next non-empty selection is
        // taken, and the one after blyrics1 joins its end, giving the text asserted below.
        page.getText("");
        assertEquals("Select some text from browser and try again to set it as a Tag.",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        page.getText("Morning comes");
        maker.findViewById(R.id.blyrics1).performClick();
        page.getText(", light goes");
        maker.findViewById(R.id.setLyrics).performClick();
        idle();

        // The joined text becomes the tag's lyrics. getLyrics returns it after a header made of
        // the quoted title, artist and album lines and two empty lines.
        assertEquals("Morning comes, light goes", mp3("First Light").getId3v2Tag().getLyrics());
        assertTrue(app.getLyrics(song("First Light").getPath()).startsWith(
                "\"First Light\"\nBand\nDawn\n\n\nMorning comes, light goes\n"));
        // Once the lyrics are set, a material dialog appears; accepting it reopens the maker for
        // another round.
        assertTrue(dialog() instanceof com.gc.materialdesign.widgets.Dialog);

        ((com.gc.materialdesign.widgets.Dialog) dialog()).getButtonAccept().performClick();
        maker = dialog();
        page = page(maker);
        maker.findViewById(R.id.blyrics1).performClick();
        page.getText("Evening");
        maker.findViewById(R.id.setLyrics).performClick();
        idle();
        // A second set replaces the earlier lyrics instead of adding to them.
        assertEquals("Evening", mp3("First Light").getId3v2Tag().getLyrics());
    }

    @Test
    public void tagEditorReadsAndWritesTagsAndUpdatesTheLibrary() throws Exception {
        addLibrary();
        startApp();
        activity.switchTab("list");
        idle();
        // The editor opens filled from the song's tag.
        chooseMenuItem(row("Second Wind").findViewById(R.id.morebutton), R.id.edit);
        Dialog editor = dialog();
        EditText title = (EditText) editor.findViewById(R.id.title);
        assertEquals("Second Wind", title.getText().toString());
        assertEquals("Band", ((EditText) editor.findViewById(R.id.artist)).getText().toString());
        assertEquals("Dawn", ((EditText) editor.findViewById(R.id.album)).getText().toString());
        title.setText("Third Wind");
        ((EditText) editor.findViewById(R.id.year)).setText("not a year");
        editor.findViewById(R.id.savebutton).performClick();
        idle();

        // The edited song is found by a full name starting "Second Wind Third". Its file keeps the
        // name 02 second wind.mp3, so the tag changed but the path did not.
        assertEquals("Third Wind", mp3("Second Wind Third").getId3v2Tag().getTitle());
        assertEquals(2001, song("Second Wind Third").getYear());
        assertTrue(song("Second Wind Third").getPath().endsWith("02 second wind.mp3"));
        // Switching away and back rebuilds the list, so it shows the edited entry.
        activity.switchTab("grid");
        activity.switchTab("list");
        idle();
        assertTrue(shownList().toString(), shownList().contains("Second Wind Third"));

        // Rewrites the file with an ID3v1 tag beside the ID3v2 one, saved as a copy and renamed
        // over the original, so the remove button's effect on each tag can be checked.
        String path = song("Second Wind Third").getPath();
        Mp3File both = new Mp3File(path);
        both.setId3v1Tag(new ID3v1Tag());
        both.save(path + ".both");
        new File(path + ".both").renameTo(new File(path));
        chooseMenuItem(row("Second Wind Third").findViewById(R.id.morebutton), R.id.edit);
        editor = dialog();
        ((EditText) editor.findViewById(R.id.title)).setText("Old Wind");
        // Removing drops the ID3v2 tag and keeps ID3v1, written with the new title. The song is
        // then found under a name starting "Second Wind Old".
        editor.findViewById(R.id.rmbutton).performClick();
        Mp3File v1 = mp3("Second Wind Old");
        assertTrue(v1.hasId3v1Tag());
        assertFalse(v1.hasId3v2Tag());
        assertEquals("Old Wind", v1.getId3v1Tag().getTitle());
    }

    @Test
    public void trackTabShowsAPagePerQueuedSongAndSearchesTheWeb() {
        addLibrary();
        startApp();
        // Rock holds two songs, so tapping it queues both and the track tab's pager gets one page
        // for each.
        tapCell("Rock");
        activity.switchTab("song");
        idleFor(500);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // First Light's 180 s is shown as minutes and seconds.
        assertEquals("3:00", ((TextView) activity.findViewById(R.id.songduration)).getText().toString());
        SongFragment page = (SongFragment) pager.getAdapter().instantiateItem(pager, 0);
        assertEquals(song("First Light").getFullName(), ((TextView) page.getView().findViewById(R.id.songtext)).getText().toString());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.getalbum).getVisibility());

        // Each search button starts a VIEW intent whose query is the song title with spaces as
        // plus signs. The Google search puts "lyrics" first.
        activity.findViewById(R.id.google).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.getDataString().startsWith("https://www.google.com/search?q=lyrics+First+Light"));
        activity.findViewById(R.id.youtube).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.youtube.com/results?search_query=First+Light"));

        // Paging to the second page, letting the pager settle and delivering the service intents
        // makes Second Wind the current play item.
        pager.setCurrentItem(1, true);
        idleFor(1000);
        deliverServiceIntents();
        assertEquals(song("Second Wind"), app.getCurrentPlayItem());
    }

    @Test
    @Config(shadows = {DeviceEffects.DeviceEqualizer.class, DeviceEffects.DeviceBassBoost.class,
            DeviceEffects.DeviceVirtualizer.class})
    public void equalizerSettingsAreStoredAppliedAndSaved() {
        addLibrary();
        startApp();
        tapCell("Rock");
        activity.findViewById(R.id.equalizer).performClick();
        idle();
        Dialog eq = dialog();
        eq.findViewById(R.id.toggle_equalizer).performClick();
        // One step left on balance lowers the right volume from 1 to 0.9. Five more make six
        // steps, 1 - 6 x 0.1 = 0.4, while the left volume stays at 1.
        key((SeekBar) eq.findViewById(R.id.balseek), KeyEvent.KEYCODE_DPAD_LEFT, 1);
        assertEquals(0.9f, app.rightVolume, 0.001f);
        key((SeekBar) eq.findViewById(R.id.balseek), KeyEvent.KEYCODE_DPAD_LEFT, 5);
        // One step right on band 0 gives level 150 in both the app and the effect. Two steps on
        // the bass bar give a positive strength, which DeviceBassBoost reads back unchanged.
        key((SeekBar) eq.findViewById(R.id.eseek0), KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        key((SeekBar) eq.findViewById(R.id.bseek), KeyEvent.KEYCODE_DPAD_RIGHT, 2);
        android.widget.Spinner presets = (android.widget.Spinner) eq.findViewById(R.id.presets);
        assertEquals(2, presets.getCount());
        // Ten moves on the cross-fade knob, at x = 60 with y rising from 10 to 19, set the
        // cross-fade to 2.
        View knob = eq.findViewById(R.id.cf);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 10; i++)
            knob.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 60, 10 + i, 0));
        // Effect changes reach MusicService as intents, so they show on its effects only after
        // delivery.
        deliverServiceIntents();

        assertTrue(app.isEqualizerEnabled);
        assertEquals(0.4f, app.rightVolume, 0.001f);
        assertEquals(1f, app.leftVolume, 0.001f);
        assertEquals(2, app.getCrossFade());
        android.media.audiofx.Equalizer effect = (android.media.audiofx.Equalizer) service.equalizers.get(0);
        assertTrue(effect.getEnabled());
        assertEquals(150, app.bands[0]);
        assertEquals(150, effect.getBandLevel((short) 0));
        assertEquals(app.bassBoost, ((android.media.audiofx.BassBoost) service.bassBoosters.get(0)).getRoundedStrength());
        assertTrue(app.bassBoost > 0);
        // Picks preset 1 through the spinner's listener. DeviceEqualizer sets band 3 to 1 x 300 x
        // (3 - 2) = 300, and the app copies that level into its own bands.
        presets.getOnItemSelectedListener().onItemSelected(presets, null, 1, 1);
        deliverServiceIntents();
        assertEquals(300, effect.getBandLevel((short) 3));
        assertEquals(300, app.bands[3]);
        // These changes mark the settings as needing a save, and saveIfRequired clears the mark.
        assertTrue(app.isSaveRequired());
        app.saveIfRequired();
        assertFalse(app.isSaveRequired());
    }

    @Test
    @Config(shadows = {DeviceEffects.TenBandEqualizer.class, DeviceEffects.DeviceBassBoost.class,
            DeviceEffects.DeviceVirtualizer.class})
    public void aPresetOnMoreBandsThanRowsRefreshesTheRowsThereAre() {
        addLibrary();
        startApp();
        tapCell("Rock");
        activity.findViewById(R.id.equalizer).performClick();
        idle();
        android.widget.Spinner presets = (android.widget.Spinner) dialog().findViewById(R.id.presets);
        // Preset 1 on ten bands, followed by delivery and a second for the dialog to refresh. The
        // app keeps all ten levels, and row 3 shows level 300 offset by the range's lower bound
        // -1500, which is progress 1800.
        presets.getOnItemSelectedListener().onItemSelected(presets, null, 1, 1);
        deliverServiceIntents();
        idleFor(1000);
        assertEquals(10, app.bands.length);
        assertEquals(300 + 1500, ((SeekBar) dialog().findViewById(R.id.eseek3)).getProgress());
    }

    @Test
    public void passedTrialRestrictsTheEditorsAndCopyMoves() throws Exception {
        // A stamp of 1000 is written before start-up, far below what a first start writes. With
        // this stamp the app starts with a negative checksum.
        FileOutputStream stamp = app.openFileOutput(".mydata", 0);
        stamp.write("1000\n".getBytes());
        stamp.close();
        addLibrary();
        startApp();
        assertTrue(app.checksum < 0);

        // With that checksum, the equalizer, icon, icon maker and tag editor each open a material
        // dialog in place of their editor.
        activity.findViewById(R.id.equalizer).performClick();
        assertTrue(dialog() instanceof com.gc.materialdesign.widgets.Dialog);
        dialog().dismiss();
        chooseMenuItem(cell("Rock").findViewById(R.id.morebutton), R.id.icon);
        assertTrue(dialog() instanceof com.gc.materialdesign.widgets.Dialog);
        dialog().dismiss();
        chooseMenuItem(cell("Rock").findViewById(R.id.morebutton), R.id.iconmaker);
        assertTrue(dialog() instanceof com.gc.materialdesign.widgets.Dialog);
        dialog().dismiss();
        activity.switchTab("list");
        idle();
        chooseMenuItem(row("Blue Note").findViewById(R.id.morebutton), R.id.edit);
        assertTrue(dialog() instanceof com.gc.materialdesign.widgets.Dialog);

        // Copy still works and puts Blue Note's playlist on the app's clipboard.
        chooseMenuItem(row("Blue Note").findViewById(R.id.morebutton), R.id.copy);
        assertEquals(app.clipboard, app.getPlayList(song("Blue Note")));

        activity.switchTab("grid");
        idle();
        tapCell("Rock");
        // The checkbox in the rapid move dialog is disabled.
        activity.findViewById(R.id.rapidmove).performClick();
        idle();
        assertFalse(dialog().findViewById(R.id.checkbox).isEnabled());
    }

    @Test
    public void firstStartWritesTheStampAndRunsWithEveryFeature() throws Exception {
        // Without a stamp file, start-up writes one whose first line is a number more than
        // 1000000000 above the current time in milliseconds, and the checksum comes out positive.
        startApp();
        long stamp = Long.parseLong(new java.io.BufferedReader(new java.io.InputStreamReader(
                app.openFileInput(".mydata"))).readLine());
        assertTrue(stamp > System.currentTimeMillis() + 1000000000L);
        assertTrue(app.checksum > 0);
        // Rereading the song list from a checksum of -1 sets it to 2.
        app.checksum = -1;
        app.readSongList();
        assertEquals(2, app.checksum);
    }

    // The rules the jobs rest on.

    @Test
    public void id3DataFallsBackToANewFileWhenTheOriginalCannotBeRenamed() throws Exception {
        addLibrary();
        startApp();
        MusicRetriever.Item item = song("Blue Note");
        String path = item.getPath();
        // A non-empty directory named old plus the file's name now occupies the name the original
        // would be renamed to. This forces the new data into a new file.
        new File(new File(path).getParentFile(), "old" + new File(path).getName()).mkdir();
        new File(new File(path).getParentFile(), "old" + new File(path).getName() + "/x").createNewFile();
        ID3Data data = new ID3Data();
        data.album = "Day";
        // Only the album is set. The item then points at new_blue note.mp3 holding the new album,
        // the old file is gone, the last broadcast sent is a media scan and the app finds the item
        // by its new path.
        Utility.setID3Data(activity, item, data);
        assertTrue(item.getPath().endsWith("new_blue note.mp3"));
        assertEquals("Day", new Mp3File(item.getPath()).getId3v2Tag().getAlbum());
        assertFalse(new File(path).exists());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents()
                .get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertEquals(Arrays.asList(item), Arrays.asList(app.getItemBySongPath(item.getPath())));
    }

    @Test
    public void lyricsAreEmptyWithoutATagOrLyrics() {
        addLibrary();
        startApp();
        // Blue Note's tag has no lyrics and the second path has no file; both give an empty
        // string.
        assertEquals("", app.getLyrics(song("Blue Note").getPath()));
        assertEquals("", app.getLyrics("/no/such/file.mp3"));
    }
}
