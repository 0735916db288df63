/*
 * Robolectric tests of building dishes from stored products. Each test starts the app past the
 * licence with two products, rice and chicken, then drives the my-dishes list and the dish editor
 * through clicks, menu items and dialogs. The editor is the fragment in layer2. Helpers open it,
 * add an ingredient through the dish's product search and its amount dialog, and save it from the
 * app bar. Results are checked both on screen and in the data layer, where a saved dish holds
 * per-100 g values and one dish-product row per ingredient.
 */
package ixsalor.krzysztof.vitascale;

import static ixsalor.krzysztof.vitascale.ProductsTest.answer;
import static ixsalor.krzysztof.vitascale.ProductsTest.findText;
import static ixsalor.krzysztof.vitascale.ProductsTest.listed;
import static ixsalor.krzysztof.vitascale.ProductsTest.open;
import static ixsalor.krzysztof.vitascale.ProductsTest.settle;
import static ixsalor.krzysztof.vitascale.ProductsTest.tapDetails;
import static ixsalor.krzysztof.vitascale.ProductsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.DishProductDao;
import app.data.MealProductModel;
import app.data.ProductDao;
import app.data.ProductTable;
import app.diary.ProductSearchFragment;

/**
 * Issue 7: my dishes and the dish editor.
 */
@RunWith(RobolectricTestRunner.class)
public class DishesTest {

    private MainActivity app;

    @Before
    public void start() {
        app = AppTestSupport.startAndAccept();
        // The dish totals below treat these as values per 100 g, read in the order kcal, fat,
        // carbohydrate, protein: rice gives 130 kcal, 0.3 fat, 28 carb and 2.7 protein.
        ProductTable products = new ProductTable();
        products.insertProduct(1, false, null, "Rice", "", "130", "0.3", "28", "2.7", "", "", "", "", "g");
        products.insertProduct(1, false, null, "Chicken", "", "200", "10", "0", "27", "", "", "", "", "g");
    }

    /**
     * The editor and the search it opens share the layer2 container, and the tests read a null
     * here as the editor having closed.
     */
    private View editor() {
        return view(app, R.id.layer2);
    }

    /**
     * Reads a field of the editor as text. The kcal field, for example, shows the dish per 100 g,
     * as the 147.5 asserted later shows.
     */
    private String shown(int id) {
        return ((TextView) editor().findViewById(id)).getText().toString();
    }

    /** The add button, the dish's product search, a tap on the product and its amount. */
    private void addIngredient(String name, String amount) {
        editor().findViewById(R.id.addProductButton).performClick();
        // Lets the product search replace the editor in layer2 before pick looks it up there and
        // casts it.
        settle();
        pick(name, amount, DialogInterface.BUTTON_POSITIVE);
    }

    /** In the dish's product search: a tap on the product, its amount and a button of the dialog. */
    private void pick(String name, String amount, int button) {
        ProductSearchFragment search = (ProductSearchFragment) app.getSupportFragmentManager().findFragmentById(R.id.layer2);
        search.setQueryText(name);
        search.search(name);
        settle();
        ((View) findText(search.getView().findViewById(R.id.myProductsTable), name).getParent()).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        type(dialog, amount);
        answer(button);
    }

    /** Types an amount into the product dialog, as a user does: the field has the focus. */
    static void type(AlertDialog dialog, String amount) {
        EditText field = dialog.findViewById(R.id.amount);
        field.requestFocus();
        field.setText(amount);
    }

    private void newDish() {
        // Position 2 opens the my-dishes list, whose add button opens an empty editor.
        open(app, 2);
        view(app, R.id.mainLayout).findViewById(R.id.add_product).performClick();
        settle();
    }

    private void newDishFromMenu() {
        open(app, 2);
        // Reaches the same empty editor through the app bar's add item instead of the list's
        // button.
        shadowOf(app).clickMenuItem(R.id.add_dish);
        settle();
    }

    private void makeDish(String name) {
        // Rice and chicken at 100 g each give 330 kcal in 200 g, so the saved dish is 165 kcal per
        // 100 g.
        newDish();
        addIngredient("Rice", "100");
        addIngredient("Chicken", "100");
        ((EditText) editor().findViewById(R.id.dishName)).setText(name);
        shadowOf(app).clickMenuItem(R.id.save_dish);
        settle();
    }

    /** Taps the ingredient row of the editor's table (0 is the header). */
    private AlertDialog tapIngredient(int row) {
        ((TableLayout) editor().findViewById(R.id.productsTable)).getChildAt(row).performClick();
        // The tap opens the ingredient's amount dialog, returned for typing and answering.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static Cursor savedDishes() {
        // Most tests save one dish, so the first row of this cursor is that dish.
        return new ProductDao().getSavedProducts();
    }

