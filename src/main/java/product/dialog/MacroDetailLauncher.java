package product.dialog;

import android.app.Activity;

import app.data.DailyStats;
import ixsalor.krzysztof.vitascale.R;

/**
 * Shows a dialog with a day's fat, carbohydrates and protein: each total, its share of the
 * energy, and the target with what is left or over when the profile gives one. Creating it
 * shows it.
 */
public class MacroDetailLauncher extends KcalDetailLauncher {

    public MacroDetailLauncher(Activity activity, String date) {
        super(activity, date);
    }

    @Override
    protected String describe(DailyStats stats) {
        return describe(R.string.fat, stats.getTotalFat(), stats.fatPercent(), stats.getTargetFat(), stats.getFatDeficit())
                + "\n\n" + describe(R.string.carbohydrates, stats.getTotalCarb(), stats.carbPercent(), stats.getTargetCarb(), stats.getCarbDeficit())
                + "\n\n" + describe(R.string.protein, stats.getTotalProt(), stats.proteinPercent(), stats.getTargetProt(), stats.getProteinDeficit());
    }

    private String describe(int name, Double total, Double percent, int target, int left) {
        String unit = activity.getString(R.string.g);
        String text = activity.getString(name) + ": " + Math.round(total) + unit + " (" + Math.round(percent) + "%)";
        if (target > 0) {
            text += "\n" + activity.getString(R.string.detail_target, target, unit) + ", " + remaining(left, unit);
        }
        return text;
    }
}
