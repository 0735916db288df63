/*
 * Preference that stores a date as a year-month-day string with no zero padding and edits it in a
 * DatePicker with the calendar view hidden. onSetInitialValue parses the persisted or default
 * string into year, month and day fields, keeping the month zero-based as DatePicker expects.
 * onBindDialogView pushes those fields into the picker, and onDialogClosed turns the picked date
 * back into a string and persists it.
 */
package ixsalor.krzysztof.vitascale.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import ixsalor.krzysztof.vitascale.R;

import java.util.Calendar;

import util.DateUtils;

/**
 * Date picker preference
 */
public class DateDialogPreferences extends DialogPreference {

    private int day = 0;
    /**
     * Holds a zero-based month (0 to 11) from onSetInitialValue until the date is persisted.
     */
    private int month = 0;
    private int year = 0;
    private DatePicker datePicker = null;
    private String dateValue;
    private CharSequence summary;
    private final Context context;

    public DateDialogPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setPositiveButtonText(context.getString(R.string.ok));
        this.setNegativeButtonText(context.getString(R.string.cancel));
    }

    /**
     * The parse helpers split the string on "-": for "1990-3-7", parseYear gives 1990, parseMonth
     * 3 and parseDay 7. A string with fewer parts throws ArrayIndexOutOfBoundsException.
     */
    public static int parseDay(String date) {
        return Integer.parseInt(date.split("-")[2]);
    }

    public static int parseMonth(String date) {
        return Integer.parseInt(date.split("-")[1]);
    }

    public static int parseYear(String date) {
        return Integer.parseInt(date.split("-")[0]);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        datePicker.updateDate(year, month, day);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater mInflater = LayoutInflater.from(context);
        datePicker = new DatePicker(this.getContext());
        datePicker = (DatePicker)mInflater.inflate(R.layout.date_picker, null);
        datePicker.setCalendarViewShown(false);

        return datePicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            year = datePicker.getYear();
            month = datePicker.getMonth();
            day = datePicker.getDayOfMonth();

            // Adds 1 back to the month, so picking 7 March 1990 stores "1990-3-7".
            String date = String.valueOf(year) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(day);
            // Persists only when the change listener accepts the new value.
            if (callChangeListener(date)) {
                persistString(date);
            }
        }
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {

        dateValue = null;

        if (restore) {
            if (defaultValue == null) {
                Calendar calendar = Calendar.getInstance();
                // With no default value, uses today's date, formatted by DateUtils.dateFormat,
                // when nothing has been persisted.
                dateValue = getPersistedString(DateUtils.dateFormat.format(calendar.getTime()));
            } else {
                dateValue = getPersistedString(defaultValue.toString());
            }
        } else {
            dateValue = defaultValue.toString();
        }

        year = parseYear(dateValue);
        month = parseMonth(dateValue);
        day = parseDay(dateValue);

        // Converts the month to zero-based for the picker, so "1990-3-7" gives month 2.
        month--;

    }

    @Override
    public CharSequence getSummary() {
        return this.summary;
    }

    @Override
    public void setSummary(CharSequence summary) {
        // Calls notifyChanged only when the text actually changes, including a change to or from
        // null.
        if ((summary == null && this.summary != null) || (summary != null && !summary.equals(this.summary))) {
            this.summary = summary;
            notifyChanged();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return (a.getString(index));
    }

}
