// Stand-in for MPAndroidChart's ChartData (3.1.0 API): the data sets of one chart; the value
// settings are passed on to every set, as in the real class.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * All data sets a chart shows.
 */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {

    private final List<T> dataSets;

    public ChartData(List<T> sets) {
        dataSets = sets != null ? sets : new ArrayList<T>();
    }

    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** The number of entries over all sets. */
    public int getEntryCount() {
        int count = 0;
        for (T set : dataSets)
            count += set.getEntryCount();
        return count;
    }

    /**
     * The entry of the highlighted set at the highlight's x; where several share that x, the one
     * with its y too.
     */
    public Entry getEntryForHighlight(Highlight highlight) {
        if (highlight.getDataSetIndex() >= dataSets.size())
            return null;
        T set = dataSets.get(highlight.getDataSetIndex());
        Entry found = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() != highlight.getX())
                continue;
            if (e.getY() == highlight.getY())
                return e;
            if (found == null)
                found = e;
        }
        return found;
    }

    public void setHighlightEnabled(boolean enabled) {
        for (T set : dataSets)
            set.setHighlightEnabled(enabled);
    }

    public void setValueFormatter(ValueFormatter f) {
        for (T set : dataSets)
            set.setValueFormatter(f);
    }

    public void setValueTextColor(int color) {
        for (T set : dataSets)
            set.setValueTextColor(color);
    }
}
