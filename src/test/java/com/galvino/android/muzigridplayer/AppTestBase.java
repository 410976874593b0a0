package com.galvino.android.muzigridplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A device with songs in its MediaStore, and Android's part for the app: it creates MusicService,
 * binds it, starts MainActivity from the launcher and hands the service the intents it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    GalvinoApplication app;
    MediaStoreProvider media;
    MusicService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    int mediaLoaded;

    @Before
    public void setUpDevice() {
        app = (GalvinoApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mediaLoaded++;
            }
        }, new IntentFilter(MusicService.MEDIA_LOADED));
    }

    /** Closes the app as Android does, so no timer of it ticks into the next test. */
    @After
    public void closeApp() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** A real small MP3 (MPEG-1 layer III frames under an ID3v2 tag) in Music/folder, listed in the MediaStore. */
    long addSong(String folder, String name, String title, String artist, String album, int year, int track, int seconds) {
        return addSong(folder, name, title, artist, album, year, track, seconds, false);
    }

    /** As above; withArt puts an album cover (a small PNG) into the tag. */
    long addSong(String folder, String name, String title, String artist, String album, int year, int track,
            int seconds, boolean withArt) {
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "Music/" + folder);
            dir.mkdirs();
            File raw = File.createTempFile("raw", ".mp3");
            FileOutputStream out = new FileOutputStream(raw);
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x44;
            for (int i = 0; i < 20; i++)
                out.write(frame);
            out.close();
            Mp3File mp3 = new Mp3File(raw.getAbsolutePath());
            ID3v24Tag tag = new ID3v24Tag();
            tag.setTitle(title);
            tag.setArtist(artist);
            tag.setAlbum(album);
            if (withArt) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
                tag.setAlbumImage(png.toByteArray(), "image/png");
            }
            mp3.setId3v2Tag(tag);
            String path = new File(dir, name).getAbsolutePath();
            mp3.save(path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put(MediaStore.Audio.Media.ARTIST, artist);
            values.put(MediaStore.Audio.Media.ALBUM, album);
            values.put(MediaStore.Audio.Media.COMPOSER, "");
            values.put(MediaStore.Audio.Media.DURATION, seconds * 1000);
            values.put(MediaStore.Audio.Media.YEAR, year);
            values.put(MediaStore.Audio.Media.TRACK, track);
            values.put(MediaStore.Audio.Media.DATA, path);
            Uri uri = media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri),
                    new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
            return Long.parseLong(uri.getLastPathSegment());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches the app as Android does and waits until the library is loaded and shown. */
    void startApp() {
        service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitForMediaLoaded(0);
    }

    /** Waits until the service has reported the library loaded once more than before, and the app shows it. */
    void waitForMediaLoaded(int before) {
        long end = System.currentTimeMillis() + 10000;
        while (mediaLoadedCount() <= before || activity.findViewById(R.id.splash).getVisibility() != View.GONE) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("library never loaded");
            idle();
            sleep(20);
        }
        idleFor(100);
        layOut();
    }

    /** Lays the window out on a 480x800 screen, as the next frame would. */
    void layOut() {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        idle();
    }

    int mediaLoadedCount() {
        return mediaLoaded;
    }

    /** Hands MusicService each intent the app started it with, as Android would. */
    void deliverServiceIntents() {
        Intent intent;
        idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
            idle();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Songs the app knows, by the start of their full name ("First Light", ...). */
    MusicRetriever.Item song(String name) {
        for (MusicRetriever.Item item : app.getSongItems())
            if (item.getFullName().startsWith(name))
                return item;
        throw new AssertionError("no song " + name);
    }

    /** A freshly bound view of the cell titled so on the grid's current page. */
    View cell(String title) {
        GridPageFragment page = currentGridPage();
        for (int i = 0; i < page.gridDynamicAdapter.getCount(); i++) {
            View cell = page.gridDynamicAdapter.getView(i, null, page.gridView);
            if (((TextView) cell.findViewById(R.id.item_title)).getText().toString().equals(title))
                return cell;
        }
        throw new AssertionError("no cell " + title);
    }

    GridPageFragment currentGridPage() {
        GridTabFragment grid = (GridTabFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.mGridTabFragmentTag);
        return grid.mGridPagerAdapter.getCurrentFragment();
    }

    ListTabFragment listTab() {
        return (ListTabFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.mListTabFragmentTag);
    }

    /** The names the list tab shows, in order (each row's title line). */
    List<String> shownList() {
        ListView list = (ListView) activity.findViewById(R.id.songselection);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((MusicRetriever.Item) list.getAdapter().getItem(i)).getFullName().split(" - ")[0]);
        return names;
    }

    /** A freshly bound list row showing the song. */
    View row(String name) {
        ListView list = (ListView) activity.findViewById(R.id.songselection);
        return list.getAdapter().getView(shownList().indexOf(name), null, list);
    }

    /** Opens the popup menu of a more button and picks the item, as a user's tap does. */
    void chooseMenuItem(View moreButton, int itemId) {
        moreButton.performClick();
        idle();
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        ListView list = findList(window.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }

    /** Taps a grid cell as a user does: play starts 300 ms later, through the service. */
    void tapCell(String title) {
        cell(title).findViewById(R.id.ripple).performClick();
        idleFor(300);
        deliverServiceIntents();
    }

    /** A song known to the app by path alone, for the rules tests. */
    MusicRetriever.Item item(String path) {
        MusicRetriever.Item item = new MusicRetriever.Item(1, "", "", path, "", path, path, 1000, null, 0, 0);
        app.getSongItems().add(item);
        return item;
    }

    /** Two folders and a MediaStore playlist holding the first song. */
    void addLibrary() {
        media.addPlaylist("Favourites", addFolders());
    }

    /** Rock with two songs, Jazz with one; returns the first song's MediaStore id. */
    long addFolders() {
        long first = addSong("Rock", "01 first light.mp3", "First Light", "Band", "Dawn", 2001, 1, 180);
        addSong("Rock", "02 second wind.mp3", "Second Wind", "Band", "Dawn", 2001, 2, 200);
        addSong("Jazz", "blue note.mp3", "Blue Note", "Trio", "Night", 1999, 1, 240, true);
        return first;
    }

    /** Live java.util.Timer threads. */
    static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-") && thread.isAlive())
                count++;
        return count;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The cells the grid tab shows on its current page, as "title:count". */
    List<String> shownCells() {
        GridPageFragment page = currentGridPage();
        List<String> cells = new ArrayList<String>();
        for (int i = 0; i < page.gridDynamicAdapter.getCount(); i++) {
            View cell = page.gridDynamicAdapter.getView(i, null, page.gridView);
            cells.add(((TextView) cell.findViewById(R.id.item_title)).getText() + ":"
                    + ((TextView) cell.findViewById(R.id.count)).getText());
        }
        return cells;
    }
}
