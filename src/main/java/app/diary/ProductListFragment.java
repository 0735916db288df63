/*
 * Abstract base for screens listing products in an expandable list. onResume schedules showData,
 * which calls the subclass's loadData to fill the shared cursor, then builds the adapter with
 * createAdapter, shows either the list or a tip, and closes the cursor. Subclasses supply only
 * those two methods; the layout, tip text and progress handling live here.
 */
package app.diary;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.R;

import java.util.HashMap;
import java.util.List;

import adapter.DetailsListAdapter;

public abstract class ProductListFragment extends BaseFragment {

    protected  View tableScrollView;
    protected View progressBar;
    protected View tipLayout;
    private TextView tipText;
    /**
     * Set by loadData and closed by showData after use; null leaves the list and tip as they were.
     */
    protected Cursor cursor;
    protected View rootView;

    ExpandableListView expandableList;
    DetailsListAdapter listAdapter;
    List<String> groupNames;
    HashMap<String, List<String>> childItems;
    List<String> groupTitles;
    HashMap<String, List<String>> childTitles;

    View contentView;

    @Override
    public boolean isTopLevel() {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        tableScrollView = rootView.findViewById(R.id.tableScrollView);
        progressBar = rootView.findViewById(R.id.progressBar);
        tipLayout = rootView.findViewById(R.id.tipLayout);
        tipText = (TextView) rootView.findViewById(R.id.tipText);
        tipText.setText(getString(R.string.my_products_tip));

        expandableList = (ExpandableListView) rootView.findViewById(R.id.lvExp);
        return rootView;
    }

    /**
     * The cursor is closed right after createAdapter, so the adapter must take all it needs from
     * it during that call.
     */
    public void showData() {

        // The progress bar fades only while the list area is not yet visible.
        if (tableScrollView.getVisibility() != View.VISIBLE) {
            fadeOutView(progressBar);
        }
        loadData();
        if (cursor != null) {

            if (cursor.getCount() > 0) {
                listAdapter = createAdapter(cursor);
                expandableList.setAdapter(listAdapter);
                tipLayout.setVisibility(View.GONE);
                expandableList.setVisibility(View.VISIBLE);
            } else {
                // An empty result shows the tip and keeps the list invisible, not gone, so its
                // space stays in the layout.
                tipLayout.setVisibility(View.VISIBLE);
                expandableList.setVisibility(View.INVISIBLE);
            }
            cursor.close();
        }
        // Hidden in every case, including a null cursor.
        progressBar.setVisibility(View.GONE);
    }

    protected abstract DetailsListAdapter createAdapter(Cursor cursor);

    /**
     * Must assign cursor; showData reads it right after this returns.
     */
    public abstract void loadData();
    /**
     * Drops the listener so it is not kept after the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload is delayed by 350 ms. The isAdded() check skips it if the fragment no longer meets
        // that condition when the post runs.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if (isAdded()) showData();
            }
        }, 350);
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
