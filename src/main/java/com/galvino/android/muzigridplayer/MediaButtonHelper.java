package com.galvino.android.muzigridplayer;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver that gets the media button events.
 */
public class MediaButtonHelper {
    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager,
            ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
