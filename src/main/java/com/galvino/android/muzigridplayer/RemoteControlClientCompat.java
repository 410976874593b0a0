/*
 * Forwards playback state, transport flags and metadata to one platform RemoteControlClient, built
 * from the pending intent given to the constructor. Metadata is edited through
 * MetadataEditorCompat, which wraps the platform editor. Its put methods return the same editor so
 * calls can be chained, and nothing reaches the client until apply. getActualRemoteControlClient
 * hands out the wrapped client for registration with the audio manager.
 */
package com.galvino.android.muzigridplayer;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Lock-screen and remote transport controls for the playing song, over the platform's
 * RemoteControlClient.
 */
public class RemoteControlClientCompat {
    /**
     * Created once in the constructor and never replaced, so every call goes to the same client.
     */
    final RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        // startEmpty is passed through unchanged. Each call wraps a fresh platform editor, and its
        // edits take effect only when apply is called on it.
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    public final RemoteControlClient getActualRemoteControlClient() {
        return mActualRemoteControlClient;
    }

    public class MetadataEditorCompat {
        final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            mActualMetadataEditor = editor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            mActualMetadataEditor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        /**
         * Commits every put made through this editor to the client in one step.
         */
        public void apply() {
            mActualMetadataEditor.apply();
        }
    }
}
