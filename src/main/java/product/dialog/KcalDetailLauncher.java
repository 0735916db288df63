package product.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import app.data.DailyStats;
import ixsalor.krzysztof.vitascale.R;
import util.DateUtils;

/**
 * Shows a dialog with a day's energy: the total, and the target with what is left or over when
 * the profile gives one. Creating it shows it.
 */
public class KcalDetailLauncher {

    protected final Activity activity;

    public KcalDetailLauncher(Activity activity, String date) {
        this.activity = activity;
        DailyStats stats = new DailyStats();
        stats.loadRange(date);
        stats.calculate();
        new AlertDialog.Builder(activity)
                .setTitle(DateUtils.formatForDisplay(DateUtils.parseDate(date)))
                .setMessage(describe(stats))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** The dialog's text for the day's statistics. */
    protected String describe(DailyStats stats) {
        String unit = " " + activity.getString(R.string.kcal);
        String text = activity.getString(R.string.detail_total, Math.round(stats.getTotalKcal()), unit);
        if (stats.getTargetKcal() > 0) {
            text += "\n" + activity.getString(R.string.detail_target, stats.getTargetKcal(), unit)
                    + "\n" + remaining(stats.getCalorieDeficit(), unit);
        }
        return text;
    }

    /** A negative remainder is the amount over the target. */
    protected String remaining(int value, String unit) {
        return value < 0 ? activity.getString(R.string.nutrition_over, -value, unit)
                : activity.getString(R.string.nutrition_left, value, unit);
    }
}
