// Stand-in for MPAndroidChart's Entry (3.1.0 API): an x/y point with optional attached data.
package com.github.mikephil.charting.data;

/**
 * One chart point.
 */
public class Entry {

    private float x;
    private float y;
    private Object data;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** Anything the app wants to find again when the point is selected. */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
