/*
 * Shows the songs as a swipeable pager, with a seek slider, repeat and shuffle buttons, and search
 * shortcuts, and drives playback by sending action intents to MusicService through the host
 * MainActivity. onAttach stores that activity, and onCreateView and every handler rely on it, so
 * the fragment works only once attached. Swiping to a different page while a song is playing or
 * paused starts the song on that page. A timer moves the slider forward by 1000 ms every second on
 * the UI thread, and refreshPlayStatus, run half a second after it is called, resyncs the slider,
 * the time labels and the page from the application and service.
 */
package com.galvino.android.muzigridplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ToxicBakery.viewpager.transforms.CubeOutTransformer;
import com.gc.materialdesign.views.Slider;

import java.util.Timer;
import java.util.TimerTask;

public class SongTabFragment extends Fragment implements GalvinoTab
{
    ViewPager mViewPager;
    SongTabAdapter mSongTabAdapter;

    View rootView;

    /**
     * Runs the one-second slider tick off the UI thread; a new one is made on each onCreateView
     * and it is cancelled in onDetach.
     */
    Timer playSeekTimer;
    /**
     * Set whenever the pager leaves the idle state and cleared by the next page selection, so only
     * a selection that follows scrolling can start a song.
     */
    boolean isDragging = false;
    MainActivity mainActivity = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With no container, no view is built and none of the view fields below are set.
        if (container == null)
            return null;

        rootView = inflater.inflate(R.layout.songtab_fragment, container, false);
        mainActivity.setSongTabFragmentTag(getTag());

