/*
 * Schedules, cancels and posts local notifications and opens URLs for the Qt side, through static
 * methods that take their context from QtNative. The String overload of scheduleNotification
 * builds the notification and passes it to the Notification overload. On Android O and later it
 * creates the channel first. The Notification overload wraps the notification in a broadcast
 * intent for NotificationPublisher and sets an alarm for it. cancelNotification rebuilds a
 * matching broadcast intent with the same request code, so it can find and cancel that alarm.
 */
package net.sysator.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtApplication;

public class SysatorApplication extends QtApplication
{
    private static final String CHANNEL_ID = "sysator_notifications";
    private static final String TAG = "SysatorApplication";

    /**
     * On create.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        getNotificationIcon(this);
    }

    /**
     * Create notification channel.
     */
    private static void createNotificationChannel() {
        // Notification channels exist only from API 26; below that, the builder used needs no
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        Context qtContext = QtNative.getContext();

        CharSequence name = "sysator_notification";
        String description = "Notifications";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Re-creating a channel with an existing ID does not add a duplicate, so calling this on
        // every schedule is harmless.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);

        NotificationManager notificationManager = qtContext.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * get notification icon.
     */
    private static int getNotificationIcon(Context context) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // The icon is looked up by name at runtime; getIdentifier returns 0 when no drawable named
        // notification_icon exists.
        return resources.getIdentifier("notification_icon", "drawable", packageName);
    }

    /**
     * Builds a notification that opens SysatorQtActivity on tap, then hands it to the overload
     * below to be posted after delay milliseconds.
     */
    public static void scheduleNotification(int id, String title, String body, int delay)
    {
        Context context = QtNative.getContext();
        context.getPackageName();

        Notification notification;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            // deprecated notification builder
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(getNotificationIcon(context));
        builder.setContentTitle(title);
        builder.setContentText(body);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);

        Intent tapActivity = new Intent(context, SysatorQtActivity.class);
        // add flags to wrap Intent
        int pending_flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 and an extra-free intent mean every notification shares one tap
        // PendingIntent, which FLAG_UPDATE_CURRENT refreshes in place. FLAG_IMMUTABLE satisfies
        // the mutability flag that newer Android versions demand.
        PendingIntent tapPendingIntent =
                PendingIntent.getActivity(context, 0, tapActivity, pending_flags);
        builder.setContentIntent(tapPendingIntent);

        notification = builder.build();

        scheduleNotification(id, notification, delay);
    }

    public static void scheduleNotification(int id, Notification notification, int delay) {
        Context context = QtNative.getContext();

        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        int pending_flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The notification id doubles as the request code, so each id gets its own PendingIntent.
        // Scheduling the same id again updates its extras and replaces its pending alarm instead
        // of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, pending_flags);

        // elapsedRealtime counts from boot including deep sleep, and ELAPSED_REALTIME_WAKEUP wakes
        // the device. For example, a delay of 5000 fires about 5 s from now whatever happens to
        // the wall clock. set is inexact, so delivery may come later.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        Log.d(TAG, "Notification " + id + " scheduled");
    }

    public static void cancelNotification(int id)
    {
        Context context = QtNative.getContext();
        context.getPackageName();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
        // FLAG_NO_CREATE returns an existing matching PendingIntent or null and never creates one.
        // Matching compares the component and the request code id, not the extras, so the
        // NOTIFICATION extra need not be supplied.
        int pending_flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, pending_flags);

        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            Log.d(TAG, "Notification " + id + " is cancelled");
        } else {
            Log.d(TAG, "Notification " + id + " can't be cancelled - is not exiting");
        }
    }

    /**
     * Open URL in external application (i.e. browser).
     */
    public static boolean openURL(String url, String mime) {
        // Delegates to Qt's helper with the Qt context and passes its boolean result through
        // unchanged.
        return QtNative.openURL(QtNative.getContext(), url, mime);
    }
};
