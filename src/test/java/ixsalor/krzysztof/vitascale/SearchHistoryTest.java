/*
 * Checks the search-history screen. Each test starts a ProductServer, points the app's apiUrl at
 * it and starts the app, then runs two searches ("apple" and "milk") on the main search screen and
 * calls open(app, 3). The history table under mainLayout is then read as a header, one row for the
 * day, and one row per query. Row texts come from SearchTest.texts, and dialogs are answered
 * through ProductsTest helpers. The server is stopped after every test.
 */
package ixsalor.krzysztof.vitascale;

import static ixsalor.krzysztof.vitascale.ProductsTest.answer;
import static ixsalor.krzysztof.vitascale.ProductsTest.findText;
import static ixsalor.krzysztof.vitascale.ProductsTest.open;
import static ixsalor.krzysztof.vitascale.ProductsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.data.SearchHistoryTable;
import app.diary.ProductSearchFragment;
import vitascale.server.ProductServer;

/**
 * Issue 14: the search history screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    private MainActivity app;
    private ProductServer server;

    @Before
    public void start() throws Exception {
        server = ProductServer.start(0);
        VitaScale.getInstance().apiUrl = server.url();
        app = AppTestSupport.startAndAccept();
        // Lets any startup progress dialog close before the first query is typed.
        SearchTest.settle();
        // two searches on the search screen; each is kept once the server has answered
        SearchTest.search(searchScreen(), "apple");
        SearchTest.search(searchScreen(), "milk");
        open(app, 3);
    }

    @After
    public void stop() {
        server.stop();
    }

    private ProductSearchFragment searchScreen() {
        // The main search fragment is found by a tag equal to the app_name string.
        return SearchTest.screen(app, app.getString(R.string.app_name));
    }

    private TableLayout table() {
        // Looked up again on every call, so each assertion reads the table as it is at that
        // moment.
        return view(app, R.id.mainLayout).findViewById(R.id.queriesTable);
    }

    /** The texts of a table row, joined by "|". */
    private String row(int index) {
        return SearchTest.texts(table().getChildAt(index));
    }

    @Test
    public void searchesAreListedByDateWithTheirTime() {
        // header, the day, then the queries
        assertEquals(4, table().getChildCount());
        // Built with the same pattern the row is expected to use: day, month, year and weekday
        // name, in the default locale.
        String today = new SimpleDateFormat("dd.MM.yyyy EEEE", Locale.getDefault()).format(new Date());
        // The date row holds a single text, so texts gives the date followed by one "|".
        assertEquals(today + "|", row(1));
        // both in the same minute or so: time | query, in either order
        String queries = row(2) + row(3);
        // The regex needs exactly two "HH:MM|query|" pairs across the two rows, and the contains
        // checks rule out the same query appearing twice.
        assertTrue(queries, queries.matches("(\\d\\d:\\d\\d\\|(apple|milk)\\|){2}") && queries.contains("apple") && queries.contains("milk"));
        assertEquals(View.VISIBLE, view(app, R.id.mainLayout).findViewById(R.id.tableScrollView).getVisibility());
    }

    @Test
    public void tappingAQuerySearchesItAgain() throws Exception {
        ((TableRow) findText(table(), "apple").getParent()).performClick();
        SearchTest.settle();

        assertEquals("apple", searchScreen().getQueryText());
        // Polls until the server's "Apple juice" result is shown, which proves a new search ran
        // and the text was not only filled in.
        SearchTest.waitFor(() -> SearchTest.texts(searchScreen(), R.id.onlineProductsTable).contains("Apple juice"));
    }

    @Test
    public void clearAsksThenEmptiesTheList() throws Exception {
        shadowOf(app).clickMenuItem(R.id.clear_search_history);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Header, day and both queries are still there after the negative answer.
        assertEquals(4, table().getChildCount());

        shadowOf(app).clickMenuItem(R.id.clear_search_history);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, table().getChildCount());
        assertEquals(View.VISIBLE, view(app, R.id.mainLayout).findViewById(R.id.tipLayout).getVisibility());
        // The database is checked as well: the recent history for the current scale model, with a
        // limit of 100, is empty.
        assertEquals(0, new SearchHistoryTable().getRecentHistory(VitaScale.getInstance().settings.getScaleModel(), 100).getCount());
    }
}
