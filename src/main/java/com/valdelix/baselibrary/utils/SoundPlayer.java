package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundPlayer {

    /**
     * Plays a raw sound resource once; the player is released when it ends.
     */
    public static void playSound(Context context, int rawRes) {
        MediaPlayer player = MediaPlayer.create(context, rawRes);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
