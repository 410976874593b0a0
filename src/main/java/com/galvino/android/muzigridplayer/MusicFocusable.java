package com.galvino.android.muzigridplayer;

/**
 * Audio focus callbacks; canDuck means the loss permits playing at lower volume.
 */
public interface MusicFocusable {
    /** Signals that audio focus was gained. */
    public void onGainedAudioFocus();
    /** Signals that audio focus was lost. */
    public void onLostAudioFocus(boolean canDuck);
}
