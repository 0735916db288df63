// Stand-in for MPAndroidChart's PieEntry (3.1.0 API): a slice value with its label.
package com.github.mikephil.charting.data;

/**
 * One pie slice.
 */
public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label) {
        super(0f, value);
        this.label = label;
    }

    public float getValue() {
        return getY();
    }

    public String getLabel() {
        return label;
    }
}
