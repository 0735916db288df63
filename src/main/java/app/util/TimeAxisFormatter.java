package app.util;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Labels of the glucose chart's time axis, whose values are epoch milliseconds: "dd.MM HH:mm",
 * so they read alike over a day, a week or a month.
 */
public class TimeAxisFormatter extends ValueFormatter {

    private final SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());

    @Override
    public String getFormattedValue(float value) {
        return format.format((long) value);
    }
}
