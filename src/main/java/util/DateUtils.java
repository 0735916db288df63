package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the database stores them: "yyyy-MM-dd HH:mm:ss" for datetimes and "yyyy-MM-dd" for
 * days. Date parts are {year, month, day} with a 0-based month, as Calendar counts them.
 */
public class DateUtils {

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    // A short pattern parses padded and unpadded days alike, and ignores a trailing time.
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-M-d", Locale.US);
    private static final SimpleDateFormat displayFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

    /** The current datetime. */
    public static String now() {
        return dateTimeFormat.format(new Date());
    }

    /** The current time in epoch seconds. */
    public static Long currentTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static String today() {
        return dateFormat.format(new Date());
    }

    /** The datetime the given number of minutes from now (negative: in the past). */
    public static String offsetFromNow(int minutes) {
        return dateTimeFormat.format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    /** "yyyy-MM-dd" of a day or datetime, padded or not; the time part is dropped. */
    public static String normalizeDate(String date) {
        return dateFormat.format(parseDate(date));
    }

    public static Date parseDate(String date) {
        try {
            return dayFormat.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    public static Date parseDateTime(String dateTime) {
        try {
            return dateTimeFormat.parse(dateTime);
        } catch (ParseException e) {
            throw new IllegalArgumentException(dateTime, e);
        }
    }

    public static String formatForDisplay(Date date) {
        return displayFormat.format(date);
    }

    /** Milliseconds of a datetime, or of a day's midnight. */
    public static Long toMillis(String date) {
        return (date.length() > 10 ? parseDateTime(date) : parseDate(date)).getTime();
    }

    public static Integer[] toDateParts(String date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseDate(date));
        return toParts(calendar);
    }

    public static String formatDate(Integer[] parts) {
        return formatDate(parts[0], parts[1] + 1, parts[2], "-");
    }

    /** A padded date from a 1-based month, e.g. 2024.03.05 for (2024, 3, 5, "."). */
    public static String formatDate(int year, int month, int day, String separator) {
        return String.format(Locale.US, "%04d%s%02d%s%02d", year, separator, month, separator, day);
    }

    /** "HH:mm", as the time fields show it. */
    public static String formatTime(int hour, int minute, int second) {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    public static Integer[] addDays(Integer[] parts, int days) {
        Calendar calendar = toCalendar(parts);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return toParts(calendar);
    }

    /** Weeks start on Monday. */
    public static Integer[] weekStart(Integer[] parts) {
        Calendar calendar = toCalendar(parts);
        int shift = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -shift);
        return toParts(calendar);
    }

    public static Integer[] weekEnd(Integer[] parts) {
        return addDays(weekStart(parts), 6);
    }

    public static Integer[] monthStart(Integer[] parts) {
        return new Integer[]{parts[0], parts[1], 1};
    }

    public static Integer[] monthEnd(Integer[] parts) {
        Calendar calendar = toCalendar(parts);
        return new Integer[]{parts[0], parts[1], calendar.getActualMaximum(Calendar.DAY_OF_MONTH)};
    }

    /** Calendar.DAY_OF_WEEK of the date parts: 1 is Sunday. */
    public static Integer getDayOfWeek(Integer[] parts) {
        return toCalendar(parts).get(Calendar.DAY_OF_WEEK);
    }

    /** Full years between a birth date and a day. */
    public static int getAge(String birthDate, String day) {
        Integer[] birth = toDateParts(birthDate);
        Integer[] on = toDateParts(day);
        int age = on[0] - birth[0];
        if (on[1] < birth[1] || (on[1].equals(birth[1]) && on[2] < birth[2])) {
            age--;
        }
        return age;
    }

    /** Minutes from a datetime until now. */
    public static Integer minutesSince(String dateTime) {
        return (int) ((System.currentTimeMillis() - parseDateTime(dateTime).getTime()) / 60000);
    }

    /** Whole hours from a datetime until now. */
    public static Integer hoursSince(String dateTime) {
        return minutesSince(dateTime) / 60;
    }

    // Dates and datetimes are read by their numeric fields, whatever the separators:
    // "2024.03.05", "2024-03-05" and "2024-03-05 08:30:00" alike.
    private static Integer field(String date, int index) {
        return Integer.valueOf(date.trim().split("\\D+")[index]);
    }

    public static Integer getYear(String date) {
        return field(date, 0);
    }

    /** The month, 1-based. */
    public static Integer getMonth(String date) {
        return field(date, 1);
    }

    public static Integer getDay(String date) {
        return field(date, 2);
    }

    /** The hour of a datetime, which is also the key of the hourly insulin factors. */
    public static Integer getHour(String dateTime) {
        return field(dateTime, 3);
    }

    public static Integer getMinute(String dateTime) {
        return field(dateTime, 4);
    }

    /** "yyyy-MM-dd" of a datetime. */
    public static String extractDate(String dateTime) {
        return dateTime.substring(0, 10);
    }

    /** "HH:mm" of a datetime. */
    public static String extractTime(String dateTime) {
        return dateTime.substring(11, 16);
    }

    public static String[] split(String value, String separator) {
        return value.split(java.util.regex.Pattern.quote(separator));
    }

    public static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }

    private static Calendar toCalendar(Integer[] parts) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(parts[0], parts[1], parts[2]);
        return calendar;
    }

    private static Integer[] toParts(Calendar calendar) {
        return new Integer[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)};
    }

    /** The month's name in the user's language, e.g. "March" for "2024-03-05 08:30:00". */
    public static String getMonthName(String date) {
        return new SimpleDateFormat("MMMM", Locale.getDefault()).format(parseDate(date));
    }

    /** The day's name in the user's language, from Calendar.DAY_OF_WEEK (1 is Sunday). */
    public static String getDayOfWeekName(Integer dayOfWeek) {
        return java.text.DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays()[dayOfWeek];
    }

    /** The year and the day's name, e.g. "2024, Tuesday" for "2024-03-05". */
    public static String formatYearDayOfWeek(String date) {
        return getYear(date) + ", " + getDayOfWeekName(getDayOfWeek(toDateParts(date)));
    }
}
