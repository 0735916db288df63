// Stand-in for MPAndroidChart's IDataSet (3.1.0 API): what ChartData needs from any data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * A data set as a chart sees it.
 */
public interface IDataSet<T extends Entry> {

    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    void setHighlightEnabled(boolean enabled);

    boolean isHighlightEnabled();

    void setValueFormatter(ValueFormatter f);

    void setValueTextColor(int color);
}
