// Stand-in for MPAndroidChart's Chart (3.1.0 API): the base of the chart views; keeps the data,
// legend, description, x axis and listener, and draws only a plain box.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Chart view base. Nothing is rendered but a light box, so the screen shows where the chart sits;
 * the data and settings the app gives are kept.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {

    protected T mData;
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private Description description = new Description();
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.BLACK;
    private boolean touchEnabled = true;
    private OnChartValueSelectedListener selectionListener;
    private final Paint boxPaint = new Paint();

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Drops the data, as the real chart does, so its no-data state shows. */
    public void clear() {
        mData = null;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description desc) {
        description = desc;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        selectionListener = l;
    }

    /**
     * Selects the entry the highlight points at and, if asked, tells the listener; the stand-in
     * has no touch handling, so this is how a tap on a point is made.
     */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = high == null || mData == null ? null : mData.getEntryForHighlight(high);
        if (callListener && selectionListener != null) {
            if (e == null)
                selectionListener.onNothingSelected();
            else
                selectionListener.onValueSelected(e, high);
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // No child views.
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boxPaint.setStyle(Paint.Style.FILL);
        boxPaint.setColor(Color.rgb(240, 240, 240));
        canvas.drawRect(0, 0, getWidth(), getHeight(), boxPaint);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, boxPaint);
    }
}
