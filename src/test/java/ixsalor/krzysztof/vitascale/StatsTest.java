/*
 * Robolectric tests that seed records through DietTest's helpers, open the statistics screen from
 * the drawer, and check what it shows by reading values back from the charts' data objects. Most
 * tests call openDay, which enables glucose tracking before seeding so the glucose tab and layouts
 * appear. Menu clicks and screen lookups go through DietTest.activity, the activity those helpers
 * drive. The view taken from the current fragment stays in use after tab and menu changes, so
 * those changes must refresh the same views.
 */
package ixsalor.krzysztof.vitascale;

import static ixsalor.krzysztof.vitascale.DietTest.clickMenu;
import static ixsalor.krzysztof.vitascale.DietTest.enableGlucose;
import static ixsalor.krzysztof.vitascale.DietTest.meal;
import static ixsalor.krzysztof.vitascale.DietTest.openFromDrawer;
import static ixsalor.krzysztof.vitascale.DietTest.screen;
import static ixsalor.krzysztof.vitascale.DietTest.settle;
import static ixsalor.krzysztof.vitascale.DietTest.test;
import static ixsalor.krzysztof.vitascale.DietTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import app.diary.MealFragment;
import util.DateUtils;

/** Issue 10: statistics, from the app's start; chart values are read back from the charts' data. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    /**
     * Computed once, when the class loads. Every seeded timestamp is DAY plus a time, so each
     * record falls on the day the statistics screen opens on.
     */
    private static final String DAY = DateUtils.today();

    /** Three tests (normal 100, high 180, low 60 mg/dL) and two meals today, then statistics. */
    private static View openDay() {
        enableGlucose();
        // Seeding is interleaved by clock time, and the chart is expected to list the tests in
        // time order: 100, 180, then 60.
        test(null, 100, 1, DAY + " 07:00:00");
        meal(DAY + " 08:00:00", 200, 10, 20, 5);
        test(null, 180, 1, DAY + " 10:00:00");
        meal(DAY + " 13:00:00", 400, 12, 30, 15);
        test(null, 60, 1, DAY + " 15:00:00");
        return openFromDrawer(R.id.nav_stats).getCurrentFragment().getView();
    }

    private static float[] pie(View view, int id) {
        // Returns each slice's value in data set order, so callers compare against the order the
        // screen adds slices.
        List<com.github.mikephil.charting.data.PieEntry> entries = ((PieChart) view.findViewById(id)).getData().getDataSet().getEntries();
        float[] values = new float[entries.size()];
        for (int i = 0; i < values.length; i++) values[i] = entries.get(i).getValue();
        return values;
    }

    @Test
    public void dailyGlucoseChartsHoldTheDaysTests() {
        View view = openDay();
        assertTrue(text(view, R.id.yearDayOfWeek).startsWith("Today, "));
        assertEquals(View.VISIBLE, view.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.glucoseTestLinearLayout).getVisibility());

        LineChart line = view.findViewById(R.id.glucoseChart);
        List<Entry> tests = ((com.github.mikephil.charting.data.LineDataSet) line.getData().getDataSetByIndex(0)).getEntries();
        assertEquals(3, tests.size());
        assertEquals(100f, tests.get(0).getY(), 0.01);
        assertEquals(180f, tests.get(1).getY(), 0.01);
        assertEquals(60f, tests.get(2).getY(), 0.01);
        // The 200,000 ms tolerance (about 3.3 minutes) only requires the x value to sit near
        // 10:00, not to match it exactly.
        assertEquals(DateUtils.toMillis(DAY + " 10:00:00"), tests.get(1).getX(), 200000);
        // The meals marker set.
        assertEquals(2, line.getData().getDataSetByIndex(1).getEntryCount());
        List<LimitLine> limits = line.getAxisLeft().getLimitLines();
        // With bounds of 70 and 139, the 60 test is low, 180 is high and 100 is normal, which
        // gives the one-third shares checked below.
        assertEquals(70f, limits.get(0).getLimit(), 0.01);
        assertEquals(139f, limits.get(1).getLimit(), 0.01);

        // Normal, high, low: a third each.
        assertArrayEquals(new float[]{33.33f, 33.33f, 33.33f}, pie(view, R.id.glucosePieChart), 0.01f);
        assertEquals("Normal", ((PieChart) view.findViewById(R.id.glucosePieChart)).getData().getDataSet().getEntryForIndex(0).getLabel());
    }

    @Test
    public void tappingAMealPointOpensTheMeal() {
        View view = openDay();
        LineChart line = view.findViewById(R.id.glucoseChart);
        Entry second = line.getData().getDataSetByIndex(1).getEntryForIndex(1);
        // Data set index 1 is the meal markers, so the highlight resolves the 13:00 meal. Passing
        // true makes highlightValue call the selection listener, which acts as the tap.
        line.highlightValue(new Highlight(second.getX(), 0f, 1), true);
        // Lets the fragment change land before the screen on layer2 is read.
        settle();
        MealFragment meal = (MealFragment) screen(DietTest.activity, R.id.layer2);
        // Reloads the opened meal by the id in its arguments and checks that it is the 13:00 one.
        assertEquals(DAY + " 13:00:00", app.data.MealModel.readStartTime(new app.data.MealModel().findById(meal.getArguments().getLong("id"))));
    }

    @Test
    public void dailyDietChartsHoldTheMealsMacros() {
        View view = openDay();
        ((TabLayout) view.findViewById(R.id.tabs)).getTabAt(1).select();
        // Lets the tab switch take effect before visibilities are checked.
        settle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.dietLinearLayout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.glucoseTestLinearLayout).getVisibility());

        // Fat 22 g = 198 kcal, carbohydrates 50 g = 200 kcal, protein 20 g = 80 kcal, of 478 kcal.
        assertArrayEquals(new float[]{41.42f, 41.84f, 16.74f}, pie(view, R.id.pieChart), 0.01f);
        // The bar chart holds one stacked entry per meal.
        BarDataSet bars = (BarDataSet) ((BarChart) view.findViewById(R.id.chart1)).getData().getDataSetByIndex(0);
        assertEquals(2, bars.getEntryCount());
        // Stack values are kcal: the first meal's 10 g fat × 9 = 90, 20 g carbohydrates × 4 = 80
        // and 5 g protein × 4 = 20.
        assertArrayEquals(new float[]{90f, 80f, 20f}, bars.getEntryForIndex(0).getYVals(), 0.01f);
        assertArrayEquals(new float[]{108f, 120f, 60f}, bars.getEntryForIndex(1).getYVals(), 0.01f);
        // Bar index 0 is formatted as the first meal's time.
        assertEquals("08:00", ((BarChart) view.findViewById(R.id.chart1)).getXAxis().getValueFormatter().getFormattedValue(0f));
    }

    @Test
    public void weeklyAndMonthlyGroupPerDay() {
        View view = openDay();
        Calendar today = Calendar.getInstance();
        clickMenu(DietTest.activity, R.id.stats_weekly);
        assertTrue(text(view, R.id.dayMonth).contains(" - "));
        BarChart chart = view.findViewById(R.id.chart1);
        List<BarEntry> week = ((BarDataSet) chart.getData().getDataSetByIndex(0)).getEntries();
        assertEquals(7, week.size());
        // Monday is the first bar; today holds both meals.
        int index = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Calendar numbers Sunday 1 through Saturday 7, and (day + 5) % 7 shifts that to Monday
        // first: Monday 2 gives 0, Sunday 1 gives 6. Today's bar sums both meals, for example 90 +
        // 108 = 198 kcal of fat.
        assertArrayEquals(new float[]{198f, 200f, 80f}, week.get(index).getYVals(), 0.01f);
        // The wrap makes the day after Sunday Monday's bar. It has no meals, so its total is 0.
        assertEquals(0f, week.get((index + 1) % 7).getY(), 0.01f);
        // The weekly period still plots all three of today's tests.
        assertEquals(3, ((LineChart) view.findViewById(R.id.glucoseChart)).getData().getDataSetByIndex(0).getEntryCount());

        clickMenu(DietTest.activity, R.id.stats_monthly);
        assertEquals(DateUtils.getMonthName(DAY) + " " + DateUtils.getYear(DAY), text(view, R.id.dayMonth));
        List<BarEntry> month = ((BarDataSet) chart.getData().getDataSetByIndex(0)).getEntries();
        // One bar per day of the current month, indexed from 0, so today sits at day of month − 1.
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), month.size());
        assertArrayEquals(new float[]{198f, 200f, 80f}, month.get(today.get(Calendar.DAY_OF_MONTH) - 1).getYVals(), 0.01f);
    }

    @Test
    public void emptyPeriodShowsTipsAndTheWayToSettings() {
        enableGlucose();
        MainActivity activity = openFromDrawer(R.id.nav_stats);
        View view = activity.getCurrentFragment().getView();
        // Nothing is seeded here, so each section shows its tip instead of a chart.
        assertEquals(View.VISIBLE, view.findViewById(R.id.glucoseTestsTipLayout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.glucoseChart).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.dietTipLayout).getVisibility());
        // The settings link replaces the current fragment, and settle runs that change before the
        // check.
        view.findViewById(R.id.goToSettings).performClick();
        settle();
        assertTrue(activity.getCurrentFragment() instanceof app.diary.PreferencesFragment);
    }

    @Test
    public void withoutGlucoseTrackingOnlyTheDietShows() {
        // Glucose tracking is never enabled, so the glucose test seeded below must not show. Only
        // the meal reaches the charts.
        meal(DAY + " 08:00:00", 200, 10, 20, 5);
        test(null, 100, 1, DAY + " 07:00:00");
        View view = openFromDrawer(R.id.nav_stats).getCurrentFragment().getView();
        assertEquals(View.GONE, view.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.glucoseTestLinearLayout).getVisibility());
        // A meal exists, so the diet tip stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.dietTipLayout).getVisibility());
        // The count spans every data set, and the single seeded meal gives 1.
        assertEquals(1, ((BarChart) view.findViewById(R.id.chart1)).getData().getEntryCount());
    }
}
