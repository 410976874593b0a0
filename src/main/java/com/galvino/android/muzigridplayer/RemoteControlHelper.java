/*
 * Unwraps the compat client so the audio manager can register the platform client it holds.
 */
package com.galvino.android.muzigridplayer;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientCompat with the audio manager.
 */
public class RemoteControlHelper {
    public static void registerRemoteControlClient(AudioManager audioManager,
            RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }
}
