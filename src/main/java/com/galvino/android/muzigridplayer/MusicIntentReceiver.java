/*
 * Turns system broadcasts into commands for MusicService. When audio is about to become noisy,
 * such as when headphones are unplugged, it shows a toast and sends a pause. For media button
 * presses, it maps each key to a service action. Every command is an intent with an action string
 * started through startService, leaving the handling to the service. Pause requests carry their
 * reason as a PauseReason ordinal, so the service reads it back by enum position and the order of
 * that enum must stay stable.
 */
package com.galvino.android.muzigridplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

public class MusicIntentReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
                // signal the service to pause playback
                Toast.makeText(ctx, "Headphones disconnected.", Toast.LENGTH_SHORT).show();
                Intent pintent = new Intent(ctx, MusicService.class);
                pintent.setAction("com.galvino.android.muzigridplayer.action.PAUSE");
                // The reason is sent as an int ordinal, HeadPhone here, so the service can tell an
                // unplug pause from other pauses.
                pintent.putExtra("Reason", MusicService.PauseReason.HeadPhone.ordinal());
                ctx.startService(pintent);
            }
            else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                // Only key-down is handled, so one press and release sends one command rather than
                // two.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // Key codes not listed send nothing.
                    switch (keyEvent.getKeyCode())
                    {
                        // The headset hook and the play/pause key both toggle playback.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            Intent pintent = new Intent(ctx, MusicService.class);
                            pintent.setAction("com.galvino.android.muzigridplayer.action.TOGGLE_PLAYBACK");
                            ctx.startService(pintent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            pintent = new Intent(ctx, MusicService.class);
                            pintent.setAction("com.galvino.android.muzigridplayer.action.PLAY");
                            ctx.startService(pintent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pintent = new Intent(ctx, MusicService.class);
                            pintent.setAction("com.galvino.android.muzigridplayer.action.PAUSE");
                            // The dedicated pause key is sent with the FocusLoss reason rather
                            // than HeadPhone.
                            pintent.putExtra("Reason", MusicService.PauseReason.FocusLoss.ordinal());
                            ctx.startService(pintent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            pintent = new Intent(ctx, MusicService.class);
                            pintent.setAction("com.galvino.android.muzigridplayer.action.STOP");
                            ctx.startService(pintent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            pintent = new Intent(ctx, MusicService.class);
                            pintent.setAction("com.galvino.android.muzigridplayer.action.SKIP");
                            ctx.startService(pintent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            pintent = new Intent(ctx, MusicService.class);
                            pintent.setAction("com.galvino.android.muzigridplayer.action.REWIND");
                            ctx.startService(pintent);
                            break;
                    }
                }

            }
        }
}
