// Stand-in for MPAndroidChart's LegendEntry (3.1.0 API): a label and a form colour, as public fields.
package com.github.mikephil.charting.components;

/**
 * One legend item.
 */
public class LegendEntry {

    /** The text shown beside the form. */
    public String label;

    /** The colour of the form (the small square). */
    public int formColor;

    public LegendEntry() {
    }
}
