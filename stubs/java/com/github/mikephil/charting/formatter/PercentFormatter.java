// Stand-in for MPAndroidChart's PercentFormatter (3.1.0 API): one decimal and a " %" suffix.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/**
 * Shows a value as a percentage, e.g. "42.5 %".
 */
public class PercentFormatter extends ValueFormatter {

    private final DecimalFormat format = new DecimalFormat("###,###,##0.0");

    public PercentFormatter() {
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(value) + " %";
    }
}
