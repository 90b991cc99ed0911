/*
 * Plays one named raw sound at a time through a single MediaPlayer.
 */
package com.cytalin.liveness.sample.helper;

import android.content.Context;
import android.media.MediaPlayer;

/** Plays the spoken hint whose raw resource has the given name; a hint without a sound is skipped. */
public class HintSpeaker {
    private MediaPlayer player;

    public void play(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        // getIdentifier returns 0 when no raw resource has that name.
        if (id == 0) {
            return;
        }
        // Releasing first stops any hint still playing, so sounds never overlap.
        release();
        player = MediaPlayer.create(context, id);
        // MediaPlayer.create returns null when the sound cannot be prepared.
        if (player != null) {
            player.start();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
