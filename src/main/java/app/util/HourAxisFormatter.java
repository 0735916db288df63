package app.util;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Labels of the daily bar chart's x axis: bar i is the meal that starts at millis[i], labelled
 * with its "HH:mm".
 */
public class HourAxisFormatter extends ValueFormatter {

    private final ArrayList<Long> millis;
    private final SimpleDateFormat format;

    public HourAxisFormatter(ArrayList<Long> millis) {
        this(millis, "HH:mm");
    }

    protected HourAxisFormatter(ArrayList<Long> millis, String pattern) {
        this.millis = millis;
        this.format = new SimpleDateFormat(pattern, Locale.getDefault());
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        // The axis may ask for positions between or beside the bars.
        if (index < 0 || index >= millis.size()) {
            return "";
        }
        return format.format(millis.get(index));
    }
}
