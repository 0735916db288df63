/*
 * Shows up to 100 recent search queries for the current scale model as a table, with a date header
 * row before each new day and alternating row layouts within a day. reloadHistory queries
 * SearchHistoryTable, shows either the click hint or the empty tip, hands the cursor to
 * populateTable to rebuild the TableLayout, and then closes the cursor. The repository is created
 * in onResume. A fresh instance loads 350 ms after onActivityCreated, while a restored one reloads
 * in onResume. Tapping a row passes its query to the listener when canSearch accepts it, and the
 * menu can clear the history after a confirmation.
 */
package app.diary;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;

import product.dialog.ConfirmDialog;
import app.data.SearchHistoryTable;
import util.DateUtils;
import app.util.MessageNotifier;

public class SearchHistoryFragment extends BaseFragment {

    //region Variable declarations
        private View tableScroll;
        /**
         * The view that populateTable casts to TableLayout and rebuilds on each reload.
         */
        private View queriesTable;
        private View progressBar;
        private View tipLayout;
        private TextView tipText;

        /**
         * Recreated on every onResume; both reloadHistory and the clear action dereference it.
         */
        private SearchHistoryTable searchHistoryRepository;
    //endregion

//region Lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Report that this fragment would like to participate in populating the options menu by receiving a call to onCreateOptionsMenu(Menu, MenuInflater) and related methods.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.cancel_search_history) {
            listener.selectDrawerItem(0, true);
            listener.openSelectedFragment();
        } else if (id == R.id.clear_search_history) {
            // The dialog is wired to a single listener that switches on which button was pressed.
            ConfirmDialog confirmDialog = new ConfirmDialog(mainActivity);
            confirmDialog.setMessage(
                    getString(R.string.are_you_sure_you_want_to_clear_search_history));
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Clears history only for the current scale model, then rebuilds the table
                            // from the now empty result.
                            searchHistoryRepository.deleteHistory(prefs.getScaleModel());
                            reloadHistory();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };

            confirmDialog.setPositiveButton(getString(R.string.yes), dialogClickListener);
            confirmDialog.setNegativeButton(getString(R.string.no), dialogClickListener);

            // The dialog is not cancelable, so back presses and outside taps do not close it and
            // one of its two buttons must be used.
            confirmDialog.setCancelable(false);
            confirmDialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
        inflater.inflate(R.menu.menu_search_history, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Only a fresh instance schedules the delayed first load, because a restored instance
        // reloads in onResume.
        if(!hasSavedState) {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // isAdded skips the reload if the fragment was detached during the 350 ms
                    // delay, when getString would throw.
                    if (isAdded())
                        reloadHistory();
                }
            };
            handler.postDelayed(r, 350);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        searchHistoryRepository = new SearchHistoryTable();

        if(hasSavedState) {
            reloadHistory();
        }
    }

//endregion

