// Stand-in for MPAndroidChart's ValueFormatter (3.1.0 API): turns values and axis labels into text.
package com.github.mikephil.charting.formatter;

/**
 * Subclasses override getFormattedValue for every value.
 */
public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
