/*
 * Scheduling and posting are linked by a broadcast. schedule posts a delayed task on the main
 * looper, and that task checks the preference and sets an alarm aimed at ReminderReceiver. When
 * the alarm goes off, the receiver makes sure the channel exists and then posts the notification.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

/**
 * The local reminder: after delay ms, unless the player turned local notifications off, an alarm
 * is set for one returning-reward interval later; its receiver posts a notification that opens
 * the app with a "notificationSource" extra. Setting it again replaces the earlier one.
 */
public class NotificationScheduler {

    private static final String CHANNEL = "reminders";

    public static void schedule(Context context, long delay) {
        // The application context is kept because the posted task can run after the calling screen
        // has finished.
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The switch is read when the task runs, not when it is posted, so turning
                // reminders off during the delay still stops the alarm.
                if (!Prefs.getInstance(app).getBoolean("allowLocalNotifications", true)) return;
                // Example: with the default 24 hours the alarm fires 86,400,000 ms after the task
                // runs. Multiplying by a long keeps intervals above 596 hours from overflowing
                // int.
                long at = System.currentTimeMillis() + PuzzleMeta.getRewardIntervalHours(app) * 3600000L;
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. RTC is
                // wall-clock time and does not wake a sleeping device, so the broadcast may arrive
                // only once it wakes.
                PendingIntent alarm = PendingIntent.getBroadcast(app, 0, new Intent(app, ReminderReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, at, alarm);
            }
        }, delay);
    }

    /** Posts the reminder when the alarm goes off. */
    public static class ReminderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            // The channel is created on every alarm so it exists before notify, and creating an
            // existing id again is harmless.
            manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(context.getString(R.string.notification_channel_reminders)).build());
            Intent open = new Intent(context, IntroLoadingActivity.class);
            open.putExtra("notificationSource", "localReminder");
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent content = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The fixed id 1 makes a new reminder replace one still showing, and auto-cancel
            // removes it once tapped.
            manager.notify(1, new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_daily_reward_4_48dp)
                    .setContentTitle(context.getString(R.string.notification_reminder_title))
                    .setContentText(context.getString(R.string.notification_reminder_text))
                    .setContentIntent(content)
                    .setAutoCancel(true)
                    .build());
        }
    }
}
