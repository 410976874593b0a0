/*
 * Shows a full-screen dialog for one song's tags, filled from the file's ID3v2 tag or, without
 * one, its ID3v1 tag, and writes edits back in one of two ways. Save gathers the fields into an
 * ID3Data and passes it to Utility.setID3Data. The rmbutton handler rewrites the MP3 itself: it
 * drops any ID3v2 tag, puts the fields in an ID3v1 tag, saves to a new file, deletes the old one,
 * and registers the song again in the application's song map under its new path.
 */
package com.galvino.android.muzigridplayer;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

public class TagEditor
{
    MainActivity mainActivity = null;
    AppCompatDialog tagEditorDialog;
    /**
     * Values loaded by refreshTagEditor by slot: 0 title, 1 artist, 2 album, 3 genre name, 4 year,
     * 5 composer, 6 URL, 7 lyrics.
     */
    String[] tags = new String[8];
    int tagTextIndex = 0;
    GalvinoApplication mApp;
    MusicRetriever.Item mItem;
    EditText etitle, ealbum, eartist, eyear, etrack, ecomposer;

    public void dismissDialog()
    {
        if (isShowing())
            tagEditorDialog.dismiss();
    }

    public boolean isShowing()
    {
        // False before showTagEditor has built a dialog, as well as after it is dismissed.
        return tagEditorDialog != null && tagEditorDialog.isShowing();
    }

    /**
     * Only stores references; no dialog exists until showTagEditor is called.
     */
    public TagEditor(MainActivity mainActivity, MusicRetriever.Item item)
    {
        this.mainActivity = mainActivity;
        this.mApp = mainActivity.mApp;
        mItem = item;
    }

