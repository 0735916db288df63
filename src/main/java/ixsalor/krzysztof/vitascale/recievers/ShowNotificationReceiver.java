/*
 * Turns a meal alarm's broadcast into a reminder, but only while reminders are on. The alarm's
 * "id" extra is used three ways: as the id MainActivity receives, as the PendingIntent request
 * code, and as the notification id. So a second alarm for the same meal replaces the earlier
 * intent's extras and the earlier reminder instead of adding another.
 */
package ixsalor.krzysztof.vitascale.recievers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ixsalor.krzysztof.vitascale.MainActivity;
import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;

/**
 * Receives a meal alarm (NotificationScheduler) and shows its reminder. Tapping the reminder opens
 * the app on the screen and record the alarm names in its "fragment" and "id" extras.
 */
public class ShowNotificationReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "meals";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reminders switched off leave the alarms set before; they show nothing.
        if (!VitaScale.getInstance().settings.getNotificationsEnabled()) {
            return;
        }
        // A missing "id" reads as 0, and intValue below keeps only the low 32 bits of the long.
        Long id = intent.getLongExtra("id", 0);
        Intent open = new Intent(context, MainActivity.class);
        open.putExtra("fragment", intent.getStringExtra("fragment"));
        open.putExtra("id", id);
        // CLEAR_TOP brings a running MainActivity forward, dropping activities above it, rather
        // than stacking a second one.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id.intValue(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; calling this on each alarm is allowed, as an
        // existing channel of that id is reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.meals), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The "datetime" extra becomes the reminder's text as it stands.
        String dateTime = intent.getStringExtra("datetime");
        manager.notify(id.intValue(), new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.cutlery)
                .setContentTitle(context.getString(R.string.meal_reminder))
                .setContentText(dateTime)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }
}
