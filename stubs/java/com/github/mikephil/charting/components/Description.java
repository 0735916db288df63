// Stand-in for MPAndroidChart's Description (3.1.0 API): the chart's description text.
package com.github.mikephil.charting.components;

/**
 * Text drawn in a chart's corner.
 */
public class Description extends ComponentBase {

    private String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }
}
