/*
 * Shows the diet diary for one selected date: its meals and, when diabetic functions are enabled,
 * its glucose tests in time order, plus nutrient totals, targets and either remaining amounts or
 * averages. loadDay asks the shared DailyStats mapper for the base day, its range and its
 * neighbouring dates, then updates the date header. reloadAsync runs mapper.calculate in a
 * background AsyncTask and, back on the main thread, refreshContent queries meals and tests,
 * rebuilds the table and fills the summary. Buttons, the date picker and horizontal swipes all go
 * through showDay, which repeats loadDay and then reloadAsync. Tapping a row opens its meal or
 * test through the host listener, and the menu adds a meal at a picked time.
 */
package app.diary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.R;
import app.data.DailyStats;
import app.data.GlucoseTestDao;
import app.data.MealModel;
import app.data.MealProductModel;
import app.data.ProductTable;
import product.dialog.KcalDetailLauncher;
import product.dialog.MacroDetailLauncher;
import util.BaseScaleComponent;
import util.DatePickerFragment;
import util.DateUtils;

/**
 * Receives the day chosen in the date picker through onDateSet, because the DatePickerFragment
 * opened from the date header targets this fragment. The lifecycle order matters: onCreate reads
 * the date argument, onCreateView binds views, onActivityCreated settles the date and wires the
 * buttons, and onResume creates the DAOs that every later query needs.
 */
