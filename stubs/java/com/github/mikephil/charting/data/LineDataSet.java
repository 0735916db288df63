// Stand-in for MPAndroidChart's LineDataSet (3.1.0 API): line width, circle colours and switches.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries drawn as a line with a circle on each point.
 */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    private float lineWidth = 2.5f;
    private List<Integer> circleColors = new ArrayList<>();
    private boolean drawCircleHole = true;
    private boolean drawHighlightIndicators = true;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
        circleColors.add(Color.rgb(140, 234, 255));
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /** One colour for every circle. */
    public void setCircleColor(int color) {
        circleColors = new ArrayList<>();
        circleColors.add(color);
    }

    /** Circle i takes colour i. */
    public void setCircleColors(List<Integer> colors) {
        circleColors = colors;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setDrawHighlightIndicators(boolean enabled) {
        drawHighlightIndicators = enabled;
    }
}
