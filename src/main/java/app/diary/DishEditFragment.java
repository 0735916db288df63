/*
 * Edits a dish built from products. onCreate reads the dish id argument, where 0 means a new dish,
 * and onActivityCreated may replace it with a saved id. onResume then inserts a draft dish row or
 * loads the stored one, and fills the product table and the kcal, fat, carb and protein totals.
 * Tapping a product row opens a ProductDialog whose buttons update, zero-delete or delete that
 * dish product and redraw the totals; the add button opens a product search with this dish as
 * parent. The editingProduct, productId and productAmount fields are shared by the row click
 * handlers and the dialog callbacks. Leaving goes through confirmExit, which asks before
 * discarding a draft that exists.
 */
package app.diary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.data.DishProductDao;
import app.data.ProductDao;
import app.data.ProductTable;
import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;
import util.BaseScaleComponent;
import product.dialog.ConfirmDialog;
import product.dialog.ProductDialog;
import app.ui.ViewClickAction;
import app.util.MessageNotifier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DishEditFragment extends BaseFragment {
    protected View scrollView;
    protected View productsTable;
    protected View addProductButton;
    protected TextView kcalView;
    protected TextView fatView;
    protected TextView carbView;
    protected TextView proteinView;
    private EditText dishNameInput;
    private EditText dishDescriptionInput;
    /**
     * True while a product amount dialog is open; together with a non-zero productId it stops row
     * taps from opening a second dialog.
     */
    protected boolean editingProduct = false;
    /**
     * Id of the dish product being edited, or 0 when none; every dialog exit path sets it back to
     * 0.
     */
    protected Long productId = 0L;
    /**
     * Cursor over the dish's products. refreshNutritionTotals assigns it, passes it to
     * showProductRows and closes it right after.
     */
    protected Cursor products;
    /**
     * Row of the dish itself: the draft list for a newly inserted dish, otherwise the stored dish.
     * onResume and confirmExit read it, and onResume and onDestroy close it.
     */
    protected Cursor dishCursor;
    /**
     * 0 means no dish row exists yet; onResume replaces 0 with the id of an inserted draft.
     */
    protected Long dishId;
    /**
     * Set when the argument id was 0 and kept across recreation. It hides the delete menu item and
     * stops onResume from overwriting the name inputs.
     */
    protected boolean newDish = false;
    private ProductDao dishDao;
    private DishProductDao dishProductDao;
    /**
     * Text of the amount field in the open dialog, kept current by its TextWatcher; an empty
     * string makes OK save nothing.
     */
    protected String productAmount;
    /**
     * Weight typed in the dialog, or null when the text is not a decimal.
     */
    private Double productWeight;
    protected AlertDialog productDialog;

    /**
     * A null id is stored as 0, which onCreate treats as a new dish.
     */
    public static DishEditFragment newInstance(Long id) {
        DishEditFragment fragment = new DishEditFragment();
        Bundle b = new Bundle();
        if (id != null)
            b.putLong("id", id);
        else {
            b.putLong("id", 0L);
        }

        fragment.setArguments(b);

        return fragment;
    }

    private void saveDishName() {
        // Searches for the dish name only when no fragment with the my-dishes tag is present and
        // closeDrawer returns false.
        if (mainActivity.getSupportFragmentManager().findFragmentByTag(getString(R.string.my_dishes_fragment_id)) == null) {
            if (!this.listener.closeDrawer()) {
                this.listener.setSearchQuery(dishNameInput.getText().toString());
                this.listener.search(dishNameInput.getText().toString());
            }
        }
    }

    /**
     * Checks only the dish name. Example: "ab" has length 2, so the minimum-3 message is set. An
     * empty name also has length 0 < 3 and gets the same message, because the second loop keeps an
     * error that is already set instead of replacing it with the please-enter-value text.
     */
    private Boolean validateInputs() {
        List<EditText> fields = new ArrayList<>();
        fields.add(this.dishNameInput);
        List<EditText> errorFields = new ArrayList<>();
        for (EditText field : fields) {
            if (utils.isEmpty(field)) {
                errorFields.add(field);
            }

            if (field.getId() == R.id.dishName && field.getText().length() < 3) {
                field.setError(getString(R.string.minimum_3_characters));
                errorFields.add(field);
            }
        }
        if (errorFields.size() == 0)
            return true;
        else {
            for (EditText field : errorFields) {
                if (field.getError() == null || field.getError().length() == 0) {
                    field.setError(getString(R.string.please_enter_value));
                }
            }
        }

        return false;
    }

    public void closeEditor() {
        // When the listener reports a count of 1, input is unlocked and drawer item 0 is selected
        // before going back.
        if (this.listener.getCount() == 1) {
            this.listener.unlockInput();
            this.listener.selectDrawerItem(0, true);
        }
        // Every close removes all drafts, so an unsaved dish created by onResume is dropped unless
        // saveDish marked it as saved first.
        this.dishDao.deleteDrafts();

        this.listener.goBack();
    }

    public void saveDish() {
        if (validateInputs()) {
            // Name and description are stored only after validation passes; saveDishName then uses
            // the same name for a search before the editor closes.
            this.dishDao.markAsSaved(dishId);
            this.dishDao.updateNameDescription(dishId, this.dishNameInput.getText().toString(), this.dishDescriptionInput.getText().toString());
            this.listener.refreshProducts();
            MessageNotifier.show(VitaScale.getInstance(), getString(R.string.dish_saved), "success");
            this.saveDishName();
            this.closeEditor();
        }
    }

    public void deleteDish() {
        // The dish's product rows are removed before the dish row itself.
        this.dishProductDao.deleteByDishId(dishId);
        this.dishDao.deleteProduct(dishId);
        this.listener.refreshProducts();
        MessageNotifier.show(VitaScale.getInstance(), getString(R.string.deleted), "success");
        this.closeEditor();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; onResume tests for this before calling the listener.
        listener = null;
    }

    protected void showProductRows(Cursor products) {
        // The table is hidden while its rows are rebuilt and faded back in at the end.
        scrollView.setVisibility(View.INVISIBLE);

        products.getCount();
        TableLayout table = (TableLayout) this.productsTable;
        // The table is rebuilt from scratch, so it ends with one header row followed by one row
        // per product in the cursor.
        table.removeAllViews();

        // header
        final LayoutInflater inflater = mainActivity.getLayoutInflater();
        View row = inflater.inflate(R.layout.partial_table_header, null);
        TextView field = row.findViewById(R.id.textLeft);
        field.setText(getString(R.string.product_name));
        field = row.findViewById(R.id.textRight);
        field.setText(getString(R.string.amount));
        table.addView(row);
        // header end

        products.moveToFirst();
        // The count and unit come from the products field rather than the parameter;
        // refreshNutritionTotals assigns the field before calling, so both name one cursor.
        Integer count = this.products.getCount();
        this.products.moveToFirst();

        for (int i = 0; i < count; i++) {
            View productRow;
            // Rows alternate layouts: row 0 uses the even layout, row 1 the odd one, row 2 the
            // even one again.
            if (i % 2 == 0) {
                productRow = inflater.inflate(R.layout.partial_table_row_even, null);
            }
            else {
                productRow = inflater.inflate(R.layout.partial_table_row_odd, null);
            }

            field = productRow.findViewById(R.id.textLeft);
            field.setText(ProductTable.getFullName(products));
            field.setVisibility(LinearLayout.VISIBLE);

            field = productRow.findViewById(R.id.textRight);
            field.setText(ProductTable.getAmount(products).toString() + ProductTable.getUnit(this.products));
            field.setVisibility(LinearLayout.VISIBLE);
            // The row tag holds the dish product id, which the click handler parses back into a
            // Long.
            productRow.setTag(ProductTable.getId(products));
            // Amount and weight are captured for each row now, because the cursor moves on and is
            // closed before any click can happen.
            Double amount = DishProductDao.getAmount(products);
            Double weight = DishProductDao.getWeight(products);

            productRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored while a dialog is open or a product id is pending, so repeated taps
                    // open one dialog.
                    if (productId == 0 && !editingProduct) {
                        Long productRowId = Long.parseLong(v.getTag().toString());

                        showProductAmountDialog(productRowId, null, String.valueOf(amount), String.valueOf(weight));
                    }
                }
            });

            table.addView(productRow);
            products.moveToNext();
        }

        // The button carries the dish id, which the search fragment receives as its parent id.
        addProductButton.setTag(dishId);
        ViewClickAction clickAction = new ViewClickAction() {
            @Override
            public void onAction(View v) {
                ProductSearchFragment searchFragment = ProductSearchFragment.newInstanceWithParent((Long) v.getTag(), ProductSearchFragment.PARENT_DISH);
                // The search opens on layer2 with an empty query and unlocked input.
                listener.replaceFragment(searchFragment, false, getString(R.string.add_to_dish), getString(R.string.add_to_dish_fragment_id), R.id.layer2);
                listener.setSearchQuery("");
                listener.unlockInput();
            }
        };
        addProductButton.setOnClickListener(clickAction);
        addSingleClick(clickAction);

        fadeInView(scrollView);
    }

    public void refreshNutritionTotals() {
        // Does nothing for id 0, i.e. before onResume has created or loaded a dish.
        if (dishId != 0L) {
            dishDao.setProductId(dishId);
            products = dishProductDao.findByDishId(dishId);
            showProductRows(products);
            // Closed right after the rows are built; the click handlers use values captured
            // earlier, not the cursor.
            products.close();

            Cursor dishTotals = dishDao.getProduct(dishId);
            // kcal is shown to one decimal place; fat, carbohydrate and protein are shown to two,
            // each followed by the gram string.
            kcalView.setText(BaseScaleComponent.round(ProductDao.readKcal(dishTotals), 1).toString());
            fatView.setText(BaseScaleComponent.round(ProductDao.readFat(dishTotals), 2).toString() + requireContext().getString(R.string.g));
            carbView.setText(BaseScaleComponent.round(ProductDao.readCarb(dishTotals), 2).toString() + requireContext().getString(R.string.g));
            proteinView.setText(BaseScaleComponent.round(ProductDao.readProtein(dishTotals), 2).toString() + requireContext().getString(R.string.g));
            dishTotals.close();
        }
    }

    public void showProductAmountDialog(final Long dishProductId, JSONObject product, String value, String weight) {
        // The edit state is set before the lookup; the row click handler checks these two fields.
        this.editingProduct = true;
        this.productId = dishProductId;
        Cursor productToShow = dishProductDao.findById(dishProductId);
        ProductDialog dialog = null;

        // A dialog is built only when exactly one dish product matches the id; otherwise nothing
        // is shown.
        if (productToShow.getCount() == 1) {
            productAmount = value;
            productWeight = weight != null ? Double.valueOf(weight) : null;
            dialog = new ProductDialog(mainActivity, productToShow, null, value, null, false, true, weight);

            // negative button
            dialog.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dishProductDao.deleteById(dishProductId);
                    // When exists returns false after the product is removed, setDraft(true) is
                    // called on the dish DAO.
                    if (!dishDao.exists(dishId)) {
                        dishDao.setDraft(true);
                    }

                    refreshNutritionTotals();
                    listener.refreshProducts();
                    editingProduct = false;
                    productId = 0L;
                    productAmount = "";
                    MessageNotifier.show(VitaScale.getInstance(), getString(R.string.deleted), "success");
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    editingProduct = false;
                    productId = 0L;
                    productAmount = "";
                }
            });
        }

        if (dialog != null) {
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // An empty amount saves nothing. Typing 0 deletes the product, while 150
                    // updates it to 150 together with the current weight.
                    if (productAmount.length() != 0) {
                        if (Double.valueOf(productAmount) == 0) {
                            dishProductDao.deleteById(dishProductId);
                        } else {
                            dishProductDao.updateAmount(dishProductId, Double.valueOf(productAmount), productWeight);
                        }
                        if (!dishDao.exists(dishId)) {
                            dishDao.setDraft(true);
                        }

                        refreshNutritionTotals();
                        listener.refreshProducts();
                        listener.refreshProducts();
                        MessageNotifier.show(VitaScale.getInstance(), getString(R.string.saved), "success");
                    }
                    // Reset even when nothing was saved, so rows accept taps again.
                    editingProduct = false;
                    productId = 0L;
                    productAmount = "";
                }
            });

            dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    editingProduct = false;
                    productId = 0L;
                    productAmount = "";
                }
            });

            this.productDialog = dialog.create();
            // The keyboard is shown together with the dialog so the amount can be typed at once.
            this.productDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            this.productDialog.show();

            final EditText amountField = (EditText) this.productDialog.getWindow().findViewById(R.id.amount);
            final EditText weightField = (EditText) this.productDialog.getWindow().findViewById(R.id.weight);
            ExpandableListView detailsList = (ExpandableListView) this.productDialog.getWindow().findViewById(R.id.lvExp);
            // The product details list is hidden; the dialog here only edits amount and weight.
            detailsList.setVisibility(ExpandableListView.GONE);

            final ProductDialog amountDialog = dialog;
            amountField.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable arg0) {
                    // The amount is read through the dialog's getAmount rather than from the
                    // Editable.
                    productAmount = amountDialog.getAmount();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            amountField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // On done, toggling closes the keyboard that was opened with the dialog.
                        imm.toggleSoftInput(0, 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            weightField.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable arg0) {
                    // Example: "12.5" gives 12.5, while an empty or non-decimal text gives null.
                    productWeight = BaseScaleComponent.isDecimal(arg0.toString()) ? Double.valueOf(arg0.toString()) : null;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            weightField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            this.productDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // Back dismisses the dialog, resets the edit state and consumes the key.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        editingProduct = false;
                        productId = 0L;
                        productAmount = "";
                        arg0.dismiss();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cancel_dish: {
                confirmExit();
                break;
            }
            case R.id.save_dish: {
                // When exists returns false, the save is refused with the no-products message.
                if (!dishDao.exists(dishId)) {
                    MessageNotifier.show(VitaScale.getInstance(), getString(R.string.dish_has_no_products), "error");
                }
                else {
                    saveDish();
                }

                break;
            }
            case R.id.delete_dish: {
                ConfirmDialog alertDialog = new ConfirmDialog(mainActivity);
                alertDialog.setMessage(getString(R.string.are_you_sure_you_want_to_delete_current_dish));

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                deleteDish();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                alertDialog.setPositiveButton(getString(R.string.yes), dialogClickListener);
                alertDialog.setNegativeButton(getString(R.string.no), dialogClickListener);
                // Not cancelable, so only yes or no closes the confirmation.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }

        }
        // The superclass handler runs for every item, including the handled ones.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        dishDao = new ProductDao();
        dishProductDao = new DishProductDao();

        // The old cursor is closed before it is replaced, so each resume holds one dish cursor.
        if (this.dishCursor != null) this.dishCursor.close();
        // A dish id of 0 means a new dish: a draft row is inserted and its id used from then on,
        // which is why onSaveInstanceState saves the id and not only the argument.
        if (this.dishId == 0) {
            // insertProduct(true) creates the draft row; its id replaces 0, so later resumes load
            // this dish instead of inserting again.
            this.dishId = dishDao.insertProduct(true);
            this.dishCursor = dishDao.getDraftDishes();
        }
        else {
            this.dishCursor = dishDao.getProduct(dishId);
        }

        // A new dish keeps whatever the user typed, while an existing dish has its inputs refilled
        // from the stored row on each resume.
        if (!newDish) {
            dishNameInput.setText(ProductDao.readName(this.dishCursor));
            dishDescriptionInput.setText(ProductDao.readDescription(this.dishCursor));
        }

        this.dishDao.setProductId(dishId);
        refreshNutritionTotals();

        // The listener is cleared in onDetach, so it may already be gone when onResume runs.
        if (listener == null) {
            return;
        }

        listener.onFragmentReady();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the id of a draft created in onResume so a recreated fragment reopens the same dish
        // instead of inserting another.
        outState.putLong("dishId", this.dishId);
        // Saved so a recreated fragment still hides the delete item and keeps the typed name.
        outState.putBoolean("isNewDish", this.newDish);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved id overrides the argument id read in onCreate, so a draft created earlier is reused
        // after recreation.
        if (savedInstanceState != null) {
            this.dishId = savedInstanceState.getLong("dishId");
            this.newDish = savedInstanceState.getBoolean("isNewDish");
        }
        listener.hideKeyboard();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is invalidated so onCreateOptionsMenu runs for this fragment.
        setHasOptionsMenu(true);
        mainActivity.supportInvalidateOptionsMenu();

        // Read here first; onActivityCreated may override it, and onResume acts on the resulting
        // value.
        this.dishId = this.getArguments().getLong("id", 0L);
        // Resize mode lets the layout shrink above the keyboard while the inputs are edited.
        listener.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (this.dishId == 0) {
            this.newDish = true;
        }

        setDrawerIndicatorEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating, so only this editor's items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_my_dishes_add_edit, menu);

        if (this.newDish) {
            // A new dish has no stored row to delete, so the delete item is removed.
            menu.removeItem(R.id.delete_dish);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dishes_add_edit, container, false);

        this.scrollView = rootView.findViewById(R.id.tableScrollView);
        this.productsTable = rootView.findViewById(R.id.productsTable);
        this.addProductButton = rootView.findViewById(R.id.addProductButton);
        dishNameInput = rootView.findViewById(R.id.dishName);
        dishDescriptionInput = rootView.findViewById(R.id.dishDescription);
        kcalView = rootView.findViewById(R.id.kcal);
        fatView = rootView.findViewById(R.id.fat);
        carbView = rootView.findViewById(R.id.carb);
        proteinView = rootView.findViewById(R.id.prot);

        dishDescriptionInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.getId() == R.id.dishDescription) {
                    // Disallow the touch request for parent scroll on touch of child view
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    int action = event.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            // Allow ScrollView to intercept touch events once again.
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }

                // Returning false lets the description field still handle the touch itself.
                return false;
            }
        });

        return rootView;
    }

    protected void confirmExit() {
        // The id is 0 only before onResume inserts a draft, so the editor closes without asking.
        if (this.dishId == 0) {
            closeEditor();
        } else if (ProductDao.isDraft(this.dishCursor) && dishDao.exists(dishId)) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            closeEditor();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            dialog.dismiss();
                            break;
                    }
                }
            };

            ConfirmDialog alertDialog = new ConfirmDialog(mainActivity);
            alertDialog.setMessage(getString(R.string.are_you_sure_you_want_to_exit_without_saving_dish));
            alertDialog.setPositiveButton(getString(R.string.yes), dialogClickListener);
            alertDialog.setNegativeButton(getString(R.string.no), dialogClickListener);
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            closeEditor();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the dish cursor last opened in onResume.
        if (dishCursor != null) dishCursor.close();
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
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean isTopLevel() {
        // Starts confirmExit and returns true; the editor then closes either immediately or after
        // the dialog's yes.
        confirmExit();

        return true;
    }

    @Override
    public void notifyActivityBack() {
        // The activity's back action goes through the same confirmation as the cancel menu item.
        confirmExit();
    }
}