        mSongTabAdapter = new SongTabAdapter(getChildFragmentManager(), mainActivity);

        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mSongTabAdapter);

        // The cube transition is used only in portrait; landscape keeps the default page change.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            mViewPager.setPageTransformer(true, new CubeOutTransformer());

        Slider seekbar = (Slider) rootView.findViewById(R.id.songseek);
        // Each value the slider reports goes to MusicService as a SEEK, with the value in
        // milliseconds as SeekAmount, because the slider's range is set to the song duration in
        // milliseconds.
        seekbar.setOnValueChangedListener(new Slider.OnValueChangedListener()
        {
            @Override
            public void onValueChanged(int progressValue)
            {
                Intent seek = new Intent(mainActivity.getApplicationContext(), MusicService.class);
                seek.setAction("com.galvino.android.muzigridplayer.action.SEEK");
                seek.putExtra("SeekAmount", progressValue);
                mainActivity.startService(seek);
            }
        });

        rootView.findViewById(R.id.shuffle).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shuffle();
            }
        });
        // Passing false only draws the icon for the current repeat mode without changing it.
        setContinuousPlay(false);

        rootView.findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passing true moves the repeat mode one step and redraws the icon.
                setContinuousPlay(true);
                mainActivity.setContinuousPlay(false);
            }
        });

        rootView.findViewById(R.id.google).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MusicRetriever.Item item = getCurrentItem();
                if (item != null)
                {
                    // Uri.encode leaves spaces alone and each space then becomes '+', so a name
                    // "Song Name" gives q=lyrics+Song+Name.
                    Uri uri = Uri.parse("https://www.google.com/search?q=lyrics+" + Uri.encode(item.fullName, " ").replace(' ', '+'));
                    Intent gSearchIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(gSearchIntent);
                }
            }
        });

        rootView.findViewById(R.id.youtube).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MusicRetriever.Item item = getCurrentItem();
                if (item != null)
                {
                    Uri uri = Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(item.fullName, " ").replace(' ', '+'));
                    Intent gSearchIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(gSearchIntent);
                }
            }
        });

        rootView.findViewById(R.id.lyrics).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MusicRetriever.Item item = getCurrentItem();
                if (item != null)
                {
                    mainActivity.showLyrics(item);
                }
            }
        });


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Consumes the flag, so the selection after one drag acts once.
                if (isDragging)
                {
                    isDragging=false;
                    GalvinoApplication mApp = mainActivity.mApp;

                    // When the player is stopped, swiping only moves through the list.
                    if (mApp.getPlayerStatus() == MusicService.State.Playing || mApp.getPlayerStatus() == MusicService.State.Paused)
                    {
                        MusicRetriever.Item item = mainActivity.getItemAt(position);
                        MusicRetriever.Item currentPlayItem = mApp.getCurrentPlayItem();

                        // Skips a restart when the selected page is already the song being played.
                        if (!item.equals(currentPlayItem))
                        {
                            Intent intent = new Intent(mainActivity.getApplicationContext(), MusicService.class);
                            intent.setAction("com.galvino.android.muzigridplayer.action.PLAYTHIS");
                            intent.putExtra("SongPath", item.path);
                            mainActivity.startService(intent);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Both dragging and settling set the flag.
                if (state != ViewPager.SCROLL_STATE_IDLE)
                    isDragging = true;
            }
        });

        // Cancels a timer left over from an earlier onCreateView so that only one ticks; on the
        // first call the field is null, and the exception from cancel is caught and ignored.
        destroySeekTimer();
        playSeekTimer = new Timer();

        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                playSeekTimerMethod();
            }
        };

        // The first tick comes after one second, then one every second.
        playSeekTimer.schedule(task, 1000L, 1000L);
        refreshPlayStatus();
        return rootView;
    }

    public void refresh()
    {
        mSongTabAdapter.notifyDataSetChanged();
    }

    /**
     * Cancels the timer and drops its queued tasks; a null timer is tolerated through the ignored
     * exception.
     */
    private void destroySeekTimer()
    {
        try
        {
            playSeekTimer.cancel();
            playSeekTimer.purge();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Starts MusicService with only an action and no extras.
     */
    private void invokeMusicService(String action)
    {
        Intent intent = new Intent(mainActivity.mApp, MusicService.class);
        intent.setAction(action);
        mainActivity.startService(intent);
    }

    public void onDetach()
    {
        // The same cancel as destroySeekTimer, so the tick stops posting to the activity once
        // detached.
        super.onDetach();
        try
        {
            playSeekTimer.cancel();
            playSeekTimer.purge();
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    private MusicRetriever.Item getCurrentItem()
    {
        int position = mViewPager.getCurrentItem();
        // A negative pager position yields null, which every caller checks before using the item.
        if (position < 0)
            return null;
        return mainActivity.getItemAt(position);
    }


    /**
     * Plays the song on the page now shown by sending its path as SongPath with the PLAYTHIS
     * action.
     */
    @Override
    public void play()
    {
        MusicRetriever.Item item = getCurrentItem();
        if (item != null)
        {
            Intent intent = new Intent(mainActivity.getApplicationContext(), MusicService.class);
            intent.setAction("com.galvino.android.muzigridplayer.action.PLAYTHIS");
            intent.putExtra("SongPath", item.path);
            mainActivity.startService(intent);
        }
    }

    /**
     * Sets the application's sort order to 0, has the activity send SKIP to the service, and then
     * redraws the pages so they follow the new order.
     */
    public void shuffle()
    {
        mainActivity.mApp.setSortOrder(0);
        mainActivity.invokeMusicService("com.galvino.android.muzigridplayer.action.SKIP");
        mSongTabAdapter.notifyDataSetChanged();
    }

    /**
     * With goToNext true, the repeat mode cycles All to NONE, ONE to All, and any other mode to
     * ONE; with false the mode stays the same. Either way the repeat button shows the icon for the
     * resulting mode, so ONE with true becomes All and shows repeatall. rootView must already
     * exist.
     */
    void setContinuousPlay(boolean goToNext)
    {
        int resId;
        GalvinoApplication mApp = mainActivity.mApp;

        if (mApp.getRepeatMode() == GalvinoApplication.RepeatMode.All)
        {
            if (goToNext)
            {
                resId = R.drawable.repeatnone;
                mApp.setRepeatMode(GalvinoApplication.RepeatMode.NONE);
            }
            else
                resId = R.drawable.repeatall;
        }
        else if (mApp.getRepeatMode() == GalvinoApplication.RepeatMode.ONE)
        {
            if (goToNext)
            {
                resId = R.drawable.repeatall;
                mApp.setRepeatMode(GalvinoApplication.RepeatMode.All);
            }
            else
                resId = R.drawable.repeat1;
        }
        else
        {
            if (goToNext)
            {
                resId = R.drawable.repeat1;
                mApp.setRepeatMode(GalvinoApplication.RepeatMode.ONE);
            }
            else
                resId = R.drawable.repeatnone;
        }

        ImageView imageView = (ImageView) rootView.findViewById(R.id.repeat);
        imageView.setImageResource(resId);
        Log.e("==SongTab", "SetRepeat");
    }

    /**
     * isShown is ignored, so showing and hiding both redraw while the tab has its view.
     */
    @Override
    public void setShown(boolean isShown)
    {
        // Before onCreateView has built the view there is nothing to redraw.
        if (getView() == null)
            return;
        mSongTabAdapter.notifyDataSetChanged();
        refreshPlayStatus();
    }

    public void refreshPlayStatus()
    {
        // The Handler binds to the calling thread's Looper, so this must be called from such a
        // thread, like the UI thread, where the delayed update then runs.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Any exception during the update is swallowed, which leaves the display as it
                // was.
                try
                {
                    GalvinoApplication mApp = mainActivity.mApp;
                    if (mApp.getPlayerStatus() == MusicService.State.Playing || mApp.getPlayerStatus() == MusicService.State.Paused)
                    {
                        Log.e("==SongTab", "Refresh");
                        MusicRetriever.Item item = mainActivity.mApp.getCurrentPlayItem();

                        // Shown as minutes:seconds, with all the minutes. 245000 ms gives "4:05"
                        // and 3725000 ms gives "62:05".
                        String s = String.format("%d:%02d", (int) (item.duration / (1000 * 60)), (int) (item.duration / 1000) % 60);
                        TextView textView = (TextView) rootView.findViewById(R.id.songduration);
                        textView.setText(s);

                        Slider seekbar = (Slider) rootView.findViewById(R.id.songseek);
                        seekbar.setMax((int) item.duration);

                        // The bound service's position in milliseconds; 65000 is shown as "1:05".
                        int x = mainActivity.musicService.getCurrentPlayingPosition();
                        s = String.format("%d:%02d", (x / (1000 * 60)), ((x / 1000) % 60));
                        TextView tprogress = (TextView) rootView.findViewById(R.id.songprogress);
                        tprogress.setText(s);
                        seekbar.setValue(x);

                        // Moves the pager to the playing song's position when another page is
                        // shown.
                        int currentPos = mApp.getCurrentPosition();
                        if (mViewPager.getCurrentItem() != currentPos)
                            mViewPager.setCurrentItem(currentPos);
                    }
                    else
                    {
                        // When nothing is playing or paused, both labels read "0.0" and the slider
                        // goes back to zero.
                        TextView textView = (TextView) rootView.findViewById(R.id.songduration);
                        textView.setText("0.0");

                        TextView tprogress = (TextView) rootView.findViewById(R.id.songprogress);
                        tprogress.setText("0.0");

                        Slider seekbar = (Slider) rootView.findViewById(R.id.songseek);
                        seekbar.setValue(0);
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        }, 500);
    }

    /**
     * Between refreshes, moves the slider forward one second locally instead of asking the
     * service, and stops at the end. With max 245000 and value 244500, the value is not below
     * 244000, so it becomes 245000 and the label reads "4:05". Only the Playing state moves it;
     * Paused leaves it still.
     */
    private Runnable playSeekTimerTick = new Runnable()
    {
        @Override
        public void run()
        {
            GalvinoApplication mApp = mainActivity.mApp;
            if (mApp.getPlayerStatus() == MusicService.State.Playing)
            {
                Slider seekbar = (Slider) rootView.findViewById(R.id.songseek);
                if (seekbar.getValue() < seekbar.getMax() - 1000)
                    seekbar.setValue(seekbar.getValue() + 1000);
                else
                    seekbar.setValue(seekbar.getMax());

                String s = String.format("%d:%02d", (seekbar.getValue() / (1000 * 60)), ((seekbar.getValue() / 1000) % 60));
                TextView tprogress = (TextView) rootView.findViewById(R.id.songprogress);
                tprogress.setText(s);
            }
        }
    };

    private void playSeekTimerMethod()
    {
        // Views can't be touched from the timer thread, so the tick is handed to the UI thread;
        // nothing is posted while mainActivity is null, before onAttach.
        if (mainActivity != null)
        {
            mainActivity.runOnUiThread(playSeekTimerTick);
        }
    }

}
