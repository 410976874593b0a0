/*
 * Reacts to content-change callbacks, delivered on the given Handler. When two changes arrive 3 to
 * 5 seconds apart, it starts MusicService with the SKIPPLMODE action. The constructor also reads
 * the music stream volume through AudioManager.
 */
package com.galvino.android.muzigridplayer;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class SettingsContentObserver extends ContentObserver {

    /**
     * This holds the time in ms of the last change that is not yet paired; 0 means none is
     * pending.
     */
    long lastchangeTime = 0;
    Context context;
    int previousVolume;

    public SettingsContentObserver(Context c, Handler handler) {
        super(handler);
        context = c;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        // Changes at t=10000 and t=14000 differ by 4000, so the skip fires and the time resets to
        // 0. A third change at t=15000 then only records its time. Gaps of 3000 or less, or 5000
        // or more, also only record the time, so a quick burst keeps moving the window later.
        long now = System.currentTimeMillis();
        // a second change 3 to 5 seconds after the previous one skips the playlist mode
        if(now - lastchangeTime < 5000 && now - lastchangeTime > 3000) {
            Intent pintent = new Intent(context, MusicService.class);
            pintent.setAction("com.galvino.android.muzigridplayer.action.SKIPPLMODE");
            context.startService(pintent);
            lastchangeTime = 0;
        } else {
            lastchangeTime = now;

        }
    }
}
