package app.reminder;

import android.database.Cursor;

import java.util.Calendar;

import app.data.MealModel;
import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;
import util.DateUtils;

/**
 * Keeps the meal reminders in step with the meals: each upcoming meal gets an alarm at its start
 * time, which ShowNotificationReceiver turns into a notification that opens the meal.
 */
public class RefreshHelper {

    /**
     * Schedules the reminders of the upcoming meals (MealModel.findUpcoming) when reminders are
     * on. A meal's notification id is the alarm's request code, so scheduling again replaces the
     * meal's alarm; meals that were never closed have no id (0) and get none.
     */
    public static void scheduleAlarms() {
        VitaScale app = VitaScale.getInstance();
        if (!app.settings.getNotificationsEnabled()) {
            return;
        }
        Cursor meals = new MealModel().findUpcoming();
        for (int i = 0; i < meals.getCount(); i++) {
            Integer notificationId = MealModel.readNotificationId(meals);
            if (notificationId > 0) {
                String startTime = MealModel.readStartTime(meals);
                Calendar at = Calendar.getInstance();
                at.setTime(DateUtils.parseDateTime(startTime));
                app.notificationScheduler.scheduleNotification(notificationId, at, startTime,
                        app.getString(R.string.meal_fragment_id), MealModel.readId(meals));
            }
            meals.moveToNext();
        }
        meals.close();
    }
}
