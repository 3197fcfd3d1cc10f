/*
 * Builds AppService's ongoing notification on a low-importance channel and reposts it under one
 * fixed ID. It is either bare, for before the start, or carries the state text and three actions.
 * The text and the middle action follow ServerFlags. Each action is a PendingIntent that starts
 * AppService as a foreground service with that action string.
 */
package com.privenex.automatic_scroll.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.privenex.automatic_scroll.R;

/* AppService's foreground notification. Its strings come from the context given, in the language set. */
public class NotificationUtil {
    /**
     * One ID for every post, so notify replaces the shown notification instead of adding a second
     * one.
     */
    public static final int NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "scroll";

    /* What startForeground shows before the start. */
    public static Notification buildEmptyNotification(Context context) {
        return builder(context).build();
    }

    /* The state, and actions to AppService: Stop, Global scroll on or off, Settings. */
    public static Notification buildNotification(Context context) {
        ServerFlags flags = ServerFlags.i();
        // activated alone, as for a ticked app, still shows state_running and offers
        // action_global_on; the global forms need both flags.
        boolean global = flags.activated() && flags.globalActivation();
        return builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(global ? R.string.state_global : R.string.state_running))
                .addAction(action(context, AppService.ACTION_STOP, R.string.action_stop))
                .addAction(global ? action(context, AppService.ACTION_STOP_GLOBAL_SCROLL, R.string.action_global_off)
                        : action(context, AppService.ACTION_START_GLOBAL_SCROLL, R.string.action_global_on))
                .addAction(action(context, AppService.ACTION_SETTINGS, R.string.action_settings))
                .build();
    }

    public static void updateNotification(Context context, Notification notification) {
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
    }

    static Notification.Builder builder(Context context) {
        // Made on every build, so the channel exists before anything posts on it; low importance
        // means it makes no sound.
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_notification).setOngoing(true);
    }

    static Notification.Action action(Context context, String action, int title) {
        Intent intent = new Intent(context, AppService.class).setAction(action);
        // The action string's hash is the request code, so each of the three actions keeps its own
        // PendingIntent.
        PendingIntent pending = PendingIntent.getForegroundService(context, action.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(null, context.getString(title), pending).build();
    }
}