@SuppressWarnings("ResourceType")
public class DietFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Root element of this fragment.
     */
    protected View rootView;

    /**
     * Layout receiving swipe gestures.
     */
    protected View dragLayout;

    /**
     * Table layout with meals.
     */
    protected LinearLayout mealsTableLayout;

    /**
     * Table scroll view.
     */
    protected View tableScrollView;


    /**
     * Made visible by refreshContent when the selected day has nothing to list; tipText holds the
     * hint that showDay resets to the meals tip.
     */
    protected View tipLayout;
    protected TextView tipText;

    /**
     * Previous date button.
     */
    protected View prevDayView;

    /**
     * Next date button.
     */
    protected View nextDayView;

    /**
     * Current date button.
     */
    protected View currentDate;

    /**
     * Touch listener.
     */
    protected View.OnTouchListener touchListener;

    /**
     * X offset used to detect swipes.
     */
    protected float touchStartX;

    /**
     * Selected date.
     */
    protected String selectedDate;
    /**
     * Previous day.
     */
    protected String previousDate;
    /**
     * Next day.
     */
    protected String nextDate;
    /**
     * First and last day of the range that DailyStats derives around selectedDate; loadDay copies
     * them from the mapper.
     */
    protected String weekStartDate;
    protected String weekEndDate;
    /**
     * Day and month.
     */
    protected TextView dayMonthText;
    /**
     * Year and day of week.
     */
    protected TextView yearDayOfWeekText;
    /**
     * View flipper.
     */
    protected ViewFlipper viewFlipper;

    /**
     * Meal dao object.
     */
    protected MealModel mealDao;

    /**
     * Meal item dao object.
     */
    protected MealProductModel mealItemDao;

    /**
     * Progress bar view.
     */
    protected View progressBar;

    /**
     * Goal target of calories.
     */
    protected TextView kcalTargetText;

    /**
     * Goal target of fat.
     */
    protected TextView fatTargetText;

    /**
     * Goal target of carb.
     */
    protected TextView carbTargetText;

    /**
     * Goal target of protein.
     */
    protected TextView proteinTargetText;

    /**
     * Nutrition summary view.
     */
    protected View nutritionSummaryView;

    /**
     * Sum of calories for current day.
     */
    protected TextView kcalSumText;

    /**
     * Sum of fat for current day.
     */
    protected TextView fatSumText;

    /**
     * Sum of carbs for current day.
     */
    protected TextView carbSumText;

    /**
     * Sum of protein for current day.
     */
    protected TextView proteinSumText;
    /**
     * These four show the remaining or exceeded amount when the period is daily and the average
     * otherwise, as chosen in updateNutritionSummary.
     */
    protected TextView kcalAverageText;
    protected TextView fatAverageText;
    protected TextView carbAverageText;
    protected TextView proteinAverageText;

    /**
     * Each donut is filled by utils.setDonutProgress from the period total measured against the
     * matching target, and only when a profile exists.
     */
    protected DonutProgress kcalDonut;

    protected DonutProgress fatDonut;

    protected DonutProgress carbDonut;

    protected DonutProgress proteinDonut;

    /**
     * Tapping the calorie block opens the calorie detail for selectedDate; the three macro layouts
     * share one listener that opens the macro detail.
     */
    private View kcalLayout;

    private View fatLayout;

    private View carbLayout;

    private View proteinLayout;

    /**
     * Created anew in onResume together with mealDao and mealItemDao, so no query can run before
     * the first onResume.
     */
    protected GlucoseTestDao glucoseDao;

    /**
     * Meals and tests of the shown day, week or month (its period), with their totals and targets.
     */
    protected DailyStats mapper = new DailyStats();

    /**
     * Shown in place of real targets when prefs reports no required profile; its click opens the
     * settings through the host listener.
     */
    protected View goToSettingsView;

    /**
     * Kept in fields so that reloadAsync can remove these listeners while a load runs and
     * LoadTask.onPostExecute can restore the same instances.
     */
    private View.OnClickListener currentDateClickListener;
    private View.OnClickListener prevDayClickListener;
    private View.OnClickListener nextDayClickListener;

    /**
     * A null date is stored as an empty string, which onActivityCreated and loadDay both turn into
     * today; onCreate reads this argument back and needs the bundle to exist.
     */
    public static DietFragment newInstance(String date) {
        DietFragment currentFragment = new DietFragment();
        Bundle args = new Bundle();
        if (date != null) {
            args.putString("date", date);
        } else {
            args.putString("date", "");
        }
        currentFragment.setArguments(args);
        return currentFragment;
    }

    /**
     * Builds the two header lines from selectedDate. The first line is DateUtils.getDay followed
     * by the month name. The second line is a relative word or the year, then a comma and the
     * weekday name. For example, a date one day before today reads as the yesterday string, a
     * comma and its weekday, while a date three days away shows its year instead.
     */
    public void updateDateHeader() {
        String dayOfWeekPattern = DateUtils.getDay(selectedDate).toString();
        String dayMonthPattern = DateUtils.getMonthName(selectedDate);

        dayMonthText.setText(dayOfWeekPattern + " " + dayMonthPattern);
        Integer[] dateParts = getDateParts();
        // Yesterday and tomorrow are derived from today with addDays on the part arrays; the parts
        // are boxed Integers, so the checks below compare each element with equals rather than ==.
        Integer[] todayDateParts = DateUtils.toDateParts(DateUtils.today());
        Integer[] yesterdayDateParts = DateUtils.addDays(todayDateParts, -1);
        Integer[] tomorrowDateParts = DateUtils.addDays(todayDateParts, 1);

        StringBuilder yearDayOfWeekSb = new StringBuilder();
        if (dateParts[0].equals(yesterdayDateParts[0]) && dateParts[1].equals(yesterdayDateParts[1]) && dateParts[2].equals(yesterdayDateParts[2])) {
            yearDayOfWeekSb.append(getString(R.string.yesterday));
        } else if (dateParts[0].equals(todayDateParts[0]) && dateParts[1].equals(todayDateParts[1]) && dateParts[2].equals(todayDateParts[2])) {
            yearDayOfWeekSb.append(getString(R.string.today));
        } else if (dateParts[0].equals(tomorrowDateParts[0]) && dateParts[1].equals(tomorrowDateParts[1]) && dateParts[2].equals(tomorrowDateParts[2])) {
            yearDayOfWeekSb.append(getString(R.string.tomorrow));
        } else {
            // Any other date shows its year, which is element 0 of the parts array.
            yearDayOfWeekSb.append(dateParts[0]);
        }
        yearDayOfWeekSb.append(", ");
        yearDayOfWeekSb.append(DateUtils.getDayOfWeekName(DateUtils.getDayOfWeek(getDateParts())));
        yearDayOfWeekText.setText(yearDayOfWeekSb.toString());
    }

    /**
     * Populate meals into table.
     *
     * @param cursor        meal cursor
     * @param glucoseCursor glucose test cursor
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void populateMeals(Cursor cursor, Cursor glucoseCursor) {
        // The table stays invisible while rows are built, and fadeInView shows it at the end; when
        // there is nothing to list, it stays hidden and refreshContent shows the tip instead.
        tableScrollView.setVisibility(View.INVISIBLE);
        Integer count = cursor.getCount();
        Integer glucoseCount = glucoseCursor.getCount();
        // Glucose tests alone count only when diabetic functions are on, which is the same
        // condition refreshContent uses for the tip.
        if (count == 0 && (glucoseCount == 0 || !prefs.isDiabeticsFunctionsEnabled(false))) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows from the previous load are dropped first, so repeated reloads do not stack copies
        // of the same entries.
        mealsTableLayout.removeAllViews();
        TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tableLayoutParams.setMargins(0, 0, 0, 20);
        // Both cursors start at their first row, because the loop below merges them by taking the
        // earlier of the two current rows at each pass.
        cursor.moveToFirst();
        glucoseCursor.moveToFirst();

        // The stored unit preference is a numeric string; the parsed mode is passed to
        // formatAmount for every test shown.
        Integer glucoseDisplayMode = Integer.valueOf(prefs.getGlucoseUnit());

        String[] testCategories = getResources().getStringArray(R.array.glucose_test_categories);
        String[] testCategoriesValues = getResources().getStringArray(R.array.glucose_test_categories_values);

        // Maps each stored category value to its display title by matching index in the two
        // resource arrays, so both arrays must list the categories in the same order.
        HashMap<String, String> categoryMap = new HashMap<String, String>();
        for (int i = 0; i < testCategories.length; i++) {
            categoryMap.put(testCategoriesValues[i], testCategories[i]);
        }

        // dateTimeFormat parses the full meal start and test creation timestamps, so the two can
        // be compared with before and equals.
        SimpleDateFormat sdf = DateUtils.dateTimeFormat;
        // The loop runs once per record across both cursors. For example, with meals at 08:00 and
        // 12:00 and one test at 10:00, pass one draws the 08:00 meal, pass two the test, and pass
        // three the 12:00 meal, once the exhausted test cursor leaves both dates null.
        for (int i = 0; i < count + glucoseCount; i++) {
            Date mealDate = null;
            Date testDate = null;

            String mealStartTime = MealModel.readStartTime(cursor);
            String glucoseTime = null;
            // Once every test has been passed, glucoseTime stays null, both dates stay null, and
            // the meal branch takes the remaining meals.
            if (!glucoseCursor.isAfterLast()) {
                glucoseTime = GlucoseTestDao.getCreated(glucoseCursor);
            }

            // Dates are parsed only when both rows are present; a parse failure is printed and
            // leaves the dates null, in which case both branches below run in the same pass.
            if (mealStartTime != null && glucoseTime != null) {
                try {
                    mealDate = sdf.parse(mealStartTime);
                    testDate = sdf.parse(glucoseTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // A meal row is drawn when there is no test date to compare against, or when the meal
            // starts no later than the test; on equal times the meal goes first and the test waits
            // for a later pass.
            if (count > 0 && !cursor.isAfterLast() && (testDate == null || (mealDate != null && mealDate.before(testDate)) || mealDate.equals(testDate))) {

                // meal
                Long i_mealId = MealModel.readId(cursor);
                // Pointing mealDao at this meal makes refreshTotals, getKcal and getId below read
                // this meal.
                mealDao.setId(i_mealId);
                // Meals and tests share one row layout: a header with time, title and value, a
                // content table, and row2, which holds a linked glucose test.
                View rowView = inflater.inflate(R.layout.partial_meal_row2, null);
                TextView timeText = rowView.findViewById(R.id.time);
                TextView headerTitle1_1 = rowView.findViewById(R.id.headerTitle1_1);
                TextView headerTitle1_2 = rowView.findViewById(R.id.headerTitle1_2);
                TextView headerTitle2_1 = rowView.findViewById(R.id.headerTitle2_1);
                TextView headerTitle2_2 = rowView.findViewById(R.id.headerTitle2_2);
                TableLayout content1 = rowView.findViewById(R.id.content1);
                TableLayout content2 = rowView.findViewById(R.id.content2);
                LinearLayout row2 = rowView.findViewById(R.id.row2);

                // Loads the meal's totals with the insulin factors of its start hour.
                mealDao.refreshTotals(DateUtils.getHour(mealStartTime));
                Integer totalCalories = mealDao.getKcal();

                // Characters 11 to 15 of a start time in the yyyy-MM-dd HH:mm:ss form built when
                // adding a meal are the hour and minute, e.g. 08:30.
                timeText.setText(MealModel.readStartTime(cursor).substring(11, 16));

                String headerTitle1 = null;
                // A meal that is not yet closed is the current one; it gets its own title and the
                // material_color4 highlight on its time and header.
                if (!MealModel.isClosed(cursor)) {
                    headerTitle1 = getString(R.string.current_meal);
                    timeText.setBackgroundColor(getResources().getColor(R.color.material_color4a));
                    headerTitle1_1.setBackgroundColor(getResources().getColor(R.color.material_color4));
                    headerTitle1_2.setBackgroundColor(getResources().getColor(R.color.material_color4));
                } else {
                    headerTitle1 = getString(R.string.meal);
                }
                headerTitle1_1.setText(headerTitle1);
                headerTitle1_2.setText(totalCalories + " " + getString(R.string.kcal));
                // One table row per product of the meal, alternating the even and odd row layouts,
                // with j = 0 getting the even one.
                Cursor cursor2 = mealItemDao.findByMealId(i_mealId);
                Integer count2 = cursor2.getCount();
                cursor2.moveToFirst();
                for (int j = 0; j < count2; j++) {

                    View rowView2;
                    if (j % 2 == 0) {
                        rowView2 = mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_even, null);
                    } else {
                        rowView2 = mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_odd, null);
                    }
                    TextView textLeft = rowView2.findViewById(R.id.textLeft);
                    TextView textRight = rowView2.findViewById(R.id.textRight);
                    textLeft.setText(ProductTable.getFullName(cursor2));

                    // The amount and unit are joined without a space.
                    textRight.setText(ProductTable.getAmount(cursor2).toString() + ProductTable.getUnit(cursor2));
                    content1.addView(rowView2);
                    cursor2.moveToNext();
                }
                // The product cursor is owned by this loop and is closed once its rows have been
                // copied.
                cursor2.close();

                // With diabetic functions on, the test linked to this meal by its id fills row2;
                // when there is no test, or its amount is 0 or less, row2 is emptied and hidden
                // instead.
                if (prefs.isDiabeticsFunctionsEnabled(false)) {
                    // attach appropriate glucose test
                    headerTitle2_1.setText(getString(R.string.glucose_test));
                    Cursor glucoseCursor2 = glucoseDao.findByMealId(mealDao.getId());
                    if (glucoseCursor2.getCount() > 0 && GlucoseTestDao.getAmount(glucoseCursor2) > 0) {
                        View testRowView = mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_even, null);
                        TextView textLeft = testRowView.findViewById(R.id.textLeft);
                        TableRow.LayoutParams params = (TableRow.LayoutParams) textLeft.getLayoutParams();
                        params.span = 2;
                        textLeft.setLayoutParams(params);

                        String category = categoryMap.get(GlucoseTestDao.getCategory(glucoseCursor2).toString());
                        // A category value without a title in the resource arrays is left out.
                        if (category == null) {
                            category = "";
                        }
                        String categoryAndInfo = "";

                        if (category.length() > 0) {
                            categoryAndInfo += category + " ";
                        }
                        // iuAmount is a Double, so 4 units append "+4.0" followed by the iu
                        // string, while null or 0 adds nothing.
                        Double iuAmount = GlucoseTestDao.getInsulinAmount(glucoseCursor2);
                        if (iuAmount != null && iuAmount > 0) {
                            categoryAndInfo += "+" + iuAmount + getString(R.string.iu);
                        }

                        String description = GlucoseTestDao.getDescription(glucoseCursor2);
                        // The description goes on its own line when anything comes before it; for
                        // example, category title T, 4 units and description D give "T +4.0" plus
                        // the iu string, a line break and D.
                        if (description.length() > 0) {
                            if (categoryAndInfo.length() > 0) {
                                categoryAndInfo += "\n";
                            }
                            categoryAndInfo += description;
                        }
                        textLeft.setText(categoryAndInfo);
                        // The header shows the reading in the chosen unit, coloured by the
                        // category color of the level that getGlucoseLevel derives from it.
                        headerTitle2_2.setText(glucoseDao.formatAmount(glucoseCursor2, glucoseDisplayMode));
                        headerTitle2_2.setBackgroundColor(glucoseDao.getCategoryColor(glucoseDao.getGlucoseLevel(glucoseCursor2)));
                        ((TextView) testRowView.findViewById(R.id.textRight)).setVisibility(View.GONE);
                        content2.addView(testRowView);
                    } else {
                        row2.removeAllViews();
                        row2.setVisibility(View.GONE);
                    }
                    glucoseCursor2.close();
                } else {
                    row2.removeAllViews();
                    row2.setVisibility(View.GONE);
                }
                // The swipe listener reads this meal id tag on a tap to open the meal; glucose
                // rows carry the glucose_test key instead, and which key is present decides the
                // screen opened.
                rowView.setTag(R.string.meal, mealDao.getId());

                // Rows share the swipe listener, so a swipe that starts on a row still changes the
                // day.
                rowView.setOnTouchListener(touchListener);
                mealsTableLayout.addView(rowView);
                // The meal cursor moves only after a meal row is drawn, so a later meal waits
                // until any earlier tests have been listed.
                cursor.moveToNext();
            }
            // With diabetic functions off, the test cursor still advances every pass, so tests are
            // stepped over without rows while meals are still ordered against them. With the
            // functions on, a test row is drawn when no meal date is known or the test is strictly
            // earlier than the meal.
            if (!prefs.isDiabeticsFunctionsEnabled(false)) {
                glucoseCursor.moveToNext();
            } else if (glucoseCount > 0 && !glucoseCursor.isAfterLast() && (mealDate == null || (testDate != null && testDate.before(mealDate)))) {
                // glucose test
                View glucoseRowView = inflater.inflate(R.layout.partial_meal_row2, null);
                TextView timeText = glucoseRowView.findViewById(R.id.time);
                timeText.setBackgroundColor(getResources().getColor(R.color.material_color6a));
                TextView headerTitle1_1 = glucoseRowView.findViewById(R.id.headerTitle1_1);
                headerTitle1_1.setBackgroundColor(getResources().getColor(R.color.material_color6));
                TextView headerTitle1_2 = glucoseRowView.findViewById(R.id.headerTitle1_2);
                headerTitle1_2.setBackgroundColor(getResources().getColor(R.color.material_color6));
                TextView headerTitle2_1 = glucoseRowView.findViewById(R.id.headerTitle2_1);
                TextView headerTitle2_2 = glucoseRowView.findViewById(R.id.headerTitle2_2);
                TableLayout content1 = glucoseRowView.findViewById(R.id.content1);
                TableLayout content2 = glucoseRowView.findViewById(R.id.content2);
                LinearLayout row2 = glucoseRowView.findViewById(R.id.row2);

                // A test whose amount is 0 or less leaves the header empty, but it still gets its
                // row, its tag and its cursor step below.
                if (glucoseCursor.getCount() > 0 && GlucoseTestDao.getAmount(glucoseCursor) > 0) {
                    // The HH:mm part of the creation timestamp, taken by the same character
                    // positions as for meals.
                    timeText.setText(GlucoseTestDao.getCreated(glucoseCursor).substring(11, 16));
                    headerTitle1_1.setText(getString(R.string.glucose_test));
                    View rowView = mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_even, null);
                    TextView textLeft = rowView.findViewById(R.id.textLeft);
                    TableRow.LayoutParams params = (TableRow.LayoutParams) textLeft.getLayoutParams();
                    // Spanning two columns lets the left text fill the row, since the right text
                    // is hidden.
                    params.span = 2;
                    textLeft.setLayoutParams(params);

                    String category = categoryMap.get(GlucoseTestDao.getCategory(glucoseCursor).toString());
                    if (category == null) {
                        category = "";
                    }
                    String categoryAndInfo = "";

                    if (category.length() > 0) {
                        categoryAndInfo += category + " ";
                    }
                    Double iuAmount = GlucoseTestDao.getInsulinAmount(glucoseCursor);
                    if (iuAmount != null && iuAmount > 0) {
                        categoryAndInfo += "+" + iuAmount + getString(R.string.iu);
                    }

                    String description = GlucoseTestDao.getDescription(glucoseCursor);
                    if (description.length() > 0) {
                        if (categoryAndInfo.length() > 0) {
                            categoryAndInfo += "\n";
                        }
                        categoryAndInfo += description;
                    }
                    textLeft.setText(categoryAndInfo);
                    headerTitle1_2.setText(glucoseDao.formatAmount(glucoseCursor, glucoseDisplayMode));
                    headerTitle1_2.setBackgroundColor(glucoseDao.getCategoryColor(glucoseDao.getGlucoseLevel(glucoseCursor)));
                    ((TextView) rowView.findViewById(R.id.textRight)).setVisibility(View.GONE);
                    // The detail line is added only when category, insulin or description produced
                    // text, so a bare reading shows as the header alone.
                    if (!categoryAndInfo.equals("")) {
                        content1.addView(rowView);
                    }
                }
                // A standalone test has no linked-test section, so row2 is always removed here.
                row2.removeAllViews();
                row2.setVisibility(View.GONE);
                glucoseRowView.setOnTouchListener(touchListener);
                // The id tag lets a tap on this row open the test for editing.
                glucoseRowView.setTag(R.string.glucose_test, GlucoseTestDao.getId(glucoseCursor));

                mealsTableLayout.addView(glucoseRowView);
                glucoseCursor.moveToNext();
            }
        }
        // Both input cursors are closed here, so callers must not read them after this returns.
        glucoseCursor.close();
        cursor.close();
        // The table made invisible at the start is faded in only after every row is in place.
        fadeInView(tableScrollView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host callback reference held by the base class; the delayed load and the
        // task's completion both check isAdded before touching the fragment.
        listener = null;
    }

    /**
     * Used for weekly, monthly and any non-daily period. A positive value is shown through the
     * nutrition_avg format with its unit, and null, zero or a negative value shows the na string.
     * A null view is ignored.
     */
    protected void setAverageText(TextView textView, Integer value, String valueUnit) {
        if (textView == null) {
            return;
        }
        if (value != null) {
            if (value > 0) {
                textView.setText(getString(R.string.nutrition_avg, value, valueUnit));
            } else {
                textView.setText(getString(R.string.na));
            }
        } else {
            textView.setText(getString(R.string.na));
        }
    }

    /**
     * Used for the daily period and for the no-profile case. A negative value means the target was
     * exceeded, so -120 with unit g shows nutrition_over with 120 and g; 0 or more shows
     * nutrition_left, and null shows na.
     */
    protected void setRemainingText(TextView textView, Integer value, String valueUnit) {
        if (textView == null) {
            return;
        }
        if (value != null) {
            if (value < 0) {
                textView.setText(getString(R.string.nutrition_over, Math.abs(value), valueUnit));
            } else {
                textView.setText(getString(R.string.nutrition_left, value, valueUnit));
            }
        } else {
            textView.setText(getString(R.string.na));
        }
    }

    /**
     * Every date change passes through here: the tip text is reset and faded out if showing,
     * loadDay updates the range and header at once, and the table and summary follow from
     * reloadAsync.
     */
    protected void showDay(String date) {
        tipText.setText(getString(R.string.meals_tip));
        if (tipLayout.getVisibility() == View.VISIBLE) {
            fadeOutView(tipLayout);
        }
        loadDay(date);
        reloadAsync();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cancel_meals:
                listener.selectDrawerItem(0, true);
                listener.goBack();
                break;
            case R.id.add_meal:
                // The picker opens at the current clock time, while the date comes from the
                // selected day, so a meal can be added at any time on any shown day.
                final Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker = new TimePickerDialog(mainActivity, dialogTheme,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                                Integer[] dateParts = getDateParts();
                                // Month is incremented before formatting, so getDateParts returns
                                // a zero-based month, as Calendar does. formatTime gives "HH:mm",
                                // and a start time also holds the seconds.
                                String startTime = DateUtils.formatDate(dateParts[0], ++dateParts[1], dateParts[2], "-") + " " + DateUtils.formatTime(hourOfDay, minute, 0) + ":00";
                                // An existing meal with exactly this start time is opened for
                                // editing; with no match, or with more than one, a new meal is
                                // inserted at that time and opened.
                                Cursor iCursor = mealDao.findByStartTime(startTime);
                                if (iCursor.getCount() == 1) {
                                    // edit meal
                                    listener.openMeal(MealModel.readId(iCursor), getString(R.string.edit_meal), getString(R.string.meal_fragment_id), false);
                                } else {
                                    // add meal
                                    Long mealId = mealDao.insert(startTime, true, true);
                                    listener.openMeal(mealId, getString(R.string.add_meal), getString(R.string.meal_fragment_id), false);
                                }
                                // The lookup cursor is closed after either path.
                                iCursor.close();
                            }
                        }, hour, minute, true);// 24 hour time
                mTimePicker.setTitle(getString(R.string.pick_time));
                mTimePicker.setCancelable(true);
                // The negative button only cancels the dialog, so nothing is created.
                mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                mTimePicker.show();

                // getButton is called after show because the dialog's buttons exist only once it
                // has been created; this relabels the positive button with the app's ok string.
                mTimePicker.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(R.string.ok));
                break;
            case R.id.stats:
                listener.selectDrawerItem(5, true);
                // The statistics screen receives the selected date, so it opens on the same day.
                listener.openFragment(true, this.getString(R.string.stats), getString(R.string.stats_fragment_id), getSelectedDate());
                break;
            case R.id.export_diet:
                listener.openFragment(false, this.getString(R.string.export_to_file), this.getString(R.string.export_meals_fragment_id), "");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a reload of the selected range. While it runs, the day buttons, the date picker
     * trigger and the swipe listeners are detached, so no second reload can start until
     * LoadTask.onPostExecute restores them.
     */
    public void reloadAsync() {
        prevDayView.setOnClickListener(null);
        nextDayView.setOnClickListener(null);
        currentDate.setOnClickListener(null);
        // The day's swipes wait for the load too; the statistics screen has no drag layout.
        if (dragLayout != null) {
            dragLayout.setOnTouchListener(null);
            tableScrollView.setOnTouchListener(null);
        }
        // A visible table is faded out first and the load waits 100 ms for it; a table that is
        // invisible or gone loads at once.
        int duration = 0;
        if (tableScrollView.getVisibility() == View.VISIBLE) {
            duration = 100;
            fadeOutView(tableScrollView);
        }
        // The Handler is bound to the calling thread's looper, the main thread here, so the
        // AsyncTask is created and executed there.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the delay, so the load starts only
                // when isAdded() holds.
                if (isAdded()) {
                    new LoadTask(mainActivity).execute();
                }
            }
        }, duration);
    }

    /**
     * Null or empty falls back to today. DailyStats.loadRange derives the base day, the range
     * around it and the dates one step back and forward. Those values become this fragment's
     * navigation state, so showNextDay and showPreviousDay step by whatever the mapper computed.
     */
    public void loadDay(String date) {
        if (date == null || date.length() == 0) {
            date = DateUtils.today();
        }
        mapper.loadRange(date);

        selectedDate = mapper.baseDay;
        weekStartDate = mapper.startDay;
        weekEndDate = mapper.endDay;
        previousDate = mapper.previousDay;
        nextDate = mapper.nextDay;

        // The header changes at once, before the asynchronous load refills the table.
        updateDateHeader();
    }

    public void reload() {
        refreshContent();
    }

    /**
     * Refresh content.
     */
    public void refreshContent() {
        // Meals and tests of the selected day are queried on the main thread; the totals shown
        // afterwards come from the mapper, which LoadTask has already calculated.
        String currentDate = getSelectedDate();

        Cursor mealCursor = mealDao.findByDay(currentDate, true);
        Cursor glucoseCursor = glucoseDao.findByDate(currentDate, false);
        // The tip shows when there are no meals and either diabetic functions are off or there are
        // no tests; it is made invisible first so that fadeInView can animate it in.
        if ((mealCursor == null || mealCursor.getCount() == 0) && (!prefs.isDiabeticsFunctionsEnabled(false) || (glucoseCursor == null || glucoseCursor.getCount() == 0))) {
            tipLayout.setVisibility(View.INVISIBLE);
            fadeInView(tipLayout);
        } else {
            tipLayout.setVisibility(View.GONE);
        }

        // populateMeals reads both cursors and closes them itself; the null checks below guard
        // only these closes.
        populateMeals(mealCursor, glucoseCursor);
        if (mealCursor != null) {
            mealCursor.close();
        }
        if (glucoseCursor != null) {
            glucoseCursor.close();
        }
        // The summary is filled after the table, from the values the mapper calculated in the
        // background.
        updateNutritionSummary();
    }

    /**
     * With a profile, targets and donuts come from the mapper, and the second line per nutrient
     * depends on the period: remaining against target for stats_daily, averages for weekly,
     * monthly or any other period value. Without a profile, every target and remaining text shows
     * na, the settings link appears, and the summary keeps its earlier visibility.
     */
    protected void updateNutritionSummary() {
        if (prefs.hasRequiredProfile()) {
            kcalTargetText.setText(String.valueOf(mapper.getTargetKcal()));
            fatTargetText.setText(String.valueOf(mapper.getTargetFat()) + getString(R.string.g));
            carbTargetText.setText(String.valueOf(mapper.getTargetCarb()) + getString(R.string.g));
            proteinTargetText.setText(String.valueOf(mapper.getTargetProt()) + getString(R.string.g));

            switch (mapper.getPeriod()) {
                case "stats_daily":
                    setRemainingText(kcalAverageText, mapper.getCalorieDeficit(), "");
                    setRemainingText(fatAverageText, mapper.getFatDeficit(), getString(R.string.g));
                    setRemainingText(carbAverageText, mapper.getCarbDeficit(), getString(R.string.g));
                    setRemainingText(proteinAverageText, mapper.getProteinDeficit(), getString(R.string.g));
                    break;
                case "stats_monthly":
                case "stats_weekly":
                default:
                    setAverageText(kcalAverageText, mapper.getAvgKcal(), "");
                    setAverageText(fatAverageText, mapper.getAvgFat(), getString(R.string.g));
                    setAverageText(carbAverageText, mapper.getAvgCarb(), getString(R.string.g));
                    setAverageText(proteinAverageText, mapper.getAvgProt(), getString(R.string.g));
                    break;
            }

            utils.setDonutProgress(kcalDonut, mapper.getTotalKcal(), mapper.getTargetKcal());
            utils.setDonutProgress(fatDonut, mapper.getTotalFat(), mapper.getTargetFat());
            utils.setDonutProgress(carbDonut, mapper.getTotalCarb(), mapper.getTargetCarb());
            utils.setDonutProgress(proteinDonut, mapper.getTotalProt(), mapper.getTargetProt());
            // The summary starts invisible in onCreateView and is revealed only here, once a
            // profile provides targets.
            nutritionSummaryView.setVisibility(View.VISIBLE);
            goToSettingsView.setVisibility(View.GONE);
        } else {
            kcalTargetText.setText(getString(R.string.na));
            setRemainingText(kcalAverageText, null, "");
            fatTargetText.setText(getString(R.string.na));
            setRemainingText(fatAverageText, null, "");
            carbTargetText.setText(getString(R.string.na));
            setRemainingText(carbAverageText, null, "");
            proteinTargetText.setText(getString(R.string.na));
            setRemainingText(proteinAverageText, null, "");
            // Without targets the profile in settings is missing: show the way there.
            goToSettingsView.setVisibility(View.VISIBLE);
        }

        // Totals are shown with or without a profile, converted by toInteger with 0 as its
        // fallback.
        kcalSumText.setText(Integer.toString(BaseScaleComponent.toInteger(mapper.getTotalKcal(), 0)));
        fatSumText.setText(Integer.toString(BaseScaleComponent.toInteger(mapper.getTotalFat(), 0)));
        carbSumText.setText(Integer.toString(BaseScaleComponent.toInteger(mapper.getTotalCarb(), 0)));
        proteinSumText.setText(Integer.toString(BaseScaleComponent.toInteger(mapper.getTotalProt(), 0)));
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onResume() {
        // Runs on every resume: the DAOs are recreated, the range for selectedDate is derived and
        // the header updated, and the data load waits for the summary view's next layout pass.
        super.onResume();
        listener.onFragmentReady();
        mealDao = new MealModel();
        mealItemDao = new MealProductModel();
        glucoseDao = new GlucoseTestDao();
        loadDay(selectedDate);
        nutritionSummaryView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before reloading, so each resume starts exactly one
                // load from here.
                nutritionSummaryView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                reloadAsync();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected date is saved as its year, month and day parts, exactly as getDateParts
        // returns them; onActivityCreated rebuilds the date string from the same three values.
        Integer[] dateParts = getDateParts();
        outState.putSerializable("day", dateParts[2]);
        outState.putSerializable("month", dateParts[1]);
        outState.putSerializable("year", dateParts[0]);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved date is used only when the fragment already had a date from its arguments; with
        // none, today is taken and any saved state is ignored.
        if ((selectedDate == null) || (selectedDate.length() == 0)) {
            selectedDate = DateUtils.today();
        } else if (savedInstanceState != null) {
            Integer savedDay = savedInstanceState.getInt("day");
            Integer savedMonth = savedInstanceState.getInt("month");
            Integer savedYear = savedInstanceState.getInt("year");
            // formatDate receives the parts in the same year, month, day order in which
            // onSaveInstanceState stored them.
            selectedDate = DateUtils.formatDate(new Integer[]{savedYear, savedMonth, savedDay});
        }
        currentDateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment newFragment = new DatePickerFragment();
                // Targeting this fragment delivers the chosen date to onDateSet.
                newFragment.setTargetFragment(DietFragment.this, 0);
                newFragment.show(mainActivity.getSupportFragmentManager(), "datePicker");
            }
        };
        currentDate.setOnClickListener(currentDateClickListener);
        nextDayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DietFragment.this.showNextDay();
            }
        };
        nextDayView.setOnClickListener(nextDayClickListener);
        prevDayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DietFragment.this.showPreviousDay();
            }
        };
        prevDayView.setOnClickListener(prevDayClickListener);

        loadTip(tipText);
    }

    @Override
    public boolean isTopLevel() {
        return false;
    }

    /**
     * Load arguments to fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The date argument written by newInstance becomes the starting selectedDate; an empty
        // value is resolved to today in onActivityCreated.
        selectedDate = getArguments().getString("date", "");
        setHasOptionsMenu(true);
        // Asks the activity to rebuild its options menu so this fragment's menu is used.
        this.mainActivity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are cleared first so that only the diet menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_diet, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Create view UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views and listeners; no data loads here, because the DAOs are created and the
        // date settled later in the lifecycle.
        rootView = inflater.inflate(R.layout.fragment_diet, container, false);
        dragLayout = rootView.findViewById(R.id.dragLayout);
        mealsTableLayout = rootView.findViewById(R.id.tableLinearLayout);
        tableScrollView = rootView.findViewById(R.id.tableScrollView);
        tipLayout = rootView.findViewById(R.id.tipLayout);
        tipText = rootView.findViewById(R.id.tipText);
        tipText.setText(getString(R.string.meals_tip));

        prevDayView = rootView.findViewById(R.id.prevDay);
        nextDayView = rootView.findViewById(R.id.nextDay);
        currentDate = rootView.findViewById(R.id.currentDate);
        dayMonthText = rootView.findViewById(R.id.dayMonth);
        yearDayOfWeekText = rootView.findViewById(R.id.yearDayOfWeek);
        viewFlipper = rootView.findViewById(R.id.viewFlipper);
        progressBar = rootView.findViewById(R.id.progressBar);

        kcalTargetText = rootView.findViewById(R.id.kcalTargetValue);
        fatTargetText = rootView.findViewById(R.id.fatTargetValue);
        carbTargetText = rootView.findViewById(R.id.carbTargetValue);
        proteinTargetText = rootView.findViewById(R.id.protTargetValue);
        nutritionSummaryView = rootView.findViewById(R.id.nutritionSummary);
        // Stays invisible until updateNutritionSummary finds a profile to show targets for.
        nutritionSummaryView.setVisibility(View.INVISIBLE);

        kcalSumText = rootView.findViewById(R.id.kcalSumValue);
        fatSumText = rootView.findViewById(R.id.fatSumValue);
        carbSumText = rootView.findViewById(R.id.carbSumValue);
        proteinSumText = rootView.findViewById(R.id.protSumValue);
        // What is left of (or over) each target.
        kcalAverageText = rootView.findViewById(R.id.kcalLeft);
        fatAverageText = rootView.findViewById(R.id.fatLeft);
        carbAverageText = rootView.findViewById(R.id.carbLeft);
        proteinAverageText = rootView.findViewById(R.id.protLeft);

        kcalDonut = rootView.findViewById(R.id.kcalDonut);
        kcalLayout = rootView.findViewById(R.id.kcalLayout);
        fatDonut = rootView.findViewById(R.id.fatDonut);
        fatLayout = rootView.findViewById(R.id.fatLayout);
        carbDonut = rootView.findViewById(R.id.carbDonut);
        carbLayout = rootView.findViewById(R.id.carbLayout);
        proteinDonut = rootView.findViewById(R.id.protDonut);
        proteinLayout = rootView.findViewById(R.id.protLayout);

        View.OnClickListener kcalClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedDate is read when the click happens, so the detail follows the currently
                // shown day.
                new KcalDetailLauncher(mainActivity, selectedDate);
            }
        };
        kcalLayout.setOnClickListener(kcalClickListener);

        View.OnClickListener macroClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MacroDetailLauncher(mainActivity, selectedDate);
            }
        };
        fatLayout.setOnClickListener(macroClickListener);
        carbLayout.setOnClickListener(macroClickListener);
        proteinLayout.setOnClickListener(macroClickListener);
        // One listener instance serves the drag area, the table and every row, so all of them
        // share the single touchStartX field.
        touchListener = createSwipeListener();
        dragLayout.setOnTouchListener(touchListener);
        tableScrollView.setOnTouchListener(touchListener);
        goToSettingsView = rootView.findViewById(R.id.goToSettings);
        goToSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openSettings();
            }
        });
        return rootView;
    }

    /**
     * Runs mapper.calculate off the main thread with the progress bar shown and the table gone,
     * then rebuilds the screen and restores navigation on the main thread.
     */
    protected class LoadTask extends AsyncTask<String, Integer, Integer> {

        private Context context;

        LoadTask(Activity activity) {
            context = activity;
        }

        @Override
        protected Integer doInBackground(String... sUrl) {
            // Only the mapper's calculation runs in the background; cursors and views are touched
            // only in onPostExecute.
            mapper.calculate();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The fragment may have been detached while calculating; only an attached fragment
            // rebuilds its views and gets its navigation listeners back.
            if (isAdded()) {
                reload();
                progressBar.setVisibility(View.GONE);
                prevDayView.setOnClickListener(prevDayClickListener);
                nextDayView.setOnClickListener(nextDayClickListener);
                currentDate.setOnClickListener(currentDateClickListener);
                if (dragLayout != null) {
                    dragLayout.setOnTouchListener(touchListener);
                    tableScrollView.setOnTouchListener(touchListener);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work, so the spinner stays visible for
            // the whole calculation.
            progressBar.setVisibility(View.VISIBLE);
            tableScrollView.setVisibility(View.GONE);
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public Integer[] getDateParts() {
        // Splits selectedDate with DateUtils.toDateParts; callers read index 0 as year, 1 as month
        // and 2 as day.
        return DateUtils.toDateParts(selectedDate);
    }

    public String getSelectedDate() {
        return selectedDate;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Get touch listener.
     *
     * @return listener
     */
    @SuppressLint("ClickableViewAccessibility")
    protected View.OnTouchListener createSwipeListener() {
        // Only the horizontal distance between ACTION_DOWN and ACTION_UP decides the action. More
        // than 150 to the right shows the previous date, more than 150 to the left shows the next,
        // 10 or less counts as a tap, and anything in between does nothing. For example, moving
        // from x = 400 to x = 200 is 200 to the left, which steps forward.
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("TouchEvent", v.getClass().toString());
                Log.d("TouchEvent", String.valueOf(event.getAction()));
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchStartX = event.getX();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        float currentX = event.getX();
                        // right
                        if ((currentX - touchStartX) > 150) {
                            Log.d("TouchEvent", "RIGHT");

                            showPreviousDay();
                            // After a right swipe the listener returns early when the flipper
                            // shows child 0, and after a left swipe when it shows child 1;
                            // otherwise it falls through to the tap check, which a move over 150
                            // cannot pass.
                            if (viewFlipper.getDisplayedChild() == 0) {
                                return false;
                            }
                        }
                        // left
                        if ((touchStartX - currentX) > 150) {
                            Log.d("TouchEvent", "LEFT");

                            showNextDay();
                            if (viewFlipper.getDisplayedChild() == 1) {
                                return false;
                            }
                        }
                        // click
                        if (Math.abs(touchStartX - currentX) <= 10) {
                            Log.d("TouchEvent", "CLICK");
                            // Only the row views built in populateMeals are given meal or glucose
                            // tags here, and a tap is acted on only for a LinearLayout view.
                            if (v instanceof LinearLayout) {
                                Long mealId;
                                Long glucoseId;
                                mealId = (Long) v.getTag(R.string.meal);

                                if (mealId != null) {
                                    Cursor iCursor = mealDao.findById(mealId);

                                    // A closed meal opens for editing by its id; an open meal is
                                    // the current one and opens without an id in current-meal
                                    // mode.
                                    if (MealModel.isClosed(iCursor)) {
                                        iCursor.close();
                                        // edit closed meal
                                        listener.openMeal(mealId, getString(R.string.edit_meal), getString(R.string.meal_fragment_id), false);
                                    } else {
                                        iCursor.close();
                                        // open current meal
                                        listener.openMeal(null, getString(R.string.current_meal), getString(R.string.meal_fragment_id), true);
                                    }
                                    return false;
                                } else {
                                    glucoseId = (Long) v.getTag(R.string.glucose_test);
                                    if (glucoseId != null) {
                                        listener.openGlucoseTest(glucoseId, getString(R.string.edit_glucose_test), getString(R.string.edit_glucose_test_fragment_id));
                                    }
                                }
                            }
                        }

                        break;
                    }
                }
                // The event is never consumed here, so the touched view's own touch handling still
                // runs.
                return false;
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Steps to the next date the mapper derived in the last loadDay; showPreviousDay likewise uses
     * previousDate.
     */
    protected void showNextDay() {
        showDay(nextDate);
    }

    protected void showPreviousDay() {
        showDay(previousDate);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Log.d("DATESET", "OK");
        // The picker's month is 0-based.
        showDay(DateUtils.formatDate(year, monthOfYear + 1, dayOfMonth, "-"));
    }
}
