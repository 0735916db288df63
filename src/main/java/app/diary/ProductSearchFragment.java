/*
 * Looks up a query in three places and lets a picked product be added with an amount to the open
 * meal or to a dish. The three places are the user's own products and dishes, the scale-code table
 * of the chosen scale model and an online article service, and each gets its own table. onResume
 * drives the set-up: it makes sure the scale-code database is filled, from a text asset or a
 * copied database asset, and refreshes online product words through a chain of AsyncTasks that
 * ends by rebuilding the autocomplete list. A search runs the local step, the scale-code step and
 * the online step, and the online response fills its table last. The product dialog's state lives
 * in fields (id, online JSON, typed amount, visibility), so onSaveInstanceState and onResume can
 * bring an open dialog back. parentId and parentType, read from the arguments in onCreate, choose
 * between the standalone search and adding to a given meal or dish.
 */
package app.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;

import util.BaseScaleComponent;
import app.data.DailyStats;
import app.data.DishProductDao;
import app.data.MealModel;
import app.data.MealProductModel;
import app.data.ProductTable;
import app.data.ProductWordTable;
import app.data.SearchHistoryTable;
import app.database.ProductDatabase;

import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.MainActivity;
import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import es.dmoral.toasty.Toasty;

import product.dialog.ConfirmDialog;
import product.dialog.ProductDialog;

import app.config.AppConfig;
import app.sync.ProductsSyncTask;
import api.ResponseListener;
import api.ResponseHandler;
import request.AuthRequest;
import util.DateUtils;
import app.util.MessageNotifier;
import app.util.SearchTokenizer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state comes from three sources: view references bound in onCreateView, DAOs made fresh in
 * every onResume, and dialog fields that survive re-creation through the saved-state bundle.
 */
public class ProductSearchFragment extends BaseFragment {
    /**
     * Parent types stored under the "parent" argument; a parentType of 0 is handled like
     * PARENT_MEAL in every branch that adds a product or picks a tip text.
     */
    public static final Integer PARENT_MEAL = 1;
    public static final Integer PARENT_DISH = 2;
    /**
     * Online search requests are queued under this tag, so onPause can cancel every pending one
     * with a single call.
     */
    private final String requestTag = "onlineSearchRequest";
    /**
     * Background tasks are held weakly; isTaskRunning treats a cleared reference as not running,
     * and onPause cancels only the words and product-names tasks.
     */
    private WeakReference<OnlineWordsTask> onlineWordsTask;
    private WeakReference<DatabaseCopyTask> dbCopyTask;
    private WeakReference<ProductNamesTask> productNamesTask;
    private WeakReference<AssetWordsTask> wordsFileTask;
    private View clearButton;
    private AlertDialog addProductDialog;
    private MultiAutoCompleteTextView queryInput;
    private View queryView;
    private View searchButton;
    private View productsView;
    /**
     * Words gathered by OnlineWordsTask page by page; the task's constructor resets it to an empty
     * array before each run.
     */
    private JSONArray onlineWords = null;
    private MealModel mealDao;
    private MealProductModel mealProductDao;
    private DishProductDao dishIngredientDao;
    private ProductTable productDao;
    /**
     * Set from MainActivity.minQueryLength in onActivityCreated; every search compares it with the
     * query's length after spaces are removed.
     */
    private Integer minQueryLength;
    private View pleaseWaitView;
    private TextView tipText;
    private View onlineProductsTable;
    private View productsTable;
    private View myProductsTable;
    private View lastProductsTable;
    /**
     * Cursors of the latest scale-code and own-product searches. showSearchResults closes them
     * after filling the tables, and the online response reads their counts to decide whether
     * anything was found before closing them as well.
     */
    private Cursor productsCursor = null;
    private Cursor myProductsCursor;
    private RelativeLayout mainSearchLayout;
    private View progressBarView;
    private View insertDataView;
    private ProgressBar insertDataProgress;
    /**
     * Both come from the arguments in onCreate. A parentId of 0 means the standalone search, which
     * shows the nutrition summary, the scale-code table and the meal button; a nonzero one ties
     * every addition to that meal or dish.
     */
    private int parentType;
    private Long parentId;
    /**
     * Autocomplete words. loadProductNames replaces this list with a new object, so
     * setupAutoComplete must run after it for the adapter to see the new words.
     */
    private ArrayList productNames = new ArrayList();
    AlertDialog productDialog;
    private FloatingActionButton mealButton;
    private TextView kcalTargetText;
    private TextView kcalSumText;
    private TextView fatTargetText;
    private TextView fatSumText;
    private TextView carbTargetText;
    private TextView carbSumText;
    private TextView protTargetText;
    private TextView protSumText;
    private View nutritionSummary;
    private DonutProgress kcalDonut;
    private DonutProgress fatDonut;
    private DonutProgress carbDonut;
    private DonutProgress protDonut;

    private View goToSettings;
    /**
     * Id of the local product whose dialog is open, 0 when none. With onlineProductJson,
     * productDialogAmount and productDialogVisible it is saved in onSaveInstanceState and used by
     * onResume to reopen the dialog; every close path resets all four.
     */
    public Long dialogProductId = 0L;
    String productDialogAmount = "";
    /**
     * While true, taps on own-product and last-used rows are ignored, so a second dialog cannot
     * open over the first.
     */
    boolean productDialogVisible = false;
    /**
     * Online article shown in the dialog when dialogProductId is 0; the dialog's add button reads
     * the product data from it.
     */
    JSONObject onlineProductJson = null;
    /**
     * Set once the add-new-product question has been shown, so a later response does not show it
     * again; its buttons and a restored state set it back to false.
     */
    private boolean addProductDialogShown = false;
    /**
     * Weight typed in the dialog's weight field, or null when the field is empty or not a decimal;
     * only the dish branch of the add button reads it.
     */
    private Double weightAmount;
    /**
     * The scale-code database of the chosen scale model: the host's, which follows
     * VitaScale.openDatabase.
     */
    private ProductDatabase cache;
    /** Today's sums and targets for the nutrition donuts. */
    private DailyStats mapper = new DailyStats();

    /**
     * Empty constructor, needed when the framework re-creates the fragment; the parent travels in
     * the arguments.
     */
    public ProductSearchFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ProductSearchFragment.
     */
    public static ProductSearchFragment newInstance(Long mealId) {
        // A meal id is stored with parent type 0, which every add path treats like a meal.
        return newInstanceWithParent(mealId, 0);
    }