//region Custom methods
    public void reloadHistory() {
        // The progress bar is faded out as soon as loading starts.
        fadeOutView(progressBar);

        // At most 100 entries for the current scale model are fetched.
        Cursor cursor = searchHistoryRepository.getRecentHistory(prefs.getScaleModel(), 100);
        int queriesCount = cursor.getCount();

        if (queriesCount > 0) {
            // The click hint is shown only if the table is invisible at this point, not on every
            // reload.
            if (tableScroll.getVisibility() == View.INVISIBLE) {
                MessageNotifier.show(VitaScale.getInstance(),
                        getString(R.string.click_product_name_to_search), "info", null, null, null, 1);
            }
            tipLayout.setVisibility(View.GONE);
        } else {
            // The tip is made INVISIBLE first so that fadeInView starts from a hidden view.
            tipLayout.setVisibility(View.INVISIBLE);
            fadeInView(tipLayout);
        }

        populateTable(cursor);
        // The cursor is closed only after populateTable has read every row.
        cursor.close();
    }

    private void populateTable(Cursor cursor) {
        // Clear all views
        tableScroll.setVisibility(View.INVISIBLE);
        Integer count = cursor.getCount();
        TableLayout tableLayout = (TableLayout)queriesTable;
        tableLayout.removeAllViews();
        // Column 1 holds the query, so long phrases shrink and wrap instead of widening the table.
        tableLayout.setColumnShrinkable(1, true);

        // Table is empty
        if(count == 0)
        {
            // Fade out the table view if it is visible
            if(tableScroll.getVisibility() == View.VISIBLE)
                fadeOutView(tableScroll);

            // With no entries only the table is hidden, since reloadHistory has already faded in
            // the tip.
            return;
        }

        // Headers
        TableRow headerRow = (TableRow)mainActivity
                .getLayoutInflater()
                .inflate(R.layout.partial_table_header_empty, null);
        headerRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));

        // Date/time column
        TextView textView = new TextView(mainActivity.getBaseContext());
        textView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        textView.setTextAppearance(mainActivity.getBaseContext(), R.style.TableRowHeaderText);
        // Only the date/time header cell gets the colored background.
        textView.setBackgroundColor(getResources().getColor(R.color.material_color2));
        textView.setText(getString(R.string.date_time));
        textView.setPadding(utils.dpToPx(5), utils.dpToPx(0), utils.dpToPx(5), utils.dpToPx(2));
        headerRow.addView(textView);

        // Search phrase column
        textView = new TextView(mainActivity.getBaseContext());
        textView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        textView.setTextAppearance(mainActivity.getBaseContext(), R.style.TableRowHeaderText);
        textView.setText(getString(R.string.phrase));
        textView.setPadding(utils.dpToPx(5), utils.dpToPx(0), utils.dpToPx(5), utils.dpToPx(2));
        headerRow.addView(textView);

        tableLayout.addView(headerRow);

        cursor.moveToFirst();
        // lastDate holds the previous entry's date, so a header row is added whenever the date
        // changes; entries must arrive grouped by date.
        String lastDate = "";
        // rowCount counts phrase rows since the last header and picks the alternating layout.
        int rowCount = 0;

        for (int i = 0; i < count; ++i) {
            //region Date row
                String date = DateUtils.extractDate(
                        cursor.getString(cursor.getColumnIndex("created")));
                // For entries from two days the table gets a header, the first day's rows, a
                // second header and then the second day's rows.
                if (!lastDate.equals(date)) {
                    TableRow row = (TableRow) mainActivity
                            .getLayoutInflater()
                            .inflate(R.layout.partial_table_row_even_empty, null);
                    row.setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT));

                    // Span layout across two columns
                    TableRow.LayoutParams params = (TableRow.LayoutParams) row.getLayoutParams();
                    params.span = 2;
                    row.setLayoutParams(params);

                    textView = new TextView(mainActivity.getBaseContext());
                    textView.setTextAppearance(mainActivity.getBaseContext(), R.style.ProductCodeStyle);
                    textView.setPadding(utils.dpToPx(5), utils.dpToPx(0), utils.dpToPx(5), utils.dpToPx(0));
                    textView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT));
                    // A table reads the span from the row's cell, so the date spans both columns.
                    ((TableRow.LayoutParams) textView.getLayoutParams()).span = 2;
                    // The header shows the display date followed by the day-of-week name, both
                    // derived from the same date string.
                    textView.setText(DateUtils.formatForDisplay(DateUtils.parseDate(date)) + " "
                            + DateUtils.getDayOfWeekName(DateUtils.getDayOfWeek(DateUtils.toDateParts(date))));
                    row.addView(textView);

                    tableLayout.addView(row);
                    // Reset row count to avoid incorrect coloring
                    rowCount = 0;
                }

                lastDate = date;
            //endregion

            //region Search phrase row
                TableRow row;
                // After a header rowCount is 0, so the rows go odd, even, odd: 0 gives the odd
                // layout, 1 the even layout and 2 the odd layout again.
                if (rowCount % 2 != 0) {
                    row = (TableRow) mainActivity
                            .getLayoutInflater()
                            .inflate(R.layout.partial_table_row_even_empty, null);
                } else {
                    row = (TableRow) mainActivity
                            .getLayoutInflater()
                            .inflate(R.layout.partial_table_row_odd_empty, null);
                }
                row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));

                //region Time
                TextView timeTextView = new TextView(mainActivity.getBaseContext());
                timeTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));
                timeTextView.setTextAppearance(mainActivity.getBaseContext(), R.style.ProductNameStyle);
                timeTextView.setText(DateUtils.extractTime(
                        cursor.getString(cursor.getColumnIndex("created"))));
                timeTextView.setPadding(utils.dpToPx(5), utils.dpToPx(0), utils.dpToPx(5), utils.dpToPx(0));
                row.addView(timeTextView);
                //endregion

                //region Search query
                TextView searchTextView = new TextView(mainActivity.getBaseContext());
                searchTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));
                // The raw query is stored as the row's tag so that the click handler can read it
                // back.
                row.setTag(cursor.getString(cursor.getColumnIndex("query")));
                searchTextView.setTextAppearance(mainActivity.getBaseContext(), R.style.ProductNameStyle);
                searchTextView.setText(cursor.getString(cursor.getColumnIndex("query")));
                searchTextView.setPadding(utils.dpToPx(5), utils.dpToPx(0), utils.dpToPx(5), utils.dpToPx(0));
                row.addView(searchTextView);
            //endregion

                cursor.moveToNext();

                // The handler reads the tag rather than the cursor, which has moved on and is
                // closed once reloadHistory finishes.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Get clicked phrase
                        String prevQuery = ((TableRow)view).getTag().toString();

                        // Select fragment to open
                        if(listener.canSearch(prevQuery)) {
                            listener.setSearchQuery(prevQuery);
                        }

                        // Drawer item 0 is opened whether or not canSearch accepted the query.
                        listener.selectDrawerItem(0, true);
                        // Open fragment
                        listener.openSelectedFragment();
                    }
                });

                // rowCount increases only for phrase rows, so header rows do not affect the
                // alternation.
                tableLayout.addView(row);
                rowCount++;
            //endregion
        }

        // Fade out the table view if it is visible
        if(tableScroll.getVisibility() == View.VISIBLE)
            fadeOutView(tableScroll);

        // The table is faded in after every row has been added.
        fadeInView(tableScroll);
    }

//endregion

//region Callback methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_search_history, container, false);

        // These views are looked up here, and reloadHistory and populateTable rely on them.
        tableScroll = view.findViewById(R.id.tableScrollView);
        queriesTable = view.findViewById(R.id.queriesTable);
        progressBar = view.findViewById(R.id.progressBar);
        tipLayout = view.findViewById(R.id.tipLayout);
        tipText = (TextView)view.findViewById(R.id.tipText);
        tipText.setText(getString(R.string.search_history_tip));
        tipText.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is set to null once the fragment detaches.
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean isTopLevel() {
        // Reports false to the base class, as the other detail screens here do.
        return false;
    }
//endregion
}
