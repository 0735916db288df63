// Stand-in for MPAndroidChart's ComponentBase (3.1.0 API): the enabled flag, text and offset
// settings shared by axes, legend, description and limit lines.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Settings every chart component carries.
 */
public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;
    private float yOffset = 5f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setYOffset(float offset) {
        yOffset = offset;
    }
}
