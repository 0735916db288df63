// Stand-in for MPAndroidChart's LimitLine (3.1.0 API): a value line on an axis with its colour and width.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A horizontal or vertical line marking a limit value.
 */
public class LimitLine extends ComponentBase {

    private final float limit;
    private final String label;
    private int lineColor = Color.RED;
    private float lineWidth = 2f;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }
}
