/*
 * Drives the day diary through MainActivity as a user would, after seeding meals, glucose tests
 * and profile values straight into the database and shared preferences. Each test opens the diary,
 * or a screen it links to, from the drawer. It then taps, swipes and uses menus and pickers, and
 * reads the texts, colours, donut progress and dialogs that result. The helpers share the static
 * activity field: openFromDrawer sets it and settle polls its fragments' progress bars, so a test
 * that builds its activity another way must set the field before settling. Screens opened over the
 * diary are looked up in the layer2 container.
 */
package ixsalor.krzysztof.vitascale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.lzyzsd.circleprogress.DonutProgress;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.data.GlucoseTestDao;
import app.data.MealModel;
import app.data.MealProductModel;
import app.data.ProductTable;
import app.diary.DietFragment;
import app.diary.ExportMealsFragment;
import app.diary.GlucoseTestFragment;
import app.diary.MealFragment;
import app.diary.PreferencesFragment;
import app.diary.ProductSearchFragment;
import app.diary.StatsFragment;
import util.DateUtils;

/** Issue 9: the day diary, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DietTest {

    /**
     * Read by loading() while settle() runs; it holds the activity last opened by openFromDrawer
     * or set by a test.
     */
    static MainActivity activity;

    /**
     * Lets the fade delays, the layout pass and the background load finish: the load runs on a
     * real thread, and the shown screen's progress bar hides when it is done.
     */
    static void settle() {
        // Wall-clock limit for the background load: after 10 s the loop stops even if a progress
        // bar is still shown.
        long end = System.currentTimeMillis() + 10000;
        // At least 15 rounds run, moving the main looper 15 × 200 ms = 3 s of simulated time for
        // the delays; more rounds follow while loading() still sees a visible bar and the limit is
        // not reached.
        for (int i = 0; i < 15 || (loading() && System.currentTimeMillis() < end); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                // The short real sleep gives the background thread time to finish, which idling
                // the looper alone does not.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static boolean loading() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A fragment without a view has no bar to check; a visible progressBar in any fragment
            // counts as loading.
            View bar = f.getView() == null ? null : f.getView().findViewById(R.id.progressBar);
            if (bar != null && bar.getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    static MainActivity openFromDrawer(int navId) {
        // Each call starts a fresh app and stores it in the static field that settle() polls.
        activity = AppTestSupport.startAndAccept();
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(navId, 0);
        settle();
        return activity;
    }

    /** A closed meal with one 100 g product of the given nutrition per 100 g. */
    static long meal(String start, double kcal, double fat, double carb, double prot) {
        // With 100 g of the product, the meal's totals equal the figures passed in. The product is
        // named "Food HH:mm" after the start's time, which is what the diary rows are checked for.
        long id = new MealModel().insert(start, true, false);
        new MealProductModel().insert(id, 100.0, 0, "h" + start.hashCode(), "Food " + start.substring(11, 16), "", String.valueOf(kcal),
                String.valueOf(fat), String.valueOf(carb), String.valueOf(prot), "", null, null, null, "g");
        return id;
    }

    static long test(Long mealId, double mgDl, int category, String created) {
        // mealId may be null for a test that belongs to no meal; a linked test shares its meal's
        // row rather than getting a row of its own.
        return new GlucoseTestDao().insert(mealId, mgDl, "1", category, 0.0, "", created);
    }

    static void enableGlucose() {
        VitaScale.getInstance().getSharedPrefs().edit().putBoolean("pref_enable_diabetics_functions", true).commit();
    }

    /** A profile whose daily targets are 2000 kcal, 67 g fat, 285 g carbohydrates, 65 g protein. */
    static void setTargets() {
        VitaScale.getInstance().getSharedPrefs().edit().putString("pref_sex", "1").putString("pref_date_of_birth", "1980-1-1")
                .putString("pref_height", "180").putString("pref_weight", "80").putString("pref_physical_activity", "1.2")
                .putString("pref_my_goal", "0").putString("pref_custom_daily_kcal_intake", "2000").commit();
    }

    /**
     * The fragment now in the given container; layer2 holds screens opened over the diary and is
     * null when none is open.
     */
    static Fragment screen(MainActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** A finger down and up at x0 and x1 on the view: a tap when they are close, else a swipe. */
    static void touch(View view, float x0, float x1) {
        // Both events are at y = 10, with the up event 50 ms after the down. The tests use moves
        // of 0 to 2 px as taps, and a 290 px move to the right as a swipe back one day.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x1, 10, 0));
        settle();
    }

    static void clickMenu(MainActivity activity, int id) {
        // The Robolectric shadow hands the item to the activity directly, whether or not the bar
        // shows it, unlike AppTestSupport.pressShown.
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void dayShowsMealsAndTestsInTimeOrder() {
        String day = DateUtils.today();
        enableGlucose();
        // The 08:05 test is linked to the 08:00 breakfast and shows in that meal's row, in its
        // second header, so the day has three rows, not four.
        long breakfast = meal(day + " 08:00:00", 200, 10, 20, 5);
        test(breakfast, 110, 1, day + " 08:05:00");
        meal(day + " 13:00:00", 300, 12, 30, 15);
        // The unlinked 10:30 test is inserted after the 13:00 meal but still sorts between the two
        // meals by time.
        test(null, 180, 4, day + " 10:30:00");
        MainActivity activity = openFromDrawer(R.id.nav_diet);

        DietFragment diet = (DietFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        LinearLayout table = diet.getView().findViewById(R.id.tableLinearLayout);
        assertEquals(3, table.getChildCount());
        assertEquals("08:00", text(table.getChildAt(0), R.id.time));
        assertEquals("200 kcal", text(table.getChildAt(0), R.id.headerTitle1_2));
        assertEquals("110 mg/dL", text(table.getChildAt(0), R.id.headerTitle2_2));
        assertEquals("10:30", text(table.getChildAt(1), R.id.time));
        assertEquals("180 mg/dL", text(table.getChildAt(1), R.id.headerTitle1_2));
        assertEquals("13:00", text(table.getChildAt(2), R.id.time));
        assertEquals("300 kcal", text(table.getChildAt(2), R.id.headerTitle1_2));
        assertTrue(text(table.getChildAt(2), R.id.textLeft).contains("Food 13:00"));
    }

    @Test
    public void testsBetweenTheLevelBoundsShowInTheDiaryAndStatistics() {
        enableGlucose();
        // Unit "2" is the one shown as mmol/L; both tests are stored in it and both with category
        // 1.
        VitaScale.getInstance().getSharedPrefs().edit().putString("pref_glucose_unit", "2").commit();
        // 69.3 and 139.5 mg/dL
        new GlucoseTestDao().insert(null, 3.85, "2", 1, 0.0, "", DateUtils.today() + " 07:00:00");
        new GlucoseTestDao().insert(null, 7.75, "2", 1, 0.0, "", DateUtils.today() + " 09:00:00");
        MainActivity activity = openFromDrawer(R.id.nav_diet);
        LinearLayout table = activity.getCurrentFragment().getView().findViewById(R.id.tableLinearLayout);
        assertEquals(2, table.getChildCount());
        assertEquals("3.85 mmol/L", text(table.getChildAt(0), R.id.headerTitle1_2));
        // Only the colour tells the two apart: 3.85 is red and 7.75 green, and the pie below
        // counts them as one low and one normal.
        assertEquals(activity.getColor(R.color.red), background(table.getChildAt(0), R.id.headerTitle1_2));
        assertEquals(activity.getColor(R.color.green), background(table.getChildAt(1), R.id.headerTitle1_2));

        clickMenu(activity, R.id.stats);
        // With no high test the pie has just two slices, 50% each, one for each test.
        com.github.mikephil.charting.charts.PieChart pie = activity.getCurrentFragment().getView().findViewById(R.id.glucosePieChart);
        // normal and low, half each
        assertEquals(2, pie.getData().getDataSet().getEntryCount());
        assertEquals(50f, pie.getData().getDataSet().getEntryForIndex(0).getValue(), 0.01f);
        assertEquals(50f, pie.getData().getDataSet().getEntryForIndex(1).getValue(), 0.01f);
    }

    static int background(View parent, int id) {
        // The cast needs the cell's background to be a plain ColorDrawable.
        return ((android.graphics.drawable.ColorDrawable) parent.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void donutsShowTotalsAgainstTargets() {
        setTargets();
        meal(DateUtils.today() + " 08:00:00", 500, 20, 60, 25);
        View view = openFromDrawer(R.id.nav_diet).getCurrentFragment().getView();

        // Progress is each total as a share of its target, rounded: 500/2000 = 25%, 20/67 ≈ 29.9 →
        // 30, 60/285 ≈ 21.1 → 21, 25/65 ≈ 38.46 → 38. What is left is the target minus the total:
        // 1500 kcal, 47 g fat, 225 g carb.
        assertEquals("500", text(view, R.id.kcalSumValue));
        assertEquals("2000", text(view, R.id.kcalTargetValue));
        assertEquals("67g", text(view, R.id.fatTargetValue));
        assertEquals("1500 left", text(view, R.id.kcalLeft));
        assertEquals("47g left", text(view, R.id.fatLeft));
        assertEquals("225g left", text(view, R.id.carbLeft));
        assertEquals(25, ((DonutProgress) view.findViewById(R.id.kcalDonut)).getProgress());
        assertEquals(30, ((DonutProgress) view.findViewById(R.id.fatDonut)).getProgress());
        assertEquals(21, ((DonutProgress) view.findViewById(R.id.carbDonut)).getProgress());
        assertEquals(38, ((DonutProgress) view.findViewById(R.id.protDonut)).getProgress());
        // With the targets set, the link to the settings stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.goToSettings).getVisibility());
    }

    @Test
    public void overTargetShowsOverAndFullDonut() {
        setTargets();
        // 2500 kcal against 2000 is 125%: the text turns to "500 over" and the donut stops at 100.
        meal(DateUtils.today() + " 08:00:00", 2500, 10, 10, 10);
        View view = openFromDrawer(R.id.nav_diet).getCurrentFragment().getView();
        assertEquals("500 over", text(view, R.id.kcalLeft));
        assertEquals(100, ((DonutProgress) view.findViewById(R.id.kcalDonut)).getProgress());
    }

    @Test
    public void withoutTargetsTheSummaryLeadsToSettings() {
        // No profile is written, so there are no targets; the summary shows n/a, the tip and a
        // link that leads to the preferences screen.
        MainActivity activity = openFromDrawer(R.id.nav_diet);
        View view = activity.getCurrentFragment().getView();
        assertEquals("n/a", text(view, R.id.kcalTargetValue));
        assertEquals(View.VISIBLE, view.findViewById(R.id.goToSettings).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.tipLayout).getVisibility());
        view.findViewById(R.id.goToSettings).performClick();
        settle();
        assertTrue(activity.getCurrentFragment() instanceof PreferencesFragment);
    }

    @Test
    public void buttonsSwipesAndDatePickerChangeTheDay() {
        // The meal sits on 2024-03-05, so the picked day below has a row to show.
        meal("2024-03-05 09:15:00", 100, 1, 1, 1);
        MainActivity activity = openFromDrawer(R.id.nav_diet);
        View view = activity.getCurrentFragment().getView();
        assertTrue(text(view, R.id.yearDayOfWeek).startsWith("Today, "));
        // Next moves from today to tomorrow; each swipe from x = 10 to 300 goes back one day,
        // tomorrow → today → yesterday.
        view.findViewById(R.id.nextDay).performClick();
        settle();
        assertTrue(text(view, R.id.yearDayOfWeek).startsWith("Tomorrow, "));
        // A swipe to the right goes back a day, twice.
        touch(view.findViewById(R.id.dragLayout), 10, 300);
        touch(view.findViewById(R.id.dragLayout), 10, 300);
        assertTrue(text(view, R.id.yearDayOfWeek).startsWith("Yesterday, "));

        // The date field opens a DatePickerDialog. Its month 2 is March because Calendar counts
        // months from 0, and 2024-03-05 is a Tuesday.
        view.findViewById(R.id.currentDate).performClick();
        settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("5 March", text(view, R.id.dayMonth));
        assertEquals("2024, Tuesday", text(view, R.id.yearDayOfWeek));
        LinearLayout table = view.findViewById(R.id.tableLinearLayout);
        assertEquals("09:15", text(table.getChildAt(0), R.id.time));
    }

    @Test
    public void addMealAtATimeCreatesOrOpensIt() {
        String start = DateUtils.today() + " 12:30:00";
        MainActivity activity = openFromDrawer(R.id.nav_diet);
        // No meal exists at 12:30, so picking that time creates a draft meal starting at today
        // 12:30:00 and opens it in layer2 with its id.
        pickTime(activity, 12, 30);
        long created = screen(activity, R.id.layer2).getArguments().getLong("id");
        android.database.Cursor meal = new MealModel().findById(created);
        assertEquals(start, MealModel.readStartTime(meal));
        assertTrue(MealModel.isDraft(meal));

        // A saved meal at that time is opened, not created again.
        activity.goBack();
        // After going back, a closed meal is saved at 07:45; picking that time finds it, and the
        // opened screen gets its id rather than a new one.
        long saved = meal(DateUtils.today() + " 07:45:00", 100, 1, 1, 1);
        pickTime(activity, 7, 45);
        assertEquals(saved, screen(activity, R.id.layer2).getArguments().getLong("id"));
    }

    static void pickTime(MainActivity activity, int hour, int minute) {
        // add_meal opens a TimePickerDialog; the positive button confirms the picked time.
        clickMenu(activity, R.id.add_meal);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void tapOpensTheMealOrTheTest() {
        enableGlucose();
        long mealId = meal(DateUtils.today() + " 08:00:00", 200, 10, 20, 5);
        long testId = test(null, 90, 1, DateUtils.today() + " 09:00:00");
        MainActivity activity = openFromDrawer(R.id.nav_diet);
        LinearLayout table = activity.getCurrentFragment().getView().findViewById(R.id.tableLinearLayout);
        // The test row is taken from the table before the meal opens and is touched again after
        // going back.
        View testRow = table.getChildAt(1);
        // A 2 px move counts as a tap and opens the meal's editor over the diary, carrying the
        // meal's id.
        touch(table.getChildAt(0), 20, 22);
        assertTrue(screen(activity, R.id.layer2) instanceof MealFragment);
        assertEquals(mealId, screen(activity, R.id.layer2).getArguments().getLong("id"));
        activity.goBack();
        settle();
        touch(testRow, 20, 20);
        assertTrue(screen(activity, R.id.layer2) instanceof GlucoseTestFragment);
        assertEquals(testId, screen(activity, R.id.layer2).getArguments().getLong("id"));
    }

    @Test
    public void mealEditedOverTheDiaryIsSavedFromTheAppBar() {
        // One own product, Rice at 130 kcal per 100 g, for the search to find.
        new ProductTable().insertProduct(1, false, null, "Rice", "", "130", "0.3", "28", "2.7", "", "", "", "", "g");
        MainActivity activity = openFromDrawer(R.id.nav_diet);
        // A new draft meal at 08:00 opens in layer2; its id is kept to check that saving closes
        // it.
        pickTime(activity, 8, 0);
        long id = screen(activity, R.id.layer2).getArguments().getLong("id");
        View editor = screen(activity, R.id.layer2).getView();
        // Adding a product swaps layer2 to the product search; picking Rice there asks for its
        // amount, here 200 g.
        editor.findViewById(R.id.addProductButton).performClick();
        settle();
        ProductSearchFragment search = (ProductSearchFragment) screen(activity, R.id.layer2);
        search.search("Rice");
        settle();
        ((View) ProductsTest.findText(search.getView().findViewById(R.id.myProductsTable), "Rice").getParent()).performClick();
        amount("200");

        // The amount changed in the editor's list; the editor keeps its own items over the diary.
        android.widget.TableLayout products = screen(activity, R.id.layer2).getView().findViewById(R.id.productsTable);
        // The second row of the editor's table is opened again and set to 50 g, replacing the 200
        // g.
        products.getChildAt(1).performClick();
        amount("50");
        // save_meal has to be a shown bar item; saving closes layer2 and marks the meal closed.
        AppTestSupport.pressShown(activity, R.id.save_meal);
        settle();
        assertEquals(null, screen(activity, R.id.layer2));
        assertTrue(MealModel.isClosed(new MealModel().findById(id)));
        // the diary under it shows the new figures
        LinearLayout table = activity.getCurrentFragment().getView().findViewById(R.id.tableLinearLayout);
        // 50 g at 130 kcal per 100 g is 65 kcal, where the first 200 g would have shown 260.
        assertEquals("65 kcal", text(table.getChildAt(0), R.id.headerTitle1_2));
    }

    /** Types an amount into the open product dialog and presses OK. */
    static void amount(String grams) {
        // The grams go into the latest AlertDialog, and its positive button confirms them.
        DishesTest.type((android.app.AlertDialog) ShadowDialog.getLatestDialog(), grams);
        ProductsTest.answer(DialogInterface.BUTTON_POSITIVE);
        settle();
    }

    @Test
    public void openMealIsTheHighlightedCurrentMeal() {
        // Inserted at the current time with the flag that meal() sets to true left false, this
        // meal is the one the diary marks as current.
        long open = new MealModel().insert(DateUtils.now(), false, false);
        MainActivity activity = openFromDrawer(R.id.nav_diet);
        LinearLayout table = activity.getCurrentFragment().getView().findViewById(R.id.tableLinearLayout);
        assertEquals("Current meal", text(table.getChildAt(0), R.id.headerTitle1_1));
        touch(table.getChildAt(0), 20, 20);
        // The current meal opens without an id, as a top-level screen: Close leads to the search.
        assertEquals(0L, activity.getCurrentFragment().getArguments().getLong("id"));
        assertEquals(0, activity.getCount());
        AppTestSupport.pressShown(activity, R.id.cancel_meal);
        settle();
        assertTrue(activity.getCurrentFragment() instanceof ProductSearchFragment);
        // The insert returned a row id, so the highlighted meal was a stored one.
        assertTrue(open > 0);
    }

    @Test
    public void kcalAndMacroBoxesOpenTheirDetails() {
        setTargets();
        meal(DateUtils.today() + " 08:00:00", 500, 20, 60, 25);
        View view = openFromDrawer(R.id.nav_diet).getCurrentFragment().getView();
        // The kcal box opens an AlertDialog giving the total, the target and the difference: 2000
        // − 500 = 1500 kcal left.
        view.findViewById(R.id.kcalLayout).performClick();
        String kcal = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("Total: 500 kcal\nTarget: 2000 kcal\n1500 kcal left", kcal);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The carb box opens one dialog for all three macros, each with its grams and a bracketed
        // share; fat's target line shows 67 − 20 = 47 g left.
        view.findViewById(R.id.carbLayout).performClick();
        String macros = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(macros, macros.contains("Fat: 20g (") && macros.contains("Target: 67g, 47g left"));
        assertTrue(macros, macros.contains("Carbohydrates: 60g (") && macros.contains("Protein: 25g ("));
    }

    @Test
    public void menuOpensStatsExportAndGoesBack() {
        MainActivity activity = openFromDrawer(R.id.nav_diet);
        // stats and diet switch the main screen; export_diet opens over it in layer2 until goBack;
        // cancel_meals returns to the product search.
        clickMenu(activity, R.id.stats);
        assertTrue(activity.getCurrentFragment() instanceof StatsFragment);
        clickMenu(activity, R.id.diet);
        assertTrue(activity.getCurrentFragment() instanceof DietFragment);
        clickMenu(activity, R.id.export_diet);
        assertTrue(screen(activity, R.id.layer2) instanceof ExportMealsFragment);
        activity.goBack();
        settle();
        clickMenu(activity, R.id.cancel_meals);
        assertTrue(activity.getCurrentFragment() instanceof ProductSearchFragment);
    }

    @Test
    public void diaryOpenedOnADayKeepsItWhenRecreated() {
        // The controller is kept so the activity can be recreated; the static field is set by hand
        // because settle() polls it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.acceptButton).performClick();
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_stats, 0);
        settle();
        // The day is moved back a day in the statistics screen before the diary is opened from the
        // menu.
        activity.getCurrentFragment().getView().findViewById(R.id.prevDay).performClick();
        settle();
        clickMenu(activity, R.id.diet);
        controller.recreate();
        // Recreation builds a new activity, so the field is set again before settling; the diary
        // must still show yesterday.
        activity = controller.get();
        settle();
        assertTrue(text(activity.getCurrentFragment().getView(), R.id.yearDayOfWeek).startsWith("Yesterday, "));
    }
}
