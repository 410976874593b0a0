/*
 * Exercises playback end to end under Robolectric: each test starts the app, acts through views,
 * broadcasts, a shadowed MediaPlayer or the application's own methods, and then checks the
 * application's status and queue and the service's player fields. Commands that reach the service
 * as intents take effect only after deliverServiceIntents, and delayed work only after idle or
 * idleFor. Most tests begin from playRock, whose queue is "First Light" then "Second Wind". The
 * last three tests call the application's queue rules directly.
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

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.galvino.android.muzigridplayer.GalvinoApplication.RepeatMode;
import com.galvino.android.muzigridplayer.MusicService.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 4, 5 and 18: play from the grid, transport, gesture skips. */
public class PlaybackTest extends AppTestBase {

    /**
     * Leaves the Rock cell's two-song queue playing from "First Light", the state most tests build
     * on.
     */
    private void playRock() {
        addLibrary();
        startApp();
        tapCell("Rock");
    }

    private String playing() {
        // Keeps the title part before " - ", so "First Light - X" gives "First Light". It gives
        // null when no item is current, and a full name without " - " comes back whole.
        return app.getCurrentPlayItem() == null ? null : app.getCurrentPlayItem().getFullName().split(" - ")[0];
    }

    private void keyPress(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Only a key-down event is sent. The receiver's command then goes through the service, so
        // its intents are delivered before the caller asserts.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        app.sendBroadcast(intent);
        deliverServiceIntents();
    }

    @Test
    public void tappingACellPlaysItsSortedQueueInTheForeground() {
        playRock();

        assertEquals(State.Playing, app.getPlayerStatus());
        assertEquals("First Light", playing());
        assertEquals(2, app.getCurrentQueue().size());
        assertTrue(service.mPlayer.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.layout.notification_layout, notification.contentView.getLayoutId());
        assertNotNull(service.mRemoteControlClientCompat);
        // While playing, the grid's play button shows the pause drawable.
        assertEquals(R.drawable.pause,
                shadowOf(activity.findViewById(R.id.play).getBackground()).getCreatedFromResId());
    }

    @Test
    public void gridPlayButtonPlaysThePageAndTheCellMenuPlaysTheCell() {
        addLibrary();
        startApp();
        // The grid's play button queues every song on the page, three in all, starting at "Blue
        // Note". The cell menu then narrows the queue to Jazz's single song.
        activity.findViewById(R.id.play).performClick();
        deliverServiceIntents();
        assertEquals(3, app.getCurrentQueue().size());
        assertEquals("Blue Note", playing());

        chooseMenuItem(cell("Jazz").findViewById(R.id.morebutton), R.id.play);
        deliverServiceIntents();
        assertEquals(1, app.getCurrentQueue().size());
        assertEquals("Blue Note", playing());
    }

    @Test
    public void transportButtonsActOnThePlayingSong() {
        playRock();
        int timers = timerThreads();
        activity.findViewById(R.id.play).performClick();
        deliverServiceIntents();
        assertEquals(State.Paused, app.getPlayerStatus());
        activity.findViewById(R.id.play).performClick();
        deliverServiceIntents();
        assertEquals(State.Playing, app.getPlayerStatus());

        activity.findViewById(R.id.ff).performClick();
        deliverServiceIntents();
        assertEquals("Second Wind", playing());
        activity.findViewById(R.id.rew).performClick();
        deliverServiceIntents();
        assertEquals("First Light", playing());
        assertTrue(timerThreads() <= timers);

        activity.switchTab("song");
        idle();
        SeekBar slider = (SeekBar) activity.findViewById(R.id.songseek);
        slider.setMax(180000);
        // A SeekBar steps max/20 per arrow key when no increment is set, so 180000 / 20 = 9000.
        // The asserted player position of 9000 ms shows the slider seeks the player.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        deliverServiceIntents();
        assertEquals(9000, service.mPlayer.getCurrentPosition());

        activity.findViewById(R.id.stop).performClick();
        deliverServiceIntents();
        assertEquals(State.Stopped, app.getPlayerStatus());
        // Stop releases the player and leaves the foreground. onDestroy is called by hand so the
        // test can check that the service's sensor listener is removed.
        assertNull(service.mPlayer);
        assertNull(shadowOf(service).getLastForegroundNotification());
        service.onDestroy();
        assertFalse(shadowOf((android.hardware.SensorManager) app.getSystemService(
                android.content.Context.SENSOR_SERVICE)).hasListener(service));
    }