    /**
     * A null id stores 0 for both id and parent, so onCreate sees a standalone search whatever
     * parent was given. Example: newInstanceWithParent(null, PARENT_DISH) gives a standalone
     * search, while newInstanceWithParent(7L, PARENT_DISH) adds to dish 7.
     */
    public static ProductSearchFragment newInstanceWithParent(Long id, Integer parent) {
        ProductSearchFragment fragment = new ProductSearchFragment();
        Bundle args = new Bundle();
        if (id != null) {
            args.putInt("parent", parent);
            args.putLong("id", id);
        } else {
            args.putInt("parent", 0);
            args.putLong("id", 0L);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Renders the user's own products, or the last-used products, into the given table. The mode
     * is chosen by whether the cursor has a meal_id column. Without it, rows carry the product id
     * and the header shows a count. With it (meal-product rows from findTopProducts), rows carry
     * the product hash, which showProductDialog resolves to a local product.
     */
    private void fillProductTable(final Cursor cursor, View t) {
        TableLayout table = (TableLayout) t;

        // Earlier rows are removed, so a new search replaces the table instead of appending to it.
        table.removeAllViews();
        table.setColumnShrinkable(1, true);

        final Integer tableRows = cursor.getCount();

        TableRow row = (TableRow) mainActivity.getLayoutInflater().inflate(R.layout.partial_table_header_empty, null);
        TableRow.LayoutParams trParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(trParams);

        TextView tv = new TextView(mainActivity.getBaseContext());
        trParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(trParams);

        //noinspection deprecation
        tv.setTextAppearance(mainActivity.getBaseContext(), R.style.TableRowHeaderText);

        // The header picks the mode: own products get the my_products_and_dishes text with the row
        // count, e.g. 3 rows end in " (3)", and last-used rows get the plain last_used title.
        if (cursor.getColumnIndex("meal_id") == -1) {
            tv.setText(getString(R.string.my_products_and_dishes) + " (" + Integer.toString(tableRows) + ")");
        } else {
            tv.setText(getString(R.string.last_used));
        }
        tv.setPadding(utils.dpToPx(5), utils.dpToPx(0), utils.dpToPx(5), utils.dpToPx(2));
        row.addView(tv);

        table.addView(row);

        if (tableRows > 0) {
            cursor.moveToFirst();
            // Rows alternate between the even and odd layouts by index, starting with even for the
            // first row.
            for (int i = 0; i < tableRows; i++) {

                if (i % 2 == 0) {
                    row = (TableRow) mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_even_text, null);
                } else {
                    row = (TableRow) mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_odd_text, null);
                }

                TextView text = (TextView) row.findViewById(R.id.text);

                String productName = ProductTable.getName(cursor);
                String packageUnit = ProductTable.getUnit(cursor);
                String productProducer = ProductTable.getProducer(cursor);

                // The producer is added in brackets only when non-empty, then the unit in a font
                // tag coloured by material_color6d, and the whole text is parsed as HTML. Example:
                // name Oats, producer Mill and unit g give "Oats (Mill)" followed by a coloured
                // "g".
                if (productProducer != null && productProducer.length() > 0) {
                    productName = productName + " (" + productProducer + ")";
                }

                if (packageUnit != null) {
                    productName = productName + " <font color=\"" + mainActivity.getResources().getColor(R.color.material_color6d) + "\">"
                            + packageUnit + "</font>";
                }

                // Android N and later take the two-argument fromHtml with the legacy mode; older
                // versions only have the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    text.setText(Html.fromHtml(productName, Html.FROM_HTML_MODE_LEGACY));
                } else {

                    text.setText(Html.fromHtml(productName));
                }

                // Own products are tagged with their id and last-used rows with their hash,
                // matching the branch in the click handler below.
                if (cursor.getColumnIndex("meal_id") == -1) {
                    row.setTag(ProductTable.getId(cursor));
                } else {
                    row.setTag(ProductTable.getHash(cursor));
                }

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        TableRow productRow = (TableRow) view;

                        // A tap is ignored while a product dialog is open; the same meal_id test
                        // as above picks id or hash for showProductDialog.
                        if (!productDialogVisible) {
                            if (cursor.getColumnIndex("meal_id") == -1) {
                                Long productId = Long.parseLong(productRow.getTag().toString());
                                showProductDialog(productId, null, null, productDialogAmount);
                            } else {
                                String productHash = productRow.getTag().toString();
                                showProductDialog(null, productHash, null, productDialogAmount);
                            }
                        }
                    }
                });
                table.addView(row);

                // The cursor advances in step with i, so the loop reads getCount rows starting
                // from the first.
                cursor.moveToNext();
            }
            table.setVisibility(View.VISIBLE);
        } else {

            // With no rows, a single row offers to create a new product with the query prefilled.
            row = (TableRow) mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_even_text, null);
            TextView text = (TextView) row.findViewById(R.id.text);
            text.setText(getString(R.string.no_data_click_to_add));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String query = queryInput.getText().toString().trim();
                    ProductEditFragment productEditFragment;
                    // A numeric query fills the tenth argument, which openProductForm's call shows
                    // to be the barcode; any other query fills the third, the name. Example:
                    // "5901234" becomes the barcode and "rye bread" the name.
                    if (BaseScaleComponent.isNumeric(query)) {
                        productEditFragment = ProductEditFragment.newInstance(null, null, null, null, null, null, null, null, null, query, null, null, null);
                    } else {
                        productEditFragment = ProductEditFragment.newInstance(null, null, query, null, null, null, null, null, null, null, null, null, null);
                    }
                    // The form is added on layer2 and put on the back stack under the add_product
                    // name, so back returns to this search.
                    mainActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.abc_fade_out)
                            .add(R.id.layer2, productEditFragment, getString(R.string.add_product))
                            .addToBackStack(getString(R.string.add_product))
                            .commit();
                }
            });

            table.addView(row);
            table.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Renders the online articles. A null array shows emptyArrayInfo as a plain row, which is used
     * for the searching state, server messages and connection errors. An empty array shows
     * emptyArrayInfo as a row that opens the product form. Otherwise there is one row per article.
     * In every case the table is made invisible and then faded in.
     */
    private void fillOnlineTable(final JSONArray array, String emptyArrayInfo) {
        TableLayout table = (TableLayout) onlineProductsTable;

        table.removeAllViews();
        table.setColumnShrinkable(1, true);

        TableRow row;

        row = (TableRow) mainActivity.getLayoutInflater().inflate(R.layout.partial_table_header_empty, null);
        TableRow.LayoutParams trParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(trParams);

        TextView tv = new TextView(mainActivity.getBaseContext());
        trParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(trParams);
        //noinspection deprecation
        tv.setTextAppearance(mainActivity.getBaseContext(), R.style.TableRowHeaderText);
        tv.setPadding(utils.dpToPx(5), utils.dpToPx(0), utils.dpToPx(5), utils.dpToPx(2));
        // The header shows a count only when there is an array to count.
        if (array != null) {
            tv.setText(getString(R.string.online_products) + " (" + Integer.toString(array.length()) + ")");
        } else {
            tv.setText(getString(R.string.online_products));
        }

        row.addView(tv);
        table.addView(row);

        if (array != null) {

            Integer tableRows = array.length();
            if (tableRows > 0) {

                for (int i = 0; i < tableRows; i++) {

                    if (i % 2 == 0) {
                        row = (TableRow) mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_even_product, null);
                    } else {
                        row = (TableRow) mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_odd_product, null);
                    }

                    // Each row is built inside its own try, so an article that fails to parse is
                    // left out while the header count still includes it.
                    try {
                        JSONObject jsonObj = array.getJSONObject(i);
                        String productId = ProductTable.getId(jsonObj);
                        String productHash = ProductTable.getHash(jsonObj);
                        String productName = ProductTable.getArticleName(jsonObj);
                        String productProducer = ProductTable.getProducerName(jsonObj);
                        String productPackageUnit = ProductTable.getUnit(jsonObj);
                        String active = ProductTable.getAccepted(jsonObj);

                        TextView text = (TextView) row.findViewById(R.id.text);

                        // A non-null accepted value hides the row's icon; articles without one
                        // keep it.
                        if (active != null) {
                            ImageView icon = (ImageView) row.findViewById(R.id.icon);
                            icon.setVisibility(View.GONE);
                        }

                        // Unlike the local table, any non-null producer is added in brackets, even
                        // an empty one.
                        if (productProducer != null) {
                            productName = productName + " (" + productProducer + ")";
                        }
                        if (productPackageUnit != null) {
                            productName = productName + " <font color=\"" + mainActivity.getResources().getColor(R.color.material_color6d) + "\">"
                                    + productPackageUnit + "</font>";
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            text.setText(Html.fromHtml(productName, Html.FROM_HTML_MODE_LEGACY));
                        } else {

                            text.setText(Html.fromHtml(productName));
                        }

                        // Hash and id go into keyed tags for ArticleRowClickListener, which also
                        // receives the accepted value for this row.
                        row.setTag(R.id.hash_tag, productHash);
                        row.setTag(R.id.id_tag, productId);

                        row.setOnClickListener(new ArticleRowClickListener(this, active));
                        table.addView(row);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                table.setVisibility(View.INVISIBLE);

                fadeInView(table);

            } else {
                row = (TableRow) mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_even_text, null);
                TextView text = (TextView) row.findViewById(R.id.text);
                text.setText(emptyArrayInfo);

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String query = queryInput.getText().toString().trim();
                        ProductEditFragment productEditFragment;

                        // Same prefill rule as the empty row of the local table (numeric query as
                        // barcode, any other as name), but opened through
                        // listener.replaceFragment.
                        if (BaseScaleComponent.isNumeric(query)) {
                            productEditFragment = ProductEditFragment.newInstance(null, null, null, null, null, null, null, null, null, query, null, null, null);
                        } else {
                            productEditFragment = ProductEditFragment.newInstance(null, null, query, null, null, null, null, null, null, null, null, null, null);
                        }

                        listener.replaceFragment(productEditFragment, false, getString(R.string.add_product), getString(R.string.add_product_fragment_id), R.id.layer2);
                    }
                });

                table.addView(row);

                table.setVisibility(View.INVISIBLE);
                fadeInView(table);
            }
        } else {
            row = (TableRow) mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_even_text, null);
            TextView text = (TextView) row.findViewById(R.id.text);
            text.setText(emptyArrayInfo);
            table.addView(row);
            table.setVisibility(View.INVISIBLE);
            fadeInView(table);
        }
    }

    /**
     * Renders the scale-code results. Every cursor column except the last is shown: column 0 as
     * the code, right-aligned, and the rest as name text, so a three-column cursor shows columns 0
     * and 1. Rows open no dialog; they only show a hint to enter the code on the scale.
     */
    private void fillProductsTable(Cursor cursor) {
        String database = prefs.getScaleModel();

        TableLayout table = (TableLayout) productsTable;
        table.removeAllViews();
        table.setColumnShrinkable(1, true);
        table.setColumnStretchable(1, true);

        TableRow row;
        final Integer columns = cursor.getColumnCount();
        final Integer tableRows = cursor.getCount();

        row = (TableRow) mainActivity.getLayoutInflater().inflate(R.layout.partial_table_header_empty, null);
        TableRow.LayoutParams trParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(trParams);

        // Only the first pass adds a header cell: the scale model name with the row count,
        // spanning two columns so it sits over code and name.
        for (int i = 0; i < columns - 1; i++) {
            TextView tv = new TextView(mainActivity.getBaseContext());
            trParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(trParams);
            if (i == 0) {
                //noinspection deprecation
                tv.setTextAppearance(mainActivity.getBaseContext(), R.style.TableRowHeaderText);
                tv.setText(database + " (" + Integer.toString(tableRows) + ")");
                TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) tv.getLayoutParams();
                layoutParams.span = 2;
                tv.setLayoutParams(layoutParams);
                tv.setPadding(utils.dpToPx(5), utils.dpToPx(0), utils.dpToPx(5), utils.dpToPx(2));
                row.addView(tv);
            }
        }

        table.addView(row);

        if (tableRows > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < tableRows; i++) {

                if (i % 2 == 0) {
                    row = (TableRow) mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_even_empty, null);
                } else {
                    row = (TableRow) mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_odd_empty, null);
                }
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                row.setLayoutParams(layoutParams);

                // Each cell takes its column's string from the current cursor row; the code column
                // gets ProductCodeStyle and the others ProductNameStyle.
                for (int j = 0; j < columns - 1; j++) {
                    TextView tv = new TextView(baseContext());
                    trParams = new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    tv.setLayoutParams(trParams);
                    if (j == 0) {
                        //noinspection deprecation
                        tv.setTextAppearance(baseContext(), R.style.ProductCodeStyle);
                        tv.setGravity(Gravity.END);
                    } else {
                        //noinspection deprecation
                        tv.setTextAppearance(baseContext(), R.style.ProductNameStyle);
                    }

                    tv.setPadding(utils.dpToPx(5), utils.dpToPx(0), utils.dpToPx(5), utils.dpToPx(0));
                    tv.setText(cursor.getString(j));
                    // The same kind of listener is set on the row once per cell; the last one set
                    // is the one in use.
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            VitaScale main = VitaScale.getInstance();
                            MessageNotifier.show(main, getString(R.string.enter_code_to_scale), "info", Gravity.CENTER, 0, 0, null);
                        }
                    });
                    row.addView(tv);
                }

                cursor.moveToNext();
                table.addView(row);
            }
        } else {
            // No match leaves a single no_data row with no click action.
            row = (TableRow) mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_even_empty, null);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(layoutParams);
            TextView tv = new TextView(mainActivity.getBaseContext());
            trParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(trParams);
            //noinspection deprecation
            tv.setTextAppearance(mainActivity.getBaseContext(), R.style.ProductNameStyle);
            tv.setText(getString(R.string.no_data));
            tv.setPadding(utils.dpToPx(5), utils.dpToPx(0), utils.dpToPx(5), utils.dpToPx(0));
            row.addView(tv);
            table.addView(row);
        }
    }

    /**
     * Opens an edit screen for the product shown in the dialog. A local product (dialogProductId
     * set) opens DishEditFragment when its is-dish flag is 1 and ProductEditFragment otherwise. An
     * online article opens ProductEditFragment prefilled from its JSON, titled as an update when
     * it has an accepted value, and as a verification with an explanatory message when it has
     * none.
     */
    final void openProductForm() {
        disableQueryInput();

        ProductEditFragment productEditFragment = null;
        DishEditFragment dishEditFragment = null;
        String title;
        String fragmentId;

        // dialogProductId takes precedence; the else branch reads onlineProductJson, so one of the
        // two has to be set when this runs.
        if (dialogProductId != null && dialogProductId != 0) {

            Cursor cursor = productDao.getById(dialogProductId);

            Integer isDish = ProductTable.getIsDish(cursor);

            if (isDish == 1) {

                title = getResources().getString(R.string.dish);
                fragmentId = getResources().getString(R.string.dish_fragment_id);

                dishEditFragment = DishEditFragment.newInstance(dialogProductId);

            } else {

                title = getResources().getString(R.string.edit_product);
                fragmentId = getResources().getString(R.string.edit_product_fragment_id);

                productEditFragment = ProductEditFragment.newInstance(dialogProductId, null, null, null, null, null, null, null, null, null, null, null, null);
            }

            cursor.close();

        } else {

            String active = ProductTable.getAccepted(onlineProductJson);
            String name = ProductTable.getArticleName(onlineProductJson);
            String hash = ProductTable.getHash(onlineProductJson);
            String barcode = ProductTable.getBarcode(onlineProductJson);
            String packageUnit = ProductTable.getUnit(onlineProductJson);
            String producer = ProductTable.getProducerName(onlineProductJson);
            // Kcal, fat, carb and protein go through String.valueOf directly, while saturated fat,
            // sugar and the getRAge value stay null when absent instead of becoming strings.
            String kcal = String.valueOf(ProductTable.getKcal(onlineProductJson));
            String fat = String.valueOf(ProductTable.getFat(onlineProductJson));
            String carb = String.valueOf(ProductTable.getCarb(onlineProductJson));
            String prot = String.valueOf(ProductTable.getProt(onlineProductJson));
            Double asat = ProductTable.getSatFat(onlineProductJson);
            String maxSaturatedFat = null;
            if (asat != null) {
                maxSaturatedFat = String.valueOf(asat);
            }
            Double asug = ProductTable.getSugar(onlineProductJson);
            String maxSugar = null;
            if (asug != null) {
                maxSugar = String.valueOf(asug);
            }
            Double aSalt = ProductTable.getRAge(onlineProductJson);
            String maxSalt = null;
            if (aSalt != null) {
                maxSalt = String.valueOf(aSalt);
            }

            // Argument order used throughout this file: id, hash, name, kcal, carb, fat, saturated
            // fat, sugar, the getRAge value, barcode, producer, protein, unit.
            productEditFragment = ProductEditFragment.newInstance(null, hash, name, kcal, carb, fat, maxSaturatedFat, maxSugar, maxSalt, barcode, producer, prot, packageUnit);
            productEditFragment.setFragmentId(getResources().getString(R.string.update_product_fragment_id));

            if (active != null) {
                title = getResources().getString(R.string.update_product);
                fragmentId = getResources().getString(R.string.update_product_fragment_id);
            } else {
                productEditFragment.setMessage(getResources().getString(R.string.product_not_verified_message));
                title = getResources().getString(R.string.verify_product);
                fragmentId = getResources().getString(R.string.verify_product_fragment_id);
            }
        }

        // The dialog state is cleared before the dismiss, so the search treats the dialog as
        // closed while the form is open.
        productDialogVisible = false;
        dialogProductId = 0L;
        onlineProductJson = null;
        productDialogAmount = "";

        if (productDialog != null) {
            productDialog.dismiss();
        }

        // At most one of the two fragments is non-null; whichever exists replaces layer2, and then
        // the host is told the fragment is ready.
        if (productEditFragment != null) {
            listener.replaceFragment(productEditFragment, false, title, fragmentId, R.id.layer2);
        }
        if (dishEditFragment != null) {
            listener.replaceFragment(dishEditFragment, false, title, fragmentId, R.id.layer2);
        }
        listener.onFragmentReady();
    }

    /**
     * The clear button is shown only when the query view has margin layout params; a new layout is
     * requested first.
     */
    private void showClearButton() {
        if (queryView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            queryView.requestLayout();
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows up to 10 top products from meal history in the last-used table and hides the table
     * when there are none. Returns early before onResume has created the DAOs.
     */
    public void updateLastProductsTable() {
        if (mealProductDao == null) {
            return;
        }
        Cursor cursor;
        Integer lastProductsCount;

        cursor = mealProductDao.findTopProducts(10);
        lastProductsCount = cursor.getCount();
        if (lastProductsCount == 0) {
            lastProductsTable.setVisibility(View.GONE);
        } else {
            fillLastProductsTable(cursor);
            lastProductsTable.setVisibility(View.VISIBLE);
        }
        cursor.close();
    }

    private void hideClearButton() {
        if (queryView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            queryView.requestLayout();
            fadeOutView(clearButton);
        }
    }

    /**
     * A task counts as running while its status is PENDING or RUNNING. A null reference, a cleared
     * weak reference and a FINISHED task all count as not running.
     */
    private boolean isTaskRunning(WeakReference task) {
        if (task == null) {
            return false;
        }
        AsyncTask t = (AsyncTask) task.get();
        return t != null && !t.getStatus().equals(AsyncTask.Status.FINISHED);
    }

       /**
        * Searches the user's products and dishes and returns null when there is nothing to show.
        * Two command phrases, matched case-insensitively, toggle the advanced-settings preference,
        * clear the query and reload instead of searching. A query whose length without spaces is
        * below minQueryLength sets an error on the input: with a minimum of 3, "a b" (2
        * characters) fails and "ab c" passes.
        */
       public Cursor searchLocalProducts(String query) {


           switch (query.toLowerCase()) {

            case "enable advanced settings":

                prefs.getPreferences().setBoolean(getString(R.string.pref_advanced_settings), true);
                setQueryText("");

                MessageNotifier.show(VitaScale.getInstance(), getString(R.string.advanced_settings_enabled), "success");

                utils.reload();

                return null;

            case "disable advanced settings":

                prefs.getPreferences().setBoolean(getString(R.string.pref_advanced_settings), false);
                setQueryText("");

                MessageNotifier.show(VitaScale.getInstance(), getString(R.string.advanced_settings_disabled), "success");

                utils.reload();

                return null;
        }

        Integer queryLength = query.replace(" ", "").length();
        if (queryLength < minQueryLength) {
            queryInput.setError(getString(R.string.please_enter_value));
            queryInput.requestFocus();
            return null;
        }
        queryInput.setError(null);

        // The keyboard is hidden only once the query has passed the length check.
        if (queryInput != null) {
            listener.hideKeyboard();
        }
        // The second argument to searchProducts is true for the standalone search and meals and
        // false only when adding to a dish.
        Boolean myOnly = parentType != PARENT_DISH;
        Cursor cursor = productDao.searchProducts(query, myOnly);

        // A numeric query (a barcode) with exactly one hit records that product in
        // dialogProductId, which onResume uses to open its dialog and the add button uses as the
        // product source.
        if (BaseScaleComponent.isNumeric(query) && (cursor.getCount() == 1) && isFragmentActive()) {
            cursor.moveToFirst();
            dialogProductId = ProductTable.getId(cursor);
        }

        return cursor;
    }


    /**
     * Posts the query to the findArticles endpoint and fills the online table from the response. A
     * numeric query is sent as barcode and any other as name, together with the language, the
     * notAccepted flag and a version code. A null or empty query sends nothing.
     */
    public void searchOnline(String query) {

        if (query == null || query.length() == 0) return;
        Log.d("Search","OK");

        Map<String, String> params = new HashMap();

        if (BaseScaleComponent.isNumeric(query)) {
            params.put("barcode", query);
        } else {
            params.put("name", query);
        }

        params.put("language", language);
        params.put("notAccepted", AppConfig.notAccepted.toString());
        params.put("versionCode", Integer.toString(107));

        ResponseListener<JSONArray> callback = new ResponseListener<JSONArray>() {
            @Override
            public void onError(VolleyError error) {
                // The response is ignored unless the fragment is still added. Otherwise no table
                // is filled and no cursor is closed.
                if (!isAdded())
                    return;
                // A failed request shows connection_error in the online table and closes this
                // search's cursors.
                Log.d("Error.Response", error.toString());
                fillOnlineTable(null, getString(R.string.connection_error));

                if (productsCursor != null) {
                    productsCursor.close();
                }
                if (myProductsCursor != null) {
                    myProductsCursor.close();
                }

                // The server's address is fixed by the api_url setting, so there is no remote
                // configuration to fetch again.
            }

            @Override
            public void onResponse(JSONArray array) {

                if (!isAdded())
                    return;

                // A null body is treated as an empty result.
                if (array == null) {
                    array = new JSONArray();
                }

                // A server message in the first element, shaped as an object with Message.content,
                // replaces the results; an empty content is ignored and the array is shown as
                // usual.
                JSONObject obj = array.optJSONObject(0);
                if (obj != null) {
                    JSONObject messageObject = obj.optJSONObject("Message");
                    if (messageObject != null) {
                        String message = messageObject.optString("content");
                        if (message.length() > 0) {
                            fillOnlineTable(null, message);
                            return;
                        }
                    }
                }

                // The add-new-product question appears only when every source came up empty and it
                // has not been shown yet. Empty means no scale-code hits, no own products and no
                // online articles, and scale codes always count as empty inside a meal or dish
                // because parentId is nonzero there. The question is built only while the fragment
                // is visible.
                if ((productsCursor == null || productsCursor.getCount() == 0 || !parentId.equals(0L)) && (myProductsCursor.getCount() == 0) && (array.length() == 0) && !addProductDialogShown) {
                    if (isVisible()) {
                        ConfirmDialog dialog = new ConfirmDialog(mainActivity);

                        if (BaseScaleComponent.isNumeric(query)) {
                            dialog.setMessage(getString(R.string.add_new_barcode_product_question));
                        } else {
                            dialog.setMessage(getString(R.string.add_new_product_question));
                        }

                        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addProductDialogShown = false;
                                dialog.dismiss();
                            }
                        });

                        dialog.setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        String query = getQueryText();
                                        ProductEditFragment fragment;
                                        if (BaseScaleComponent.isNumeric(query)) {
                                            fragment = ProductEditFragment.newInstance(0L, null, null, null, null, null, null, null, null, query, null, null, null);
                                        } else {
                                            fragment = ProductEditFragment.newInstance(0L, null, query, null, null, null, null, null, null, null, null, null, null);
                                        }
                                        listener.replaceFragment(fragment, false, getString(R.string.add_product), getString(R.string.add_product_fragment_id), R.id.layer2);
                                        addProductDialogShown = false;
                                    }
                                });

                        dialog.setCancelable(false);
                        addProductDialog = dialog.create();
                        if (isFragmentActive())
                            addProductDialog.show();
                        addProductDialogShown = true;
                        // The text for an empty online table depends on the query: numeric queries
                        // get no_data_click_to_add_and_help, and all others get
                        // try_product_barcode.
                        if (BaseScaleComponent.isNumeric(getQueryText())) {
                            fillOnlineTable(array, getString(R.string.no_data_click_to_add_and_help));
                        } else {
                            fillOnlineTable(array, getString(R.string.try_product_barcode));
                        }
                    }
                } else {
                    Log.d("OK.Response", array.toString());

                    if (BaseScaleComponent.isNumeric(getQueryText())) {
                        fillOnlineTable(array, getString(R.string.no_data_click_to_add_and_help));
                    } else {
                        fillOnlineTable(array, getString(R.string.try_product_barcode));
                    }

                    // The query goes into the search history only on this path, not when the add
                    // question is shown for this response.
                    saveLastSearch(query);
                }

                if (productsCursor != null) {
                    productsCursor.close();
                }
                if (myProductsCursor != null) {
                    myProductsCursor.close();
                }
            }
        };

        // The URL ends with md5OrRandomHash of the query after "?", and the parameters are handed
        // to AuthRequest with the POST method.
        String fullUrl = VitaScale.getInstance().apiUrl + "api/findArticles.json?" + BaseScaleComponent.md5OrRandomHash(query);

        AuthRequest<JSONArray> jsObjRequest = new AuthRequest<>(Request.Method.POST, fullUrl, params, new ResponseHandler<>(mainActivity, callback));
        // The request is tagged with requestTag. onPause cancels the same tag.
        VitaScale.getInstance().addToRequestQueue(jsObjRequest, requestTag);
    }


    /**
     * Searches the scale-code database, then stores and returns the cursor. With no scale model
     * ("-" or empty) or a too-short query it returns null, which showSearchResults skips and the
     * online response counts as no hits.
     */
    public Cursor searchProductNames(String query) {

        String database = prefs.getScaleModel();
        if (database.equals("-") || database.equals("")) {
            productsCursor = null;
            return productsCursor;
        }
        Integer queryLength = query.replace(" ", "").length();
        if (queryLength < minQueryLength) {
            productsCursor = null;
            return productsCursor;
        }
        if (queryInput != null) {
            listener.hideKeyboard();
        }

        // The cursor is stored in productsCursor as well as returned, so the online response can
        // read its count later.
        productsCursor = cache.searchProducts(query);

        return productsCursor;
    }

    /**
     * Binds the current productNames list to the query input, with SearchTokenizer deciding which
     * part of the text is completed. It does nothing before the fragment has an activity.
     */
    public void setupAutoComplete() {
        if (mainActivity == null) {
            return;
        }

        ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<>(mainActivity, R.layout.simple_dropdown_item_1line, productNames);
        queryInput.setAdapter(autoCompleteAdapter);
        queryInput.setTokenizer(new SearchTokenizer());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // cancel_search goes back, and the event is still passed on to the superclass.
        if (itemId == R.id.cancel_search) {
            listener.goBack();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops work tied to this screen: the progress dialog, the words and names tasks, and queued
     * online searches. The asset and database copy tasks are left to finish, and onResume shows
     * the progress dialog again while any task runs.
     */
    @Override
    public void onPause() {
        Log.d("SQLiteDatabase", "PAUSE");

        hideProgressDialog();
        if (isTaskRunning(onlineWordsTask)) {
            onlineWordsTask.get().cancel(true);
        }
        if (isTaskRunning(productNamesTask)) {
            productNamesTask.get().cancel(true);
        }
        // A cancelled task skips its onPostExecute, which would clear this flag; onResume starts
        // the due fetch again.
        updateChecking = false;

        VitaScale.getInstance().cancelPendingRequests(requestTag);

        super.onPause();
    }

    public void setQueryText(String text) {
        queryInput.setText(text);

        // The caret moves to the end only while the input is visible.
        if (queryInput.getVisibility() == View.VISIBLE) {
            queryInput.setSelection(queryInput.getText().length());
        }
    }

    /**
     * Rebuilds productNames from three sources: words of the scale-code database, words and
     * producers of the user's products, and the enabled stored words for the current language.
     * Product names are stripped of brackets, commas and quote marks, lowercased, and split on
     * spaces and slashes. Parts and producers longer than two characters are added once each.
     * Example: "Oat bar, 5/pack" gives "oat", "bar" and "pack" but not "5". Runs both on the
     * background thread of ProductNamesTask and on the main thread.
     */
    public void loadProductNames() {

        productNames = new ArrayList();

        Cursor cursor = cache.getProductWords();

        try {
            Integer tableRows = cursor.getCount();
            // Each cursor is read from its first row for getCount rows and then closed before the
            // next source is opened.
            cursor.moveToFirst();

            for (int i = 0; i < tableRows; i++) {
                productNames.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();

            cursor = productDao.getNamesAndProducers();

            Integer rows = cursor.getCount();
            cursor.moveToFirst();

            for (int i = 0; i < rows; i++) {
                String nameString = cursor.getString(0);

                nameString = nameString.replaceAll("[(),\"„]", "");
                nameString = nameString.toLowerCase();

                String[] nameParts = nameString.split(" |/");

                for (String namePart : nameParts) {
                    if (namePart.length() > 2 && !productNames.contains(namePart)) {
                        productNames.add(namePart);
                    }
                }
                String producerString = cursor.getString(1);
                // Producers are added as stored, without the lowercasing or stripping applied to
                // name parts.
                if (producerString != null && producerString.length() > 2 && !productNames.contains(producerString)) {
                    productNames.add(producerString);
                }
                cursor.moveToNext();
            }

            cursor.close();

            ProductWordTable w = new ProductWordTable();

            cursor = w.getEnabledWords(language);

            Integer wordRows = cursor.getCount();

            cursor.moveToFirst();

            for (int i = 0; i < wordRows; i++) {
                // Column 2 of the enabled-words cursor holds the word; words already present are
                // skipped.
                String storedWord = cursor.getString(2);
                if (!productNames.contains(storedWord)) {
                    productNames.add(storedWord);
                }
                cursor.moveToNext();
            }
            cursor.close();
        } finally {
            // The scale-code database is closed however the loading ends.
            cache.close();
        }

        // Natural string order is used, so producers starting with an uppercase letter sort before
        // the lowercased name words.
        Collections.sort(productNames);
    }

    /**
     * Sets up the screen each time it returns to the foreground. The DAOs and the scale-code
     * database handle are refreshed and the open meal is checked. Then one of three paths runs: a
     * task is still running, the scale-code database is empty for a chosen model and is filled
     * from an asset, or it is already filled and the search views are wired. Afterwards a query
     * left in the input is searched again and a saved product dialog is reopened.
     */
    @Override
    public void onResume() {

        super.onResume();

        Log.d("SQLiteDatabase", "RESUME");

        // The host activity's database handle is taken on every resume, since DatabaseCopyTask may
        // have replaced it.
        cache = mainActivity.databaseHelper;
        mealDao = new MealModel();
        mealProductDao = new MealProductModel();
        productDao = new ProductTable();
        dishIngredientDao = new DishProductDao();

        checkCurrentMeal();

        // loadTip fills tipText from the second run on; on the first run the fixed tip set in
        // onCreateView fades in.
        if (prefs.getRunCount() > 1) {
            loadTip(tipText);
        } else {
            fadeInView(tipText);
        }

        // While any task runs, only the progress dialog is shown, and the database check and view
        // wiring are skipped on this resume.
        if (isAnyTaskRunning()) {
            showProgressDialog(mainActivity);

        } else {

            // Only the row count is needed, to see whether the scale-code database was ever
            // filled.
            final Cursor loadCursor = cache.getAllProducts();

            Integer productsLoaded = loadCursor.getCount();
            loadCursor.close();

            String database = prefs.getScaleModel();

            // A model of "-" means none is chosen, so nothing is loaded for it.
            if (productsLoaded == 0 && !database.equals("-")) {

                String fileName = database + ".txt";

                String dir = "files";

                // The folder named files followed by "_" and the language is used when that asset
                // exists, and files otherwise; the file looked for is the model name plus ".txt".
                if (utils.assetExists(dir + "_" + language)) {
                    dir = dir + "_" + language;
                }

                List<String> files;

                Resources res = mainActivity.getResources();
                AssetManager assetManager = res.getAssets();

                try {
                    files = Arrays.asList(assetManager.list(dir));
                } catch (Exception e) {
                    files = new ArrayList<>();
                }

                // A text list found in the folder is parsed by AssetWordsTask. Otherwise
                // DatabaseCopyTask copies a ready database asset named after the model from
                // databases, or from the language-specific databases folder when it exists.
                if (files.contains(fileName)) {

                    showProgressDialog(mainActivity);

                    wordsFileTask = new WeakReference<>(new AssetWordsTask());
                    wordsFileTask.get().execute(dir + "/" + fileName);
                } else {

                    String fromDir = "databases" + "/";
                    if (utils.assetExists("databases_" + language)) {

                        fromDir = "databases_" + language + "/";
                    }

                    showProgressDialog(mainActivity);

                    dbCopyTask = new WeakReference<>(new DatabaseCopyTask(VitaScale.getInstance()));
                    dbCopyTask.get().execute(fromDir, prefs.getScaleModel());
                }
            } else {

                // When online words are due, OnlineWordsTask later chains into ProductNamesTask,
                // which rebuilds the names. Otherwise the product sync starts here, and the names
                // load now if the list is still empty.
                if (!startOnlineWordsTaskIfDue()) {
                    new ProductsSyncTask().execute();

                    if (productNames.size() == 0) {
                        loadProductNames();
                    }
                    setupAutoComplete();
                }

                // An update check runs only when listener.getCount() is 0, updateChecking is
                // false, the run count differs from the stored flag and is a multiple of 3.
                // Example: run count 6 with stored flag 5 checks and stores 6, while run count 7
                // does not check.
                Integer newSession = prefs.getRunCount();
                int oldSession = prefs.getUpdateAppFlag();

                if (listener.getCount() == 0) {

                    if (!updateChecking && newSession != oldSession) {

                        if (prefs.getRunCount() % 3 == 0) {

                            checkForUpdate();
                            prefs.setUpdateAppFlag(newSession);
                        }
                    }
                }
                setupSearchViews(hasSavedState);
            }
        }

        if (queryInput != null) {

            if (getQueryText().length() > 0) {
                showClearButton();
            }

            // A query still in the input that meets the minimum length is searched again in all
            // three places, and its results are shown.
            if (getQueryText().replace(" ", "").length() >= minQueryLength) {

                String query = getQueryText().trim();

                productsCursor = searchProductNames(query);
                myProductsCursor = searchLocalProducts(query);
                searchOnline(query);
                showSearchResults(productsCursor, myProductsCursor, productDialogVisible);
            }
        }

        // A product dialog that was open when state was saved is reopened. A local product id
        // takes precedence over saved online JSON. One still showing (the app was only switched
        // away and back) is kept, not opened a second time.
        boolean dialogShowing = productDialog != null && productDialog.isShowing();
        if (dialogProductId != 0 && !dialogShowing) {
            showProductDialog(dialogProductId, null, null, productDialogAmount);
        } else {

            if (onlineProductJson != null && !dialogShowing) {
                showProductDialog(null, null, onlineProductJson, productDialogAmount);
            }
        }

        // The nutrition summary is refreshed after the next layout pass.
        refreshNutritionOnLayout();

        // While other fragments are on the back stack, the standalone search keeps its input
        // disabled.
        if (mainActivity.getSupportFragmentManager().getBackStackEntryCount() > 0 && parentId == 0L) {
            disableQueryInput();
        }
    }

    /**
     * Only the standalone search switches the meal button to the cutlery icon and shows it; this
     * runs after a product is added to a meal.
     */
    public void setCutleryButtonIcon() {
        if (parentId == 0) {
            mealButton.setImageResource(R.drawable.cutlery);
            mealButton.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onActivityCreated. The names list is kept so that onResume,
        // finding it non-empty, does not load it again.
        super.onSaveInstanceState(outState);

        outState.putSerializable("isProductsViewVisible", productsView.getVisibility());
        outState.putSerializable("isProductDialogVisible", productDialogVisible);
        outState.putSerializable("dialogProductId", dialogProductId);
        if (onlineProductJson != null) {
            outState.putSerializable("onlineProductDialogJsonObject", onlineProductJson.toString());
        }

        outState.putStringArrayList("productNamesList", productNames);
        outState.putSerializable("productDialogAmount", productDialogAmount);
    }

    /**
     * Fills the summary from today's daily stats. Targets and donuts are set only with a complete
     * profile; otherwise the targets read na. The sums are always shown, rounded by
     * BaseScaleComponent.round(value, 0) and then cut to an int, so a rounded 1235.0 shows as
     * 1235.
     */
    public void updateNutritionSummary() {
        mapper.setPeriod("stats_daily");
        mapper.loadRange(DateUtils.today());
        mapper.calculate();
        if (prefs.hasRequiredProfile()) {
            kcalTargetText.setText(String.valueOf(mapper.getTargetKcal()));
            fatTargetText.setText(String.valueOf(mapper.getTargetFat()) + getString(R.string.g));
            carbTargetText.setText(String.valueOf(mapper.getTargetCarb()) + getString(R.string.g));
            protTargetText.setText(String.valueOf(mapper.getTargetProt()) + getString(R.string.g));

            utils.setDonutProgress(kcalDonut, mapper.getTotalKcal(), (double) mapper.getTargetKcal());
            utils.setDonutProgress(fatDonut, mapper.getTotalFat(), (double) mapper.getTargetFat());
            utils.setDonutProgress(carbDonut, mapper.getTotalCarb(), (double) mapper.getTargetCarb());
            utils.setDonutProgress(protDonut, mapper.getTotalProt(), (double) mapper.getTargetProt());
        } else {
            kcalTargetText.setText(getString(R.string.na));
            fatTargetText.setText(getString(R.string.na));
            carbTargetText.setText(getString(R.string.na));
            protTargetText.setText(getString(R.string.na));
        }

        kcalSumText.setText(Integer.toString(BaseScaleComponent.round(mapper.getTotalKcal(), 0).intValue()));
        fatSumText.setText(Integer.toString(BaseScaleComponent.round(mapper.getTotalFat(), 0).intValue()));
        carbSumText.setText(Integer.toString(BaseScaleComponent.round(mapper.getTotalCarb(), 0).intValue()));
        protSumText.setText(Integer.toString(BaseScaleComponent.round(mapper.getTotalProt(), 0).intValue()));

        if (prefs.hasRequiredProfile()) {
            goToSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the product dialog for one of three sources, checked in order: a local product id, a
     * product hash, or online article JSON. The productDialogAmount parameter prefills the amount
     * and is separate from the field of the same name, which the amount watcher keeps current. No
     * dialog opens when the id or hash does not lead to exactly one product row or when the JSON
     * is empty.
     */
    public void showProductDialog(Long productId, String productHash, JSONObject productJson, String productDialogAmount) {

        Cursor cursor;
        // The meal hour comes from the parent meal, or from the last open meal in the standalone
        // search. It is computed only when exactly one meal row is found and stays null otherwise.
        if (parentId != 0) {
            cursor = mealDao.findById(parentId);
        } else {
            cursor = mealDao.findLastOpen();
        }

        Integer currentMealRows = cursor.getCount();

        Integer currentMealHour = null;
        if (currentMealRows == 1) {
            String start = MealModel.readStartTime(cursor);
            currentMealHour = DateUtils.getHour(start);
        }

        cursor.close();
        ProductDialog dialog = null;

        if (productId != null) {
            // dialogProductId is set before the lookup, so it holds the id even when no row is
            // found.
            dialogProductId = productId;
            cursor = productDao.getById(productId);

            if (cursor.getCount() == 1) {
                dialog = new ProductDialog(mainActivity, cursor, null, productDialogAmount, currentMealHour, prefs.isDiabeticsFunctionsEnabled(false), parentType == PARENT_DISH, null);

                dialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        productDialogVisible = false;
                        dialogProductId = 0L;
                        ProductSearchFragment.this.productDialogAmount = "";
                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        productDialogVisible = false;
                        dialogProductId = 0L;
                        ProductSearchFragment.this.productDialogAmount = "";
                    }
                });
            }
        } else if (productHash != null) {
            Long productIdLoc;
            // A hash with no local product is turned into one by passing the matching meal-product
            // row to productDao.saveProduct; the returned id is then handled like a picked id.
            cursor = productDao.getByHash(productHash);
            if (cursor.getCount() == 0) {
                Cursor mealProductCursor = mealProductDao.findByHash(productHash);
                productIdLoc = productDao.saveProduct(mealProductCursor);
                mealProductCursor.close();
                cursor.close();
            } else {
                productIdLoc = ProductTable.getId(cursor);
                cursor.close();
            }

            dialogProductId = productIdLoc;

            cursor = productDao.getById(productIdLoc);

            if (cursor.getCount() == 1) {
                dialog = new ProductDialog(mainActivity, cursor, null, productDialogAmount, currentMealHour, prefs.isDiabeticsFunctionsEnabled(false), parentType == PARENT_DISH, null);

                dialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        productDialogVisible = false;
                        dialogProductId = 0L;
                        ProductSearchFragment.this.productDialogAmount = "";
                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        productDialogVisible = false;
                        dialogProductId = 0L;
                        ProductSearchFragment.this.productDialogAmount = "";
                    }
                });
            }

        } else {
            // The JSON path records the article in onlineProductJson; its close and cancel
            // handlers clear that field instead of dialogProductId.
            if (productJson.length() > 0) {
                onlineProductJson = productJson;
                dialog = new ProductDialog(mainActivity, null, productJson, productDialogAmount, currentMealHour, prefs.isDiabeticsFunctionsEnabled(false), parentType == PARENT_DISH, null);

                dialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        productDialogVisible = false;
                        onlineProductJson = null;
                        ProductSearchFragment.this.productDialogAmount = "";
                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        productDialogVisible = false;
                        onlineProductJson = null;
                        ProductSearchFragment.this.productDialogAmount = "";
                    }
                });
            } else {
                dialog = null;
            }
        }

        if (dialog != null) {
            // Only a dialog that is built counts as visible; otherwise row taps would stay ignored.
            productDialogVisible = true;

            String positiveButtonText = null;

            // The button text follows parentType: add_to_meal for 0 and PARENT_MEAL, add_to_dish
            // for PARENT_DISH.
            if (parentType == PARENT_MEAL || parentType == 0) {
                positiveButtonText = getString(R.string.add_to_meal);
            } else if (parentType == PARENT_DISH) {
                positiveButtonText = getString(R.string.add_to_dish);
            }

            dialog.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String productHash = null;
                    String productName = null;
                    String productProducer = null;
                    String productPackageUnit = null;
                    String productBarcode = null;
                    Double productKcal = null;
                    Double productFat = null;
                    Double productCarb = null;
                    Double productProt = null;
                    Double productMaxSatFat = null;
                    Double productMaxSugar = null;
                    Double productMaxSalt = null;

                    // The source is chosen again at tap time: a dialogProductId of 0 or null means
                    // the online article, and anything else means the local row.
                    if (dialogProductId == null || dialogProductId == 0) {
                        if (onlineProductJson == null) {
                            MessageNotifier.show(VitaScale.getInstance(), getString(R.string.connection_error), "error");
                            productDialogVisible = false;
                            dialogProductId = 0L;
                            onlineProductJson = null;
                            ProductSearchFragment.this.productDialogAmount = "";

                            return;
                        }
                        if (onlineProductJson.length() > 0) {
                            productName = ProductTable.getArticleName(onlineProductJson);
                            productHash = ProductTable.getHash(onlineProductJson);
                            productBarcode = ProductTable.getBarcode(onlineProductJson);
                            productPackageUnit = ProductTable.getUnit(onlineProductJson);
                            productProducer = ProductTable.getProducerName(onlineProductJson);
                            productKcal = ProductTable.getKcal(onlineProductJson);
                            productFat = ProductTable.getFat(onlineProductJson);
                            productCarb = ProductTable.getCarb(onlineProductJson);
                            productProt = ProductTable.getProt(onlineProductJson);
                            productMaxSatFat = ProductTable.getSatFat(onlineProductJson);
                            productMaxSugar = ProductTable.getSugar(onlineProductJson);
                            productMaxSalt = ProductTable.getRAge(onlineProductJson);
                        }
                    } else {
                        Cursor cursor = productDao.getById(dialogProductId);

                        if (cursor.getCount() == 1) {
                            productName = ProductTable.getName(cursor);
                            productHash = ProductTable.getHash(cursor);
                            productProducer = ProductTable.getProducer(cursor);
                            productBarcode = ProductTable.getBarcode(cursor);
                            productKcal = ProductTable.getKcal(cursor);
                            productFat = ProductTable.getFat(cursor);
                            productCarb = ProductTable.getCarb(cursor);
                            productProt = ProductTable.getProt(cursor);
                            productPackageUnit = ProductTable.getUnit(cursor);
                            productMaxSatFat = ProductTable.getSatFat(cursor);
                            productMaxSugar = ProductTable.getSugar(cursor);
                            productMaxSalt = ProductTable.getRAge(cursor);

                            cursor.close();
                        }
                    }

                    // An amount is required and must parse to more than 0: "150" passes, while "0"
                    // or an empty field shows please_enter_product_amount and keeps nothing.
                    if (ProductSearchFragment.this.productDialogAmount.length() > 0 && Double.valueOf(ProductSearchFragment.this.productDialogAmount) > 0) {
                        Toast toast;
                        if (parentType == PARENT_MEAL || parentType == 0) {
                            Cursor currentMealCursor;
                            // With parentId 0 the last open meal is used. When no meal is found, a
                            // new one is created and then read back as the last open meal.
                            if (ProductSearchFragment.this.parentId != 0L) {
                                currentMealCursor = mealDao.findById(parentId);
                            } else {
                                currentMealCursor = mealDao.findLastOpen();
                            }

                            if (currentMealCursor.getCount() == 0) {
                                currentMealCursor.close();
                                mealDao.create(false, false);
                                currentMealCursor = mealDao.findLastOpen();
                            }

                            Cursor mealProductCursor = mealProductDao.findByHashAndMeal(MealModel.readId(currentMealCursor), productHash);
                            Long mealProductId;

                            // If the same product, matched by hash, is already in the meal, the
                            // amounts are summed, e.g. 100 plus 50 gives 150. Otherwise a new
                            // meal-product row is inserted with the nutrition values as strings.
                            if (mealProductCursor.getCount() > 0) {
                                Double oldAmount = ProductTable.getAmount(mealProductCursor);
                                Double newAmount = oldAmount + Double.valueOf(ProductSearchFragment.this.productDialogAmount);
                                mealProductId = mealProductDao.updateAmount(ProductTable.getId(mealProductCursor), newAmount);
                            } else {
                                mealProductId = mealProductDao.insert(MealModel.readId(currentMealCursor), Double.valueOf(ProductSearchFragment.this.productDialogAmount), 0, productHash, productName, productProducer, String.valueOf(productKcal), String.valueOf(productFat), String.valueOf(productCarb), String.valueOf(productProt), productBarcode, productMaxSatFat != null ? String.valueOf(productMaxSatFat) : null, productMaxSugar != null ? String.valueOf(productMaxSugar) : null, productMaxSalt != null ? String.valueOf(productMaxSalt) : null, productPackageUnit);
                            }

                            // The added or updated meal product row is passed back to
                            // productDao.saveProduct.
                            Cursor mealProductNewCursor = mealProductDao.findById(mealProductId);
                            productDao.saveProduct(mealProductNewCursor);

                            mealProductNewCursor.close();

                            // The meal's draft flag is cleared when its created and closed values
                            // differ.
                            mealDao.setId(MealModel.readId(currentMealCursor));

                            if (mealDao.existsById(MealModel.readId(currentMealCursor))) {
                                if (!MealModel.readCreated(currentMealCursor).equals(MealModel.readClosed(currentMealCursor))) {
                                    mealDao.setDraft(false);
                                }
                            }
                            mealProductCursor.close();
                            currentMealCursor.close();

                            // After the success toast, the meal button icon, the menu and the
                            // product lists are refreshed.
                            toast = Toasty.success(mainActivity.getBaseContext(), getString(R.string.product_added_to_meal), Toast.LENGTH_SHORT, true);
                            setCutleryButtonIcon();
                            listener.updateMenu();
                            listener.refreshProducts();
                            listener.refreshProducts();
                        } else if (parentType == PARENT_DISH) {
                            // Dish ingredients are matched by dish id and hash. A match gets the
                            // amount summed, and the weight summed when one was typed or kept
                            // otherwise. Example: stored 200 and 180 with typed 50 and 45 gives
                            // 250 and 225; typed 50 with an empty weight gives 250 and 180.
                            Cursor dishIngredientCursor = dishIngredientDao.findByHash(parentId, productHash);
                            if (dishIngredientCursor.getCount() > 0) {
                                Double weight = null;
                                if (weightAmount == null) {
                                    weight = DishProductDao.getWeight(dishIngredientCursor);
                                } else {
                                    weight = DishProductDao.getWeight(dishIngredientCursor) + weightAmount;
                                }
                                dishIngredientDao.updateAmount(DishProductDao.getId(dishIngredientCursor), DishProductDao.getAmount(dishIngredientCursor) + Double.valueOf(ProductSearchFragment.this.productDialogAmount), weight);
                            } else {
                                dishIngredientDao.insert(parentId, Double.valueOf(ProductSearchFragment.this.productDialogAmount), weightAmount, 0, productHash, productName, productProducer, String.valueOf(productKcal), String.valueOf(productFat), String.valueOf(productCarb), String.valueOf(productProt), productBarcode, productMaxSatFat != null ? String.valueOf(productMaxSatFat) : null, productMaxSugar != null ? String.valueOf(productMaxSugar) : null, productMaxSalt != null ? String.valueOf(productMaxSalt) : null, productPackageUnit);
                            }

                            listener.refreshProducts();
                            listener.refreshProducts();

                            toast = Toasty.success(mainActivity.getBaseContext(), getString(R.string.product_added_to_dish), Toast.LENGTH_SHORT, true);
                        } else {
                            toast = null;
                        }

                        // Toast placement: bottom-start, 20 pixels from the side, in the
                        // standalone search and bottom-centre otherwise, both lifted by 80 dp.
                        if (parentId == 0L) {
                            toast.setGravity(Gravity.BOTTOM | Gravity.START, 20, utils.dpToPx(80));
                        } else {
                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, utils.dpToPx(80));
                        }
                        toast.show();

                        // After a successful add the input loses focus, the keyboard closes and
                        // the screen goes back.
                        queryInput.clearFocus();
                        listener.hideKeyboard();
                        listener.goBack();
                    } else {
                        Toast toast = Toasty.error(mainActivity.getBaseContext(), getString(R.string.please_enter_product_amount), Toast.LENGTH_SHORT, true);
                        if (parentId == 0) {
                            toast.setGravity(Gravity.BOTTOM | Gravity.START, 20, utils.dpToPx(80));
                        } else {
                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, utils.dpToPx(80));
                        }
                        toast.show();
                    }

                    // The dialog state is cleared after every tap, whether the add succeeded or
                    // the amount was missing.
                    productDialogVisible = false;
                    dialogProductId = 0L;
                    onlineProductJson = null;
                    ProductSearchFragment.this.productDialogAmount = "";
                }
            });

            // The weight field of a new dialog starts empty, so no weight of an earlier dialog
            // is added with this product.
            weightAmount = null;
            productDialog = dialog.create();

            // The dialog opens with the soft keyboard shown for the amount.
            productDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            productDialog.show();

            final EditText amountInput = (EditText) productDialog.getWindow().findViewById(R.id.amount);
            final EditText weightInput = (EditText) productDialog.getWindow().findViewById(R.id.weight);

            // The expandable list inside the dialog is the way into openProductForm.
            ExpandableListView expandableListView = (ExpandableListView) productDialog.getWindow().findViewById(R.id.lvExp);

            // a child click opens the product form
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    openProductForm();
                    return false;
                }
            });

            // The final reference lets the watcher read the dialog's own amount parsing.
            final ProductDialog customDialog = dialog;

            // Every change to the amount is mirrored into the field, so the add button and
            // onSaveInstanceState see the latest value.
            amountInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable amount) {
                    ProductSearchFragment.this.productDialogAmount = customDialog.getAmount();
                }
            });

            amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // The Done action only toggles the keyboard; it does not submit the
                        // dialog.
                        InputMethodManager imm = (InputMethodManager) baseContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, 0);

                        handled = true;
                    }
                    return handled;
                }
            });

            weightInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // An empty or half-typed (".") weight field becomes null rather than 0, so a
                    // dish ingredient keeps its stored weight.
                    weightAmount = BaseScaleComponent.isDecimal(editable.toString()) ? Double.valueOf(editable.toString()) : null;
                }
            });

            // Same Done handling as the amount field, using the activity's input method service.
            weightInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, 0);

                        handled = true;
                    }
                    return handled;
                }
            });

            // Back clears the dialog state, closes the dialog and consumes the key.
            productDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        productDialogVisible = false;
                        dialogProductId = 0L;
                        onlineProductJson = null;
                        ProductSearchFragment.this.productDialogAmount = "";
                        arg0.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Both dialogs are dismissed along with the view, and the fields are set to null so later code
     * sees no dialog.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (productDialog != null) {
            productDialog.dismiss();
            productDialog = null;
        }
        if (addProductDialog != null) {
            addProductDialog.dismiss();
            addProductDialog = null;
        }
    }

    /**
     * Wires the query input and buttons once the scale-code data is ready. It is called from
     * onResume and at the end of the asset and database copy tasks.
     */
    public void setupSearchViews(boolean hasSavedState) {
        setupAutoComplete();

        queryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing clears any input error, and the clear button follows whether the text is
                // empty.
                queryInput.setError(null);
                if (s.length() != 0) {
                    showClearButton();
                } else {
                    hideClearButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        queryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action runs the same steps as search(): the local step
                // always, and the scale-code and online steps only for a long enough query.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    queryInput.clearFocus();
                    myProductsCursor = searchLocalProducts(getQueryText().trim());
                    if (queryInput.getText().toString().replace(" ", "").length() >= minQueryLength) {
                        productsCursor = searchProductNames(getQueryText().trim());
                        searchOnline(getQueryText().trim());
                        showSearchResults(productsCursor, myProductsCursor, true);
                    }

                    return true;
                }
                return false;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                search(getQueryText());
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearQuery();
            }
        });

        // The loading views are hidden once the search views are wired.
        pleaseWaitView.setVisibility(View.INVISIBLE);
        progressBarView.setVisibility(View.INVISIBLE);
        insertDataView.setVisibility(View.INVISIBLE);

        if (mainActivity != null) {
            // The standalone search stays disabled while other fragments are on the back stack;
            // otherwise input is enabled and focused.
            if (mainActivity.getSupportFragmentManager().getBackStackEntryCount() > 0 && parentId == 0L) {
                disableQueryInput();
            } else {
                enableQueryInput();
                queryInput.requestFocus();
            }
        }

        // Only listener.isNavigationDisabled() decides this. A saved state alone changes nothing.
        if (hasSavedState || listener.isNavigationDisabled()) {
            if (listener.isNavigationDisabled()) {
                disableQueryInput();
            }
        }

        queryView.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        // The clear button starts hidden, and the text watcher shows it once text is typed.
        clearButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The search button's search, for the host too: local products and dishes, scale codes and
     * online products. A query too short for the minimum shows the error on the input.
     */
    public void search(String query) {
        // Nothing happens before the view is created.
        if (queryInput != null) {
            // The query is searched as shown in the input; a hidden command clears it, which
            // ends the search after the local step.
            if (!query.equals(getQueryText())) {
                setQueryText(query);
            }
            queryInput.clearFocus();
            // The local step runs first and may clear the input through a command phrase, in which
            // case the length check below stops the rest.
            myProductsCursor = searchLocalProducts(getQueryText().trim());
            if (queryInput.getText().toString().replace(" ", "").length() >= minQueryLength) {
                productsCursor = searchProductNames(getQueryText().trim());
                searchOnline(getQueryText().trim());
                showSearchResults(productsCursor, myProductsCursor, true);
            }

        }
    }

    /**
     * In the standalone search only, a one-shot global-layout listener, removed on its first call,
     * updates the summary after the views are laid out.
     */
    public void refreshNutritionOnLayout() {
        if (parentId == 0) {
            nutritionSummary.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    nutritionSummary.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateNutritionSummary();
                }
            });
        }
    }

    /**
     * Adds the trimmed query to the search history of the current scale model unless it equals the
     * most recent entry. Example: "milk", "milk" stores one entry, while "milk", "bread", "milk"
     * stores three.
     */
    public void saveLastSearch(String query) {
        String database = prefs.getScaleModel();

        query = query.trim();

        SearchHistoryTable t = new SearchHistoryTable();
        Cursor recentCursor = t.getRecentHistory(database, 1);
        recentCursor.moveToFirst();

        // Column 1 of the most recent history row holds its query.
        if (recentCursor.getCount() == 0 || !recentCursor.getString(1).equals(query)) {
            t.insertHistory(query, database);
        }

        recentCursor.close();
    }

    /**
     * In the standalone search, an open meal that started 15 or more minutes ago is finished, any
     * overlay is closed and the meal button is updated. A meal started 14 minutes ago stays open;
     * at 15 minutes it is finished. Inside a meal or dish, or with no open meal, only the button
     * is updated.
     */
    public void checkCurrentMeal() {
        Cursor currentMealCursor = mealDao.findLastOpen();
        Integer openMealRows = currentMealCursor.getCount();

        if (parentId == 0 && openMealRows > 0) {
            Integer currentMealMinutes;
            String startTime = MealModel.readStartTime(currentMealCursor);
            Long currentMealId = MealModel.readId(currentMealCursor);
            currentMealMinutes = DateUtils.minutesSince(startTime);
            if (currentMealMinutes >= 15) {
                mealDao.finishMeal(currentMealId);
                if (listener.getOverlayFragment() != null) {
                    listener.closeOverlays(true);
                }

                updateMealFabIcon();
            }
        }

        if (openMealRows == 0 || parentId != 0) {
            updateMealFabIcon();
        }

        currentMealCursor.close();
    }

    /**
     * Empties the query and its error, fades out the results and brings the keyboard back to the
     * input.
     */
    public void clearQuery() {
        if (queryInput != null) {
            queryInput.setError(null);
            queryInput.setText("");
            queryInput.requestFocus();
        }
        if (productsView != null) {
            fadeOutView(productsView);
        }
        listener.showKeyboard(queryInput);
    }

    /**
     * Restores the dialog state and names list, wires the meal button and sets up the nutrition
     * summary for three cases. Inside a meal or dish the summary is hidden. Standalone with a
     * complete profile, it shows donuts and opens the diet screen. Standalone without a profile,
     * it links to settings. On first creation the input gets focus and the keyboard after the
     * first layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The minimum query length used by every search comes from MainActivity.minQueryLength.
        minQueryLength = MainActivity.minQueryLength;

        if (hasSavedState) {
            productDialogVisible = savedInstanceState.getBoolean("isProductDialogVisible");
            productNames = savedInstanceState.getParcelableArrayList("productNamesList");
            dialogProductId = savedInstanceState.getLong("dialogProductId");
            // The add-new-product question may be shown again after re-creation.
            addProductDialogShown = false;
            String onlineProductString = savedInstanceState.getString("onlineProductDialogJsonObject");
            if (onlineProductString != null) {
                try {
                    onlineProductJson = new JSONObject(onlineProductString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ProductSearchFragment.this.productDialogAmount = savedInstanceState.getString("productDialogAmount");
        }

        // Any back-stack change clears the error on the query input.
        mainActivity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                ((EditText) queryView).setError(null);
            }
        });

        // The open meal is checked at tap time: one 15 or more minutes old is finished and the
        // icon updated, a younger one opens the current meal screen, and with none the glucose
        // test opens.
        mealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cursor currentMealCursor = mealDao.findLastOpen();

                if (currentMealCursor.getCount() > 0) {

                    Integer currentMealMinutes = DateUtils.minutesSince(MealModel.readStartTime(currentMealCursor));
                    if (currentMealMinutes >= 15) {
                        mealDao.finishMeal(MealModel.readId(currentMealCursor));
                        updateMealFabIcon();
                    } else {
                        listener.openMeal(null, getString(R.string.current_meal), getString(R.string.meal_fragment_id), false);
                        listener.selectDrawerItem(0, false);
                    }

                } else {

                    listener.openGlucoseTest(null, getString(R.string.glucose_test), getString(R.string.glucose_test_fragment_id));
                    listener.selectDrawerItem(0, false);
                }
                currentMealCursor.close();
            }
        });
        if (parentId != 0) {
            // hide nutrition summary if product search is opened from dish or meal

            nutritionSummary.setVisibility(View.GONE);
            // Without the summary, the search layout's margins drop to 0.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainSearchLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            mainSearchLayout.setLayoutParams(params);

            if (parentType == 0 || parentType == PARENT_MEAL) {
                tipText.setText(getText(R.string.search_product_add_to_meal));
            } else if (parentType == PARENT_DISH) {
                tipText.setText(getText(R.string.search_product_add_to_dish));
            }

        } else if (prefs.hasRequiredProfile()) {
            kcalDonut.setVisibility(View.VISIBLE);
            fatDonut.setVisibility(View.VISIBLE);
            carbDonut.setVisibility(View.VISIBLE);
            protDonut.setVisibility(View.VISIBLE);

            goToSettings.setVisibility(View.GONE);

            nutritionSummary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("GAv4", getString(R.string.meals));

                    // A Menu/meals event goes to the analytics tracker before the diet screen
                    // opens.
                    tracker.send(
                            new HitBuilders.EventBuilder()
                                    .setCategory(getString(R.string.Menu))
                                    .setAction(getString(R.string.meals))
                                    .build());

                    listener.hideKeyboard();
                    listener.openFragment(true, getString(R.string.my_diet), getString(R.string.diet_fragment_id), "");

                    listener.selectDrawerItem(4, true);
                }
            });
        } else {

            kcalDonut.setVisibility(View.GONE);
            fatDonut.setVisibility(View.GONE);
            carbDonut.setVisibility(View.GONE);
            protDonut.setVisibility(View.GONE);

            goToSettings.setVisibility(View.VISIBLE);

            nutritionSummary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.openSettings();
                }
            });
        }

        // Only on first creation: a restored fragment does not force focus or the keyboard.
        if (savedInstanceState == null) {
            queryInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    queryInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    queryInput.requestFocus();
                    listener.showKeyboard(queryInput);
                }
            });
        }
    }

    /**
     * TYPE_NULL keeps the keyboard from editing the input, and the search button is disabled along
     * with it.
     */
    public void disableQueryInput() {
        if (queryInput != null) {
            queryInput.setError(null);
            queryInput.setInputType(InputType.TYPE_NULL);
        }
        searchButton.setEnabled(false);
    }

    /**
     * Fills the scale-code and own-product tables from the given cursors and closes them, then
     * puts the online table into its searching state. An empty query shows nothing, and a null
     * cursor leaves its table as it was. Scale-code results are visible only in the standalone
     * search.
     */
    public void showSearchResults(Cursor productsCursor, Cursor myProductsCursor, Boolean vitaconVisible) {

        if (getQueryText().length() == 0) { // Query empty, no need to show anything
            return;
        }

        productsView.setVisibility(View.INVISIBLE);
        if (productsCursor != null) {
            fillProductsTable(productsCursor);

            if (parentId == 0) {
                productsTable.setVisibility(View.INVISIBLE);
                fadeInView(productsTable);
            } else {
                productsTable.setVisibility(View.GONE);
            }
            productsCursor.close();
        }
        if (myProductsCursor != null) {
            fillMyProductsTable(myProductsCursor);
            myProductsTable.setVisibility(View.INVISIBLE);
            fadeInView(myProductsTable);
            myProductsCursor.close();
        }

        // The online table waits with the searching text until the searchOnline callback fills it.
        fillOnlineTable(null, getString(R.string.searching));

        // A results view that is already visible fades out first, so the new results fade in.
        if (productsView.getVisibility() == View.VISIBLE) {
            fadeOutView(productsView);
        }
        fadeInView(productsView);
    }

    private void fillLastProductsTable(Cursor cursor) {
        fillProductTable(cursor, lastProductsTable);
    }

    private void fillMyProductsTable(Cursor cursor) {
        fillProductTable(cursor, myProductsTable);
    }

    /**
     * Restores text input. Re-setting the text and moving the caret to the end leave the caret
     * after the query. Also refreshes the last-used table.
     */
    public void enableQueryInput() {
        if (queryInput != null) {
            queryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            queryInput.setText(queryInput.getText());
            queryInput.setSelection(queryInput.getText().length());
            queryInput.requestFocus();
        }
        searchButton.setEnabled(true);

        updateLastProductsTable();
    }

    /**
     * Reads parentId and parentType from the arguments, with 0 for either when missing, sets pan
     * mode for the soft keyboard and hides the drawer indicator inside a meal or dish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity.setTheme(R.style.AppTheme);
        mainActivity.supportInvalidateOptionsMenu();

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        parentId = args.getLong("id", 0L);
        parentType = args.getInt("parent", 0);

        listener.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if (parentId != 0L) {
            setDrawerIndicatorEnabled(false);
        }
    }

    /**
     * The meal button is hidden unless diabetics functions are on and the search is standalone; in
     * that case it gets the glucose-test icon.
     */
    public void updateMealFabIcon() {
        if (!(prefs.isDiabeticsFunctionsEnabled(false)) || parentId != 0) {
            mealButton.hide();
        } else {
            mealButton.setImageResource(R.drawable.glucose_test);
        }
    }

    /**
     * Starts OnlineWordsTask and returns true when no update was ever stored (0) or the last one
     * is at least updateInterval old. Example with an interval of 86400: a last update of 1000 and
     * a current time of 50000 give a delay of 49000, which is not due.
     */
    public boolean startOnlineWordsTaskIfDue() { // fetch data from server if its time
        Long lastUpdate;

        lastUpdate = prefs.getOnlineUpdate();

        Boolean updateRequired = true;
        if (lastUpdate != 0) {

            Long currentTime = DateUtils.currentTimestamp();
            Long delay = currentTime - lastUpdate;

            if (delay < VitaScale.getInstance().updateInterval) {
                updateRequired = false;
            }
        }

        if (updateRequired) {
            Log.d("AsyncTask", "getOnlineProductsWordsAsyncTask");
            onlineWordsTask = new WeakReference<OnlineWordsTask>(new OnlineWordsTask(mainActivity, lastUpdate));
            onlineWordsTask.get().execute();
            return true;
        }
        return false;
    }

    /**
     * True while any of the four background tasks is pending or running.
     */
    public boolean isAnyTaskRunning() {
        return isTaskRunning(onlineWordsTask) ||
                isTaskRunning(productNamesTask) ||
                isTaskRunning(wordsFileTask) ||
                isTaskRunning(dbCopyTask);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is cleared and refilled on every call: menu_add_product inside a meal or dish,
        // menu_main otherwise.
        menu.clear();

        if (parentId != 0L) {
            inflater.inflate(R.menu.menu_add_product, menu);
        } else {
            inflater.inflate(R.menu.menu_main, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates the layout and binds the view references. queryView and queryInput are the same
        // view, and the insert progress bar gets the custom_progressbar drawable.
        View view = inflater.inflate(R.layout.fragment_product_search, container, false);

        pleaseWaitView = view.findViewById(R.id.pleaseWait);

        tipText = (TextView) view.findViewById(R.id.tipText);
        tipText.setText(getString(R.string.search_product_tip));

        progressBarView = view.findViewById(R.id.progressBar);

        insertDataView = view.findViewById(R.id.insertDataProgress);
        insertDataProgress = (ProgressBar) insertDataView;
        Drawable customProgress = ResourcesCompat.getDrawable(getResources(), R.drawable.custom_progressbar, null);
        insertDataProgress.setProgressDrawable(customProgress);

        queryView = view.findViewById(R.id.queryView);
        queryInput = (MultiAutoCompleteTextView) queryView;
        searchButton = view.findViewById(R.id.searchButton);
        clearButton = view.findViewById(R.id.clearButton);
        productsView = view.findViewById(R.id.productsView);
        onlineProductsTable = view.findViewById(R.id.onlineProductsTable);
        productsTable = view.findViewById(R.id.productsTable);
        myProductsTable = view.findViewById(R.id.myProductsTable);
        lastProductsTable = view.findViewById(R.id.lastProductsTable);

        mainSearchLayout = (RelativeLayout) view.findViewById(R.id.mainProductSearchLayout);

        mealButton = (FloatingActionButton) view.findViewById(R.id.mealButton);

        kcalTargetText = (TextView) view.findViewById(R.id.kcalTargetValue);
        fatTargetText = (TextView) view.findViewById(R.id.fatTargetValue);
        carbTargetText = (TextView) view.findViewById(R.id.carbTargetValue);
        protTargetText = (TextView) view.findViewById(R.id.protTargetValue);
        nutritionSummary = (View) view.findViewById(R.id.nutritionSummary);

        kcalSumText = (TextView) view.findViewById(R.id.kcalSumValue);
        fatSumText = (TextView) view.findViewById(R.id.fatSumValue);
        carbSumText = (TextView) view.findViewById(R.id.carbSumValue);
        protSumText = (TextView) view.findViewById(R.id.protSumValue);

        kcalDonut = (DonutProgress) view.findViewById(R.id.kcalDonut);
        fatDonut = (DonutProgress) view.findViewById(R.id.fatDonut);
        carbDonut = (DonutProgress) view.findViewById(R.id.carbDonut);
        protDonut = (DonutProgress) view.findViewById(R.id.protDonut);

        goToSettings = view.findViewById(R.id.goToSettings);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public void setMyProductsCursor(Cursor cursor) {
        this.myProductsCursor = cursor;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    public void setProductsCursor(Cursor cursor) {
        productsCursor = cursor;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void clearQueryFocus() {
        queryInput.clearFocus();
    }

    @Override
    public boolean isTopLevel() {
        return false;
    }

    /**
     * Context used for styled text views and for the input method service.
     */
    Context baseContext() {
        return mainActivity.getBaseContext();
    }

    public String getQueryText() {
        return queryInput.getText().toString();
    }

    /**
     * Fills an empty scale-code database from a text asset, dropping lines shorter than 3
     * characters. A line whose first space-separated chunk is numeric is a product: the chunk is
     * its code and the rest its name, stored under the latest group line. Any other line starts a
     * new group. Example: "Fruit" then "101 Green apple" stores group Fruit and product 101 "Green
     * apple" with the words "green" and "apple". Returns 1 on success and 0 when reading fails or
     * the database handle is gone.
     */
    private class AssetWordsTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Words already inserted during this run, so each word is stored once.
         */
        List loadedWords = new ArrayList();

        private AssetWordsTask() {
        }

        @Override
        protected Integer doInBackground(String... filePath) {

            try {

                final Integer minLineLength = Integer.valueOf(3);

                Resources res = mainActivity.getResources();
                AssetManager assetManager = res.getAssets();
                InputStream inputStream = assetManager.open(filePath[0]);

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                ArrayList<String> stringList = new ArrayList<String>();

                // Products that come before the first group line are stored with a null group.
                Long groupId = null;

                Integer count = 0;

                String wordString = bufferedReader.readLine();

                while (wordString != null) {

                    if (wordString.length() >= minLineLength) {
                        stringList.add(wordString);
                    }

                    wordString = bufferedReader.readLine();
                }
                bufferedReader.close();

                // The handle is checked before each database step; a null one cancels the task and
                // returns 0.
                if (cache == null) {
                    cancel(true);
                    return 0;
                }

                // All inserts run in one transaction, marked successful only after the loop
                // completes.
                cache.beginTransaction();
                try {
                    for (String string : stringList) {
                        String[] chunks = string.split(" ");
                        String firstChunk = chunks[0];

                        if (BaseScaleComponent.isNumeric(firstChunk)) {

                            String name = string.substring(firstChunk.length() + 1, string.length());

                            if (cache == null) {
                                cancel(true);
                                return 0;
                            }

                            cache.insertProduct(firstChunk, name, groupId);

                            String[] nameParts = name.split(" |/");

                            for (String namePart : nameParts) {

                                // Name words get the same cleaning as in loadProductNames:
                                // brackets, commas and quote marks removed, lowercased, and kept
                                // only above two characters.
                                namePart = namePart.replaceAll("[(),\"„]", "");
                                namePart = namePart.toLowerCase();

                                if (namePart.length() > 2 && !loadedWords.contains(namePart)) { // New product word
                                    loadedWords.add(namePart);
                                    if (cache == null) {
                                        cancel(true);
                                        return 0;
                                    }
                                    cache.insertWord(namePart);
                                }
                            }


                        } else {

                            if (cache == null) {
                                cancel(true);
                                return 0;
                            }
                            groupId = cache.insertGroup(string);
                        }

                        // Progress in percent, using integer division before rounding: a count of
                        // 3 out of 7 lines gives 300 / 7 = 42.
                        publishProgress(Math.round(count * 100 / stringList.size()));
                        count++;
                    }

                    if (cache == null) {
                        cancel(true);
                        return 0;
                    }

                    cache.setTransactionSuccessful();
                } finally {
                    if (cache == null) {
                        cancel(true);
                        return 0;
                    } else {
                        cache.endTransaction();
                    }
                }

            } catch (IOException e) {
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The dialog and the locked input end with the task, whatever its result.
            hideProgressDialog();
            listener.unlockInput();
            // A failed load leaves the search views unwired.
            if (result == 0) {
                return;
            }

            // On success the bar is set to 100, the names are loaded and bound, the search views
            // are wired, input is enabled and the keyboard is shown.
            insertDataProgress.setProgress(100);

            loadProductNames();
            setupAutoComplete();

            setupSearchViews(hasSavedState);

            enableQueryInput();
            listener.showKeyboard(queryView);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (insertDataProgress == null) {
                return;
            }
            insertDataProgress.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Input stays locked until onPostExecute.
            listener.lockInput();

            insertDataProgress.setProgress(0);
        }
    }

    /**
     * Copies a prepared database asset, named from the folder and the model, into the app's
     * database path as the model name plus "_", the language and ".db". The copy goes in 1 KB
     * chunks with progress updates, and the database is reopened afterwards. Returns 1 on success
     * or the byte count copied before an IOException.
     */
    private class DatabaseCopyTask extends AsyncTask<String, Integer, Integer> {

        private String dbName;
        private String folder;
        private final VitaScale scaleApp;

        DatabaseCopyTask(VitaScale scaleApp) {
            this.scaleApp = scaleApp;

            // The open database is closed before the copy starts.
            if (cache != null) {
                cache.close();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {

            Integer loadedTotal = 0;

            // The parameters are the folder, ending with "/", and the scale model name, as
            // onResume passes them.
            folder = params[0];
            dbName = params[1];

            try {

                InputStream myInput = mainActivity.getAssets().open(folder + dbName + ".db");

                // The input size is taken in bytes for the progress percentage, at least 1, so a
                // tiny asset cannot divide by zero.
                Integer inputFileSize = Math.max(1, myInput.available());

                String outFileName = mainActivity.getDatabasePath(dbName + "_" + language + ".db").getPath();

                OutputStream myOutput = new FileOutputStream(outFileName);

                byte[] buffer = new byte[1024];
                int length;

                // Example of the progress: a 512000-byte asset publishes 50 once 256000 bytes have
                // been copied.
                while ((length = myInput.read(buffer)) > 0) {

                    myOutput.write(buffer, 0, length);
                    loadedTotal += length;

                    // Percentage of the input size, computed in long so a large file cannot
                    // overflow.
                    publishProgress((int) (loadedTotal * 100L / inputFileSize));
                }

                myOutput.flush();
                myOutput.close();
                myInput.close();

            } catch (IOException e) {

                return loadedTotal;
            }
            return 1;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            insertDataProgress.setProgress(0);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // This runs for any result, including after a failed copy. The host and this screen
            // then use the reopened database.
            scaleApp.openDatabase(dbName);
            // Afterwards both this field and the activity's databaseHelper point at the reopened
            // database.
            cache = mainActivity.databaseHelper = scaleApp.database;

            insertDataProgress.setProgress(100);

            loadProductNames();
            setupAutoComplete();

            setupSearchViews(hasSavedState);

            enableQueryInput();

            if (listener != null) {
                listener.showKeyboard(queryView);
            }

            hideProgressDialog();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            insertDataProgress.setProgress(values[0]);
        }
    }

    /**
     * Rebuilds the autocomplete names after an online words refresh. The constructor marks an
     * update check in progress and shows the progress dialog. onPostExecute loads the names again
     * on the main thread, binds them, rechecks the open meal, hides the dialog and clears the
     * flag.
     */
    private class ProductNamesTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        ProductNamesTask(Activity activity) {
            context = activity;
            updateChecking = true;
            showProgressDialog(context);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


            loadProductNames();
            setupAutoComplete();

            checkCurrentMeal();
            hideProgressDialog();

            updateChecking = false;

            Log.d("AsyncTask", "setProductNamesListAsyncTask done");
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadProductNames();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Downloads product words changed since the last update, page by page from page 1, and imports
     * them for the current language. Paging stops at an empty page, a null response or unparsable
     * JSON. onPostExecute records the time of this update and starts ProductNamesTask.
     */
    private class OnlineWordsTask extends AsyncTask<Void, Void, Void> {

        private Integer page;
        private boolean hasMorePages;
        private String datetime;

        private Context context;

        OnlineWordsTask(Activity activity, Long lastUpdate) {
            context = activity;

            showProgressDialog(activity);
            updateChecking = true;

            page = 1;
            hasMorePages = true;

            // The stored update time is multiplied by 1000 for Date, so it is kept in seconds, and
            // is then formatted with DateUtils.dateTimeFormat for the request.
            long timestamp = lastUpdate * 1000;

            Date date = new Date(timestamp);

            datetime = DateUtils.dateTimeFormat.format(date);
            onlineWords = new JSONArray();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // With no earlier update and no words received, 0 is kept so the next resume tries
            // again; otherwise the current time is stored.
            if (prefs.getOnlineUpdate() == 0L && onlineWords.length() == 0) {
                prefs.setOnlineUpdate(0L);
            } else {
                prefs.setOnlineUpdate(DateUtils.currentTimestamp());
            }

            Log.d("AsyncTask", "getOnlineProductsWordsAsyncTask done");
            Log.d("AsyncTask", "setProductNamesListAsyncTask");

            updateChecking = false;

            // ProductNamesTask is chained here, so the names are rebuilt only after the new words
            // are imported.
            productNamesTask = new WeakReference<ProductNamesTask>(new ProductNamesTask(mainActivity));
            productNamesTask.get().execute();
        }

        @Override
        protected void onCancelled() {
            Log.d("AsyncTask", "getOnline cancel");
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Void aVoid) {
            Log.d("AsyncTask", "getOnline cancel");
            super.onCancelled(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (hasMorePages) {

                Map<String, String> data = new HashMap<>();

                data.put("language", language);
                data.put("page", page.toString());
                data.put("datetime", datetime);

                String urlParameters = BaseScaleComponent.buildQueryString(data);

                // Each page's URL ends with md5OrRandomHash(null), and the language, page and
                // datetime are sent URL-encoded by postUrlEncoded.
                String url = VitaScale.getInstance().apiUrl + "api/getProductsWords.json?" + BaseScaleComponent.md5OrRandomHash(null);

                String wordsResponse = BaseScaleComponent.postUrlEncoded(url, urlParameters);

                if (wordsResponse != null) {
                    try {
                        JSONArray array = new JSONArray(wordsResponse);

                        // An empty page ends paging before the page counter moves on.
                        if (array.length() == 0) {
                            hasMorePages = false;
                            break;
                        }

                        try {
                            // Each page's entries are appended to onlineWords; a JSON error stops
                            // paging after this page.
                            onlineWords = BaseScaleComponent.concatJsonArrays(onlineWords, array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hasMorePages = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hasMorePages = false;
                    }
                } else {
                    // A null response ends paging, and the words gathered so far are still
                    // imported.
                    hasMorePages = false;
                    break;
                }
                Log.d("AsyncTask", "page " + page);
                page++;
            }

            if (onlineWords != null) {
                // The import runs only when at least one word arrived.
                if (onlineWords.length() > 0) {
                    Log.d("AsyncTask", "insert words");

                    ProductWordTable productWord = new ProductWordTable();

                    productWord.importWords(onlineWords, language);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
