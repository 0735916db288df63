// Stand-in for MPAndroidChart's BarData (3.1.0 API): the bar data sets of a BarChart and the bar width.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Data of a bar chart.
 */
public class BarData extends ChartData<IBarDataSet> {

    private float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    /** Width of a bar in x-axis units. */
    public void setBarWidth(float width) {
        barWidth = width;
    }
}
