package app.util;

import java.util.ArrayList;

/**
 * Labels of the weekly and monthly bar chart's x axis: bar i is the day that starts at
 * millis[i], labelled "dd.MM".
 */
public class DateAxisFormatter extends HourAxisFormatter {

    public DateAxisFormatter(ArrayList<Long> millis) {
        super(millis, "dd.MM");
    }
}
