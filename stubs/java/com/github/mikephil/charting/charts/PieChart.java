// Stand-in for MPAndroidChart's PieChart (3.1.0 API): keeps its data and settings, draws a plain box.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

/**
 * Pie chart view with its label and percent switches.
 */
public class PieChart extends Chart<PieData> {

    private boolean drawEntryLabels = true;
    private int entryLabelColor = Color.WHITE;
    private boolean usePercentValues;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    /** On, each slice is shown as its share of the total instead of its value. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }
}
