/*
 * Lists the user's locally stored products from ProductTable.getNonDishes in an expandable list.
 * loadData fills the inherited cursor. createAdapter turns each row into a group titled by the
 * product's full name and keyed by its id string, whose single child is a nutrition summary. The
 * inherited groupNames, groupTitles, childItems and childTitles are shared between createAdapter
 * and the child click handler, which opens ProductEditFragment for the tapped id. The menu either
 * opens an empty edit form for adding a product or returns to drawer item 0.
 */
package app.diary;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import adapter.DetailsListAdapter;
import app.data.ProductTable;
import app.util.MessageNotifier;

public class MyProductsFragment extends ProductListFragment {

    /**
     * Created on the first loadData call and reused by later reloads.
     */
    private ProductTable productRepository;

//region Menu support
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == R.id.add_product) {
            ProductEditFragment productEditFragment;
            // An id of 0L with every other value null is the add case, unlike the parsed id that
            // the child click passes below.
            productEditFragment = ProductEditFragment.newInstance(0L, null, null, null,
                null, null, null, null,
                null, null, null, null, null);
            // The fragment is placed on R.id.layer2, the same container the edit path below uses.
            listener.replaceFragment(productEditFragment, false,
                getString(R.string.add_product),
                getString(R.string.add_product_fragment_id),
                    R.id.layer2);
        } else if(id == R.id.cancel_my_products) {
            // Drawer item 0 is selected before it is opened, so cancelling lands on that screen.
            listener.selectDrawerItem(0, true);
            listener.openSelectedFragment();
        }

        // The result always comes from the base handler, so neither branch marks the item as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu is cleared first so that only the items from menu_my_products remain.
        menu.clear();
        inflater.inflate(R.menu.menu_my_products, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
//endregion

//region Core methods

    @Override
    public void loadData()
    {
        if(productRepository == null) {
            productRepository = new ProductTable();
        }

        // The result is kept in the inherited cursor field, which is later handed to
        // createAdapter.
        cursor = productRepository.getNonDishes(null);
    }

    @Override
    protected DetailsListAdapter createAdapter(Cursor cursor)
    {
        // Database was queried and no data was returned
        if (cursor == null)
            return null;
        else
            tableScrollView.setVisibility(View.INVISIBLE);

        // The row count drives both the empty case and the loop bound below.
        int numRows = cursor.getCount();

        if (numRows != 0) {
            // Define list of object which will be set as our adapter
            groupNames = new ArrayList<>();
            groupTitles = new ArrayList<>();
            childItems = new HashMap<>();
            childTitles = new HashMap<>();

            cursor.moveToFirst();

            for (int i = 0; i < numRows; ++i) {
                // This list will hold details
                List<String> child = new ArrayList<>();
                List<String> childTitle = new ArrayList<>();
                // Kcal is rounded to a whole number, so 123.6 prints as 124, while fat,
                // carbohydrates and protein are printed as returned, each followed by the gram
                // unit.
                child.add(getString(R.string.refers_to) +
                    ProductTable.getUnit(cursor) + ":\n" +
                    getString(R.string.kcal) + ": " +
                    String.valueOf((int) Math.round(ProductTable.getKcal(cursor).doubleValue())) + "\n" +
                    getString(R.string.fat) + ": " +
                    (ProductTable.getFat(cursor)) + getString(R.string.g) + "\n" +
                    getString(R.string.carbohydrates) + ": " +
                    (ProductTable.getCarb(cursor)) + getString(R.string.g) + "\n" +
                    getString(R.string.protein) + ": " +
                    ProductTable.getProt(cursor) + getString(R.string.g));
                // The id string serves both as the group key and as the only child title, and the
                // click handler parses it back.
                Long id = ProductTable.getId(cursor);
                childTitle.add(id.toString());
                groupNames.add(ProductTable.getFullName(cursor));
                groupTitles.add(id.toString());

                // Keyed by the id string, as two products may share a full name; the adapter reads
                // a group's lines by its id (keyedBy).
                childItems.put(groupTitles.get(i),
                    child); // Put in Hashmap 'childItems' item from list 'child' in row i

                childTitles.put(groupTitles.get(i),
                        childTitle);

                // The cursor advances at the end of each pass so that row i matches
                // groupTitles.get(i) on the next pass.
                cursor.moveToNext();
            }

            // Fade out the table view if it is visible
            if(tableScrollView.getVisibility() == View.VISIBLE)
                fadeOutView(tableScrollView);
            // Hidden above while the rows were built, so it is shown again here.
            fadeInView(tableScrollView);

            // Names are passed for display, while keyedBy(groupTitles) gives the adapter each
            // group's id key.
            return new DetailsListAdapter(mainActivity,
                    groupNames,
                    childItems,
                    childTitles,
                    R.layout.products_list_group,
                    R.layout.products_list_item).keyedBy(groupTitles);
        } else {
            MessageNotifier.show(VitaScale.getInstance(),
                getString(R.string.no_history_results),
                    "info", Gravity.CENTER, 0, 0, 0);

            return null;
        }
    }

//endregion

//region Callback methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Expanders options
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Get selected item id
                String childTitle = childTitles.get(groupTitles.get(groupPosition)).get(childPosition);
                // Open fragment
                ProductEditFragment productEditFragment = ProductEditFragment.newInstance(
                        Long.parseLong(childTitle),
                        null,
                        null, null,
                        null, null, null, null,
                        null, null, null, null, null);
                listener.replaceFragment(productEditFragment, false,
                        getString(R.string.edit_product),
                        getString(R.string.edit_product_fragment_id),
                        R.id.layer2);
                // Returning false reports the click as not handled.
                return false;
            }
        });

        return rootView;
    }
//endregion
}
