// Stand-in for MPAndroidChart's ILineDataSet (3.1.0 API): the type LineData holds.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * A line data set.
 */
public interface ILineDataSet extends IDataSet<Entry> {
}
