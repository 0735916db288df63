/*
 * Tests the online part of the product search screen against a ProductServer started on a free
 * port before each test and stopped after it. apiUrl points at that server and the language is set
 * to English before the app starts, so shown texts compare with fixed strings. Tests search
 * through SearchTest.search and read the online table through SearchTest.texts. Tapping an online
 * row downloads the article and opens either a dialog to add it to a meal or the product form. One
 * test swaps in a separate HttpServer that answers with a notice, and another stops the server to
 * see the connection errors.
 */
package ixsalor.krzysztof.vitascale;

import static ixsalor.krzysztof.vitascale.SearchTest.add;
import static ixsalor.krzysztof.vitascale.SearchTest.search;
import static ixsalor.krzysztof.vitascale.SearchTest.settle;
import static ixsalor.krzysztof.vitascale.SearchTest.texts;
import static ixsalor.krzysztof.vitascale.SearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TableLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import app.data.MealModel;
import app.data.MealProductModel;
import app.data.ProductTable;
import app.data.SearchHistoryTable;
import app.diary.ProductEditFragment;
import app.diary.ProductSearchFragment;
import vitascale.server.ProductServer;

/**
 * Issue 5: online search, article download and the product words, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    MainActivity app;
    ProductServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; server.url() carries it.
        server = ProductServer.start(0);
        // Set before the app starts, so its first requests, such as the word download, reach this
        // server.
        VitaScale.getInstance().apiUrl = server.url();
        VitaScale.getInstance().getSharedPrefs().edit().putString("pref_language", "en").commit();
        app = AppTestSupport.startAndAccept();
        // Lets the startup work finish before a test begins.
        settle();
    }

    @After
    public void stop() {
        server.stop();
    }

    ProductSearchFragment screen() {
        return SearchTest.screen(app, app.getString(R.string.app_name));
    }

    /** Taps an online row and waits for the download to end (its progress dialog closes). */
    AlertDialog tapOnline(int row) throws InterruptedException {
        // Clearing the recorded dialogs means the wait sees only dialogs opened by this tap.
        ShadowAlertDialog.reset();
        ((TableLayout) screen().getView().findViewById(R.id.onlineProductsTable)).getChildAt(row).performClick();
        // Stops waiting when no dialog exists, the latest is not a progress dialog, or the
        // progress dialog has closed; the latest dialog is then the article dialog or an error.
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog == null || !(dialog instanceof ProgressDialog) || !dialog.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void onlineSearchListsTheServersArticles() throws Exception {
        search(screen(), "milk");
        String online = texts(screen(), R.id.onlineProductsTable);
        // Row 0 is the heading with the count, so the two articles follow it.
        assertTrue(online, online.startsWith("Online products (2)|Whole milk 3.2% (Dairy Co) ml|Milk chocolate (Sweet Ltd) g|"));
        // The newest history entry; a search with results stores its query.
        Cursor history = new SearchHistoryTable().getRecentHistory("-", 1);
        history.moveToFirst();
        assertEquals("milk", history.getString(1));
        history.close();
    }

    @Test
    public void aVerifiedArticleOpensTheDialogWithItsValues() throws Exception {
        search(screen(), "chocolate");
        // Row 1 is the first article below the heading.
        AlertDialog dialog = tapOnline(1);
        assertEquals("Milk chocolate", ((android.widget.TextView) dialog.findViewById(R.id.productName)).getText().toString());
        add(dialog, "100");
        Cursor meal = new MealModel().findLastOpen();
        Cursor product = new MealProductModel().findByMealId(MealModel.readId(meal));
        product.moveToFirst();
        // The stored product keeps the server's hash and kcal alongside the typed amount of 100.
        assertEquals("8a8b6f1edb61f1a32ccee69045450d0b", ProductTable.getHash(product));
        assertEquals(535.0, ProductTable.getKcal(product), 0.001);
        assertEquals(100.0, ProductTable.getAmount(product), 0.001);
        meal.close();
        product.close();
    }

    @Test
    public void anUnverifiedArticleOpensTheVerifyForm() throws Exception {
        search(screen(), "oat");
        // An unverified article opens the edit form in layer2 instead of a dialog.
        tapOnline(1);
        ProductEditFragment form = (ProductEditFragment) app.getSupportFragmentManager().findFragmentById(R.id.layer2);
        assertEquals("Oat flakes", ((EditText) form.getView().findViewById(R.id.productName)).getText().toString());
        assertEquals(app.getString(R.string.verify_product), app.getTitle().toString());
    }

    @Test
    public void aServerNoticeShowsInsteadOfResults() throws Exception {
        // Port 0 again; the handler sends the same JSON notice for every path and closes the
        // exchange.
        HttpServer notice = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notice.createContext("/", exchange -> {
            byte[] body = "[{\"Message\":{\"content\":\"Down for maintenance\"}}]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notice.start();
        try {
            // Only the app is pointed away; the default server keeps running until stop.
            VitaScale.getInstance().apiUrl = "http://127.0.0.1:" + notice.getAddress().getPort() + "/";
            search(screen(), "milk");
            assertEquals("Online products|Down for maintenance|", texts(screen(), R.id.onlineProductsTable));
            // a notice is no result, so the query is not kept
            Cursor history = new SearchHistoryTable().getRecentHistory("-", 1);
            assertEquals(0, history.getCount());
            history.close();
        } finally {
            notice.stop(0);
        }
    }

    @Test
    public void aStoppedServerShowsConnectionErrors() throws Exception {
        search(screen(), "chocolate");
        // Stopped after the search, so the list is shown when the download fails.
        server.stop();
        AlertDialog error = tapOnline(1);
        assertEquals(app.getString(R.string.server_connection_error), shadowOf(error).getMessage().toString());
        // The neutral button dismisses the error.
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        assertFalse(error.isShowing());
        search(screen(), "milk");
        // A search with the server down shows the connection error line in place of results.
        assertEquals("Online products|" + app.getString(R.string.connection_error) + "|", texts(screen(), R.id.onlineProductsTable));
    }

    @Test
    public void downloadedWordsFeedTheAutocomplete() {
        // Above 0 once the startup word download has run.
        assertTrue(VitaScale.getInstance().settings.getOnlineUpdate() > 0);
        ListAdapter words = ((MultiAutoCompleteTextView) screen().getView().findViewById(R.id.queryView)).getAdapter();
        // Starting with a bar puts every word between two bars.
        StringBuilder all = new StringBuilder("|");
        for (int i = 0; i < words.getCount(); i++) all.append(words.getItem(i)).append("|");
        // the server's enabled words, from all pages of two; "cheese" is disabled
        assertEquals("|apple|bread|chocolate|milk|", all.toString());
    }
}
