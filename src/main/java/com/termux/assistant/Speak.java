package com.termux.assistant;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Озвучка: проигрывает raw-ресурс voice_<key>, останавливая предыдущий.
 * Ключ без такого ресурса не звучит.
 */
public class Speak {

    private static MediaPlayer player;

    public static void say(Context ctx, String key) {
        try {
            if (player != null) { player.release(); player = null; }
            int id = ctx.getResources().getIdentifier("voice_" + key, "raw", ctx.getPackageName());
            if (id == 0) return;
            player = MediaPlayer.create(ctx, id);
            if (player != null) player.start();
        } catch (Throwable ignored) {}
    }
}
