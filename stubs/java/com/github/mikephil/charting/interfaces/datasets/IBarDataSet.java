// Stand-in for MPAndroidChart's IBarDataSet (3.1.0 API): the type BarData holds.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/**
 * A bar data set.
 */
public interface IBarDataSet extends IDataSet<BarEntry> {
}
