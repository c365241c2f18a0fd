/*
 * Posts and clears one system notification about a new app version, and keeps in shared
 * preferences the version last marked as shown. shouldShow and markShown let a caller announce
 * each version once. notifyUpdate sets up the channel itself through ensureChannel, picks the tap
 * action from the url, and posts under a fixed id. cancel removes the notification by that id.
 */
package com.termux.assistant;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

public class UpdateNotifier {
    private static final String CHANNEL_ID = "updates_channel";
    private static final String CHANNEL_NAME = "Обновления";
    /**
     * One fixed id means each new notification replaces the previous one and cancel removes
     * whichever is shown.
     */
    private static final int NOTIFY_ID = 10001;
    private static final String PREFS = "backend_prefs";
    private static final String KEY_LAST_SHOWN = "last_shown_version";

    public static void ensureChannel(Context ctx) {
        // Notification channels exist only from API 26; older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = nm.getNotificationChannel(CHANNEL_ID);
        // The channel is created only when missing, so repeated calls leave it unchanged.
        if (ch == null) {
            ch = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Уведомления о новых версиях приложения");
            nm.createNotificationChannel(ch);
        }
    }

    public static boolean shouldShow(Context ctx, String version) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Before any markShown the stored value is empty, so any non-empty version counts as new.
        String last = p.getString(KEY_LAST_SHOWN, "");
        return !version.equals(last);
    }

    public static void markShown(Context ctx, String version) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // following shouldShow already sees it.
        p.edit().putString(KEY_LAST_SHOWN, version).apply();
    }

    public static void notifyUpdate(Context ctx, String latest, String url, boolean force) {
        // Errors anywhere in building or posting are swallowed, so this call never throws to the
        // caller.
        try {
            ensureChannel(ctx);
            Intent it;
            // A url starting with "/" counts as a local path: the tap opens MainActivity with a
            // check_updates action instead of a viewer for the url.
            if (url != null && url.startsWith("/")) {
                // локальный путь — открываем приложение с действием проверки обновлений
                it = new Intent(ctx, MainActivity.class);
                it.putExtra("hub_action", "check_updates");
            } else {
                it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // NEW_TASK lets the intent start an activity from a context that is not an activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with UPDATE_CURRENT reuses one PendingIntent and swaps in this
            // intent's extras; FLAG_IMMUTABLE is required when targeting API 31 and above.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CHANNEL_ID)
                : new Notification.Builder(ctx);
            String title = (force ? "Требуется обновление" : "Доступно обновление");
            String body = "Версия " + latest + " уже вышла. Нажми, чтобы скачать.";
            nb.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true);
            // A forced update stays ongoing so it can't be swiped away; the priority matters only
            // below API 26, where channels do not set importance.
            if (force) { nb.setOngoing(true); nb.setPriority(Notification.PRIORITY_HIGH); }
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFY_ID, nb.build());
        } catch (Throwable ignored) {}
    }

    public static void cancel(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFY_ID);
        } catch (Throwable ignored) {}
    }
}
