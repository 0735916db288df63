// Stand-in for MPAndroidChart's Legend (3.1.0 API): keeps custom entries, placement and wrapping.
package com.github.mikephil.charting.components;

/**
 * A chart's legend. Only custom entries are kept, since nothing is rendered.
 */
public class Legend extends ComponentBase {

    public enum LegendHorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    public enum LegendVerticalAlignment {
        TOP, CENTER, BOTTOM
    }

    public enum LegendOrientation {
        HORIZONTAL, VERTICAL
    }

    private LegendEntry[] entries = new LegendEntry[0];
    private boolean custom;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private boolean drawInside;
    private boolean wordWrap;

    /** Replaces the entries the chart would build with the given ones. */
    public void setCustom(LegendEntry[] entries) {
        this.entries = entries;
        custom = true;
    }

    /** Lets the chart build the entries again. */
    public void resetCustom() {
        custom = false;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        horizontalAlignment = value;
    }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        verticalAlignment = value;
    }

    public void setOrientation(LegendOrientation value) {
        orientation = value;
    }

    public void setDrawInside(boolean value) {
        drawInside = value;
    }

    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }
}
