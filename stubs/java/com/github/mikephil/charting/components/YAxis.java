// Stand-in for MPAndroidChart's YAxis (3.1.0 API): an axis tied to the left or right side.
package com.github.mikephil.charting.components;

/**
 * A y axis of a bar or line chart.
 */
public class YAxis extends AxisBase {

    /** The side a y axis (and the data sets plotted against it) belongs to. */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency axisDependency;

    public YAxis(AxisDependency position) {
        axisDependency = position;
    }
}
