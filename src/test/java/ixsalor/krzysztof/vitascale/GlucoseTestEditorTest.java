/*
 * Robolectric tests of the glucose test editor, the fragment in layer2. A new test opens from the
 * search screen's meal button, and an existing one opens by tapping its row in today's diary. A
 * new test is written when the app-bar save item is pressed. An existing test takes field edits
 * after a delay, category changes at once, and deletion after a confirm. Checks go through the
 * glucose test table for today's date and through the diary row's text and colour.
 */
package ixsalor.krzysztof.vitascale;

import static ixsalor.krzysztof.vitascale.AppTestSupport.idle;
import static ixsalor.krzysztof.vitascale.MealTest.find;
import static ixsalor.krzysztof.vitascale.MealTest.pref;
import static ixsalor.krzysztof.vitascale.MealTest.settle;
import static ixsalor.krzysztof.vitascale.MealTest.tap;
import static ixsalor.krzysztof.vitascale.MealTest.text;
import static ixsalor.krzysztof.vitascale.MealTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.GlucoseTestDao;
import app.diary.GlucoseTestFragment;
import util.DateUtils;

/** The standalone glucose test editor, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class GlucoseTestEditorTest {

    MainActivity activity;

    @Before
    public void start() {
        // Diabetic functions are switched on before the app starts, as the glucose test screens
        // need.
        pref(R.string.pref_enable_diabetics_functions, true);
        activity = AppTestSupport.startAndAccept();
    }

    View editor() {
        return ((GlucoseTestFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layer2)).getView();
    }

    /** The search screen's button opens a new test while no meal is open. */
    View newTest() {
        activity.findViewById(R.id.mealButton).performClick();
        idle();
        return editor();
    }

    /** The diary of today, and the row of a test in it. */
    View diaryRow(long id) {
        activity.selectDrawerItem(4, true);
        activity.openSelectedFragment();
        settle();
        // Returns the diary row labelled as a glucose test with this id.
        return find(activity.findViewById(R.id.mainLayout), R.string.glucose_test, id);
    }

    long stored(String time) {
        Cursor tests = new GlucoseTestDao().findByDate(DateUtils.today(), false);
        // Exactly one test is stored for today, with the given time after today's date; its id is
        // returned.
        assertEquals(1, tests.getCount());
        assertEquals(DateUtils.today() + " " + time, GlucoseTestDao.getCreated(tests));
        return GlucoseTestDao.getId(tests);
    }

    @Test
    public void newTestIsSavedAndShownInTheDiaryWithItsLevel() {
        View v = newTest();
        assertEquals("mg/dL", text(v, R.id.glucoseTestAmountLabel));
        ((EditText) v.findViewById(R.id.glucoseTestAmount)).setText("120");
        ((Spinner) v.findViewById(R.id.categorySpinner)).setSelection(2);
        v.findViewById(R.id.timeValue).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 30);
        // Confirms the picker, so the test is stored at 07:30:00.
        yes();
        shadowOf(activity).clickMenuItem(R.id.save_glucose_test);
        idle();
        long id = stored("07:30:00");

        View row = diaryRow(id);
        assertEquals("07:30", text(row, R.id.time));
        assertEquals("120 mg/dL", text(row, R.id.headerTitle1_2));
        // The 120 mg/dL value gets a green background.
        assertEquals(activity.getResources().getColor(R.color.green),
                ((ColorDrawable) row.findViewById(R.id.headerTitle1_2).getBackground()).getColor());

        // In mmol/L the editor shows the same test converted.
        pref(R.string.pref_glucose_unit, "2");
        tap(row);
        // 120 / 18 = 6.6667, shown cut to three decimals as 6.666 rather than rounded.
        assertEquals("6.666", text(editor(), R.id.glucoseTestAmount));
        assertEquals("mmol/L", text(editor(), R.id.glucoseTestAmountLabel));
    }

    @Test
    public void emptyValueShowsItsError() {
        View v = newTest();
        shadowOf(activity).clickMenuItem(R.id.save_glucose_test);
        idle();
        // An empty value sets the error and writes no row.
        assertEquals(activity.getString(R.string.please_enter_value), ((EditText) v.findViewById(R.id.glucoseTestAmount)).getError());
        assertEquals(0, new GlucoseTestDao().findByDate(DateUtils.today(), false).getCount());
        // A lone decimal point is no value either.
        ((EditText) v.findViewById(R.id.glucoseTestAmount)).setText(".");
        ((EditText) v.findViewById(R.id.glucoseTestAmount)).setError(null);
        shadowOf(activity).clickMenuItem(R.id.save_glucose_test);
        idle();
        assertEquals(activity.getString(R.string.please_enter_value), ((EditText) v.findViewById(R.id.glucoseTestAmount)).getError());
        assertEquals(0, new GlucoseTestDao().findByDate(DateUtils.today(), false).getCount());
    }

    @Test
    public void mmolValueTypedFromItsPointIsSavedOnceItIsANumber() throws Exception {
        pref(R.string.pref_glucose_unit, "2");
        // A stored test of 5.5 in unit 2, mmol/L, the same unit as the preference above.
        long id = new GlucoseTestDao().insert(null, 5.5, "2", 1, null, "", DateUtils.today() + " 06:00:00");
        tap(diaryRow(id));
        EditText amount = editor().findViewById(R.id.glucoseTestAmount);
        amount.setText(".");
        ((EditText) editor().findViewById(R.id.insulinAmount)).setText(".");
        // Each 800 ms sleep lets the delayed save run before the next input; only ".8" is a
        // number, and it is stored as 0.8.
        Thread.sleep(800);
        idle();
        amount.setText(".8");
        Thread.sleep(800);
        idle();
        assertEquals(0.8, GlucoseTestDao.getAmount(new GlucoseTestDao().findById(id)), 0);
    }

    @Test
    public void backAsksBeforeDiscardingATypedValue() {
        ((EditText) newTest().findViewById(R.id.glucoseTestAmount)).setText("95");
        activity.onBackPressed();
        idle();
        yes();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.layer2));
        assertEquals(0, new GlucoseTestDao().findByDate(DateUtils.today(), false).getCount());
    }

    @Test
    public void existingTestSavesEditsAfterTheDelayAndIsDeleted() throws Exception {
        long id = new GlucoseTestDao().insert(null, 100.0, "1", 1, null, "", DateUtils.today() + " 06:00:00");
        tap(diaryRow(id));
        View v = editor();
        assertEquals("100", text(v, R.id.glucoseTestAmount));
        ((EditText) v.findViewById(R.id.glucoseTestDescription)).setText("before run");
        // Right after the edit nothing is saved yet; after 800 ms the delayed save has written the
        // text and shown its toast.
        idle();
        assertEquals("", GlucoseTestDao.getDescription(new GlucoseTestDao().findById(id)));
        Thread.sleep(800);
        idle();
        assertEquals("before run", GlucoseTestDao.getDescription(new GlucoseTestDao().findById(id)));
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        // A category change is saved at once.
        ((Spinner) v.findViewById(R.id.categorySpinner)).setSelection(4);
        // Spinner position 4 is stored as category 5, one more than the position.
        idle();
        assertEquals(5, (int) GlucoseTestDao.getCategory(new GlucoseTestDao().findById(id)));

        // Delete asks first; yes removes the row.
        shadowOf(activity).clickMenuItem(R.id.delete_glucose_test);
        idle();
        yes();
        assertEquals(0, new GlucoseTestDao().findById(id).getCount());
    }
}
