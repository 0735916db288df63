/*
 * Drives the meal editor end to end under Robolectric. Each test starts the app through
 * AppTestSupport.startAndAccept and writes meals and their products straight into the database
 * with meal. It opens them through MainActivity.openMeal, acts on the views, dialogs, menu items
 * and alarms, and reads results back from views, toasts and database rows. idle, settle and
 * Thread.sleep pace the main looper so delayed saves, background loads and dialog clicks have
 * finished before each assertion. Preferences written with pref are read when a meal opens, so
 * tests set them first and reopen the meal after changing them.
 */
package ixsalor.krzysztof.vitascale;

import static ixsalor.krzysztof.vitascale.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.data.GlucoseTestDao;
import app.data.MealModel;
import app.data.MealProductModel;
import app.diary.CopyMealFragment;
import app.diary.MealFragment;
import util.DateUtils;

/** The meal editor, its glucose test, copy meal and reminders, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MealTest {

    /**
     * Set fresh by start before every test; open and the menu clicks act on it.
     */
    MainActivity activity;

    @Before
    public void start() {
        activity = AppTestSupport.startAndAccept();
    }

    /** Products {hash, amount, kcal, fat, carb, prot}; fat = carb keeps sums independent of their order. */
    static final Object[] A = {"a", 100.0, "50", "1", "1", "5"};
    /**
     * With A the totals are 350 kcal, 21 g fat, 21 g carbohydrate and 13 g protein; kcal and
     * nutrients are passed as strings, the amount as a double.
     */
    static final Object[] B = {"b", 100.0, "300", "20", "20", "8"};

    /**
     * Inserts one meal row, then one product row per entry in the given order, and returns the
     * meal's id. Each product gets the display name "Product " plus its hash and the unit g, with
     * the other arguments empty or null. With no entries the meal stays empty, which the save
     * error test relies on.
     */
    static long meal(String start, boolean closed, boolean draft, Object[]... products) {
        long id = new MealModel().insert(start, closed, draft);
        for (Object[] p : products) {
            // The casts follow the layout of A and B: index 0 hash, 1 amount as Double, 2 to 5
            // kcal, fat, carb and prot as strings; any other layout throws ClassCastException.
            new MealProductModel().insert(id, (Double) p[1], 0, (String) p[0], "Product " + p[0], "", (String) p[2],
                    (String) p[3], (String) p[4], (String) p[5], "", null, null, null, "g");
        }
        return id;
    }

    /**
     * A null id asks for the current meal instead of a given one; idle runs the fragment
     * transaction so the lookup in layer2 sees the new editor.
     */
    MealFragment open(Long id) {
        activity.openMeal(id, "meal", activity.getString(R.string.meal_fragment_id), false);
        idle();
        return (MealFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layer2);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Booleans are stored as booleans and every other value is cast to String, so a value of
     * another type throws ClassCastException. commit writes synchronously, so the value is in
     * place before the next open.
     */
    static void pref(int key, Object value) {
        Context c = VitaScale.getInstance();
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
        if (value instanceof Boolean) e.putBoolean(c.getString(key), (Boolean) value);
        else e.putString(c.getString(key), (String) value);
        e.commit();
    }

    /**
     * Its count drops to 0 once the meal is deleted, which the delete and discard tests check.
     */
    static Cursor row(long id) {
        return new MealModel().findById(id);
    }

    /**
     * Clicks the positive button of the latest dialog, then idles so the work posted by the click
     * has run before the caller asserts.
     */
    static AlertDialog yes() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void mealShowsTotalsAndSavesAmountAndTime() {
        long id = meal("2024-03-05 08:00:00", true, false, A, B);
        View v = open(id).getView();
        // A 50 + B 300 = 350 kcal; fat 1 + 20 = 21, carb 1 + 20 = 21 and prot 5 + 8 = 13, each
        // product at 100 g.
        assertEquals("350", text(v, R.id.kcal));
        assertEquals("21.0g", text(v, R.id.fat));
        assertEquals("21.0g", text(v, R.id.carb));
        assertEquals("13.0g", text(v, R.id.prot));
        TableLayout table = v.findViewById(R.id.productsTable);
        // Row 0 is not a product, so two products give three children and B sits at index 2.
        assertEquals(3, table.getChildCount());
        assertEquals("100.0g", text(table.getChildAt(2), R.id.textRight));

        // Tap the second product, halve it; 0 would remove it.
        table.getChildAt(2).performClick();
        idle();
        EditText amount = ShadowDialog.getLatestDialog().findViewById(R.id.amount);
        amount.requestFocus();
        amount.setText("50");
        yes();
        // B at 50 g gives 150 kcal, so the total becomes 50 + 150 = 200.
        assertEquals("200", text(v, R.id.kcal));

        // Move the meal to 09:45 with the time picker.
        v.findViewById(R.id.timeValue).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 45);
        yes();
        // Only the time changes; the date part of the start is kept.
        assertEquals("2024-03-05 09:45:00", MealModel.readStartTime(row(id)));

        // Add product searches for this (closed) meal.
        v.findViewById(R.id.addProductButton).performClick();
        idle();
        // The tag shows which fragment took the editor's place in layer2.
        assertEquals(activity.getString(R.string.add_to_meal_fragment_id),
                activity.getSupportFragmentManager().findFragmentById(R.id.layer2).getTag());
    }

    /** A lone decimal point in the product dialog's kcal or a nutrient field is an empty field. */
    @Test
    public void aLonePointInTheProductDialogClearsTheAmount() {
        View v = open(meal("2024-03-05 08:00:00", true, false, B)).getView();
        ((TableLayout) v.findViewById(R.id.productsTable)).getChildAt(1).performClick();
        idle();
        // Each round first puts 50 in the amount, so an empty amount after typing "." into the
        // field shows that this field cleared it.
        for (int id : new int[]{R.id.weight, R.id.fatEditText, R.id.carbEditText, R.id.protEditText}) {
            EditText amount = ShadowDialog.getLatestDialog().findViewById(R.id.amount);
            amount.requestFocus();
            amount.setText("50");
            EditText field = ShadowDialog.getLatestDialog().findViewById(id);
            field.requestFocus();
            field.setText(".");
            assertEquals("", amount.getText().toString());
        }
    }

    @Test
    public void insulinBlockShowsDosesOfBothMethods() {
        pref(R.string.pref_enable_diabetics_functions, true);
        pref(R.string.pref_insulin_pump, true);
        // A factor of 2 under a key ending in 8, matching the meal's 08:00 start, gives the BE
        // dose 1.0 × 2 = 2.0.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putFloat("insulin_be_units_8", 2f).commit();
        long id = meal("2024-03-05 08:00:00", true, false, new Object[]{"c", 100.0, "200", "10", "10", "5"});
        // BE 1.0 (48 %) and JBT 1.1 (52 %); the pump doses use the 08:00 factors 2 and 1.
        View v = open(id).getView();
        // From 10 g carbohydrate comes BE 1.0; protein 5 × 4 + fat 10 × 9 = 110 kcal gives JBT
        // 1.1; 1.0 / 2.1 rounds to 48 % and 1.1 / 2.1 to 52 %.
        assertEquals("48%", text(v, R.id.bePercent));
        assertEquals("52%", text(v, R.id.jbtPercent));
        assertEquals("2.0", text(v, R.id.insulinBe));
        // JBT 1.1 times the factor 1 stays 1.1.
        assertEquals("1.1", text(v, R.id.insulinJbt));
        assertEquals("over 3 h", text(v, R.id.insulinJbtTime));

        // Method 2 splits the kcal: 40 from carbohydrates, 110 from protein and fat.
        activity.goBack();
        pref(R.string.pref_insulin_conversion_method, "2");
        v = open(id).getView();
        // 10 g carbohydrate × 4 = 40 kcal against 110 kcal from protein and fat; 40 / 150 = 26.7 %
        // and 110 / 150 = 73.3 %.
        assertEquals("26.7%", text(v, R.id.be));
        assertEquals("73.3%", text(v, R.id.jbt));
    }

    @Test
    public void glucoseTestIsSavedAfterTypingStops() throws Exception {
        pref(R.string.pref_enable_diabetics_functions, true);
        long id = meal("2024-03-05 08:00:00", true, false, A);
        View v = open(id).getView();
        // Counted here so only the toasts of this test's saves are compared.
        int toasts = ShadowToast.shownToastCount();
        EditText amount = v.findViewById(R.id.glucoseTestAmount);
        // Three quick edits, as if typed digit by digit, then the description; none of them has
        // written the value yet.
        amount.setText("1");
        amount.setText("12");
        amount.setText("120");
        ((EditText) v.findViewById(R.id.glucoseTestDescription)).setText("after a walk");
        Cursor test = new GlucoseTestDao().findByMealId(id);
        // Before the delay either no test row exists yet or its amount is still 0.
        assertTrue(test.getCount() == 0 || GlucoseTestDao.getAmount(test) == 0);

        // Real time passes first, then idle runs the delayed save on the main looper.
        Thread.sleep(800);
        idle();
        test = new GlucoseTestDao().findByMealId(id);
        assertEquals(120.0, GlucoseTestDao.getAmount(test), 0);
        assertEquals("after a walk", GlucoseTestDao.getDescription(test));
        // With no unit preference set the unit is "1", and the test takes the meal's start as its
        // created time.
        assertEquals("1", GlucoseTestDao.getUnit(test));
        assertEquals("2024-03-05 08:00:00", GlucoseTestDao.getCreated(test));
        // Four quick edits, one save.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        // A category change is saved at once.
        ((Spinner) v.findViewById(R.id.categorySpinner)).setSelection(4);
        idle();
        assertEquals(5, (int) GlucoseTestDao.getCategory(new GlucoseTestDao().findByMealId(id)));
    }

    @Test
    public void mmolValueStillBeingTypedSavesNoValue() throws Exception {
        pref(R.string.pref_enable_diabetics_functions, true);
        // Unit "2" is the mmol setting, where a lone point is a value still being typed.
        pref(R.string.pref_glucose_unit, "2");
        long id = meal("2024-03-05 08:00:00", true, false, A);
        View v = open(id).getView();
        ((EditText) v.findViewById(R.id.glucoseTestAmount)).setText(".");
        ((EditText) v.findViewById(R.id.insulinAmount)).setText(".");
        Thread.sleep(800);
        idle();
        // A lone point in both the glucose and the insulin amount still ends in the saved toast,
        // not an error.
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        ((Spinner) v.findViewById(R.id.categorySpinner)).setSelection(4);
        idle();
        assertEquals(5, (int) GlucoseTestDao.getCategory(new GlucoseTestDao().findByMealId(id)));
        ((EditText) v.findViewById(R.id.glucoseTestAmount)).setText(".5");
        Thread.sleep(800);
        idle();
        // ".5" is read as 0.5 once the delay has passed.
        assertEquals(0.5, GlucoseTestDao.getAmount(new GlucoseTestDao().findByMealId(id)), 0);
    }

    @Test
    public void saveClosesMealAndItsReminderOpensIt() throws Exception {
        // Reminders are switched on through the app's settings object before saving, so the save
        // schedules an alarm.
        VitaScale.getInstance().settings.getPreferences().saveBoolean(activity.getString(R.string.pref_notifications_enabled), true);
        // Ten minutes ahead, so the reminder falls in the future.
        String start = DateUtils.offsetFromNow(10);
        // Created as a draft so that save_meal has a draft flag to clear.
        long id = meal(start, true, true, A);
        open(id);
        shadowOf(activity).clickMenuItem(R.id.save_meal);
        idle();
        Cursor meal = row(id);
        assertNotNull(MealModel.readClosed(meal));
        assertEquals(false, MealModel.isDraft(meal));
        assertEquals(activity.getString(R.string.meal_closed), ShadowToast.getTextOfLatestToast());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set for the meal's start time.
        assertEquals(DateUtils.parseDateTime(start).getTime(), alarm.triggerAtTime);
        // Reminders switched off: the alarm set before shows nothing.
        VitaScale.getInstance().settings.getPreferences().saveBoolean(activity.getString(R.string.pref_notifications_enabled), false);
        // fireAlarm delivers the scheduled intent while reminders are switched off.
        alarms.fireAlarm(alarm);
        idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        VitaScale.getInstance().settings.getPreferences().saveBoolean(activity.getString(R.string.pref_notifications_enabled), true);
        // Sending the same PendingIntent with reminders back on produces the notification.
        alarm.operation.send();
        idle();
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);

        // Tapping it starts the app on the meal.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        // The intent saved in the notification starts a second MainActivity, which opens the
        // editor with the meal's id in its arguments.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        idle();
        MealFragment shown = (MealFragment) again.getSupportFragmentManager().findFragmentById(R.id.layer2);
        assertEquals(id, shown.getArguments().getLong("id"));
    }

    @Test
    public void saveWithoutProductsShowsItsError() {
        // A draft meal with no product rows.
        long id = meal("2024-03-05 08:00:00", true, true);
        open(id);
        shadowOf(activity).clickMenuItem(R.id.save_meal);
        idle();
        assertEquals(activity.getString(R.string.meal_has_no_products), ShadowToast.getTextOfLatestToast());
        // The failed save leaves the draft flag set.
        assertTrue(MealModel.isDraft(row(id)));
    }

    @Test
    public void deleteAsksThenRemovesMealAndChildren() {
        pref(R.string.pref_enable_diabetics_functions, true);
        long id = meal("2024-03-05 08:00:00", true, false, A, B);
        // A glucose test tied to the meal, so the delete is checked on all three tables.
        new GlucoseTestDao().insert(id, 100.0, "1", 1, null, "", null);
        open(id);
        shadowOf(activity).clickMenuItem(R.id.delete_meal);
        idle();
        // The menu item only asks; the row stays until yes confirms.
        assertEquals(1, row(id).getCount());
        yes();
        assertEquals(0, row(id).getCount());
        assertEquals(0, new MealProductModel().findByMealId(id).getCount());
        assertEquals(0, new GlucoseTestDao().findByMealId(id).getCount());
        // After the delete the editor is gone from layer2.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.layer2));
    }

    @Test
    public void backOnDraftAsksThenDiscardsIt() {
        long id = meal("2024-03-05 08:00:00", true, true, A);
        open(id);
        // Back on a draft asks first, as delete does.
        activity.onBackPressed();
        idle();
        assertEquals(1, row(id).getCount());
        yes();
        assertEquals(0, row(id).getCount());
    }

    @Test
    public void currentMealIsResumedOnlyWithin15Hours() {
        // Sixteen hours back, open and not a draft; the null-id open finds no current meal for it
        // and shows no editor.
        long stale = meal(DateUtils.offsetFromNow(-16 * 60), false, false, A);
        activity.openMeal(null, "meal", activity.getString(R.string.meal_fragment_id), false);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.layer2));
        // both rows were created in the same second
        new MealModel().finishMeal(stale);

        // Fourteen hours back is inside the window, so the null-id open resumes this meal.
        long fresh = meal(DateUtils.offsetFromNow(-14 * 60), false, false, B);
        MealFragment f = open(null);
        assertEquals("300", text(f.getView(), R.id.kcal));
        // The child count minus the non-product row 0 leaves one product, B.
        assertEquals(1, ((TableLayout) f.getView().findViewById(R.id.productsTable)).getChildCount() - 1);
        assertTrue(fresh > 0);
    }

    @Test
    public void copyMealAddsProductsToTheTarget() {
        String today = DateUtils.today();
        // The source holds 1200 g of a and 100 g of b; the target already holds 10 g of a.
        long source = meal(today + " 08:00:00", true, false, new Object[]{"a", 1200.0, "50", "1", "1", "5"}, B);
        long target = meal(today + " 12:00:00", true, false, new Object[]{"a", 10.0, "50", "1", "1", "5"});
        open(target).getView().findViewById(R.id.copyMealButton).performClick();
        idle();
        CopyMealFragment copy = (CopyMealFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layer2);
        // The copy screen loads its list in the background; settle waits before the row is
        // searched.
        settle();

        View sourceRow = find(copy.getView(), R.string.meal, source);
        // A touch tap rather than performClick, since the row reacts to touch events.
        tap(sourceRow);
        Cursor items = new MealProductModel().findByMealId(target);
        assertEquals(2, items.getCount());
        // a is merged, not added twice: 10 + 1200 = 1210 g is read back as 999; b arrives at 100
        // g.
        assertEquals(999.0, new MealProductModel().findByHashAndMeal(target, "a").getDouble(items.getColumnIndex("amount")), 0);
        assertEquals(100.0, new MealProductModel().findByHashAndMeal(target, "b").getDouble(items.getColumnIndex("amount")), 0);
        assertEquals(activity.getString(R.string.products_were_copied), ShadowToast.getTextOfLatestToast());
    }

    /** A tap as the diary's touch listener sees it. */
    static void tap(View row) {
        // Down at time 0 and up 10 ms later at the same point (5, 5): a short press with no
        // movement.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Lets the diary's background loading and its delayed refresh finish. */
    static void settle() {
        // Twenty rounds of 100 ms on the looper clock, 2 s in all, each with 20 ms of real sleep
        // so work on other threads can post its results before the next round.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The diary row of a meal or test: its id is tagged under R.string.meal or R.string.glucose_test. */
    static View find(View view, int tag, long id) {
        // The id is boxed as Long because Long.equals is false against any other boxed type. The
        // search is depth first and returns the first match, or null.
        if (view instanceof LinearLayout && Long.valueOf(id).equals(view.getTag(tag))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), tag, id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
