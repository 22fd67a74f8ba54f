/*
 * Receives a reminder alarm set by Reminders and posts the reminder notification, which opens the
 * app at its launch screen.
 */
package com.nortedex.running.managers.reminders;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.nortedex.running.R;
import com.nortedex.running.activitiesandfragments.SplashActivity;

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Reminders sets this action on each day's alarm intent; onReceive posts the notification for
     * any action other than ACTION_DISMISSED.
     */
    static final String ACTION_REMINDER = "com.nortedex.running.reminders.ACTION_REMINDER";
    static final String ACTION_DISMISSED = "com.nortedex.running.reminders.ACTION_DISMISSED";
    static final String EXTRA_DAY = "com.nortedex.running.reminders.EXTRA_DAY";
    /**
     * The single channel that every reminder notification uses.
     */
    private static final String CHANNEL_ID = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The delete intent built below sends ACTION_DISMISSED back here, so this check must
        // return before any posting, or a swipe would post a new reminder.
        if (ACTION_DISMISSED.equals(intent.getAction())) {
            // swiped away: the next launch is not a reminder session
            Reminders.onReminderDismissed();
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose ID already exists keeps that channel, so repeating this on
        // every alarm is harmless.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.reminder_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));

        Intent openApp = new Intent(context, SplashActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TASK makes the
        // app open fresh at SplashActivity.
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each posting reuse one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A tap opens the app through contentIntent and removes the notification; a swipe fires
        // the delete intent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.reminder_notification_title))
                .setContentText(context.getString(R.string.reminder_notification_text))
                .setContentIntent(contentIntent)
                .setDeleteIntent(PendingIntent.getBroadcast(context, 0,
                        new Intent(context, ReminderReceiver.class).setAction(ACTION_DISMISSED), PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);

        // With the fixed ID a new reminder replaces an unread one, and Reminders.onAppLaunch
        // cancels it by that same ID.
        notificationManager.notify(Reminders.NOTIFICATION_ID, builder.build());
        // Sets the flag that makes the next launch a reminder session.
        Reminders.onReminderPosted();
    }
}