    @Test
    public void endOfQueueFollowsTheRepeatMode() {
        playRock();
        // Skipping forward makes "Second Wind", the last of two, current, so each completion below
        // reaches the end of the queue.
        activity.findViewById(R.id.ff).performClick();
        deliverServiceIntents();

        app.setRepeatMode(RepeatMode.ONE);
        shadowOf(service.mPlayer).invokeCompletionListener();
        idle();
        assertEquals("Second Wind", playing());

        app.setRepeatMode(RepeatMode.All);
        shadowOf(service.mPlayer).invokeCompletionListener();
        idle();
        assertEquals("First Light", playing());

        app.setRepeatMode(RepeatMode.NONE);
        shadowOf(service.mPlayer).invokeCompletionListener();
        // With repeat off, the first completion wraps back to "Second Wind". The second runs past
        // the end, which shows the toast and stops.
        idle();
        shadowOf(service.mPlayer).invokeCompletionListener();
        idle();
        assertEquals("End of Play...", ShadowToast.getTextOfLatestToast());
        assertEquals(State.Stopped, app.getPlayerStatus());
    }

    @Test
    public void aSongThatFailsToLoadIsSkipped() {
        addLibrary();
        startApp();
        // An IOException registered for that song's data source makes its load fail, so the tap
        // should go on to the next song.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(app,
                song("First Light").getURI()), new java.io.IOException("unreadable"));
        tapCell("Rock");
        assertEquals("Second Wind", playing());
    }

    @Test
    public void mediaKeysAndHeadphonesReachTheServiceThroughTheReceiver() {
        playRock();
        keyPress(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Second Wind", playing());
        keyPress(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("First Light", playing());
        keyPress(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(State.Paused, app.getPlayerStatus());
        keyPress(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(State.Playing, app.getPlayerStatus());

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        deliverServiceIntents();
        assertEquals(State.Paused, app.getPlayerStatus());
        assertEquals(MusicService.PauseReason.HeadPhone, service.mPauseReason);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertEquals(State.Playing, app.getPlayerStatus());

        keyPress(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(State.Stopped, app.getPlayerStatus());
    }

    @Test
    public void replugAndChargerResumeOnlyThePauseTheyCaused() {
        playRock();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // The charger going from AC to unplugged pauses with reason PowerOff. So the headset
        // replug below leaves playback paused, and the USB charger resumes it.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        idle();
        assertEquals(MusicService.PauseReason.PowerOff, service.mPauseReason);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertEquals(State.Paused, app.getPlayerStatus());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        idle();
        assertEquals(State.Playing, app.getPlayerStatus());

        // A pause from the play button is a user pause, so neither a replug nor a charger resumes
        // it.
        activity.findViewById(R.id.play).performClick();
        deliverServiceIntents();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        idle();
        assertEquals(State.Paused, app.getPlayerStatus());
    }

    @Test
    public void audioFocusLossPausesOrDucksAndGainResumes() {
        playRock();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(
                AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(State.Playing, app.getPlayerStatus());
        assertEquals(MusicService.AudioFocus.NoFocusCanDuck, service.mAudioFocus);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.Paused, app.getPlayerStatus());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.Playing, app.getPlayerStatus());
        assertTrue(service.mPlayer.isPlaying());
    }

    @Test
    public void crossfadeHandsTheEndingSongToTheSecondPlayer() {
        playRock();
        // With a 5 s crossfade and the clock moved on 177 s, the old player is still sounding
        // while "Second Wind" has started on a separate player.
        app.setCrossFade(5);
        idleFor(177000);
        assertTrue(service.mOldPlayer.isPlaying());
        assertEquals("Second Wind", playing());
        assertNotSame(service.mOldPlayer, service.mPlayer);
    }

    @Test
    public void screenOffRightAfterScreenOnSkipsTheSong() {
        playRock();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals("Second Wind", playing());
    }

    @Test
    public void twoVolumeChangesWithTheScreenOffSkipToTheNextPlaylist() {
        addFolders();
        startApp();
        tapCell("Rock");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
        // The two volume changes are 3.1 s apart. Together with the screen being off, they move
        // playback to the next playlist, which starts at "Blue Note".
        sleep(3100);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        deliverServiceIntents();
        assertEquals("Blue Note", playing());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // After a screen-on then screen-off skip, the current playlist is expected to be the one
        // holding "First Light" again.
        assertSame(app.getPlayList(song("First Light")), app.getCurrentPlayList());
    }

    // The rules the jobs rest on.

    @Test
    public void nextItemPrecedenceAndRepeatModes() {
        MusicRetriever.Item a = item("/a.mp3"), b = item("/b.mp3"), c = item("/c.mp3");
        app.setItemsToPlay(new ArrayList<MusicRetriever.Item>(Arrays.asList(a, b)));
        // With no current item and no path, the first queued item comes first. A path beats the
        // queue and matches "/c.mp3" whatever its case, even though c is not queued.
        assertSame(a, app.getNextItem(null));
        assertSame(c, app.getNextItem("/C.MP3"));
        app.setCurrentPlayItem(b);
        app.setRepeatMode(RepeatMode.ONE);
        assertSame(b, app.getNextItem(null));
        app.setRepeatMode(RepeatMode.All);
        assertSame(a, app.getNextItem(null));
        app.setRepeatMode(RepeatMode.NONE);
        // Repeat off with the last item current gives null, while All wraps to a and ONE repeats
        // b.
        assertNull(app.getNextItem(null));
        app.setCurrentPlayItem(c);
        app.setCurrentPlayItem(a);
        app.setCurrentPlayItem(c);
        // After c, a, c as current items, with c outside the queue, the next item expected is b.
        assertSame(b, app.getNextItem(null));
        app.setItemsToPlay(new ArrayList<MusicRetriever.Item>(Arrays.asList(b)));
        app.setRepeatMode(RepeatMode.All);
        // A one-item queue under All wraps to that same item.
        assertSame(b, app.getNextItem(null));
    }

    @Test
    public void rewindNeedsPlaybackAndAnEarlierSong() {
        MusicRetriever.Item a = item("/a.mp3"), b = item("/b.mp3");
        app.setItemsToPlay(new ArrayList<MusicRetriever.Item>(Arrays.asList(a, b)));
        app.setCurrentPlayItem(b);
        // Rewind gives the item before the current one. It gives null at the first item, and also
        // gives null once the player is Stopped.
        assertSame(a, app.processRewindRequest());
        app.setCurrentPlayItem(a);
        assertNull(app.processRewindRequest());
        app.setCurrentPlayItem(b);
        app.setPlayerStatus(State.Stopped);
        assertNull(app.processRewindRequest());
    }

    @Test
    public void roundRobinSkipsEmptyCellsAndGivesUpWhenAllOthersAreEmpty() {
        addLibrary();
        startApp();
        GalvinoApplication.PlayList rock = app.getPlayList(song("First Light"));
        // From a fresh start, round robin gives Jazz's songs and then an empty list. The third
        // call wraps back to Rock's two songs.
        assertEquals(Arrays.asList(song("Blue Note")), app.skipPlayListRoundRobin());
        assertEquals(0, app.skipPlayListRoundRobin().size());
        ArrayList<MusicRetriever.Item> next = app.skipPlayListRoundRobin();
        assertEquals(2, next.size());
        assertSame(rock, app.getPlayList(next.get(0)));

        // Leaves only Rock and an empty playlist in the cells, so round robin gives up with null.
        app.cells.clear();
        app.cells.add(rock);
        app.cells.add(new GalvinoApplication.PlayList());
        assertNull(app.skipPlayListRoundRobin());
    }
}
