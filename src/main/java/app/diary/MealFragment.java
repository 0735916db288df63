/*
 * Shows one meal as an editable screen: its date and time, nutrient totals, insulin figures,
 * product list and, when the diabetic features are on, a glucose test entry. onCreate reads the
 * meal id argument, and 0 means the last open meal is loaded instead. onActivityCreated fixes the
 * insulin mode, and onResume opens the meal cursor, calls bindMealData to fill the views and
 * product table, then wires the pickers and glucose inputs. Edits go to MealModel,
 * MealProductModel and GlucoseTestDao and are mostly followed by bindMealData and listener calls
 * that refresh the menu and drawer. Glucose text is saved after a pause through
 * DelayedSaveWatcher, which shares saveTimer and saveDelayMillis with this class.
 */
package app.diary;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;
import ixsalor.krzysztof.vitascale.preferences.InsulinConversionPreferences;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONObject;

import product.dialog.ConfirmDialog;
import product.dialog.ProductDialog;

import util.BaseScaleComponent;
import app.data.GlucoseTestDao;
import app.data.MealModel;
import app.data.MealProductModel;
import app.data.ProductTable;

import app.reminder.RefreshHelper;
import app.ui.ViewClickAction;
import util.DateUtils;
import app.util.MessageNotifier;

public class MealFragment extends BaseFragment {
    protected View dateTimeRow;
    protected TextView insulinNote;
    protected View copyMealButton;
    private EditText weightInput;
    private EditText dateInput;
    private EditText timeInput;
    private TextView bePercentView;
    private TextView jbtPercentView;
    private TextView amountText;
    /**
     * Products of the bound meal. bindMealData opens this cursor and closes it once the table is
     * built, so it is only usable during that build.
     */
    protected Cursor productCursor;
    private TextView insulinBeTime;
    protected View tableScrollView;
    private TextView insulinJbtTime;
    protected View productsTable;
    protected TextView kcalView;
    private TextView jbtLabel;
    protected TextView beView;
    private TextView beLabel;
    protected TextView jbtView;
    protected TextView fatView;
    protected TextView carbView;
    protected TextView protView;
    protected TextView insulinBeView;
    protected TextView insulinJbtView;
    /**
     * Starts as the argument value, which is 0 for a new meal. bindMealData replaces it with the
     * loaded row's id, so for a new meal it holds a real id only after a meal has been bound.
     */
    protected Long mealId;
    protected TextView dateTimeView;
    protected TextView productNameView;
    protected View expandableListView;
    protected TextView amountLabel;
    protected TextView amountView;

    protected View row1;
    protected View beCell;
    protected View jbtCell;

    protected AlertDialog amountDialog;
    /**
     * Amount text from the edit dialog. It starts as the row's current amount and is replaced on
     * every text change; an empty string means OK saves nothing.
     */
    protected String pendingAmount;
    private MealModel mealDb;
    private MealProductModel mealItemDb;
    /**
     * The bound meal row, which most methods read for its id, start time and draft or closed
     * state. refreshMeal closes it and reads it again; deleteMeal leaves it as loaded.
     */
    protected Cursor mealCursor;
    protected View addProductButton;

    /**
     * Insulin conversion method, set in onActivityCreated. bindMealData switches on it, so it must
     * be set before onResume binds data. Only the values 1 and 2 have branches.
     */
    protected Integer insulinMode;
    /**
     * Set only in mode 2, where onActivityCreated points beDisplay and jbtDisplay at beView and
     * jbtView. Only the mode 2 branch of bindMealData writes through them.
     */
    protected TextView beDisplay;
    protected TextView jbtDisplay;
    protected TextView insulinBeLabel;
    protected TextView insulinJbtLabel;
    /**
     * Glucose test storage, recreated in onResume. The spinner listener, updateInsulinRows and
     * SaveHandler use it.
     */
    protected GlucoseTestDao insulinDb;

    protected View glucoseTestRow;
    protected TextView glucoseAmountLabel;
    protected EditText glucoseAmountInput;
    protected EditText insulinAmountInput;
    protected EditText glucoseDescriptionInput;
    protected Spinner categorySpinner;
    /**
     * Together with editingId, this guards the product rows. A row click opens the edit dialog
     * only while editingId is 0 and isEditing is false. Each button, cancel and Back-key path of
     * the dialog resets both.
     */
    protected boolean isEditing = false;
    /**
     * Read once in onCreate. In mode 1 of bindMealData it selects the calculation that derives
     * insulin from the time factors.
     */
    private Boolean insulinPumpEnabled = false;
    protected Long editingId = 0L;
    /**
     * True when the argument id was 0. The screen then works on the last open meal, and date
     * changes, close and delete also call showAds.
     */
    protected boolean isNewMeal = false;
    /**
     * Shared with DelayedSaveWatcher, which cancels this timer and replaces it on each keystroke.
     * onDestroy cancels whichever timer is current at that point.
     */
    protected Timer saveTimer = new Timer();
    /**
     * Pause after the last keystroke before the glucose entry is saved, in milliseconds.
     */
    protected final long saveDelayMillis = 500;


    public MealFragment() {
    }