    @Test
    public void dishOfTwoProductsIsListedPer100g() {
        open(app, 2);
        // With no dishes the list shows its tip and lists nothing.
        assertEquals(View.VISIBLE, view(app, R.id.mainLayout).findViewById(R.id.tipLayout).getVisibility());
        assertEquals("", listed(app));

        makeDish("Lunch bowl");
        assertNull(editor());
        assertEquals("Lunch bowl;", listed(app));
        Cursor dish = savedDishes();
        // Per 100 g of the 200 g dish: kcal (130+200)/2 = 165, carb (28+0)/2 = 14, fat (0.3+10)/2
        // = 5.15, protein (2.7+27)/2 = 14.85.
        assertEquals(165.0, ProductDao.readKcal(dish), 0);
        assertEquals(14.0, ProductDao.readCarb(dish), 0);
        assertEquals(5.15, ProductDao.readFat(dish), 0);
        assertEquals(14.85, ProductDao.readProtein(dish), 0);
        // One dish-product row is stored per ingredient.
        assertEquals(2, new DishProductDao().findByDishId(ProductDao.readId(dish)).getCount());
        // its details line shows the same values
        String details = (String) ((android.widget.ExpandableListView) view(app, R.id.mainLayout).findViewById(R.id.lvExp))
                .getExpandableListAdapter().getChild(0, 0);
        assertTrue(details, details.contains("165") && details.contains("14.85"));
    }

    @Test
    public void dishesOfOneNameKeepTheirOwnDetails() {
        makeDish("Lunch bowl");
        newDish();
        addIngredient("Rice", "100");
        ((EditText) editor().findViewById(R.id.dishName)).setText("Lunch bowl");
        shadowOf(app).clickMenuItem(R.id.save_dish);
        settle();
        // Both dishes keep the same name. The second, rice only, is 130 kcal per 100 g, and each
        // list child must show its own dish's value rather than one shared by name.
        assertEquals("Lunch bowl;Lunch bowl;", listed(app));
        android.widget.ExpandableListAdapter list = ((android.widget.ExpandableListView) view(app, R.id.mainLayout).findViewById(R.id.lvExp)).getExpandableListAdapter();
        String details = list.getChild(0, 0) + "|" + list.getChild(1, 0);
        assertTrue(details, details.contains("kcal: 165") && details.contains("kcal: 130"));
    }

    @Test
    public void aProductAddedWithoutAWeightGetsNoneOfAClosedDialog() {
        new ProductTable().insertProduct(1, false, null, "Milk", "", "60", "3", "5", "3", "", "", "", "", "ml");
        newDish();
        addIngredient("Rice", "100");
        // Opens the search that both picks below use.
        editor().findViewById(R.id.addProductButton).performClick();
        settle();
        // 50 g of chicken (its weight field follows the amount), then Close
        pick("Chicken", "50", DialogInterface.BUTTON_NEGATIVE);
        // Closing the chicken dialog left the search open, so milk is picked without another tap
        // on the add button.
        pick("Milk", "200", DialogInterface.BUTTON_POSITIVE);
        ((EditText) editor().findViewById(R.id.dishName)).setText("Rice pudding");
        // Milk's 60 kcal per 100 ml gives 120 for 200 ml, and the ml count like grams: 250 kcal
        // over 300 units is 83.33 per 100.
        shadowOf(app).clickMenuItem(R.id.save_dish);
        settle();
        // (130 + 120) kcal in 100 g and 200 ml
        assertEquals(83.33, ProductDao.readKcal(savedDishes()), 0);
    }

    @Test
    public void changingAnAmountChangesTheTotals() {
        makeDish("Lunch bowl");
        Long id = ProductDao.readId(savedDishes());
        // Tapping the first dish's details reopens it in the editor at 165 kcal per 100 g.
        tapDetails(app, 0);
        assertEquals("165.0", shown(R.id.kcal));

        // Row 1 is rice, the first ingredient added.
        AlertDialog dialog = tapIngredient(1);
        type(dialog, "300");
        answer(DialogInterface.BUTTON_POSITIVE);
        // (390 + 200) kcal in 400 g
        assertEquals("147.5", shown(R.id.kcal));
        // Carb is 28 × 3 = 84 over 400 g, 21 per 100 g.
        assertEquals("21.0g", shown(R.id.carb));

        // Chicken at 0 g leaves 390 kcal over 300 g, which is 130 per 100 g.
        type(tapIngredient(2), "0");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("130.0", shown(R.id.kcal));

        // After this rice also goes, so no ingredient is left: no dish-product rows, no saved dish
        // and only the header in the table.
        tapIngredient(1);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // the dish without products is a draft again
        assertEquals(0, new DishProductDao().findByDishId(id).getCount());
        assertEquals(0, savedDishes().getCount());
        assertEquals(1, ((TableLayout) editor().findViewById(R.id.productsTable)).getChildCount());
    }

