// Stand-in for MPAndroidChart's ValueFormatter (3.1.0 API): turns values and axis labels into text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Subclasses override getFormattedValue for every value, or getAxisLabel for axis labels only.
 */
public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