    /**
     * Decides how leaving works. With no cursor or no row, nothing happens. A new meal, or one not
     * marked as draft, is discarded at once; a draft of an existing meal asks for confirmation
     * first.
     */
    private void confirmExit() {
        if (mealCursor == null) {
            return;
        }
        if (mealCursor.getCount() == 0) {
            return;
        }

        if (isNewMeal || !MealModel.isDraft(mealCursor)) {
            discardMeal();
        } else {

            // Yes discards the meal and goes back; No only closes the dialog and leaves the screen
            // open.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            discardMeal();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };

            ConfirmDialog builder = new ConfirmDialog(mainActivity);
            builder.setMessage(getString(R.string.are_you_sure_you_want_to_exit_without_saving_meal));
            builder.setPositiveButton(getString(R.string.yes), dialogClickListener);
            builder.setNegativeButton(getString(R.string.no), dialogClickListener);
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * A null id is stored as 0, which onCreate treats as a new meal.
     */
    public static MealFragment newInstance(Long id) {
        // The id travels in the arguments Bundle, so it is available again when the fragment is
        // re-created.
        MealFragment fragment = new MealFragment();
        Bundle args = new Bundle();
        if (id != null) {
            args.putLong("id", id);
        } else {
            args.putLong("id", 0);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cancels the meal's notification and, when asked, writes the start time built from the date
     * and time fields. It then reopens mealCursor so later reads see the stored row. Alarms are
     * rescheduled only when the re-read row has a notification id above 0.
     */
    private void refreshMeal(Boolean isDateOrTimeChange) {
        // The notification id is read from the old cursor, before that cursor is closed and
        // replaced.
        VitaScale.getInstance().notificationScheduler.cancelNotification(MealModel.readNotificationId(mealCursor), null);
        if (isDateOrTimeChange) {
            mealDb.updateStartTime(mealId, getDateTime());
        }
        // Closed before reassigning, so the previous cursor is not left open.
        mealCursor.close();
        mealCursor = mealDb.findById(mealId);
        if (MealModel.readNotificationId(mealCursor) > 0) {
            RefreshHelper.scheduleAlarms();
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
            case R.id.help_meals:
                WebViewFragment webViewFragment = WebViewFragment.newInstance(VitaScale.getInstance().apiUrl + getString(R.string.help_meals_add_edit));
                listener.replaceFragment(webViewFragment, false, getString(R.string.help), getString(R.string.help_fragment_id), R.id.layer2);
                break;
            case R.id.cancel_meal:
                confirmExit();
                break;
            case R.id.delete_meal:
                ConfirmDialog builder = new ConfirmDialog(mainActivity);
                builder.setMessage(getString(R.string.are_you_sure_you_want_to_delete_current_meal));
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                deleteMeal();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                builder.setPositiveButton(getString(R.string.yes), dialogClickListener);
                builder.setNegativeButton(getString(R.string.no), dialogClickListener);
                builder.setCancelable(false);
                builder.show();
                break;
            // Saving needs existsById to report the meal. Otherwise an error message is shown and
            // nothing changes.
            case R.id.save_meal:
                if (mealDb.existsById(mealId)) {
                    saveMeal();
                } else {
                    MessageNotifier.show(VitaScale.getInstance(), getString(R.string.meal_has_no_products), "error",
                            Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0, 0);
                }
                break;
        }
        // The superclass result is returned for every item, including the ones handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        mealDb = new MealModel();
        mealItemDb = new MealProductModel();
        insulinDb = new GlucoseTestDao();

        if (isNewMeal) {
            mealCursor = mealDb.findLastOpen();
            listener.selectDrawerItem(0, true);
            listener.selectDrawerItem(0, false);
        } else {
            mealCursor = mealDb.findById(mealId);
        }

        if (mealCursor.getCount() > 0) {
            // Example: a start time 16 hours ago gives hoursSince 16, which is at least 15, so the
            // overlays close without binding.
            if (isNewMeal && DateUtils.hoursSince(MealModel.readStartTime(mealCursor)) >= 15) {
                listener.closeOverlays(true);
                return;
            }

            bindMealData();

            // The listener may have been cleared by onDetach. In that case the pickers and glucose
            // inputs are not wired.
            if (listener == null) {
                return;
            }
            listener.onFragmentReady();

            // Opens the date picker on the field's date, or on today when the field is empty.
            // DatePickerDialog months count from 0, hence the -1 here and the +1 when writing the
            // picked date back.
            dateInput.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String currentValue = dateInput.getText().toString();
                    int year, month, day;
                    if (!currentValue.isEmpty()) {
                        year = DateUtils.getYear(currentValue);
                        month = DateUtils.getMonth(currentValue) - 1;
                        day = DateUtils.getDay(currentValue);
                    } else {
                        Calendar calendar = Calendar.getInstance();
                        year = calendar.get(Calendar.YEAR);
                        month = calendar.get(Calendar.MONTH);
                        day = calendar.get(Calendar.DAY_OF_MONTH);
                    }

                    DatePickerDialog picker = new DatePickerDialog(mainActivity, dialogTheme, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int _year, int monthOfYear, int dayOfMonth) {
                            if (view.isShown()) {
                                dateInput.setText(DateUtils.formatDate(_year, monthOfYear + 1, dayOfMonth, "."));
                                if (mealCursor != null) {

                                    if (mealCursor.getCount() > 0) {
                                        // Only the first 16 characters, the date plus hours and
                                        // minutes, are compared. Picking the same date again
                                        // therefore gives equal strings and skips refreshMeal and
                                        // the glucose update.
                                        String newDateTime = getDateTime().substring(0, 16);
                                        String oldDateTime = MealModel.readStartTime(mealCursor).substring(0, 16);
                                        if (!newDateTime.equals(oldDateTime)) {
                                            if (isNewMeal) {
                                                listener.showAds();
                                            }
                                            // refreshMeal(true) stores the new start time and
                                            // re-reads the meal. updateInsulinRows then moves the
                                            // meal's glucose test rows to the same time.
                                            refreshMeal(true);
                                            updateInsulinRows();
                                        }
                                    }
                                }
                            }
                        }
                    }, year, month, day);
                    picker.show();
                }
            });


            // Reads the field as hours at characters 0-1 and minutes at 3-4, so it relies on a
            // two-digit "HH:MM" layout. Example: "09:45" gives 9 and 45. An empty field falls back
            // to the current time.
            timeInput.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String currentValue = timeInput.getText().toString();
                    int hour, minute;
                    if (!currentValue.isEmpty()) {
                        hour = Integer.parseInt(currentValue.substring(0, 2));
                        minute = Integer.parseInt(currentValue.substring(3, 5));

                    } else {
                        Calendar calendar = Calendar.getInstance();
                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        minute = calendar.get(Calendar.MINUTE);
                    }

                    TimePickerDialog mTimePicker = new TimePickerDialog(mainActivity,
                            dialogTheme, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int selectedHour,
                                              int selectedMinute) {
                            if (view.isShown()) {
                                timeInput.setText(DateUtils.formatTime(selectedHour, selectedMinute, 0));
                                if (mealCursor != null) {
                                    if (mealCursor.getCount() > 0) {
                                        // Same check as in the date picker: the stored start time
                                        // changes only when the date, hour or minute differs.
                                        String newDateTime = getDateTime().substring(0, 16);
                                        String oldDateTime = MealModel.readStartTime(mealCursor).substring(0, 16);
                                        if (!newDateTime.equals(oldDateTime)) {
                                            if (isNewMeal) {
                                                listener.showAds();
                                            }
                                            refreshMeal(true);
                                            updateInsulinRows();
                                        }
                                    }
                                }
                            }

                        }
                    }, hour, minute, true);//Yes 24 hour time
                    mTimePicker.show();

                }
            });

            // With the diabetic features off, the glucose row is hidden and none of its inputs get
            // listeners.
            if (!prefs.isDiabeticsFunctionsEnabled(false)) {
                glucoseTestRow.setVisibility(View.GONE);
            } else {
                // The two arrays are paired by index: names fill the spinner, and valueByName maps
                // each name to the value at the same index. The values array must be at least as
                // long as the names array.
                String[] glucoseTestCategories = getResources().getStringArray(R.array.glucose_test_categories);
                String[] glucoseTestCategoriesValues = getResources().getStringArray(R.array.glucose_test_categories_values);
                final HashMap<String, String> valueByName = new HashMap<>();
                String[] names = new String[glucoseTestCategories.length];
                for (int i = 0; i < glucoseTestCategories.length; i++) {
                    valueByName.put(glucoseTestCategories[i], glucoseTestCategoriesValues[i]);
                    names[i] = glucoseTestCategories[i];
                }
                ArrayAdapter<String> valueAdapter = new ArrayAdapter<>(mainActivity,
                        android.R.layout.simple_spinner_item, names);
                valueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.categorySpinner.setAdapter(valueAdapter);
                // Captured as final for the listeners and the delayed save. After bindMealData it
                // equals the mealId field, which it shadows here.
                final Long mealId = MealModel.readId(mealCursor);

                Integer glucoseUnit = Integer.valueOf(this.prefs.getGlucoseUnit());
                this.glucoseAmountLabel.setText(this.utils.getGlucoseUnitLabel(glucoseUnit));
                this.glucoseAmountInput.setHint(this.utils.getGlucoseUnitLabel(glucoseUnit));
                Double storedAmount = 0.0;
                Integer storedUnit = null;
                // An existing test for this meal fills the inputs. Otherwise the spinner starts at
                // index 2. Passing false to setSelection turns off the animation.
                Cursor glucoseTest = this.insulinDb.findByMealId(mealId);
                if (glucoseTest.getCount() > 0) {
                    storedAmount = GlucoseTestDao.getAmount(glucoseTest);
                    storedUnit = Integer.valueOf(GlucoseTestDao.getUnit(glucoseTest));
                    Integer storedCategory = GlucoseTestDao.getCategory(glucoseTest);
                    this.categorySpinner.setSelection(this.utils.indexOf(storedCategory.toString(), glucoseTestCategoriesValues), false);
                    Double insulinTest = GlucoseTestDao.getInsulinAmount(glucoseTest);
                    // An insulin amount of 0 or less leaves the insulin field empty.
                    if (insulinTest > 0) {
                        this.insulinAmountInput.setText(insulinTest.toString());
                    }
                    this.glucoseDescriptionInput.setText(GlucoseTestDao.getDescription(glucoseTest));
                } else {
                    this.categorySpinner.setSelection(2, false);
                }
                glucoseTest.close();

                // j becomes the length limit of the glucose field: 3 characters for unit 1, 5 for
                // unit 2, and it stays 0 for any other unit. For units 1 and 2, an amount stored
                // in the other unit is converted first, so the field shows the current unit.
                int j = 0;
                switch (glucoseUnit) {
                    case 1:
                        j = 3;
                        // Unit 1 takes whole numbers only; unit 2 also accepts a decimal point.
                        this.glucoseAmountInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                        if (storedUnit != null && !storedUnit.equals(glucoseUnit)) {
                            storedAmount = BaseScaleComponent.mmolToMgDl(storedAmount);
                        }
                        break;
                    case 2:
                        j = 5;
                        this.glucoseAmountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        if (storedUnit != null && !storedUnit.equals(glucoseUnit)) {
                            storedAmount = BaseScaleComponent.mgDlToMmol(storedAmount);
                        }
                        break;
                }
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(j);
                this.glucoseAmountInput.setFilters(filterArray);
                // Zero means no stored reading, so the field stays empty. Unit 1 shows the integer
                // part, so 101.7 shows as 101.
                if (storedAmount > 0) {
                    switch (glucoseUnit) {
                        case 1:
                            this.glucoseAmountInput.setText(String.valueOf(storedAmount.intValue()));
                            break;
                        case 2:
                            this.glucoseAmountInput.setText(storedAmount.toString());
                            break;
                    }
                }

                // One watcher serves all three text fields. A change in any of them restarts the
                // same countdown, and the save then writes all fields together.
                DelayedSaveWatcher delayedSaveWatcher = new DelayedSaveWatcher(this, valueByName, mealId);

                this.glucoseAmountInput.addTextChangedListener(delayedSaveWatcher);

                this.insulinAmountInput.addTextChangedListener(delayedSaveWatcher);
                this.glucoseDescriptionInput.addTextChangedListener(delayedSaveWatcher);
                // A spinner selection saves at once instead of waiting for the timer. It passes
                // null as the last argument, where the delayed save passes the meal's start time.
                this.categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                        Double amount = null;
                        // Text that isDecimal rejects, such as an empty field, is saved as a null
                        // amount.
                        if (BaseScaleComponent.isDecimal(glucoseAmountInput.getText().toString())) {
                            amount = Double.valueOf(glucoseAmountInput.getText().toString());
                        }
                        Integer category = Integer.valueOf(valueByName.get(categorySpinner.getSelectedItem().toString()));
                        insulinDb.save(
                                mealId,
                                amount,
                                prefs.getGlucoseUnit(),
                                category,
                                getInsulinAmount(),
                                glucoseDescriptionInput.getText().toString(),
                                null
                        );
                        MessageNotifier.show(VitaScale.getInstance(), getString(R.string.saved), "success",
                                Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, utils.dpToPx(80), 0);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                });
                // Done hides the keyboard and clears focus. Returning false lets the default
                // handling run as well.
                this.glucoseAmountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            listener.hideKeyboard();
                            glucoseAmountInput.clearFocus();
                        }
                        return false;
                    }
                });
            }
        } else {
            // No meal row was found, so the overlays are closed without binding.
            listener.closeOverlays(true);
        }
    }

    /**
     * Calls deleteDrafts, restores the menu and the drawer indicator, and navigates back. When the
     * listener count is 1, drawer item 0 is selected before going back.
     */
    public void discardMeal() {
        mealDb.deleteDrafts();
        listener.updateMenu();
        listener.setDrawerIndicatorEnabled(true);
        if (listener.getCount() == 1) {
            listener.selectDrawerItem(0, true);
        }
        listener.goBack();
    }

    /**
     * finishMeal must run before refreshMeal so the re-read cursor already holds the finished
     * meal. goBack only controls listener.goBack; the "meal closed" message always shows.
     */
    public void closeMeal(Boolean goBack) {
        mealDb.finishMeal(mealId);

        if (isNewMeal) {
            listener.showAds();
        }

        // false keeps the stored start time; only the cursor and alarms are refreshed after
        // finishMeal.
        refreshMeal(false);
        mealDb.deleteDrafts();
        listener.refreshProducts();
        listener.updateMenu();
        listener.setDrawerIndicatorEnabled(true);
        if (listener.getCount() == 1) {
            listener.unlockInput();
            listener.selectDrawerItem(0, true);
        }
        MessageNotifier.show(VitaScale.getInstance(), getString(R.string.meal_closed), "success");

        if (goBack) listener.goBack();
    }

    public void deleteMeal() {
        // The notification is cancelled through the still-open cursor before the row is deleted.
        // isClosed below also reads that cursor as loaded, not the deleted row.
        VitaScale.getInstance().notificationScheduler.cancelNotification(MealModel.readNotificationId(mealCursor), null);

        mealDb.deleteById(mealId);

        if (isNewMeal) {
            listener.showAds();
        }

        listener.updateMenu();
        listener.setDrawerIndicatorEnabled(true);
        listener.refreshProducts();
        mealDb.deleteDrafts();
        if (listener.getCount() == 1) {
            listener.unlockInput();
            listener.selectDrawerItem(0, true);
        }


        if (!MealModel.isClosed(mealCursor)) {
            listener.showAds();
        }

        MessageNotifier.show(VitaScale.getInstance(), getString(R.string.deleted), "success");

        listener.goBack();
    }

    /**
     * Rebuilds the product table from scratch: a header, then one row per product with even and
     * odd layouts alternating, each row tagged with its item id for editing. It also wires the add
     * and copy buttons with the current mealId. The table is hidden during the rebuild and faded
     * in at the end. Unit text comes from productCursor and name and amount from mealItems;
     * bindMealData passes productCursor itself, so both read the same row.
     */
    protected void populateProductTable(Cursor mealItems) {
        tableScrollView.setVisibility(View.INVISIBLE);
        mealItems.getCount();

        TableLayout mealItemTableLayout = (TableLayout) productsTable;
        // Clearing first lets repeated binds, such as after an edit, replace the rows instead of
        // appending to them.
        mealItemTableLayout.removeAllViews();

        // Adding table header
        View header = mainActivity.getLayoutInflater().inflate(R.layout.partial_table_header, null);
        ((TextView) header.findViewById(R.id.textLeft)).setText(getString(R.string.product_name));
        ((TextView) header.findViewById(R.id.textRight)).setText(getString(R.string.amount));
        mealItemTableLayout.addView(header);


        mealItems.moveToFirst();


        Integer iteration = productCursor.getCount();
        productCursor.moveToFirst();

        for (int i = 0; i < iteration; ++i) {
            View row;

            // Index 0 uses the even layout, so the first row after the header is always the even
            // one.
            if (i % 2 == 0) {
                row = mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_even, null);
            } else {
                row = mainActivity.getLayoutInflater().inflate(R.layout.partial_table_row_odd, null);
            }

            TextView nameView = ((TextView) row.findViewById(R.id.textLeft));
            nameView.setText(ProductTable.getFullName(mealItems));
            nameView.setVisibility(View.VISIBLE);

            TextView amountView = ((TextView) row.findViewById(R.id.textRight));
            amountView.setText(ProductTable.getAmount(mealItems).toString() + ProductTable.getUnit(productCursor));
            amountView.setVisibility(View.VISIBLE);

            // The tag holds the item id as an object; the click handler parses its string form
            // back into a Long.
            row.setTag(ProductTable.getId(mealItems));

            // Captured per row, so each click opens the dialog with that row's own amount.
            final Double amountValue = ProductTable.getAmount(mealItems);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored while an edit is in progress, so only one edit dialog runs at a
                    // time.
                    if (editingId == 0 && !isEditing) {
                        Long id = Long.parseLong(v.getTag().toString());
                        showEditProductDialog(id, null, String.valueOf(amountValue));
                    }
                }
            });


            mealItemTableLayout.addView(row);
            mealItems.moveToNext();
        }

        // The button carries mealId, and the action reads it back when it opens the product search
        // for this meal.
        addProductButton.setTag(mealId);
        ViewClickAction action = new ViewClickAction() {
            @Override
            public void onAction(View v) {

                // A loaded meal that is still open goes through selectDrawerItem and
                // openSelectedFragment. Otherwise the product search opens for the tagged meal id.
                if (mealCursor.getCount() > 0 && !MealModel.isClosed(mealCursor)) {
                    listener.selectDrawerItem(0, true);
                    listener.openSelectedFragment();
                } else {
                    ProductSearchFragment productSearchFragment = ProductSearchFragment.newInstance((Long) v.getTag());
                    listener.replaceFragment(
                            productSearchFragment,
                            false,
                            getString(R.string.add_to_meal),
                            getString(R.string.add_to_meal_fragment_id), R.id.layer2);
                    listener.setSearchQuery("");
                }
            }
        };

        addProductButton.setOnClickListener(action);
        addSingleClick(action);

        // The copy button carries the same id, and CopyMealFragment receives it.
        copyMealButton.setTag(mealId);
        ViewClickAction copyAction = new ViewClickAction() {
            @Override
            public void onAction(View v) {
                CopyMealFragment copyMealFragment = CopyMealFragment.newInstance((Long) v.getTag());
                listener.replaceFragment(
                        copyMealFragment,
                        false,
                        getString(R.string.copy_meal),
                        getString(R.string.copy_meal_fragment_id), R.id.layer2);
            }
        };

        copyMealButton.setOnClickListener(copyAction);
        addSingleClick(copyAction);
        // The table was made invisible at the start, so fading it in last shows it only after all
        // rows are added.
        fadeInView(tableScrollView);

    }

    /**
     * Fills every summary view from mealCursor and rebuilds the product table. It refreshes mealId
     * from the cursor, loads this meal's products, and has mealDb recompute the totals for the
     * start hour. The getters then read those totals, so refreshTotals must run before any of
     * them. With no row it does nothing.
     */
    public void bindMealData() {
        if (mealCursor.getCount() == 0) {
            return;
        }
        String mealStartTime = MealModel.readStartTime(mealCursor);
        // The stored date uses dashes and the field shows dots; getDateTime turns the dots back
        // into dashes.
        this.dateInput.setText(DateUtils.extractDate(MealModel.readStartTime(this.mealCursor)).replace("-", "."));
        this.timeInput.setText(DateUtils.extractTime(MealModel.readStartTime(this.mealCursor)));
        String day = DateUtils.getDay(mealStartTime).toString();
        String month = DateUtils.getMonthName(mealStartTime);
        String year = DateUtils.getYear(mealStartTime).toString();
        // Padded to two digits, so hour 7 shows as 07.
        String hour = String.format("%02d", DateUtils.getHour(mealStartTime));
        String minute = String.format("%02d", DateUtils.getMinute(mealStartTime));
        dateTimeView.setText(day + " " + month + " " + year + ", " + hour + ":" + minute);

        // For a new meal this replaces the 0 from the arguments with the loaded meal's id.
        mealId = MealModel.readId(mealCursor);
        mealDb.setId(mealId);
        productCursor = mealItemDb.findByMealId(mealId);

        String startTime = MealModel.readStartTime(mealCursor);
        // Totals depend on the hour of the start time, the same hour the insulin factors below
        // use.
        mealDb.refreshTotals(DateUtils.getHour(startTime));

        Double protein = mealDb.getProt();
        Double fat = mealDb.getFat();
        // The kcal figures feed only the mode 2 split; mode 1 reads getBe and getJbt. Protein and
        // fat kcal are rounded to 2 decimals, carbohydrate kcal to whole numbers.
        Double proteinFatKcal = ProductTable.kcalProteinFat(protein, fat);
        proteinFatKcal = BaseScaleComponent.round(proteinFatKcal, 2);

        Double carb = mealDb.getCarb();
        Double carbKcal = ProductTable.kcalFromCarbs(carb);
        carbKcal = BaseScaleComponent.round(carbKcal, 0);
        kcalView.setText(Integer.toString(mealDb.getKcal()));

        fatView.setText(BaseScaleComponent.round(mealDb.getFat(), 2).toString() + requireContext().getString(R.string.g));
        carbView.setText(BaseScaleComponent.round(mealDb.getCarb(), 2).toString() + requireContext().getString(R.string.g));
        protView.setText(BaseScaleComponent.round(mealDb.getProt(), 2).toString() + requireContext().getString(R.string.g));


        // insulin and BE/JBT summary of the meal
        if (prefs.isDiabeticsFunctionsEnabled(false)) {
            Double be;
            Double insulinBe;
            Double jbt;
            Double insulinJbt;
            Double fpu;
            Double beJbtSum;
            Double bePercent;

            Double jbtPercent;


            // Only modes 1 and 2 fill the insulin rows; any other mode leaves them as inflated.
            switch (insulinMode) {
                case 1:
                    insulinBe = this.mealDb.getInsulinBe();
                    insulinBe = BaseScaleComponent.round(insulinBe, 2);
                    insulinJbt = this.mealDb.getInsulinJbt();
                    insulinJbt = BaseScaleComponent.round(insulinJbt, 2);
                    be = this.mealDb.getBe();
                    be = BaseScaleComponent.round(be, 2);
                    jbt = this.mealDb.getJbt();
                    jbt = BaseScaleComponent.round(jbt, 2);
                    // Percentages use the rounded values. Example: be 3.0 and jbt 1.0 give a sum
                    // of 4.0, which yields 75% and 25%. With a sum of 0, both stay 0, so there is
                    // no division by zero.
                    beJbtSum = be + jbt;
                    bePercent = 0.0;
                    jbtPercent = 0.0;
                    if (beJbtSum > 0) {
                        bePercent = be / beJbtSum * 100.0;
                        bePercent = BaseScaleComponent.round(bePercent, 0);
                        jbtPercent = jbt / beJbtSum * 100.0;
                        jbtPercent = BaseScaleComponent.round(jbtPercent, 0);
                    }

                    this.amountLabel.setText(R.string.sum_iu);
                    this.amountText.setText(String.valueOf(BaseScaleComponent.round(insulinBe + insulinJbt, 2)));
                    this.amountText.setVisibility(View.VISIBLE);

                    this.beView.setText(be.toString());
                    this.jbtView.setText(jbt.toString());
                    this.bePercentView.setText(Integer.toString(bePercent.intValue()) + getString(R.string.percent));
                    this.jbtPercentView.setText(Integer.toString(jbtPercent.intValue()) + getString(R.string.percent));

                    // Per-hour factors from the preferences, looked up by the start hour. They are
                    // used only when the insulin pump setting is on.
                    Float insulinBeTimeFactor = InsulinConversionPreferences.getBeUnits(DateUtils.getHour(startTime), VitaScale.getInstance());
                    Float insulinJbtTimeFactor = InsulinConversionPreferences.getJbtUnits(DateUtils.getHour(startTime), VitaScale.getInstance());
                    Double insulinBelocal = 0.0;
                    Double insulinJbtLocal = 0.0;
                    Double cu = 0.0;
                    Double cuPercent = 0.0;
                    Integer insulinJbtTimeValue = 0;

                    // With the pump setting on, the insulin values are recomputed from be, jbt and
                    // the time factors, and this branch leaves the switch early. The stored
                    // insulinBe and insulinJbt are therefore shown only when the setting is off.
                    if (insulinPumpEnabled) {

                        this.insulinJbtView.setGravity(Gravity.END);
                        this.insulinBeView.setGravity(Gravity.END);
                        this.insulinBeTime.setVisibility(View.VISIBLE);
                        this.insulinJbtTime.setVisibility(View.VISIBLE);
                        Log.d("WPTS: CU", String.valueOf(be));
                        Log.d("WPTS: FPU", String.valueOf(jbt));
                        cu = be;
                        fpu = jbt;

                        if (cu + fpu > 0.0) {
                            // cuPercent is cu's share of cu + fpu, rounded. Example: cu 4 and fpu
                            // 1 give 80%.
                            cuPercent = cu / ((cu + fpu) * 1.0D) * 100.0D;
                            cuPercent = BaseScaleComponent.round(cuPercent, 0);
                        }
                        Log.d("WPTS: CU_perc", String.valueOf(cuPercent));
                        if (cu + fpu > 0.0) {
                            // share of FPU, not used further
                            BaseScaleComponent.round(fpu / (cu + fpu) * 100.0D, 0);
                        }
                        // Below 20% the BE insulin is 0; from 20% up it is cu times the BE factor.
                        // Example: cu 4 with factor 1.5 gives 6.0.
                        if (cuPercent < 20.0D) {
                            insulinBelocal = 0.0D;
                        } else if (cuPercent <= 80.0D) {
                            insulinBelocal = cu * (insulinBeTimeFactor * 1.0F);
                        } else {
                            insulinBelocal = cu * (insulinBeTimeFactor * 1.0F);
                        }
                        insulinBeView.setText(Double.toString(BaseScaleComponent.round(insulinBelocal, 2)));
                        // The JBT insulin is 0 when fpu is below 1 or cuPercent is above 80;
                        // otherwise it is fpu times the JBT factor. Example: cu 2 and fpu 2 give
                        // 50%, so the result is 2 times the factor.
                        if (fpu < 1.0D) {
                            insulinJbtLocal = 0.0D;
                        } else if (cuPercent < 20.0D) {
                            insulinJbtLocal = fpu * (insulinJbtTimeFactor * 1.0F);
                        } else if (cuPercent >= 20.0D && cuPercent <= 80.0D) {
                            insulinJbtLocal = fpu * (insulinJbtTimeFactor * 1.0F);
                        } else {
                            insulinJbtLocal = 0.0D;
                        }
                        insulinJbtView.setText(Double.toString(BaseScaleComponent.round(insulinJbtLocal, 2)));
                        // Hour count shown beside the JBT insulin, stepping with fpu: 1 to under 2
                        // gives 3, 2 to under 3 gives 4, 3 to under 4 gives 5, and 4 or more gives
                        // 8. Example: fpu 2.5 with cuPercent 50 gives 4.
                        if (fpu < 1.0D || cuPercent > 80.0D) {
                            insulinJbtTimeValue = 0;
                        } else if (fpu >= 1.0D && fpu < 2.0D) {
                            insulinJbtTimeValue = 3;
                        } else if (fpu >= 2.0D && fpu < 3.0D) {
                            insulinJbtTimeValue = 4;
                        } else if (fpu >= 3.0D && fpu < 4.0D) {
                            insulinJbtTimeValue = 5;
                        } else if (fpu >= 4.0D) {
                            insulinJbtTimeValue = 8;
                        }
                        // A zero value shows the none text. Otherwise BE shows now, and JBT shows
                        // now or the hour count.
                        if (insulinBelocal == 0.0D) {
                            this.insulinBeTime.setText(getString(R.string.none));
                        } else {
                            this.insulinBeTime.setText(getString(R.string.now));
                        }
                        if (insulinJbtLocal == 0.0D) {
                            this.insulinJbtTime.setText(getString(R.string.none));
                        } else if (insulinJbtTimeValue == 0) {
                            this.insulinJbtTime.setText(getString(R.string.now));
                        } else {
                            this.insulinJbtTime.setText(String.format(getString(R.string.for_x_hours), insulinJbtTimeValue));
                        }
                        break;
                    }

                    // With the pump setting off, the rounded totals from mealDb are shown as they
                    // are.
                    insulinBeView.setText(Double.toString(insulinBe));
                    insulinJbtView.setText(Double.toString(insulinJbt));

                    break;
                case 2:

                    // Mode 2 works in kcal. Carbohydrate kcal and protein-plus-fat kcal go to
                    // calculateMacroSplit with the hour's kcal factor, and its first and second
                    // results become the two insulin values.
                    Double be2 = carbKcal;

                    Double jbt2 = proteinFatKcal;

                    Float insulinBeFactor = InsulinConversionPreferences.getKcalUnits(DateUtils.getHour(startTime), mainActivity);

                    Double[] macroSplit = ProductTable.calculateMacroSplit(be2, jbt2, insulinBeFactor);

                    insulinBe = BaseScaleComponent.round(macroSplit[0], 2);
                    insulinJbt = BaseScaleComponent.round(macroSplit[1], 2);

                    amountLabel.setText(R.string.sum_iu);
                    amountText.setText(String.valueOf(BaseScaleComponent.round(insulinBe + insulinJbt, 2)));
                    amountText.setVisibility(View.VISIBLE);
                    // In mode 2, onActivityCreated points beDisplay and jbtDisplay at beView and jbtView, so
                    // those cells show the kcal percentages. The separate percent views are
                    // hidden, and gravity 1 is CENTER_HORIZONTAL.
                    jbtDisplay.setText(Double.toString(BaseScaleComponent.round(ProductTable.secondPercentage(be2, jbt2), 1)) + "%");
                    beDisplay.setText(Double.toString(BaseScaleComponent.round(ProductTable.firstPercentage(be2, jbt2), 1)) + "%");

                    insulinBeView.setText(String.valueOf(insulinBe));
                    insulinJbtView.setText(String.valueOf(insulinJbt));


                    // turn off percent shows in BE/WPT row
                    beView.setGravity(Gravity.CENTER_HORIZONTAL);
                    bePercentView.setVisibility(View.GONE);
                    jbtView.setGravity(Gravity.CENTER_HORIZONTAL);
                    jbtPercentView.setVisibility(View.GONE);
                    break;
            }
        } else {
            // With the diabetic features off, the insulin note is hidden too; onActivityCreated
            // already hid the rows.
            insulinNote.setVisibility(View.GONE);
        }
        // The table is built before productCursor is closed, because populateProductTable reads
        // its rows.
        populateProductTable(productCursor);
        productCursor.close();
    }

    /**
     * Opens the amount editor for one meal item. It sets isEditing, and editingId when an id is
     * given, but builds the dialog only if exactly one item row is found. OK saves pendingAmount,
     * and 0 deletes the item. Delete removes the item, while Cancel, cancelling and Back only
     * reset the editing state. Both removal paths mark the meal as draft when no product is left.
     */
    public void showEditProductDialog(final Long mealItemId, JSONObject object, String value) {
        isEditing = true;
        ProductDialog dialog;
        dialog = null;

        if (mealItemId != null) {
            editingId = mealItemId;
            final Cursor cursor = mealItemDb.findById(mealItemId);
            if (cursor.getCount() == 1) {
                pendingAmount = value;
                Cursor currentMeal = mealDb.findById(mealId);
                // The meal is read again by mealId only for its start hour, and that cursor is
                // closed at once.
                Integer mealHour = DateUtils.getHour(MealModel.readStartTime(currentMeal));
                currentMeal.close();
                dialog = new ProductDialog(mainActivity, cursor, null, value, mealHour, prefs.isDiabeticsFunctionsEnabled(false));

                dialog.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog can outlive the fragment's attachment; with no listener the
                        // click does nothing.
                        if (listener == null) {
                            return;
                        }

                        // deletes meal item
                        mealItemDb.deleteById(mealItemId);

                        // marks the meal as draft when it has no products left
                        mealDb.setDraft(!mealDb.existsById(mealId));

                        // resets editing process
                        isEditing = false;
                        editingId = 0L;
                        pendingAmount = "";

                        listener.updateMenu();
                        listener.refreshProducts();

                        MessageNotifier.show(VitaScale.getInstance(), getString(R.string.deleted), "success");

                        // A meal left with no products that is not closed goes through showAds and
                        // goBack. Otherwise the screen is rebound.
                        if (!mealDb.existsById(mealId) && !MealModel.isClosed(mealCursor)) {
                            listener.showAds();
                            listener.goBack();
                        } else {
                            bindMealData();
                        }
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isEditing = false;
                        editingId = 0L;
                        pendingAmount = "";
                    }
                });
            }
        }

        if (dialog != null) {
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // pendingAmount starts as the row's current amount, so OK without changes
                    // writes the same amount again.
                    if (pendingAmount.length() != 0 && mealDb != null && mealId != null) {
                        Double amount = Double.valueOf(pendingAmount);
                        // Example: entering 0 removes the item instead of storing a zero amount.
                        if (amount == 0) {
                            // removes meal item
                            mealItemDb.deleteById(mealItemId);
                        } else {
                            mealItemDb.updateAmount(mealItemId, Double.valueOf(pendingAmount));
                        }
                        // The screen is rebound before the draft flag is set here, while the
                        // delete button sets the flag first.
                        bindMealData();
                        // marks the meal as draft when it has no products left
                        mealDb.setDraft(!mealDb.existsById(mealId));

                        listener.updateMenu();
                        listener.refreshProducts();
                        MessageNotifier.show(VitaScale.getInstance(), getString(R.string.saved), "success");
                    }

                    isEditing = false;
                    editingId = 0L;
                    pendingAmount = "";
                }
            });
            dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isEditing = false;
                    editingId = 0L;
                    pendingAmount = "";
                }
            });

            amountDialog = dialog.create();
            amountDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            amountDialog.show();

            EditText amountText = (EditText) amountDialog.getWindow().findViewById(R.id.amount);
            ExpandableListView lvExp = (ExpandableListView) amountDialog.getWindow().findViewById(R.id.lvExp);
            // The product dialog's expandable list is hidden, which leaves only the amount field
            // in use.
            lvExp.setVisibility(View.GONE);

            final ProductDialog dialogCopy = dialog;
            amountText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // pendingAmount follows every edit, so OK saves whatever getAmount returns at
                    // that moment.
                    pendingAmount = dialogCopy.getAmount();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });

            amountText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Done toggles the soft keyboard and consumes the action.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, 0);
                        handled = true;
                    }

                    return handled;
                }
            });

            amountDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back key resets the editing state and closes the dialog
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        isEditing = false;
                        editingId = 0L;
                        pendingAmount = "";
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Moves every glucose test row of this meal to the date and time now in the fields, so tests
     * follow the meal when its start changes. The row count is taken once, and the cursor is
     * walked from the first row.
     */
    public void updateInsulinRows() {
        Cursor glucoseTest = this.insulinDb.findByMealId(mealId);
        Integer iteration = glucoseTest.getCount();
        glucoseTest.moveToFirst();
        for (int i = 0; i < iteration; ++i) {

            Long glucoseTestId = GlucoseTestDao.getId(glucoseTest);

            insulinDb.updateCreated(glucoseTestId, getDateTime());
            glucoseTest.moveToNext();
        }
        glucoseTest.close();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!prefs.isDiabeticsFunctionsEnabled(false)) {
            row1.setVisibility(View.GONE);
            beCell.setVisibility(View.GONE);
            jbtCell.setVisibility(View.GONE);
        }
        insulinMode = Integer.valueOf(this.prefs.getInsulinConversionMethod());
        switch (insulinMode) {
            case 2:
                this.beLabel.setText(getString(R.string.kcal_carb));
                this.jbtLabel.setText(getString(R.string.kcal_prot_fat));
                this.beDisplay = this.beView;
                this.jbtDisplay = this.jbtView;
                this.insulinBeLabel.setText(getString(R.string.iu_carb_kcal));
                this.insulinJbtLabel.setText(getString(R.string.iu_prot_fat_kcal));
                break;
            case 1:
                break;
        }
        this.listener.hideKeyboard();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mainActivity.hideKeyboard();

        mealId = getArguments().getLong("id", 0);
        if (mealId == 0) {
            isNewMeal = true;
        }
        listener.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setDrawerIndicatorEnabled(false);
        insulinPumpEnabled = VitaScale.getInstance().getSharedPrefs().getBoolean(getString(R.string.pref_insulin_pump), false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_meal, menu);

        if (mealCursor != null && mealCursor.getCount() > 0 && !MealModel.isDraft(mealCursor)) {
            menu.removeItem(R.id.save_meal);
        }

        if (mealCursor != null && mealCursor.getCount() > 0 && MealModel.isDraft(mealCursor)) {
            menu.removeItem(R.id.delete_meal);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_meal, container, false);

        tableScrollView = view.findViewById(R.id.tableScrollView);
        productsTable = view.findViewById(R.id.productsTable);
        addProductButton = view.findViewById(R.id.addProductButton);
        copyMealButton = view.findViewById(R.id.copyMealButton);
        row1 = view.findViewById(R.id.row1);
        beCell = view.findViewById(R.id.beCell);
        jbtCell = view.findViewById(R.id.jbtCell);
        amountLabel = (TextView) view.findViewById(R.id.amountLabel);
        // The label and total stay empty and hidden until mode 1 or 2 in bindMealData sets and
        // shows them.
        amountLabel.setText("");
        amountText = (TextView) view.findViewById(R.id.amountText);
        amountText.setVisibility(View.GONE);
        amountView = (TextView) view.findViewById(R.id.amount);
        amountView.setVisibility(View.GONE);
        weightInput = (EditText) view.findViewById(R.id.weight);
        weightInput.setVisibility(View.GONE);
        productNameView = (TextView) view.findViewById(R.id.productName);
        productNameView.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
        productNameView.setTextColor(getResources().getColor(R.color.material_color4));
        productNameView.setText(getString(R.string.summary));
        expandableListView = view.findViewById(R.id.lvExp);
        expandableListView.setVisibility(View.GONE);

        kcalView = (TextView) view.findViewById(R.id.kcal);
        TextView kcalEdit = (TextView) view.findViewById(R.id.kcalEditText);
        kcalEdit.setVisibility(View.GONE);

        insulinBeLabel = (TextView) view.findViewById(R.id.insulibBeLabel);
        insulinJbtLabel = (TextView) view.findViewById(R.id.insulinJbtLabel);

        insulinBeView = (TextView) view.findViewById(R.id.insulinBe);
        insulinBeTime = (TextView) view.findViewById(R.id.insulinBeTime);

        insulinJbtView = (TextView) view.findViewById(R.id.insulinJbt);
        insulinJbtTime = (TextView) view.findViewById(R.id.insulinJbtTime);
        TextView insulinJbtEdit = (TextView) view.findViewById(R.id.insulinJbtEditText);
        insulinJbtEdit.setVisibility(View.GONE);

        beView = (TextView) view.findViewById(R.id.be);
        jbtView = (TextView) view.findViewById(R.id.jbt);
        bePercentView = (TextView) view.findViewById(R.id.bePercent);
        jbtPercentView = (TextView) view.findViewById(R.id.jbtPercent);
        fatView = (TextView) view.findViewById(R.id.fat);
        TextView fatEdit = (TextView) view.findViewById(R.id.fatEditText);
        fatEdit.setVisibility(View.GONE);
        carbView = (TextView) view.findViewById(R.id.carb);
        TextView carbEdit = (TextView) view.findViewById(R.id.carbEditText);
        carbEdit.setVisibility(View.GONE);
        protView = (TextView) view.findViewById(R.id.prot);
        TextView protEdit = (TextView) view.findViewById(R.id.protEditText);
        protEdit.setVisibility(View.GONE);
        insulinNote = (TextView) view.findViewById(R.id.insulinNote);
        dateTimeView = (TextView) view.findViewById(R.id.dateTime);
        dateTimeRow = view.findViewById(R.id.dateTimeRow);
        dateTimeRow.setVisibility(View.GONE);


        glucoseTestRow = view.findViewById(R.id.glucoseTest);
        this.glucoseAmountLabel = (TextView) view.findViewById(R.id.glucoseTestAmountLabel);
        this.glucoseAmountInput = (EditText) view.findViewById(R.id.glucoseTestAmount);
        this.insulinAmountInput = (EditText) view.findViewById(R.id.insulinAmount);
        this.glucoseDescriptionInput = (EditText) view.findViewById(R.id.glucoseTestDescription);
        this.categorySpinner = (Spinner) view.findViewById(R.id.categorySpinner);
        this.dateInput = (EditText) view.findViewById(R.id.dateValue);
        this.timeInput = (EditText) view.findViewById(R.id.timeValue);


        jbtLabel = (TextView) view.findViewById(R.id.jbtLabel);
        beLabel = (TextView) view.findViewById(R.id.beLabel);
        return view;
    }

    /**
     * Returns null for an empty field, or one still being typed (".", "1,").
     */
    final Double getInsulinAmount() {
        // Both the spinner save and SaveHandler read the insulin amount through this method.
        Double d = null;
        if (BaseScaleComponent.isDecimal(this.insulinAmountInput.getText().toString())) {
            d = Double.valueOf(this.insulinAmountInput.getText().toString());
        }
        return d;
    }

    private String getDateTime() {
        // Builds the start time from the two fields: dots in the date become dashes and the
        // seconds are fixed at :00. The picker callbacks compare its first 16 characters with the
        // stored start time.
        return dateInput.getText().toString().replace(".", "-") + " " + timeInput.getText().toString() + ":00";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer that is current at destroy. A save already posted to the handler still
        // reaches SaveHandler, which checks the listener first.
        saveTimer.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void saveMeal() {
        // Saving closes the meal and always navigates back.
        closeMeal(true);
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
    public void notifyActivityBack() {
         // Back goes through the same exit check as the cancel item.
         confirmExit();
    }


    @Override
    public boolean isTopLevel() {
        // Runs the exit check as a side effect and always reports true.
        confirmExit();
        return true;
    }
}