    @Test
    public void aLonePointInTheIngredientsKcalIsAnEmptyField() {
        newDish();
        addIngredient("Rice", "100");
        EditText kcal = tapIngredient(1).findViewById(R.id.weight);
        kcal.requestFocus();
        // A lone point typed into the weight field is cleared rather than kept as text.
        kcal.setText(".");
        assertEquals("", kcal.getText().toString());
    }

    @Test
    public void changedAmountIsSavedFromTheAppBar() {
        makeDish("Lunch bowl");
        tapDetails(app, 0);
        // Rice to 300 g gives the same 147.5 as in the amount test, this time saved through the
        // app-bar item.
        type(tapIngredient(1), "300");
        answer(DialogInterface.BUTTON_POSITIVE);
        // the editor keeps its own items over the list that was rebuilt under it
        AppTestSupport.pressShown(app, R.id.save_dish);
        settle();

        assertNull(editor());
        assertEquals(147.5, ProductDao.readKcal(savedDishes()), 0);
        String details = (String) ((android.widget.ExpandableListView) view(app, R.id.mainLayout).findViewById(R.id.lvExp))
                .getExpandableListAdapter().getChild(0, 0);
        assertTrue(details, details.contains("kcal: 147"));
    }

    @Test
    public void emptyDishAndShortNameAreRefused() {
        newDishFromMenu();
        // With no ingredient, saving only shows a toast and keeps the editor open for the steps
        // below.
        shadowOf(app).clickMenuItem(R.id.save_dish);
        assertEquals(app.getString(R.string.dish_has_no_products), ShadowToast.getTextOfLatestToast());

        addIngredient("Rice", "50");
        ((EditText) editor().findViewById(R.id.dishName)).setText("Ab");
        shadowOf(app).clickMenuItem(R.id.save_dish);
        settle();
        assertEquals(app.getString(R.string.minimum_3_characters),
                ((EditText) editor().findViewById(R.id.dishName)).getError().toString());
        // A refused save stores nothing.
        assertEquals(0, savedDishes().getCount());
    }

    @Test
    public void backAsksForADraftAndDropsIt() {
        newDish();
        addIngredient("Rice", "50");
        // Back on an unsaved dish asks first; the positive answer drops the draft, so neither a
        // draft nor a saved dish remains.
        app.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);

        assertNull(editor());
        assertEquals(0, new ProductDao().getDraftProducts().getCount());
        assertEquals(0, savedDishes().getCount());
        assertEquals("", listed(app));
    }

    @Test
    public void dishIsFoundBySearchAndAddedToAMeal() {
        makeDish("Lunch bowl");
        open(app, 0);
        // The lower-case query must still find "Lunch bowl".
        app.setSearchQuery("lunch");
        app.search("lunch");
        settle();
        ((View) findText(view(app, R.id.mainLayout).findViewById(R.id.myProductsTable), "Lunch bowl").getParent()).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        type(dialog, "250");
        answer(DialogInterface.BUTTON_POSITIVE);

        // The meal product is found by the saved dish's hash, so the added item refers to that
        // dish with the 250 typed.
        Cursor added = new MealProductModel().findByHash(ProductTable.getHash(savedDishes()));
        assertEquals(1, added.getCount());
        assertEquals(250.0, ProductTable.getAmount(added), 0);
    }

    @Test
    public void deleteAsksThenRemovesTheDish() {
        makeDish("Lunch bowl");
        Long id = ProductDao.readId(savedDishes());
        tapDetails(app, 0);
        // The delete item asks for confirmation; yes removes the dish and its ingredient rows and
        // empties the list.
        shadowOf(app).clickMenuItem(R.id.delete_dish);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, savedDishes().getCount());
        assertEquals(0, new DishProductDao().findByDishId(id).getCount());
        assertEquals("", listed(app));
    }

    @Test
    public void helpOpensTheDishesPage() {
        open(app, 2);
        shadowOf(app).clickMenuItem(R.id.help_dishes);
        settle();
        WebView web = editor().findViewById(R.id.webView);
        // The help page loads into a WebView in layer2, from the app's API base URL.
        assertEquals(VitaScale.getInstance().apiUrl + "help/dishes.html", shadowOf(web).getLastLoadedUrl());
    }
}
