/*
 * Tests the main search screen. Setup starts a ProductServer, chooses English and the kitchen
 * scale, opens that scale's database and inserts two local pies before the app starts. Static
 * helpers do the work, and SearchHistoryTest reuses them: search types a query and waits until the
 * online table leaves its "searching" state; tap clicks a result row and returns the dialog it
 * opened; add types an amount and confirms. waitFor and settle drive Robolectric's main looper, so
 * background tasks and server replies can post their results. Each test then checks one path:
 * autocomplete, local and scale results, the product dialog's arithmetic, adding to a meal or a
 * dish, and hidden queries.
 */
package ixsalor.krzysztof.vitascale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.data.DishProductDao;
import app.data.MealModel;
import app.data.MealProductModel;
import app.data.ProductTable;
import app.data.SearchHistoryTable;
import app.diary.GlucoseTestFragment;
import app.diary.MealFragment;
import app.diary.PreferencesFragment;
import app.diary.ProductEditFragment;
import app.diary.ProductSearchFragment;
import product.dialog.ProductDialog;
import util.DateUtils;
import vitascale.server.ProductServer;

/**
 * Issue 4: the search screen with the kitchen-scale codes filled on first run, local products,
 * the product dialog and adding to a meal or a dish.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Scale model name used both for the settings value and for the database that is opened.
     */
    static final String SCALE = "kitchen-scale";
    /** Scale codes in assets/files/kitchen-scale.txt. */
    static final int SCALE_CODES = 40;

    MainActivity app;
    ProductServer server;
    /**
     * Row id of "Apple pie", kept so tests can delete it or build a dialog for it directly.
     */
    long pieId;

    /** A user who chose English and the kitchen scale (its codes fill the scale-code database), with two products of their own. */
    @Before
    public void start() throws Exception {
        server = ProductServer.start(0);
        VitaScale scale = VitaScale.getInstance();
        scale.apiUrl = server.url();
        scale.getSharedPrefs().edit().putString("pref_language", "en").commit();
        // Scale model and database are set before the app starts, so the first run fills the scale
        // codes for this model.
        scale.settings.setScaleModel(SCALE);
        scale.openDatabase(SCALE);
        ProductTable products = new ProductTable();
        // Per 100 g: 250 kcal, 12 g fat, 33 g carbohydrates and 3 g protein; the dialog test below
        // works from these numbers.
        pieId = products.insertProduct(1, false, null, "Apple pie", "Home", "250", "12", "33", "3", null, null, null, null, "g");
        products.insertProduct(1, false, null, "Cherry pie", "Home", "280", "14", "36", "4", null, null, null, null, "g");
        app = AppTestSupport.startAndAccept();
        settle();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, letting tasks and requests finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep, so roughly ten seconds of real time
        // before giving up.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            AppTestSupport.idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never held; the final idle runs whatever its last step
        // posted.
        assertTrue("timed out", condition.getAsBoolean());
        AppTestSupport.idle();
    }

    /** Waits until no progress dialog (fill, word download, name list) is showing. */
    static void settle() throws InterruptedException {
        // Advances 400 ms of main-looper time first, so a dialog that is posted with a delay is
        // already showing when the check starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    static ProductSearchFragment screen(MainActivity app, String tag) {
        // Returns null when no fragment has that tag; callers cast without a check.
        return (ProductSearchFragment) app.getSupportFragmentManager().findFragmentByTag(tag);
    }

    ProductSearchFragment screen() {
        return screen(app, app.getString(R.string.app_name));
    }

    /** Types the query and presses the search button; waits for the online table's answer. */
    static void search(ProductSearchFragment screen, String query) throws InterruptedException {
        screen.setQueryText(query);
        screen.getView().findViewById(R.id.searchButton).performClick();
        String searching = screen.getString(R.string.searching);
        // The table shows the searching text until the reply is handled, so its disappearance
        // marks the end of this search, including the local tables.
        waitFor(() -> !texts(screen, R.id.onlineProductsTable).contains(searching));
    }

    /** The texts of a view and its children, joined by "|". */
    static String texts(View view) {
        // A TextView, and so also an EditText, ends the walk; a row holding "101" and "apple"
        // gives "101|apple|".
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static String texts(ProductSearchFragment screen, int id) {
        return texts(screen.getView().findViewById(id));
    }

    /** Taps a result row (row 0 is the header) and returns the dialog it opened, or null. */
    static AlertDialog tap(ProductSearchFragment screen, int table, int row) {
        // Cleared first, so a dialog left over from an earlier step is never returned; null means
        // the tap opened none.
        ShadowAlertDialog.reset();
        ((TableLayout) screen.getView().findViewById(table)).getChildAt(row).performClick();
        AppTestSupport.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types an amount into the product dialog and presses its add button. */
    static void add(AlertDialog dialog, String amount) {
        EditText field = dialog.findViewById(R.id.amount);
        // Focus is moved first, as when a user types into this field, before the text changes.
        field.requestFocus();
        field.setText(amount);
        // The positive button is the dialog's add button; the idle lets the toast and any database
        // work finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    static int count(Cursor cursor) {
        int n = cursor.getCount();
        // Closes the cursor, so callers can count a query inline without leaking it.
        cursor.close();
        return n;
    }

    @Test
    public void firstRunFillsScaleCodesAndAutocomplete() throws Exception {
        // Exactly 40 rows means every code from the asset file was loaded once.
        assertEquals(SCALE_CODES, count(VitaScale.getInstance().database.getAllProducts()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        MultiAutoCompleteTextView query = screen().getView().findViewById(R.id.queryView);
        ListAdapter words = query.getAdapter();
        StringBuilder all = new StringBuilder("|");
        // Wrapping each word in "|" lets contains match whole words only.
        for (int i = 0; i < words.getCount(); i++) all.append(words.getItem(i)).append("|");
        // words of the scale's product names and of the user's products, each once
        assertTrue(all.toString(), all.toString().contains("|buckwheat|") && all.toString().contains("|cherry|"));
        // the word typed after a space is the one completed
        query.setText("rye buc");
        // The cursor sits after "buc", the word after the space, which has three letters and so is
        // enough to filter.
        query.setSelection(7);
        assertTrue(query.enoughToFilter());
        query.setText("rye bu");
        query.setSelection(6);
        // "bu" has two letters, so filtering is off even though the whole text is six characters
        // long.
        assertFalse(query.enoughToFilter());
    }

    @Test
    public void searchListsLocalProductsAndScaleCodesAndKeepsTheQuery() throws Exception {
        search(screen(), "apple");
        assertTrue(texts(screen(), R.id.myProductsTable).contains("Apple pie (Home)"));
        // Scale-code rows read code|name.
        assertTrue(texts(screen(), R.id.productsTable).contains("101|apple|"));
        assertTrue(texts(screen(), R.id.productsTable).contains("701|apple juice|"));
        // A limit of 1 returns only the latest entry; column 1 holds the query text.
        Cursor history = new SearchHistoryTable().getRecentHistory(SCALE, 1);
        history.moveToFirst();
        assertEquals("apple", history.getString(1));
        history.close();
        // a scale code is only entered on the scale
        tap(screen(), R.id.productsTable, 1);
        assertEquals(app.getString(R.string.enter_code_to_scale), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tooShortQueryShowsItsError() {
        // A query of one-letter words counts as empty, and nothing is written to the history.
        screen().setQueryText("a b ");
        screen().getView().findViewById(R.id.searchButton).performClick();
        AppTestSupport.idle();
        EditText query = screen().getView().findViewById(R.id.queryView);
        assertEquals(app.getString(R.string.please_enter_value), query.getError().toString());
        assertEquals(0, count(new SearchHistoryTable().getRecentHistory(SCALE, 1)));
    }

    /** Nothing found anywhere: a question offers the product form, and so does the "no data" row. */
    @Test
    public void emptyResultsOfferTheProductForm() throws Exception {
        // Cleared, so the question found next is the one this search opened.
        ShadowAlertDialog.reset();
        search(screen(), "quince");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.add_new_product_question), shadowOf(question).getMessage().toString());
        // The positive answer opens the product form in layer2 with the query as the name.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("quince", formName());
        app.goBack();
        AppTestSupport.idle();
        // With no local match, the "no data" row takes row 1, and tapping it opens the same form.
        assertTrue(texts(screen(), R.id.myProductsTable).contains(app.getString(R.string.no_data_click_to_add)));
        tap(screen(), R.id.myProductsTable, 1);
        assertEquals("quince", formName());
    }

    private String formName() {
        // The form is taken from the layer2 container.
        ProductEditFragment form = (ProductEditFragment) app.getSupportFragmentManager().findFragmentById(R.id.layer2);
        return ((EditText) form.getView().findViewById(R.id.productName)).getText().toString();
    }

    @Test
    public void addingCreatesTheMealThenSumsTheAmount() throws Exception {
        search(screen(), "apple pie");
        AlertDialog dialog = tap(screen(), R.id.myProductsTable, 1);
        assertEquals("Apple pie", ((TextView) dialog.findViewById(R.id.productName)).getText().toString());
        // 150 g of Apple pie.
        add(dialog, "150");
        assertEquals(app.getString(R.string.product_added_to_meal), ShadowToast.getTextOfLatestToast());
        settle();
        Cursor meal = new MealModel().findLastOpen();
        assertEquals(1, meal.getCount());
        long mealId = MealModel.readId(meal);
        meal.close();
        // the main screen's "last used" table and today's sums show it; a tap adds it again
        assertTrue(texts(screen(), R.id.lastProductsTable).contains("Apple pie (Home)"));
        // 250 kcal per 100 g times 150 g is 375 kcal.
        assertTrue(texts(screen(), R.id.kcalSumValue).startsWith("375|"));
        add(tap(screen(), R.id.lastProductsTable, 1), "50");
        Cursor products = new MealProductModel().findByMealId(mealId);
        // One row, not two: the second 50 g is added to the same meal product, 150 + 50 = 200.
        assertEquals(1, products.getCount());
        products.moveToFirst();
        assertEquals(200.0, ProductTable.getAmount(products), 0.001);
        products.close();
    }

    /**
     * Only types, without confirming, so the dialog's live recalculation can be read.
     */
    static void type(AlertDialog dialog, int field, String text) {
        EditText input = dialog.findViewById(field);
        input.requestFocus();
        input.setText(text);
    }

    static String shown(AlertDialog dialog, int view) {
        return ((TextView) dialog.findViewById(view)).getText().toString();
    }

    /** Apple pie per 100 g: 250 kcal, 12 g fat, 33 g carbohydrates, 3 g protein. */
    @Test
    public void dialogFieldsFollowEachOtherAndTheInsulinMode() throws Exception {
        search(screen(), "apple pie");
        AlertDialog dialog = tap(screen(), R.id.myProductsTable, 1);
        type(dialog, R.id.amount, "200");
        // 200 g is twice 100 g: 500 kcal, 24 g fat, 66 g carbohydrates and 6 g protein.
        assertEquals("500.0|24.0|66.0|6.0", shown(dialog, R.id.weight) + "|" + shown(dialog, R.id.fatEditText) + "|"
                + shown(dialog, R.id.carbEditText) + "|" + shown(dialog, R.id.protEditText));
        type(dialog, R.id.fatEditText, "6");
        // 6 g fat is half of 12 g, so the amount is 50 g and kcal is 50 × 2.5 = 125.
        assertEquals("50.0|125.0", shown(dialog, R.id.amount) + "|" + shown(dialog, R.id.weight));
        // a lone decimal point in the kcal field is an empty field
        type(dialog, R.id.weight, ".");
        assertEquals("", shown(dialog, R.id.amount));
        // Cancel closes the dialog without adding anything.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();

        // method 1: BE = carb·amount/1000, JBT = (9·fat + 4·prot)·amount/10000, times the hour's factors
        android.content.SharedPreferences.Editor prefs = VitaScale.getInstance().getSharedPrefs().edit()
                .putBoolean("pref_enable_diabetics_functions", true);
        // The same factors for all 24 hours, so the result does not depend on when the test runs.
        for (int hour = 0; hour < 24; hour++)
            prefs.putFloat("insulin_be_units_" + hour, 2f).putFloat("insulin_jbt_units_" + hour, 0.5f);
        prefs.commit();
        dialog = tap(screen(), R.id.myProductsTable, 1);
        type(dialog, R.id.amount, "200");
        // For 200 g: BE = 33·200/1000 = 6.6, JBT = (9·12 + 4·3)·200/10000 = 2.4, then 6.6 × 2 =
        // 13.2 and 2.4 × 0.5 = 1.2.
        assertEquals("6.6|2.4|13.2|1.2|66.0", shown(dialog, R.id.be) + "|" + shown(dialog, R.id.jbt) + "|"
                + shown(dialog, R.id.insulinBe) + "|" + shown(dialog, R.id.insulinJbt) + "|" + shown(dialog, R.id.carbEditText));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();

        // method 2: 264 carb kcal against 240 fat and protein kcal, the 45-55 % band splits 70/30
        VitaScale.getInstance().getSharedPrefs().edit().putString("pref_insulin_conversion_method", "2").commit();
        dialog = tap(screen(), R.id.myProductsTable, 1);
        type(dialog, R.id.amount, "200");
        // Carb kcal 4·66 = 264 and fat plus protein kcal 9·24 + 4·6 = 240, out of 504: 52.4 % and
        // 47.6 %; 3.53 and 1.51 are 70 % and 30 % of 5.04.
        assertEquals("52.4%|47.6%|3.53|1.51", shown(dialog, R.id.be) + "|" + shown(dialog, R.id.jbt) + "|"
                + shown(dialog, R.id.insulinBe) + "|" + shown(dialog, R.id.insulinJbt));
        // without a preset the amount is empty, not the text "null"
        assertEquals("", new ProductDialog(app, new ProductTable().getById(pieId), null, null, null, false).getAmount());
    }

    @Test
    public void missingAmountAddsNothing() throws Exception {
        search(screen(), "apple pie");
        add(tap(screen(), R.id.myProductsTable, 1), "");
        assertEquals(app.getString(R.string.please_enter_product_amount), ShadowToast.getTextOfLatestToast());
        // An empty amount must not even create a meal.
        assertEquals(0, count(new MealModel().findLastOpen()));
    }

    @Test
    public void aRowWithoutProductDoesNotBlockLaterTaps() throws Exception {
        search(screen(), "pie");
        // The row stays on screen after its product is deleted, so the next tap finds no product.
        new ProductTable().deleteProduct(pieId);
        assertNull(tap(screen(), R.id.myProductsTable, 1));
        // The second row still opens its dialog, so the failed tap left nothing blocking.
        AlertDialog dialog = tap(screen(), R.id.myProductsTable, 2);
        assertEquals("Cherry pie", ((TextView) dialog.findViewById(R.id.productName)).getText().toString());
    }

    @Test
    public void anOpenDialogIsKeptWhenTheUserComesBack() throws Exception {
        // Replaces the activity from setup with one whose lifecycle this test can drive step by
        // step.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        settle();
        search(screen(), "apple pie");
        AlertDialog dialog = tap(screen(), R.id.myProductsTable, 1);
        type(dialog, R.id.amount, "150");
        // another app, then back to this one
        controller.pause().stop().start().resume();
        AppTestSupport.idle();
        assertTrue(dialog.isShowing());
        // The same dialog object is still the latest, so it was not rebuilt on return.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        add(dialog, "150");
        assertEquals(app.getString(R.string.product_added_to_meal), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void addingFromADishAddsToTheDish() throws Exception {
        // Drawer item 2, then add_product and addProductButton, leads to the dish's search screen,
        // found by its own tag.
        app.selectDrawerItem(2, true);
        app.openSelectedFragment();
        settle();
        app.findViewById(R.id.add_product).performClick();
        settle();
        app.findViewById(R.id.addProductButton).performClick();
        settle();
        ProductSearchFragment dishSearch = screen(app, app.getString(R.string.add_to_dish_fragment_id));
        search(dishSearch, "cherry");
        add(tap(dishSearch, R.id.myProductsTable, 1), "80");
        assertEquals(app.getString(R.string.product_added_to_dish), ShadowToast.getTextOfLatestToast());
        // The dish id is read from the search fragment's "id" argument.
        Cursor ingredients = new DishProductDao().findByDishId(dishSearch.getArguments().getLong("id"));
        assertEquals(1, ingredients.getCount());
        ingredients.moveToFirst();
        assertEquals(80.0, DishProductDao.getAmount(ingredients), 0.001);
        ingredients.close();
    }

    @Test
    public void mealButtonOpensTheCurrentMealOrAGlucoseTest() {
        screen().getView().findViewById(R.id.mealButton).performClick();
        AppTestSupport.idle();
        // With no open meal, the button opens a glucose test in layer2.
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.layer2) instanceof GlucoseTestFragment);
        app.goBack();
        // Once a meal exists, the same button opens that meal instead.
        new MealModel().insert(DateUtils.now(), false, false);
        screen().getView().findViewById(R.id.mealButton).performClick();
        AppTestSupport.idle();
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.layer2) instanceof MealFragment);
    }

    @Test
    public void withoutTargetsTheSummaryLeadsToSettings() {
        // With no profile set, the kcal target shows the na text.
        assertEquals(app.getString(R.string.na), ((TextView) app.findViewById(R.id.kcalTargetValue)).getText().toString());
        app.findViewById(R.id.nutritionSummary).performClick();
        AppTestSupport.idle();
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof PreferencesFragment);
    }

    @Test
    public void hiddenQueriesSwitchAdvancedSettings() throws Exception {
        // The capitalised form also triggers the switch and is not searched.
        screen().setQueryText("Enable advanced settings");
        screen().getView().findViewById(R.id.searchButton).performClick();
        AppTestSupport.idle();
        assertTrue(VitaScale.getInstance().settings.isAdvancedSettingsEnabled(false));
        assertEquals("", screen().getQueryText());
        // the app starts again to read the switch
        assertEquals(MainActivity.class.getName(), shadowOf(VitaScale.getInstance()).getNextStartedActivity().getComponent().getClassName());
        screen().setQueryText("disable advanced settings");
        screen().getView().findViewById(R.id.searchButton).performClick();
        AppTestSupport.idle();
        assertFalse(VitaScale.getInstance().settings.isAdvancedSettingsEnabled(false));
    }
}
