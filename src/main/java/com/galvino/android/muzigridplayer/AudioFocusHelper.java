package com.galvino.android.muzigridplayer;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Relays system audio focus changes for the music stream to one MusicFocusable.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager mAM;
    MusicFocusable mFocusable;

    /** Constructs an instance of this class. You must provide a Context (such as an Activity)
     *  which is used to access AudioManager. You must also supply a MusicFocusable to be
     *  notified of focus changes. */
    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
        mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    /** Requests audio focus. Returns whether request was successful or not. */
    public boolean requestFocus() {
        // 1 is AudioManager.AUDIOFOCUS_REQUEST_GRANTED, and any other result counts as failure.
        return 1 ==
                mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Abandons audio focus. Returns whether request was successful or not. */
    public boolean abandonFocus() {
        return 1 == mAM.abandonAudioFocus(this);
    }


    /** Called by AudioManager on audio focus changes. We implement this by calling our
     *  MusicFocusable appropriately to relay the message. */
    @Override
    public void onAudioFocusChange(int focusChange) {

        Log.w("*******AudioFocusHelper", "Focus:"+focusChange);

        // Without a focusable, the change is only logged.
        if (mFocusable == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                mFocusable.onLostAudioFocus(true);
                 break;


            // Permanent and short losses both report no ducking. Focus codes not listed here are
            // ignored.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
             break;
        }
    }
}
