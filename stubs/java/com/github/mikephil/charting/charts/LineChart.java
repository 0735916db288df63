// Stand-in for MPAndroidChart's LineChart (3.1.0 API): keeps its data and settings, draws a plain box.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;

/**
 * Line chart view; all it holds comes from BarLineChartBase and Chart.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
