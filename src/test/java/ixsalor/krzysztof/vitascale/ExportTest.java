/*
 * Robolectric tests of exporting the diary to a spreadsheet file. Meals and glucose tests are
 * stored for given dates and the export screen is reached from the diary's menu. Its date fields
 * and button write an .xls file under the public Downloads folder. The written workbook is read
 * back with jxl to check row order, texts and cell colours, and the share and open buttons are
 * checked through the intents they start. Other tests cover the work finishing across an activity
 * recreation and the messages for bad ranges and read-only storage.
 */
package ixsalor.krzysztof.vitascale;

import static ixsalor.krzysztof.vitascale.AppTestSupport.idle;
import static ixsalor.krzysztof.vitascale.MealTest.A;
import static ixsalor.krzysztof.vitascale.MealTest.B;
import static ixsalor.krzysztof.vitascale.MealTest.meal;
import static ixsalor.krzysztof.vitascale.MealTest.pref;
import static ixsalor.krzysztof.vitascale.MealTest.settle;
import static ixsalor.krzysztof.vitascale.MealTest.text;
import static ixsalor.krzysztof.vitascale.MealTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.data.GlucoseTestDao;
import app.diary.ExportMealsFragment;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Colour;

/** Export of meals and glucose tests to .xls, share and open, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    MainActivity activity;
    /**
     * The export fragment's view, set by openExport and used by export to fill the dates and press
     * the button.
     */
    View screen;

    @Before
    public void start() {
        // Diabetic functions are switched on before the app starts, so glucose tests take part in
        // the diary and its export.
        pref(R.string.pref_enable_diabetics_functions, true);
        // Mounted storage lets the export write; one test later switches it to read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Public folders lie on the external storage, as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        activity = AppTestSupport.startAndAccept();
        openExport();
    }

    /** The diary's export menu opens the screen. */
    void openExport() {
        // Drawer item 4 is the diary, whose menu holds the export item.
        activity.selectDrawerItem(4, true);
        activity.openSelectedFragment();
        settle();
        shadowOf(activity).clickMenuItem(R.id.export_diet);
        idle();
        // The export screen opens in layer2 over the diary.
        screen = ((ExportMealsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layer2)).getView();
    }

    void export(String from, String to) {
        ((EditText) screen.findViewById(R.id.dateFrom)).setText(from);
        ((EditText) screen.findViewById(R.id.dateTo)).setText(to);
        screen.findViewById(R.id.exportButton).performClick();
        // Runs what the click posted on the main looper; the file itself can be written off it,
        // which is why the first test polls.
        idle();
    }

    @Test
    public void twoDaysAreWrittenInOrderAndShared() throws Exception {
        // The returned id links the 08:00 test of 150 to this meal, so the sheet lists that test
        // under the meal's products.
        long breakfast = meal("2024-03-04 08:00:00", true, false, A, B);
        new GlucoseTestDao().insert(breakfast, 150.0, "1", 2, null, "", "2024-03-04 08:00:00");
        new GlucoseTestDao().insert(null, 100.0, "1", 1, null, "", "2024-03-04 07:00:00");
        meal("2024-03-05 12:30:00", true, false, A);
        // This test carries 2.0 insulin units and the note "walk", both printed on the row below
        // its value.
        new GlucoseTestDao().insert(null, 60.0, "1", 6, 2.0, "walk", "2024-03-05 18:00:00");
        // 69.3 mg/dL, between the whole-number bounds of two levels
        new GlucoseTestDao().insert(null, 3.85, "2", 1, null, "", "2024-03-05 20:00:00");

        // The from date through its picker.
        screen.findViewById(R.id.dateFrom).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 2, 4);
        // The picker's month is zero-based, so 2 is March and the field reads 2024.03.04 once
        // confirmed.
        yes();
        assertEquals("2024.03.04", text(screen, R.id.dateFrom));
        export("2024.03.04", "2024.03.05");
        // Polls at most 200 times 50 ms, about 10 s, until the finished layout shows that the
        // background export is done.
        for (int i = 0; i < 200 && screen.findViewById(R.id.finishedLayout).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VitaScale/2024.03.04_2024.03.05.xls");
        assertTrue(file.exists());
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < sheet.getRows(); r++) {
            // Each row is its first three cells joined by "|" and trimmed, so a date header reads
            // "2024.03.04||".
            rows.add((sheet.getCell(0, r).getContents() + "|" + sheet.getCell(1, r).getContents() + "|" + sheet.getCell(2, r).getContents()).trim());
        }
        assertEquals("2024.03.04||", rows.get(0));
        // Within a day entries follow their time: the 07:00 test before the 08:00 meal, whose
        // products and linked test come under it.
        assertEquals("07:00|Glucose test|100 mg/dL", rows.get(1));
        assertEquals("|Before meal |", rows.get(2));
        assertEquals("08:00|Meal|350 kcal, 2.1 CU, 2.41 FPU", rows.get(3));
        assertEquals("|Product a|100.0g", rows.get(4));
        assertEquals("|Product b|100.0g", rows.get(5));
        assertEquals("|Glucose test|150 mg/dL", rows.get(6));
        assertEquals("|1 h after meal |", rows.get(7));
        assertEquals("2024.03.05||", rows.get(9));
        assertEquals("12:30|Meal|50 kcal, 0.1 CU, 0.29 FPU", rows.get(10));
        assertEquals("|Product a|100.0g", rows.get(11));
        assertEquals("18:00|Glucose test|60 mg/dL", rows.get(12));
        assertEquals("|Other +2.0 IU\nwalk|", rows.get(13));
        // The 69.3 mg/dL is printed as the whole number 69.
        assertEquals("20:00|Glucose test|69 mg/dL", rows.get(14));
        // The footer line at row 18 starts with the generated-by text.
        assertTrue(rows.get(18).startsWith(activity.getString(R.string.file_generated_by)));
        // Test values are coloured by level: 1 green, 4 yellow, 2 red.
        assertEquals(Colour.GREEN, sheet.getCell(2, 1).getCellFormat().getBackgroundColour());
        assertEquals(Colour.YELLOW, sheet.getCell(2, 6).getCellFormat().getBackgroundColour());
        assertEquals(Colour.RED, sheet.getCell(2, 12).getCellFormat().getBackgroundColour());
        assertEquals(Colour.RED, sheet.getCell(2, 14).getCellFormat().getBackgroundColour());

        // Share sends the file's content URI.
        screen.findViewById(R.id.shareButton).performClick();
        // Share starts a chooser, and the actual send intent rides in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.example.vitascale.provider/exports/VitaScale/2024.03.04_2024.03.05.xls"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Open views it with a spreadsheet app.
        screen.findViewById(R.id.openButton).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Open views the same content URI that share sends.
        assertEquals(send.getParcelableExtra(Intent.EXTRA_STREAM), view.getData());

        // With no app for it, the confirm dialog offers a spreadsheet app's store page.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.docs.editors.sheets"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        screen.findViewById(R.id.openButton).performClick();
        // Confirms the dialog, which starts the store intent checked next.
        yes();
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void exportEndsWellWhenTheScreenIsRecreatedMeanwhile() {
        // A controller is kept so the activity can be recreated; start() already accepted the
        // licence, so a plain setup reaches the app.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        openExport();
        meal("2024-03-04 08:00:00", true, false, A);
        // The export's work waits until the phone is turned.
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected instead of run, so the export's work waits in this list.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        export("2024.03.04", "2024.03.04");
        controller.recreate();
        // The collected work runs only after the recreation; the file must still be written and
        // the export screen be back in layer2.
        background.get(0).run();
        idle();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VitaScale/2024.03.04_2024.03.04.xls").exists());
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.layer2) instanceof ExportMealsFragment);
    }

    @Test
    public void wrongRangesShowTheirMessages() {
        // 1 March to 10 April spans 40 days, over the allowed interval.
        export("2024.03.01", "2024.04.10");
        assertEquals(activity.getString(R.string.max_export_days_interval), ShadowToast.getTextOfLatestToast());
        // A from date after the to date.
        export("2024.03.05", "2024.03.04");
        assertEquals(activity.getString(R.string.invalid_dates), ShadowToast.getTextOfLatestToast());
        // A field that no longer parses is refused, not checked with the earlier click's date.
        export("2024.03.04", "2024.04.10");
        export("2024.03.04", "");
        assertEquals(activity.getString(R.string.invalid_dates), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only storage blocks an otherwise valid range.
        export("2024.03.04", "2024.03.05");
        assertEquals(activity.getString(R.string.sdcard_is_read_only), ShadowToast.getTextOfLatestToast());
    }
}
