/*
 * Drives the settings screen the way a user reaches it. openSettings starts the app once, then
 * opens settings from the navigation drawer and keeps the fragment that is shown. Helpers change
 * preferences either directly (check, choose, setText) or by tapping list rows to open their
 * dialogs, and idle the main looper after each step so the app's reactions run before assertions.
 * Tests cover what OK requires before saving, kcal targets derived from the profile as shown on
 * the diet screen, the nutrition-split dialog, diabetes options, switching scale model and
 * language, and a product upload that carries the account login to a ProductServer.
 */
package ixsalor.krzysztof.vitascale;

import static ixsalor.krzysztof.vitascale.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.data.DatePreferences;
import app.data.MealModel;
import app.data.ProductTable;
import app.database.ProductDatabase;
import app.diary.PreferencesFragment;
import app.diary.ProductSearchFragment;
import app.diary.WebViewFragment;
import ixsalor.krzysztof.vitascale.preferences.InsulinConversionPreferences;
import util.DateUtils;
import vitascale.server.ProductServer;

/** The settings screen, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity activity;
    private PreferencesFragment settings;

    private void openSettings() {
        // The activity is reused across calls, so preferences changed earlier in a test stay in
        // effect when settings open again.
        if (activity == null) activity = AppTestSupport.startAndAccept();
        drawer(R.id.nav_settings);
        // Read again on every opening, since the drawer shows a fresh settings fragment each time.
        settings = (PreferencesFragment) activity.getCurrentFragment();
    }

    private void drawer(int item) {
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private Preference pref(String key) {
        // Gives null for a preference that is not on the screen; tests use this to check that
        // options are hidden.
        return settings.getPreferenceScreen().findPreference(key);
    }

    private void check(String key, boolean on) {
        ((TwoStatePreference) pref(key)).setChecked(on);
        // The idle runs whatever the change posted to the main looper before the next step reads
        // it.
        idle();
    }

    private void choose(String key, String value) {
        ((ListPreference) pref(key)).setValue(value);
        idle();
    }

    /** Taps a preference in the list, as a user does, and returns the dialog it opens. */
    private AlertDialog tap(String key) {
        ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        // The root adapter lists every row, category headers included, so the matching index is
        // the row's list position.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref(key)) ((ListView) settings.getView()).performItemClick(null, i, i);
        }
        idle();
        // Returns the latest dialog, which is the tapped preference's only if that preference
        // opens one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(AlertDialog dialog, int[] ids, String... texts) {
        // ids and texts are paired by index; texts needs at least as many entries as ids.
        for (int i = 0; i < ids.length; i++) ((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void pressOk() {
        shadowOf(activity).clickMenuItem(R.id.ok);
        idle();
    }

    private String latestDialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Runs the main loop until done: background tasks and server answers post back to it. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Unlike SearchTest.waitFor this gives up silently, so a timeout shows up as a failure in
        // the caller.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    private static AppSettings appSettings() {
        return VitaScale.getInstance().settings;
    }

    @Test
    public void okSavesOnlyWithALanguageAndAConfirmedInsulinSetup() {
        openSettings();
        // More than 10 rows shows the preference list was built.
        assertTrue(((ListView) settings.getView()).getCount() > 10);
        Locale locale = Locale.getDefault();
        // With German as the default locale, OK asks for a language; the locale is restored in
        // finally so later tests are not affected.
        Locale.setDefault(Locale.GERMAN);
        try {
            pressOk();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(activity.getString(R.string.choose_language), latestDialogMessage());

        check("pref_enable_diabetics_functions", true);
        pressOk();
        assertEquals(activity.getString(R.string.please_confirm_insulin_conversion_configuration), latestDialogMessage());
        // Without the confirmation, OK stays on the settings screen.
        assertSame(settings, activity.getCurrentFragment());

        check("pref_confirm_insulin_conversion_configuration", true);
        pressOk();
        assertTrue(activity.getCurrentFragment() instanceof ProductSearchFragment);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        // The confirmation is removed from the screen once given, and cleared when diabetes is off
        openSettings();
        assertNull(pref("pref_confirm_insulin_conversion_configuration"));
        check("pref_enable_diabetics_functions", false);
        pressOk();
        // A default of true proves false was actually stored when diabetes was turned off.
        assertFalse(VitaScale.getInstance().getSharedPrefs().getBoolean("pref_confirm_insulin_conversion_configuration", true));
    }

    @Test
    public void profileGivesTheDiaryTargetsAndADatedSnapshot() throws Exception {
        // The statistics' "go to settings" link opens the screen
        activity = AppTestSupport.startAndAccept();
        drawer(R.id.nav_stats);
        activity.findViewById(R.id.goToSettings).performClick();
        idle();
        settings = (PreferencesFragment) activity.getCurrentFragment();
        choose("pref_sex", "2");
        AlertDialog dateDialog = tap("pref_date_of_birth");
        ((DatePicker) shadowOf(dateDialog).getView()).updateDate(1990, 4, 7);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditTextPreference) pref("pref_height")).setText("180");
        ((EditTextPreference) pref("pref_weight")).setText("70");
        choose("pref_physical_activity", "1.55");
        choose("pref_my_goal", "0");

        assertEquals("1990.5.7", pref("pref_date_of_birth").getSummary().toString());
        assertEquals("180 cm", pref("pref_height").getSummary().toString());
        assertEquals(activity.getResources().getStringArray(R.array.physical_activity)[2], pref("pref_physical_activity").getSummary());
        // The height is also stored in the dated settings database under today's date.
        assertEquals("180", appSettings().getDatabase().getValue(DateUtils.today(), "pref_height", DatePreferences.DEFAULT_TYPE));

        int age = DateUtils.getAge("1990-05-07", DateUtils.today());
        // 9.56·70 = 669.2 and 1.85·180 = 333, so the target is round((655.1 + 669.2 + 333 −
        // 4.68·age) · 1.55).
        assertEquals(Math.round((655.1 + 9.56 * 70 + 1.85 * 180 - 4.68 * age) * 1.55), dietKcalTarget());
        openSettings();
        choose("pref_sex", "1");
        ((EditTextPreference) pref("pref_weight")).setText("80");
        choose("pref_physical_activity", "1.2");
        // 13.7·80 = 1096 and 5·180 = 900, times activity 1.2, with goal "0" leaving it unchanged.
        double keepWeight = (66.47 + 13.7 * 80 + 5 * 180 - 6.76 * age) * 1.2;
        assertEquals(Math.round(keepWeight), dietKcalTarget());

        // Every goal shows its label, and Settings opens again with it stored
        String[] goals = activity.getResources().getStringArray(R.array.goals);
        String[] values = activity.getResources().getStringArray(R.array.goals_values);
        for (int i = 0; i < goals.length; i++) {
            openSettings();
            choose("pref_my_goal", values[i]);
            assertEquals(goals[i], pref("pref_my_goal").getSummary().toString());
        }
        openSettings();
        choose("pref_my_goal", "-20");
        assertEquals(goals[0], pref("pref_my_goal").getSummary().toString());
        // "-20" shows the first goal's label and cuts the target to 80 %.
        assertEquals(Math.round(keepWeight * 0.8), dietKcalTarget());
    }

    private int dietKcalTarget() throws InterruptedException {
        drawer(R.id.nav_diet);
        TextView kcalTarget = activity.getCurrentFragment().getView().findViewById(R.id.kcalTargetValue);
        // Waits until the diet screen has filled in its target; parseInt then fails if the text is
        // not a whole number.
        await(() -> kcalTarget.getText().length() > 0);
        return Integer.parseInt(kcalTarget.getText().toString());
    }

    @Test
    public void screensOpenedFromSettingsShowTheirTitles() {
        int[] items = {R.id.nav_my_products, R.id.nav_my_dishes, R.id.nav_search_history, R.id.nav_diet, R.id.nav_stats,
                R.id.nav_export, R.id.nav_help, R.id.nav_about, R.id.nav_license};
        for (int item : items) {
            openSettings();
            drawer(item);
            // past the fade that delays the settings' detach
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // The expected title is the drawer item's own title.
            String title = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().findItem(item).getTitle().toString();
            assertEquals(title, activity.getTitle().toString());
        }
    }

    @Test
    public void intakeSplitTakesPercentsOrGramsAndGramsSetTheDailyKcal() {
        openSettings();
        int[] percents = {R.id.fat_percent, R.id.carb_percent, R.id.prot_percent};
        int[] grams = {R.id.fat_amount, R.id.carb_amount, R.id.prot_amount};
        AlertDialog dialog = tap("pref_daily_nutrition_intake_configuration");
        fill(dialog, percents, "10", "10", "10");
        // 10 + 10 + 10 = 30 % is rejected with a toast.
        assertEquals(activity.getString(R.string.nutrition_percent_intake_error), ShadowToast.getTextOfLatestToast());
        fill(dialog, percents, "", "50", "51");
        assertTrue(dialog.isShowing());
        // An empty fat field keeps the dialog open and saves nothing; -1 marks an unset value.
        assertEquals(-1f, appSettings().getCarbPercentIntake(), 0);

        fill(dialog, percents, "30", "50", "20");
        assertFalse(dialog.isShowing());
        assertEquals(30f, appSettings().getFatPercentIntake(), 0);
        // 30 + 50 + 20 = 100 %, so the dialog closes and the split is saved.
        assertEquals("Fat: 30.0%; Carbs: 50.0%; Protein: 20.0%;", pref("pref_daily_nutrition_intake_configuration").getSummary());

        dialog = tap("pref_daily_nutrition_intake_configuration");
        assertEquals("30", ((EditText) dialog.findViewById(R.id.fat_percent)).getText().toString());
        fill(dialog, grams, "70", "200", "100");
        // Entering grams clears the percent fields, and the percent values go back to -1.
        assertEquals("", ((EditText) dialog.findViewById(R.id.fat_percent)).getText().toString());
        assertEquals(-1f, appSettings().getFatPercentIntake(), 0);
        assertEquals(200f, appSettings().getCarbAmountIntake(), 0);
        // 9·70 + 4·200 + 4·100 = 630 + 800 + 400 = 1830 kcal.
        assertEquals("1830", ((EditTextPreference) pref("pref_custom_daily_kcal_intake")).getText());
        assertEquals("1830kcal", pref("pref_custom_daily_kcal_intake").getSummary());

        // A daily kcal typed by hand drops the gram split it no longer matches
        ((EditTextPreference) pref("pref_custom_daily_kcal_intake")).setText("2000");
        assertEquals(-1f, appSettings().getCarbAmountIntake(), 0);
    }

    @Test
    public void typedKcalDropsAGramSplitThatGaveTheSameKcal() {
        openSettings();
        ((EditTextPreference) pref("pref_custom_daily_kcal_intake")).setText("1830");
        fill(tap("pref_daily_nutrition_intake_configuration"), new int[]{R.id.fat_amount, R.id.carb_amount, R.id.prot_amount},
                "70", "200", "100");
        // Grams set after a matching typed kcal are kept.
        assertEquals(200f, appSettings().getCarbAmountIntake(), 0);
        ((EditTextPreference) pref("pref_custom_daily_kcal_intake")).setText("2000");
        // A typed kcal that differs drops the gram split.
        assertEquals(-1f, appSettings().getCarbAmountIntake(), 0);
    }

    /** A lone decimal point reads as an empty field: the weight is unset, a gram split incomplete. */
    @Test
    public void aLonePointIsNoValue() {
        openSettings();
        ((EditTextPreference) pref("pref_weight")).setText(".");
        // "." counts as no value, so the weight shows as undefined.
        assertEquals(activity.getString(R.string.undefined), pref("pref_weight").getSummary());
        fill(tap("pref_daily_nutrition_intake_configuration"), new int[]{R.id.fat_amount, R.id.carb_amount, R.id.prot_amount},
                ".", "200", "100");
        assertEquals(activity.getString(R.string.nutrition_amount_intake_error), ShadowToast.getTextOfLatestToast());
        assertEquals(-1f, appSettings().getCarbAmountIntake(), 0);
    }

    @Test
    public void diabetesOptionsReachTheMealEditorAndRemindersOpenTheirHelp() {
        openSettings();
        // The insulin pump option stays hidden until advanced settings are on.
        assertNull(pref("pref_insulin_pump"));
        check("pref_enable_diabetics_functions", true);
        choose("pref_glucose_unit", "2");
        choose("pref_insulin_conversion_method", "2");
        assertEquals("mmol/L", pref("pref_glucose_unit").getSummary());
        AlertDialog dialog = tap("pref_insulin_conversion_configuration");
        // Hour 7 gets 1.5; hour 8 is left empty and reads back as 1.
        fill(dialog, new int[]{R.id.kcal100_07, R.id.kcal100_08}, "1.5", "");
        assertEquals(1.5f, InsulinConversionPreferences.getKcalUnits(7, activity), 0);
        assertEquals(1f, InsulinConversionPreferences.getKcalUnits(8, activity), 0);
        check("pref_confirm_insulin_conversion_configuration", true);

        check("pref_notifications_enabled", true);
        // Turning notifications on opens their help page in layer1.
        WebViewFragment help = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layer1);
        assertTrue(shadowOf((WebView) help.getView().findViewById(R.id.webView)).getLastLoadedUrl().endsWith("help/notifications.html"));
        // the help page closes, and Settings shows its OK again
        AppTestSupport.pressShown(activity, R.id.cancel_fragment);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // OK can only be pressed once settings show their menu again, after the help page is
        // closed and the fade has passed.
        AppTestSupport.pressShown(activity, R.id.ok);
        assertTrue(activity.getCurrentFragment() instanceof ProductSearchFragment);
        assertTrue(appSettings().getNotificationsEnabled());

        activity.openMeal(new MealModel().insert(DateUtils.now(), false, false), "Meal", "meal", true);
        idle();
        assertTrue(AppTestSupport.shownMenu(activity).findItem(R.id.delete_meal).isVisible());
        // With conversion method 2, the meal editor's beLabel shows kcal_carb, and glucose uses
        // the chosen unit.
        assertEquals(activity.getString(R.string.kcal_carb), ((TextView) activity.findViewById(R.id.beLabel)).getText().toString());
        assertEquals("mmol/L", ((TextView) activity.findViewById(R.id.glucoseTestAmountLabel)).getText().toString());
    }

    @Test
    public void languageRestartsAndTheScaleModelOpensItsDatabase() {
        activity = AppTestSupport.startAndAccept();
        // Advanced settings are switched on first, so the scale model choice is on the screen.
        activity.search("enable advanced settings");
        openSettings();
        ListPreference scale = (ListPreference) pref("pref_scale_model");
        assertEquals("kitchen-scale", scale.getEntryValues()[0]);
        ProductDatabase before = VitaScale.getInstance().database;
        choose("pref_scale_model", "kitchen-scale");
        // Choosing a model, even the one already set, opens a new database, which the activity
        // then shares.
        assertNotSame(before, VitaScale.getInstance().database);
        assertSame(VitaScale.getInstance().database, activity.databaseHelper);
        assertEquals("kitchen-scale", scale.getSummary());

        choose("pref_language", "pl");
        // A language change finishes the activity, starts MainActivity again and resets the scale
        // model to "-".
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("-", appSettings().getScaleModel());
    }

    @Test
    public void accountShowsWithAdvancedSettingsAndItsLoginUploads() throws Exception {
        openSettings();
        // The account entry stays hidden until advanced settings are on.
        assertNull(pref("pref_user_account"));
        drawer(R.id.nav_search);
        activity.search("enable advanced settings");
        openSettings();
        assertNotNull(pref("pref_insulin_pump"));
        fill(tap("pref_user_account"), new int[]{R.id.login, R.id.password}, "tester", "secret");
        // After login, the preference's title shows the login name.
        assertEquals("tester", pref("pref_user_account").getTitle());

        // A device always has an id; Robolectric's has none until set
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ProductServer server = ProductServer.start(0);
        try {
            VitaScale.getInstance().apiUrl = server.url();
            new ProductTable().insertProduct(0, true, null, "Rye bread", "Bakery", "250", "1", "48", "8", "", null, null, null, "g");
            new ProductTable().sendUnsentProducts();
            // sendUnsentProducts works in the background, so the test polls until the server has
            // received the product, then checks the login sent with it.
            await(() -> server.findArticle("Rye bread") != null);
            assertEquals("tester", server.findArticle("Rye bread").login);
        } finally {
            // The app's request queue is stopped before the server, inside finally, so it happens
            // even when the upload check fails.
            VitaScale.getInstance().getRequestQueue().stop();
            server.stop();
        }
    }
}
