/*
 * Shows one queue song as a page, with its fullName text and album art from
 * Utility.prepareAlbumArt. The song is found through MainActivity.getItemAt using the SONG
 * position argument. The fragment therefore needs a MainActivity host and that argument. When no
 * art is returned, a flat button appears that sets the application to Album icon-making mode and
 * shows an IconMaker for this song.
 */
package com.galvino.android.muzigridplayer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;

public class SongFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // Without a containing frame there is no reason to create the view
            // hierarchy because it won't be displayed.
            return null;
        }


        View rootView = inflater.inflate(R.layout.song_fragment, container, false);
        Bundle args = getArguments();
        final MainActivity mainActivity = (MainActivity) getActivity();
        // SongTabAdapter.getItem sets this argument; getArguments returns null if the fragment was
        // created without one.
        int songPosition = args.getInt("SONG");
        final MusicRetriever.Item item = mainActivity.getItemAt(songPosition);

        TextView t = (TextView) rootView.findViewById(R.id.songtext);
        t.setText(item.getFullName());
        Bitmap bitmap = Utility.prepareAlbumArt(item.getPath(), true);
        if(bitmap!=null) {
            ImageView imageView = (ImageView)rootView.findViewById(R.id.art);
            imageView.setImageBitmap(bitmap);
        }
        else {
            final ButtonFlat button =

                    (ButtonFlat) rootView.findViewById(R.id.getalbum);
            button.setVisibility(View.VISIBLE);
            // item and mainActivity are final so the listener can capture them. The mode is set on
            // the application before the IconMaker is built and shown.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.mApp.mIconMakerMode = GalvinoApplication.IconMakerMode.Album;
                    IconMaker iconMaker = new IconMaker(mainActivity, item);
                    iconMaker.showIconMaker();
                }
            });
        }
        return rootView;
    }

}
