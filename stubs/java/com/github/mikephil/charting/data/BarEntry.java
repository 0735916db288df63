// Stand-in for MPAndroidChart's BarEntry (3.1.0 API): a stacked bar whose y is the sum of its values.
package com.github.mikephil.charting.data;

/**
 * One bar, stacked from several values.
 */
public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        yVals = vals;
    }

    public float[] getYVals() {
        return yVals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float v : vals)
            sum += v;
        return sum;
    }
}
