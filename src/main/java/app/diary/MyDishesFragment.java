/*
 * Lists the user's saved dishes in an expandable list and opens DishEditFragment to add or edit
 * one. onResume creates a ProductDao and calls refreshList 350 ms later. refreshList reads
 * getSavedProducts and, if it has rows, turns each row into one group through fillDishes and binds
 * a DetailsListAdapter; otherwise it shows the tip. fillDishes fills collections inherited from
 * MyProductsFragment with display names, id strings, a nutrition summary per id and the id again
 * for click lookup. A child click maps its group position back to that id.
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
import ixsalor.krzysztof.vitascale.VitaScale;

import app.data.ProductDao;
import adapter.DetailsListAdapter;
import app.util.MessageNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyDishesFragment extends MyProductsFragment {

    /**
     * Tip text for the empty list; set in onCreateView.
     */
    private TextView tipText2;
    private ProductDao dishRepository;
    DetailsListAdapter adapter2;

    public MyDishesFragment() {
    }

    /**
     * Returns early on a null cursor. The collections are rebuilt from scratch on each call, so a
     * refresh never adds to old rows.
     */
    private void fillDishes(Cursor c) {
        if (c == null) {
            return;
        }

        tableScrollView.setVisibility(View.INVISIBLE);

        int count = c.getCount();
        if(count==0) {
            MessageNotifier.show(VitaScale.getInstance(), getString(R.string.no_items_to_display), "info");

        } else {
            groupNames = new ArrayList<>();
            groupTitles = new ArrayList<>();
            childItems = new HashMap<>();
            childTitles = new HashMap<>();

            // Walks the rows from the first, moving on once per pass, so row i matches
            // groupTitles.get(i).
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                List<String> child = new ArrayList<>();
                List<String> child2 = new ArrayList<>();
                // Each dish has one child line summing up its nutrition; kcal is truncated to an
                // integer, e.g. 152.8 shows as 152, while fat, carbohydrates and protein are
                // appended as read.
                child.add(
                        getString(R.string.refers_to) + ProductDao.readUnit(c) + ":\n" +
                                getString(R.string.kcal) + ": " + Integer.toString(ProductDao.readKcal(c).intValue()) + "\n" +
                                getString(R.string.fat) + ": " + ProductDao.readFat(c) + getString(R.string.g) + "\n" +
                                getString(R.string.carbohydrates) + ": " + ProductDao.readCarb(c) + getString(R.string.g) + "\n" +
                                getString(R.string.protein) + ": " + ProductDao.readProtein(c) + getString(R.string.g));
                Long id = ProductDao.readId(c);
                // The id string is kept in its own list so a child click can recover it without
                // parsing display text.
                child2.add(id.toString());
                String name = ProductDao.readName(c);
                groupNames.add(name);
                groupTitles.add(id.toString());
                // Keyed by the id string, as two dishes may share a name; the adapter reads a
                // group's lines by its id (keyedBy).
                childItems.put(groupTitles.get(i), child);
                childTitles.put(groupTitles.get(i), child2);
                c.moveToNext();
            }

            if (tableScrollView.getVisibility() == View.VISIBLE) {
                fadeOutView(tableScrollView);
            }
            // Hidden above while the rows were built, so it is shown again here.
            fadeInView(tableScrollView);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.add_dish:
                // A null id opens the dish editor for a new dish, the same as tapping contentView.
                final BaseFragment detailFragment = DishEditFragment.newInstance(null);
                listener.replaceFragment(detailFragment, false, getString(R.string.dish), getString(R.string.dish_fragment_id), R.id.layer2);
                break;

            case R.id.cancel_my_dishes:
                // Cancel returns to drawer item 0 and leaves this screen.
                listener.selectDrawerItem(0, true);
                listener.goBack();
                break;

            case R.id.help_dishes:
                // The help page address is the application's apiUrl followed by the help_dishes
                // string.
                WebViewFragment webFragment = WebViewFragment.newInstance(VitaScale.getInstance().apiUrl + getString(R.string.help_dishes));
                listener.replaceFragment(webFragment, false, getString(R.string.help), getString(R.string.help_fragment_id), R.id.layer2);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dishes are listed by refreshList; the products loader inherited from MyProductsFragment
     * loads nothing here, so non-dish products never reach this list.
     */
    @Override
    public void loadData() {
        cursor = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        dishRepository = new ProductDao();

        Handler handler = new Handler();
        // isAdded guards against the fragment being detached during the 350 ms delay, since
        // getString and the views need an attached fragment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isAdded()) {
                    refreshList();
                }
            }
        }, 350);
    }

    public void refreshList() {
        if(tableScrollView.getVisibility()!=View.VISIBLE) {
            fadeOutView(progressBar);
        }
        Cursor c = dishRepository.getSavedProducts();
        // Fills and binds only when there are rows; fillDishes must run first, as the adapter is
        // built from the collections it creates.
        if (c.getCount() > 0) {
            fillDishes(c);

            adapter2 = new DetailsListAdapter(mainActivity, groupNames, childItems, childTitles, R.layout.products_list_group, R.layout.products_list_item).keyedBy(groupTitles);
            expandableList.setAdapter(adapter2);

            tipLayout.setVisibility(View.GONE);
            expandableList.setVisibility(View.VISIBLE);
        } else {
            tipLayout.setVisibility(View.VISIBLE);
            expandableList.setVisibility(View.INVISIBLE);
        }
        // By this point the collections hold the row data as strings, so the cursor is closed
        // right after use.
        c.close();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the menu rather than adding to it; super is not called.
        menu.clear();
        inflater.inflate(R.menu.menu_my_dishes, menu);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);

        // Sets the inherited view fields here instead of calling the superclass's onCreateView.
        contentView = v.findViewById(R.id.add_product);
        tableScrollView = v.findViewById(R.id.tableScrollView);
        progressBar = v.findViewById(R.id.progressBar);
        tipLayout = v.findViewById(R.id.tipLayout);

        tipText2 = (TextView) v.findViewById(R.id.tipText);
        tipText2.setText(getString(R.string.my_dishes_tip));

        expandableList = (ExpandableListView) v.findViewById(R.id.lvExp);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final BaseFragment detailFragment = DishEditFragment.newInstance(null);
                listener.replaceFragment(detailFragment, false, getString(R.string.dish), getString(R.string.dish_fragment_id), R.id.layer2);
            }
        });
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

                // Finds the group's id string through groupTitles, then parses it; each group's id
                // list holds one entry.
                BaseFragment detailFragment = DishEditFragment.newInstance(Long.parseLong(childTitles.get(groupTitles.get(groupPosition)).get(childPosition)));
                detailFragment.setFragmentId(getResources().getString(R.string.dish_fragment_id));
                detailFragment.setScreenName(getResources().getString(R.string.dish));
                listener.replaceFragment(detailFragment, false, getString(R.string.dish), getString(R.string.dish_fragment_id), R.id.layer2);

                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        return v;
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
    public void onPause() {
        super.onPause();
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
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
    }
}
