/*
 * Schedules and cancels alarms that broadcast to ShowNotificationReceiver. Both paths build the
 * same kind of intent and wrap it in a PendingIntent whose request code is the notification id, so
 * cancelNotification finds an alarm by that id alone: the datetime, fragment and id extras take no
 * part in intent matching.
 */
package app.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import ixsalor.krzysztof.vitascale.recievers.ShowNotificationReceiver;

import java.util.Calendar;

public class NotificationScheduler {
    private final Context context;

    public NotificationScheduler(Context context) {
        this.context = context;
    }

    private PendingIntent createPendingIntent(Integer notificationId, Intent intent) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code; from API 23 the PendingIntent is also marked immutable.
        int pendingIntentFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(
                context,
                notificationId,
                intent,
                pendingIntentFlag
        );
    }

    private Intent createIntent(String dateTime, String fragment, Long fragmentId) {
        Intent intent = new Intent(context, ShowNotificationReceiver.class);
        intent.putExtra("datetime", dateTime);
        intent.putExtra("fragment", fragment);
        intent.putExtra("id", fragmentId);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * A null id is ignored; the datetime is only logged and carried as an extra.
     */
    public void cancelNotification(Integer notificationId, String dateTime) {
        if (notificationId == null) {
            return;
        }
        Log.d("NotificationsJob", "cancelNotification, notificationId: " + notificationId);
        Log.d("NotificationsJob", "cancelNotification, datetime: " + dateTime);
        getAlarmManager().cancel(
                createPendingIntent(
                    notificationId,
                    createIntent(dateTime, null, null)
                )
        );
    }

    public void scheduleNotification(Integer notificationId, Calendar flatDateTime, String dateTime, String fragment, Long fragmentId) {
        Log.d("NotificationsJob", "scheduleNotification, scheduled at: " + flatDateTime.getTime().toString());
        Log.d("NotificationsJob", "scheduleNotification, datetime: " + dateTime);
        Log.d("NotificationsJob", "scheduleNotification, fragment: " + fragment);
        Log.d("NotificationsJob", "scheduleNotification, fragmentId: " + fragmentId);

        AlarmManager alarmManager = getAlarmManager();
        PendingIntent pendingIntent = createPendingIntent(notificationId, createIntent(dateTime, fragment, fragmentId));

        // From API 21 setAlarmClock schedules an exact alarm clock that reuses the same
        // PendingIntent as its show intent; older versions use an exact RTC_WAKEUP alarm. Both
        // take flatDateTime as wall-clock milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(flatDateTime.getTimeInMillis(), pendingIntent), pendingIntent);
        }
        else
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, flatDateTime.getTimeInMillis(), pendingIntent);

        Log.d("NotificationsJob", "scheduleNotification, notificationId: " + notificationId);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