    public void showTagEditor()
    {
        // A second call while the dialog is up does nothing.
        if (tagEditorDialog != null && tagEditorDialog.isShowing())
            return;

        // A negative checksum on the application shows the restriction screen instead of the
        // editor.
        if (mApp.checksum < 0)
        {
            mainActivity.showRestriction();
            return;
        }

        mApp.mShowTagEditorDialog = false;
        tagEditorDialog = new AppCompatDialog(mainActivity);
        tagEditorDialog.setContentView(R.layout.tageditor);
        tagEditorDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        final ButtonFlat deleteButton = (ButtonFlat) tagEditorDialog.findViewById(R.id.rmbutton);
        final Spinner dropdown = (Spinner) tagEditorDialog.findViewById(R.id.genres);
        // The spinner lists the ID3v1 genre names in index order, so a selected position is the
        // ID3v1 genre number.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_item, ID3v1Genres.GENRES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);

        etitle = (EditText) tagEditorDialog.findViewById(R.id.title);
        ealbum = (EditText) tagEditorDialog.findViewById(R.id.album);
        eartist = (EditText) tagEditorDialog.findViewById(R.id.artist);
        eyear = (EditText) tagEditorDialog.findViewById(R.id.year);
        etrack = (EditText) tagEditorDialog.findViewById(R.id.track);
        ecomposer = (EditText) tagEditorDialog.findViewById(R.id.composer);

        ButtonFlat save = (ButtonFlat) tagEditorDialog.findViewById(R.id.savebutton);
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ID3Data data = new ID3Data();

                data.title = etitle.getText().toString();
                data.album = ealbum.getText().toString();
                data.artist = eartist.getText().toString();
                data.composer = ecomposer.getText().toString();
                // The URL can't be edited here; it is the value read from the ID3v2 tag, and empty
                // when the file had only ID3v1.
                data.url = tags[6];

                // A year or track that isn't a number, including a blank field, leaves that
                // ID3Data field as it was created.
                try
                {
                    data.year = Integer.parseInt(eyear.getText().toString());
                }
                catch (Exception ignored)
                {
                }
                try
                {
                    data.track = Integer.parseInt(etrack.getText().toString());
                }
                catch (Exception ignored)
                {
                }

                data.genre=dropdown.getSelectedItemPosition();
                Utility.setID3Data(mainActivity, mItem, data);

                tagEditorDialog.dismiss();
            }
        });
        // Rewrites the file itself with the dialog's values; a year or track that isn't a number
        // becomes 0 and is written as "0".
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    String title = etitle.getText().toString();
                    String album = ealbum.getText().toString();
                    String artist = eartist.getText().toString();
                    int year = 0;

                    try
                    {
                        year = Integer.parseInt(eyear.getText().toString());
                    }
                    catch (Exception ignored)
                    {
                    }

                    int track = 0;
                    try
                    {
                        track = Integer.parseInt(etrack.getText().toString());
                    }
                    catch (Exception ignored)
                    {
                    }
                    int genre = dropdown.getSelectedItemPosition();


                    // Checks up front so nothing is renamed when storage can't be written.
                    if (!Utility.isExternalStorageWritable())
                    {
                        Toast.makeText(mainActivity, "Cannot write to SD Card/External Storage...", Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean newfileCreated = false;
                    File newFile;
                    Mp3File mp3file = new Mp3File(mItem.path);
                    File oldFile = new File(mItem.getPath());

                    File folder = oldFile.getParentFile();
                    // The original is renamed to "old" plus its name in the same folder so the
                    // edited copy can take the original path: song.mp3 is read back as oldsong.mp3
                    // and the output becomes song.mp3.
                    File renFile = new File(folder, "old" + oldFile.getName());

                    boolean renamed = false;
                    try
                    {
                        renamed = oldFile.renameTo(renFile);
                        if (renamed)
                        {
                            mp3file = new Mp3File(renFile.getAbsolutePath());
                            newFile = oldFile;
                            oldFile = renFile;
                        }
                        else
                            newFile = null;
                    }
                    catch (Exception ex)
                    {
                        Log.e("TagEditor", "Error Renaming " + ex.getMessage());
                        newFile = null;
                    }

                    // When renaming fails, the output goes beside the original as "new_" plus the
                    // title plus the original extension, e.g. new_Intro.mp3, and the original
                    // stays as oldFile.
                    if (!renamed)
                    {
                        File inFile = new File(mItem.path);
                        newFile = new File(inFile.getParentFile(), "new_" + title + "." + Utility.getFileExt(mItem.path));
                        newfileCreated = true;
                    }

                    try
                    {
                        ID3v1 id3v1Tag;
                        // The ID3v2 tag is dropped, so the ID3v1 tag written here is the one
                        // that is read.
                        if (mp3file.hasId3v2Tag())
                            mp3file.removeId3v2Tag();
                        if (mp3file.hasId3v1Tag())
                            id3v1Tag = mp3file.getId3v1Tag();
                        else
                        {
                            id3v1Tag = new ID3v1Tag();
                            mp3file.setId3v1Tag(id3v1Tag);
                        }

                        // Only album, title, artist, genre, year and track go into the file; the
                        // composer field is not written here.
                        id3v1Tag.setAlbum(album);
                        id3v1Tag.setTitle(title);
                        id3v1Tag.setArtist(artist);
                        id3v1Tag.setGenre(genre);
                        id3v1Tag.setYear("" + year);
                        id3v1Tag.setTrack("" + track);

                        mp3file.save(newFile.getAbsolutePath());
                    }
                    catch (Exception ex)
                    {
                        // Before KitKat a failed write aborts. From KitKat on, it retries in the
                        // public Music directory under the song's file name. A second failure
                        // reaches the outer catch. When the write fails for good, a renamed
                        // original goes back to its path.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                        {
                            if (renamed)
                                oldFile.renameTo(new File(mItem.path));
                            Toast.makeText(mainActivity, "Cannot write to SD Card/External Storage...", Toast.LENGTH_LONG).show();
                            return;
                        }
                        else
                        {
                            // The retry keeps only the file name, so /sdcard/x/song.mp3 is written
                            // as song.mp3 in the public Music directory.
                            newFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), new File(mItem.path).getName());
                            try
                            {
                                mp3file.save(newFile.getAbsolutePath());
                            }
                            catch (Exception retryEx)
                            {
                                if (renamed)
                                    oldFile.renameTo(new File(mItem.path));
                                throw retryEx;
                            }
                            newfileCreated = true;
                        }
                    }

                    // Only a file at a new location is announced: from KitKat as a single-file
                    // scan, earlier as a media-mounted broadcast.
                    if (newfileCreated)
                    {
                        Uri contentUri = Uri.fromFile(newFile);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        {
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                            mainActivity.sendBroadcast(mediaScanIntent);
                        }
                        else
                            mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri));
                    }

                    // The song's playlist is read and its map entry removed while the item still
                    // holds its old fields, and it is put back under the same playlist once they
                    // are changed.
                    GalvinoApplication.PlayList curPlayList = mApp.getPlayList(mItem);
                    mApp.songs.remove(mItem);
                    try
                    {
                        oldFile.delete();
                    }
                    catch (Exception ex)
                    {
                        Log.e("TagEditor", "Error deleting File " + oldFile.getAbsolutePath() + ex.getMessage());
                    }

                    // A file that still exists after the delete attempt is handed to addToTrash.
                    if (oldFile.exists())
                        mApp.addToTrash(mItem);

                    mItem.album = album;
                    mItem.artist = artist;
                    mItem.title = title;
                    // From here on the item points at the written file, wherever it ended up.
                    mItem.path = newFile.getAbsolutePath();
                    mItem.year = year;
                    mItem.track = track;

                    try
                    {
                        // A failure in processMetadata is ignored so the item is still put back in
                        // the map.
                        mApp.processMetadata(mItem);
                    }
                    catch (Exception ignored)
                    {
                    }

                    mApp.songs.put(mItem, curPlayList);
                    // Marks the application's data as needing to be saved after the item change.
                    mApp.setSaveRequired();
                }
                catch (Exception ex)
                {
                    // A retry save that also failed lands here after its rename was undone; the
                    // message is logged and shown in a toast.
                    Log.e("===TagEditor", "ERROR:" + ex.getMessage());
                    Toast.makeText(mainActivity, "ERROR:" + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Shown before refreshTagEditor because that method fills the fields only while the dialog
        // is showing.
        tagEditorDialog.show();
        refreshTagEditor();
    }

    /**
     * While the dialog is showing, refills the title, album, artist, year and composer fields from
     * tag slots; the track field is left alone.
     */
    private void updateTagEditorTags()
    {
        if (tagEditorDialog != null && tagEditorDialog.isShowing())
        {
            etitle.setText(tags[0]);
            ealbum.setText(tags[1]);
            eartist.setText(tags[2]);
            eyear.setText(tags[4]);
            ecomposer.setText(tags[5]);
        }
    }

    private void updateIconEditorTags()
    {
        String tagtext = "";
        for (int i = 0; i < 8; i++)
            tagtext += "<" + ellipses(tags[i]) + ">";
    }
    /**
     * Null or empty becomes "???"; a string longer than 12 characters keeps the first 12 plus
     * "...", so "Greatest Hits Vol 2" gives "Greatest Hit...".
     */
    private String ellipses(String s)
    {
        if (s == null || s.length() == 0)
            s = "???";
        if (s.length() > 12)
            s = s.substring(0, 12) + "...";
        return s;
    }

    /**
     * Runs only while the dialog is showing; it clears every slot to "" and then reads the file
     * with mp3agic, taking ID3v2 over ID3v1. A read failure is logged, and the fields show
     * whatever was reached, with the path and name taken from the item.
     */
    private void refreshTagEditor()
    {
        if (tagEditorDialog != null && tagEditorDialog.isShowing())
        {
            for (int i = 0; i < tags.length; i++)
                tags[i] = "";

            String path = "", filename = "", track = "";
            // Fallback genre index, kept when neither tag is read.
            int genre = 12;

            if (mItem != null)
            {
                path = mItem.getPath();
                filename = mItem.getFullName();
                try
                {
                    Mp3File mp3file = new Mp3File(mItem.path);
                    if (mp3file.hasId3v2Tag())
                    {
                        ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                        byte[] imageData = id3v2Tag.getAlbumImage();
                        if (imageData != null)
                        {
                            id3v2Tag.getAlbumImageMimeType();
                            BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        }

                        // Slots follow the order given at the tags field; the track is kept apart
                        // as text for its own field.
                        tags[0] = id3v2Tag.getTitle();
                        tags[1] = id3v2Tag.getArtist();
                        tags[2] = id3v2Tag.getAlbum();
                        tags[4] = id3v2Tag.getYear();
                        tags[5] = id3v2Tag.getComposer();
                        tags[6] = id3v2Tag.getUrl();
                        tags[7] = id3v2Tag.getLyrics();
                        track = id3v2Tag.getTrack();
                        genre = id3v2Tag.getGenre();

                    } else if (mp3file.hasId3v1Tag())
                    {
                        ID3v1 id3v1Tag = mp3file.getId3v1Tag();
                        track = id3v1Tag.getTrack();
                        genre = id3v1Tag.getGenre();

                        tags[0] = id3v1Tag.getTitle();
                        tags[1] = id3v1Tag.getArtist();
                        tags[2] = id3v1Tag.getAlbum();
                        tags[4] = id3v1Tag.getYear();
                        // ID3v1 has no composer, URL or lyrics, so those slots stay empty.
                        tags[5] = "";
                        tags[6] = "";
                        tags[7] = "";
                    }
                }
                catch (Exception ex)
                {
                    Log.e("===TAG Editor Ex ", ex.getMessage());
                }
            }

            TextView tview = (TextView) tagEditorDialog.findViewById(R.id.file);
            tview.setText(path);

            // A blank or missing title falls back to the item's full name.
            etitle.setText((tags[0] != null && tags[0].length() > 0) ? tags[0] : filename);
            ealbum.setText(tags[2]);
            eartist.setText(tags[1]);
            ecomposer.setText(tags[5]);
            eyear.setText(tags[4]);
            etrack.setText(track);

            // Any index outside the genre list, such as -1, becomes 12 before it names slot 3 and
            // picks the spinner entry.
            if (genre < 0 | genre >= ID3v1Genres.GENRES.length)
                genre = 12;/*Other*/
            tags[3] = ID3v1Genres.GENRES[genre];
            final Spinner dropdown = (Spinner) tagEditorDialog.findViewById(R.id.genres);
            dropdown.setSelection(genre);
        }
    }

}
