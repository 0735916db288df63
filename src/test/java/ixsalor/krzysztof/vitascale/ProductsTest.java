/*
 * Tests the product form, the product list and the upload of unsent products to a ProductServer on
 * a free port. Helpers open drawer screens, type into the form in layer2 and press save. They then
 * read back the expandable list's groups or the rows of ProductTable. settle advances the main
 * looper's clock by 400 ms after each step so delayed loads have run. Upload tests set a login,
 * password and device id, then poll until the server holds the article or the unsent count drops.
 */
package ixsalor.krzysztof.vitascale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.data.ProductTable;
import app.diary.ProductEditFragment;
import vitascale.server.ProductServer;

/**
 * Issue 6: the product form (add, edit, delete), my products and the upload of unsent products.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    MainActivity app;
    private ProductServer server;

    @Before
    public void start() throws Exception {
        server = ProductServer.start(0);
        VitaScale.getInstance().apiUrl = server.url();
        app = AppTestSupport.startAndAccept();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Lets the lists' 350 ms loads, the fades and the uploads run. */
    static void settle() {
        // One 400 ms advance covers the 350 ms delay before the lists load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void open(MainActivity app, int drawerItem) {
        // In these tests item 1 shows the product list and item 0 the search screen.
        app.selectDrawerItem(drawerItem, true);
        app.openSelectedFragment();
        settle();
    }

    static View view(MainActivity app, int container) {
        Fragment f = app.getSupportFragmentManager().findFragmentById(container);
        // Null when the container holds no fragment, which the tests use to see that the form has
        // closed.
        return f == null ? null : f.getView();
    }

    static AlertDialog answer(int button) {
        // The caller picks the button; settle runs what the click posts.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        settle();
        return dialog;
    }

    /** The first text view under v that contains text, or null. */
    static TextView findText(View v, String text) {
        // Depth first, and contains rather than equals, so a view with more text around the name
        // also matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** The group texts of the list screen; the list shows when it has any. */
    static String listed(MainActivity app) {
        ExpandableListView list = view(app, R.id.mainLayout).findViewById(R.id.lvExp);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder names = new StringBuilder();
        // A null adapter counts as no groups.
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            names.append(adapter.getGroup(i)).append(';');
        }
        // VISIBLE when there is at least one group, INVISIBLE when there are none.
        assertEquals(names.length() > 0 ? View.VISIBLE : View.INVISIBLE, list.getVisibility());
        return names.toString();
    }

    /** Taps the detail line of a group in the list screen. */
    static void tapDetails(MainActivity app, int group) {
        ExpandableListView list = view(app, R.id.mainLayout).findViewById(R.id.lvExp);
        list.expandGroup(group);
        settle();
        // Child 0 is the detail line; its flat position depends on which groups are expanded, so
        // it is computed after expandGroup.
        shadowOf(list).performItemClick(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)));
        settle();
    }

    private EditText field(int id) {
        return view(app, R.id.layer2).findViewById(id);
    }

    /** Types into the open form: name, producer, kcal, fat, carb, prot. */
    private void fill(String... values) {
        int[] ids = {R.id.productName, R.id.producerName, R.id.kcal, R.id.fat, R.id.carb, R.id.prot};
        // Values map to ids by position; fewer values leave the later fields untouched, more throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) field(ids[i]).setText(values[i]);
    }

    private void newForm() {
        // The form is opened from the list's menu, so the list is shown first.
        open(app, 1);
        shadowOf(app).clickMenuItem(R.id.add_product);
        settle();
    }

    private void save() {
        view(app, R.id.layer2).findViewById(R.id.save).performClick();
        settle();
    }

    private void addProduct(String name) {
        newForm();
        // Passes validation: a name of at least three characters and every nutrient filled.
        fill(name, "Test Farm", "52", "0.2", "14", "0.3");
        save();
    }

    static Cursor stored(String name) {
        Cursor c = new ProductTable().searchProducts(name, true);
        // Moved to the first row, so getters read that row and the count is 0 when nothing
        // matched.
        c.moveToFirst();
        return c;
    }

    private int unsent() {
        return new ProductTable().getUnsent().getCount();
    }

    private void setAccount(String password, boolean advanced) {
        // Writes the account and the advanced switch straight into the shared preferences.
        VitaScale.getInstance().getSharedPrefs().edit()
                .putString("pref_user_login", "tester").putString("pref_user_password", password)
                .putBoolean("pref_advanced_settings", advanced).commit();
        // a device has an id; Robolectric's has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    @Test
    public void newProductIsListedAndFoundBySearch() {
        open(app, 1);
        // The tip shows while the list is still empty.
        assertEquals(View.VISIBLE, view(app, R.id.mainLayout).findViewById(R.id.tipLayout).getVisibility());
        addProduct("Green apple");

        // Saving closes the form and leaves layer2 empty.
        assertNull(view(app, R.id.layer2));
        assertEquals("Green apple (Test Farm);", listed(app));
        Cursor c = stored("Green apple");
        assertEquals(1, c.getCount());
        assertEquals(52.0, ProductTable.getKcal(c), 0);
        // No unit was typed, so g is stored.
        assertEquals("g", ProductTable.getUnit(c));

        open(app, 0);
        // setSearchQuery fills the box; search runs it.
        app.setSearchQuery("green apple");
        app.search("green apple");
        settle();
        assertNotNull(findText(view(app, R.id.mainLayout).findViewById(R.id.myProductsTable), "Green apple"));
    }

    @Test
    public void productsOfOneNameKeepTheirOwnDetails() {
        open(app, 1);
        addProduct("Green apple");
        newForm();
        // Same name and producer, different kcal.
        fill("Green apple", "Test Farm", "60", "0.2", "14", "0.3");
        save();
        ExpandableListAdapter list = ((ExpandableListView) view(app, R.id.mainLayout).findViewById(R.id.lvExp)).getExpandableListAdapter();
        // Groups 0 and 1 are read together, so the check holds whatever order the two are listed
        // in.
        String details = list.getChild(0, 0) + "|" + list.getChild(1, 0);
        assertTrue(details, details.contains("kcal: 52") && details.contains("kcal: 60"));
    }

    @Test
    public void editingChangesTheProduct() {
        addProduct("Pear");
        tapDetails(app, 0);
        // The form shows the stored kcal as a double.
        assertEquals("52.0", field(R.id.kcal).getText().toString());
        field(R.id.kcal).setText("60");
        save();

        assertEquals(60.0, ProductTable.getKcal(stored("Pear")), 0);
        // Editing updates the one row rather than adding another.
        assertEquals(1, stored("Pear").getCount());
    }

    @Test
    public void deleteAsksThenRemoves() {
        addProduct("Plum");
        tapDetails(app, 0);
        shadowOf(app).clickMenuItem(R.id.delete_product);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, stored("Plum").getCount());
        assertNull(view(app, R.id.layer2));
        assertEquals("", listed(app));
    }

    @Test
    public void shortNameAndEmptyValuesAreRefused() {
        newForm();
        // A two-letter name and an empty fat field; the empty producer is not checked here.
        fill("Ab", "", "10", "", "1", "1");
        save();
        assertEquals(app.getString(R.string.minimum_3_characters), field(R.id.productName).getError().toString());
        assertEquals(app.getString(R.string.please_enter_value), field(R.id.fat).getError().toString());
        assertNull(field(R.id.kcal).getError());

        field(R.id.productName).setText("");
        // Cleared first, so the next assertion proves this save set the error again for the empty
        // name.
        field(R.id.productName).setError(null);
        save();
        assertNotNull(field(R.id.productName).getError());
        // Neither save stored anything.
        assertEquals(0, new ProductTable().getNonDishes(null).getCount());
    }

    @Test
    public void aLonePointIsRefusedAsAValue() {
        newForm();
        fill("Green apple", "", ".", "0.2", "14", "0.3");
        save();
        // A lone point in kcal is refused like an empty value.
        assertEquals(app.getString(R.string.please_enter_value), field(R.id.kcal).getError().toString());
        field(R.id.kcal).setText("52");
        field(R.id.kcal).setError(null);
        // Sugar is outside fill's fields; a lone point there is refused too.
        field(R.id.sugar).setText(".");
        save();
        assertEquals(app.getString(R.string.please_enter_value), field(R.id.sugar).getError().toString());
        assertEquals(0, new ProductTable().getNonDishes(null).getCount());
    }

    @Test
    public void serverProductKeepsItsCodeAndBackAsks() {
        // Opens the form with a server article's values and code.
        app.replaceFragment(ProductEditFragment.newInstance(0L, "8a8b6f1edb61f1a32ccee69045450d0b", "Milk chocolate",
                "535", "59", "30", null, null, null, "5900000000031", "Sweet Ltd", "7.6", "g"), false, "verify", "verify", R.id.layer2);
        settle();
        assertEquals("5900000000031", field(R.id.productCode).getText().toString());
        // The code can't be edited or rescanned.
        assertFalse(field(R.id.productCode).isFocusable());
        assertFalse(view(app, R.id.layer2).findViewById(R.id.scan).isEnabled());

        app.onBackPressed();
        // Negative keeps the form; the positive answer below leaves it without saving.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(view(app, R.id.layer2));
        app.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(view(app, R.id.layer2));
        assertEquals(0, new ProductTable().getNonDishes(null).getCount());
    }

    @Test
    public void savedProductIsUploadedWithTheAccount() throws Exception {
        setAccount("secret", true);
        addProduct("Quince jam");
        // Polls up to 500 times, each idling the looper and sleeping 10 ms, until nothing is
        // unsent, about 5 s at most.
        for (int i = 0; i < 500 && unsent() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        ProductServer.Article article = server.findArticle("Quince jam");
        assertEquals("tester", article.login);
        assertEquals("52.0", article.kcal);
        // The upload carries the stored product's hash.
        assertEquals(ProductTable.getHash(stored("Quince jam")), article.hash);
        assertEquals(0, unsent());
    }

    @Test
    public void wrongPasswordLeavesItUnsent() throws Exception {
        setAccount("wrong", true);
        addProduct("Quince jam");
        // Time for the upload to be refused; the product stays unsent.
        Thread.sleep(500);
        settle();

        assertNull(server.findArticle("Quince jam"));
        assertEquals(1, unsent());
    }

    /** Without the advanced settings only a form filled in more than 7 seconds is uploaded. */
    @Test
    public void quickEntryIsNotUploaded() throws Exception {
        setAccount("secret", false);
        addProduct("Fig");
        // Filled at once, so it is neither uploaded nor counted as unsent.
        assertEquals(0, unsent());

        newForm();
        // 8.1 s of real time between opening the form and saving is over the 7 s limit.
        Thread.sleep(8100);
        fill("Date", "Test Farm", "280", "0.4", "75", "2.5");
        save();
        for (int i = 0; i < 500 && server.findArticle("Date") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(server.findArticle("Date"));
        assertNull(server.findArticle("Fig"));
    }
}
