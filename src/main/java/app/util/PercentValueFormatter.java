package app.util;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Labels of the statistics bar chart's value axis: a whole number with a percent sign.
 */
public class PercentValueFormatter extends ValueFormatter {

    @Override
    public String getFormattedValue(float value) {
        return Math.round(value) + "%";
    }
}
