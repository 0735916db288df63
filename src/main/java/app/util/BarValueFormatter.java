package app.util;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Values of the stacked kcal bars, as whole numbers.
 */
public class BarValueFormatter extends ValueFormatter {

    @Override
    public String getFormattedValue(float value) {
        return String.valueOf(Math.round(value));
    }
}
