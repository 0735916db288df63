/*
 * Edits one glucose test: onCreate reads the test id from the arguments, and onResume loads that
 * record through GlucoseTestDao into the amount, category, insulin, date, time and description
 * fields, converting the stored amount to the preferred unit. A new test is written only from the
 * save menu item, and only once its amount parses as a decimal. An existing test has no save item;
 * instead text watchers, the category spinner and the date and time pickers write each change back
 * with update, the text edits after a 500 ms pause. confirmExit, closeEditor and the delete item
 * hand control back to the listener, which handles navigation.
 */
package app.diary;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;

import app.data.GlucoseTestDao;
import util.BaseScaleComponent;
import product.dialog.ConfirmDialog;
import util.DateUtils;
import app.util.MessageNotifier;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This fragment represents manually entered glucose test.
 */
public class GlucoseTestFragment extends BaseFragment {

    private View testLayout;
    private TextView amountLabel;
    private EditText amountInput, descriptionInput;
    private Spinner categorySpinner;
    private TextView insulinInput;
    private EditText dateInput, timeInput;

    private GlucoseTestDao repository;

    /**
     * Open row of the edited test, set in onResume only when testId is not 0; whether it has rows
     * also decides update versus insert on save and whether the pickers save. It is closed before
     * reopening and in onDestroy.
     */
    private Cursor cursor;
    /**
     * 0 for a new test, otherwise the row id; read once in onCreate.
     */
    private Long testId;
    /**
     * Maps each category display name to its value string from the two parallel resource arrays;
     * filled in onResume.
     */
    HashMap<String, String> categoryValues = new HashMap<>();
    String[] categoryNames;
    /**
     * The stored amount, converted to the preferred unit in onResume; stays 0.0 for a new test, so
     * the amount field starts empty.
     */
    Double glucoseValue = 0.0;
    /**
     * Unit the stored amount was saved in; null for a new test, which skips the conversion.
     */
    Integer originalUnit = null;
    /**
     * Category value last written; the spinner listener compares against it to skip saves that
     * change nothing.
     */
    Integer storedCategory = null;
    /**
     * Pending delayed save; replaced on every text change and cancelled by the next one.
     */
    private Timer saveTimer;
    private final long saveDelayMs = 500;
    /**
     * Set in onActivityCreated when the fragment is restored from a saved bundle.
     */
    private boolean hasSavedState2 = false;
    private TextWatcher textWatcher;

    /**
     * Asks before leaving only for a new test whose amount parses; an existing test is written
     * back by its change listeners, and a new test with no amount has nothing to keep, so both
     * close at once.
     */
    private void confirmExit() {
        if(testId == 0L && getGlucoseValue()!=null) {
            ConfirmDialog confirmDialog = new ConfirmDialog(mainActivity);
            confirmDialog.setMessage(getString(R.string.are_you_sure_you_want_to_exit_without_saving));

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            GlucoseTestFragment.this.closeEditor();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };
            confirmDialog.setPositiveButton(getString(R.string.yes), dialogClickListener);
            confirmDialog.setNegativeButton(getString(R.string.no), dialogClickListener);
            // Not cancelable, so the dialog closes only through Yes or No.
            confirmDialog.setCancelable(false);
            confirmDialog.show();
        } else {
            closeEditor();
        }
    }

    /**
     * Turns the spinner's display name into its category value, parsed as an Integer;
     * categoryValues must already be filled by onResume, or the lookup gives null and
     * Integer.valueOf throws.
     */
    private Integer getSelectedCategory() {
        String category = categorySpinner.getSelectedItem().toString();
        return Integer.valueOf(categoryValues.get(category));
    }

    public GlucoseTestFragment() {
    }

    /**
     * Create new intstance of this fragment.
     *
     * @param id
     *            id of the test to edit, or null for a new test
     * @return new instance of this
     */
    public static GlucoseTestFragment newInstance(Long id) {
        Bundle arguments = new Bundle();
        GlucoseTestFragment fragment = new GlucoseTestFragment();
        // A null id is stored as 0, the value the rest of the fragment reads as a new test.
        if (id != null) {
            arguments.putLong("id", id);
        } else {
            arguments.putLong("id", 0);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the host reference on detach; isTopLevel checks it for null.
        listener = null;
    }

    /**
     * Closes the glucose test editor and restores the navigation state.
     */
    public void closeEditor() {
        // Input is unlocked and drawer item 0 selected only when the listener reports a count of
        // 1; the menu and drawer indicator are reset in every case, undoing
        // setDrawerIndicatorEnabled(false) from onCreate.
        if(listener.getCount()==1) {
            listener.unlockInput();
            listener.selectDrawerItem(0, true);
        }
        listener.updateMenu();
        listener.setDrawerIndicatorEnabled(true);
        listener.goBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Double amount;
        switch (item.getItemId()) {
            case R.id.delete_glucose_test:

                ConfirmDialog confirmDialog = new ConfirmDialog(mainActivity);
                confirmDialog.setMessage(getString(R.string.are_you_sure_you_want_to_delete_glucose_test));
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Deletes by testId; the delete item exists only for a saved test
                                // (see onCreateOptionsMenu), so testId is a real id here.
                                repository.deleteById(testId);
                                MessageNotifier.show(VitaScale.getInstance(), getString(R.string.deleted), "success");
                                closeEditor();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };
                confirmDialog.setPositiveButton(getString(R.string.yes), dialogClickListener);
                confirmDialog.setNegativeButton(getString(R.string.no), dialogClickListener);
                confirmDialog.setCancelable(false);
                confirmDialog.show();

                break;

            case R.id.save_glucose_test:
                // A text that is not a decimal stops the save, focuses the field, opens the
                // keyboard and shows an error; getGlucoseValue parses the same text again for the
                // write.
                amount = BaseScaleComponent.isDecimal(amountInput.getText().toString()) ? Double.valueOf(amountInput.getText().toString()) : null;
                if (amount == null) {
                    amountInput.requestFocus();
                    listener.showKeyboard(amountInput);
                    amountInput.setError(getString(R.string.please_enter_value));
                } else {

                    // A loaded row means update, otherwise insert with a null id. The amount is
                    // written with the current preferred unit, matching the conversion done in
                    // onResume.
                    if(cursor!=null && cursor.getCount()>0) {
                        repository.update(testId, getGlucoseValue(), prefs.getGlucoseUnit(), getSelectedCategory(), getInsulinValue(), descriptionInput.getText().toString(), getDateTime());
                    } else {
                        repository.insert(null, getGlucoseValue(), prefs.getGlucoseUnit(), getSelectedCategory(), getInsulinValue(), descriptionInput.getText().toString(), getDateTime());
                    }
                    MessageNotifier.show(VitaScale.getInstance(), getString(R.string.saved), "success");
                    closeEditor();
                }
                break;

            case R.id.cancel_glucose_test:
                confirmExit();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created on each resume, before any read below.
        repository = new GlucoseTestDao();

        String[] tmpNames = getResources().getStringArray(R.array.glucose_test_categories);
        String[] categoryArray = getResources().getStringArray(R.array.glucose_test_categories_values);
        categoryNames = new String[tmpNames.length];
        // The arrays are parallel: index i of glucose_test_categories pairs with index i of
        // glucose_test_categories_values, so both must keep the same length and order.
        for(int i=0; i<tmpNames.length; i++){
            categoryValues.put(tmpNames[i], categoryArray[i]);
            categoryNames[i] = tmpNames[i];
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_item, categoryNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);

        // Preferred unit as an Integer; only 1 and 2 are handled below.
        Integer unit = Integer.valueOf(prefs.getGlucoseUnit());
        amountLabel.setText(utils.getGlucoseUnitLabel(unit));
        amountInput.setHint(utils.getGlucoseUnitLabel(unit));

        int maxlength=0;
        if (testId != 0) {
            // Closes the cursor from an earlier resume before opening a new one.
            if (cursor != null) cursor.close();
            cursor = repository.findById(testId);
            glucoseValue = repository.getAmount(cursor);
            originalUnit = Integer.valueOf(repository.getUnit(cursor));
            // storedCategory receives the category, and the spinner is set to that value's index in
            // the value array.
            storedCategory = repository.getCategory(cursor);
            categorySpinner.setSelection(utils.indexOf(storedCategory.toString(), categoryArray), false);

            Double insulinValue = repository.getInsulinAmount(cursor);
            // A null or zero insulin amount leaves the field empty.
            if(insulinValue != null && insulinValue > 0) {
                insulinInput.setText(insulinValue.toString());
            }
            // Dates are shown with dots and stored with dashes; getDateTime reverses this replace.
            dateInput.setText(DateUtils.extractDate(repository.getCreated(cursor)).replace("-", "."));
            timeInput.setText(DateUtils.extractTime(repository.getCreated(cursor)));
            descriptionInput.setText(repository.getDescription(cursor));
        } else {
            // A new test starts at the current date and time and the first category.
            String now = DateUtils.now();
            dateInput.setText(DateUtils.extractDate(now).replace("-", "."));
            timeInput.setText(DateUtils.extractTime(now));
            categorySpinner.setSelection(0, false);
        }

        // Unit 1 takes whole numbers of up to 3 digits; unit 2 allows a decimal point within 5
        // characters.
        switch(unit) {
            case 1:
                maxlength=3;
                amountInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                // Converts only when the stored unit differs from the preference, e.g. a value
                // stored in unit 2 opened with unit 1 goes through mmolToMgDl; a new test has
                // originalUnit null and keeps 0.0.
                if(originalUnit!=null && !originalUnit.equals(unit)) {
                    glucoseValue = BaseScaleComponent.mmolToMgDl(glucoseValue);
                }
                break;
            case 2:
                maxlength=5;
                amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                if(originalUnit!=null && !originalUnit.equals(unit)) {
                    glucoseValue = BaseScaleComponent.mgDlToMmol(glucoseValue);
                }
                break;
        }

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxlength); // limit depends on the unit
        amountInput.setFilters(FilterArray);

        // Only a positive amount is shown. Unit 1 shows the truncated integer, e.g. 99.7 becomes
        // "99"; unit 2 shows Double.toString, e.g. "5.5".
        if(glucoseValue>0) {
            switch (unit) {
                case 1:
                    amountInput.setText(String.valueOf(glucoseValue.intValue()));
                    break;
                case 2:
                    amountInput.setText(glucoseValue.toString());
                    break;
            }
        }

        descriptionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and drops focus; returning false lets the default Done
                // handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    listener.hideKeyboard();
                    descriptionInput.clearFocus();
                }
                return false;
            }
        });

        // Autosave is wired only for an existing test, and only after the fields are filled above,
        // so filling them does not trigger a save.
        if(testId!=0) {
            textWatcher = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {
                    //delay save while typing
                    saveTimer = new Timer();
                    // onTextChanged has already cancelled the previous timer, so only the last
                    // edit in a burst saves: typing three digits quickly gives one update 500 ms
                    // after the third.
                    saveTimer.schedule(
                            new TimerTask() {
                                // The Handler is built when this TimerTask is constructed in
                                // afterTextChanged, on the main thread, so the update and the
                                // message run there rather than on the Timer's own thread.
                                private Handler handler = new Handler() {
                                    @Override
                                    public void dispatchMessage(Message msg) {
                                        super.dispatchMessage(msg);
                                        // testId is checked again when the message arrives.
                                        if (testId != 0) {
                                            repository.update(testId, getGlucoseValue(), prefs.getGlucoseUnit(), getSelectedCategory(), getInsulinValue(), descriptionInput.getText().toString(), getDateTime());
                                            MessageNotifier.show(VitaScale.getInstance(), getString(R.string.saved), "success", Gravity.CENTER,0, 0, 0);
                                        }
                                    }
                                };
                                @Override
                                public void run() {
                                    try {
                                        handler.sendEmptyMessage(0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            saveDelayMs);
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Cancels the pending save before afterTextChanged schedules a new one.
                    if (saveTimer != null) {
                        saveTimer.cancel();
                    }
                }
            };

            // One watcher serves all five text fields, so an edit in any of them restarts the same
            // shared delay.
            amountInput.addTextChangedListener(textWatcher);
            insulinInput.addTextChangedListener(textWatcher);
            descriptionInput.addTextChangedListener(textWatcher);

            // add Listener on change of the value
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // A resume selects the stored category again, which is no change to save.
                    if (getSelectedCategory().equals(storedCategory)) return;
                    // The new value is recorded before writing, so a repeated callback for the
                    // same choice is skipped.
                    storedCategory = getSelectedCategory();
                    repository.update(testId, getGlucoseValue(), prefs.getGlucoseUnit(), getSelectedCategory(), getInsulinValue(), descriptionInput.getText().toString(), getDateTime());
                    MessageNotifier.show(VitaScale.getInstance(), getString(R.string.saved), "success", Gravity.CENTER, 0, utils.dpToPx(80), 0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            dateInput.addTextChangedListener(textWatcher);
            timeInput.addTextChangedListener(textWatcher);

        }

        focusEditText(amountInput);

        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mYear;
                int mMonth;
                int mDay;
                // The date text is parsed back through DateUtils; DatePicker months are 0-based,
                // hence the -1 here and the +1 in onDateSet. An empty field opens the picker at
                // today.
                String text = dateInput.getText().toString();
                if(!text.isEmpty()) {
                    mYear = DateUtils.getYear(text);
                    mMonth = DateUtils.getMonth(text).intValue()-1;
                    mDay = DateUtils.getDay(text);
                } else {
                    final Calendar c = Calendar.getInstance();
                    mYear = c.get(Calendar.YEAR);
                    mMonth = c.get(Calendar.MONTH);
                    mDay = c.get(Calendar.DAY_OF_MONTH);
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity, dialogTheme,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            dateInput.setText(DateUtils.formatDate(year, monthOfYear + 1, dayOfMonth, "."));
                            // Saves at once for an existing test; for such a test the setText
                            // above also fires the text watcher, which saves again after the
                            // delay. A new test is saved only from the menu.
                            if(cursor!=null && cursor.getCount()>0) {
                                repository.update(testId, getGlucoseValue(), prefs.getGlucoseUnit(), getSelectedCategory(), getInsulinValue(), descriptionInput.getText().toString(), getDateTime());
                            }
                        }
                    }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        timeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mHour;
                int mMinute;
                String text = timeInput.getText().toString();
                if(!text.isEmpty()) {
                    // Expects "HH:mm" text, e.g. "08:30" gives hour 8 and minute 30.
                    mHour = Integer.parseInt(text.substring(0, 2));
                    mMinute = Integer.parseInt(text.substring(3, 5));
                } else {
                    final Calendar c = Calendar.getInstance();
                    mHour = c.get(Calendar.HOUR_OF_DAY);
                    mMinute = c.get(Calendar.MINUTE);
                }

                // The trailing true opens a 24-hour picker, matching the HH form parsed above.
                TimePickerDialog timePickerDialog = new TimePickerDialog(mainActivity, dialogTheme,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int selectedHour, int seletedMinute) {
                                // getDateTime appends ":00", and the parse above takes fixed
                                // positions, so the text written here must stay in "HH:mm" form.
                                timeInput.setText(DateUtils.formatTime(selectedHour, seletedMinute,0));
                                if(cursor!=null && cursor.getCount()>0) {
                                    repository.update(testId, getGlucoseValue(), prefs.getGlucoseUnit(), getSelectedCategory(), getInsulinValue(), descriptionInput.getText().toString(), getDateTime());
                                }
                            }
                        }, mHour, mMinute, true);
                timePickerDialog.show();
            }
        });
    }

    @Override
    public void notifyActivityBack() {
        // Back goes through the same exit check as the cancel item.
        confirmExit();
    }

    @Override
    public boolean isTopLevel() {
        // Resets the menu and drawer indicator as a side effect; returns false, so the editor is
        // never treated as top level.
        if (listener != null) {
            listener.updateMenu();
            listener.setDrawerIndicatorEnabled(true);
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (bundle != null) {
            hasSavedState2 = true;
        }
        listener.onFragmentReady();
        focusOnLayout(bundle, amountInput);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        mainActivity.supportInvalidateOptionsMenu();
        Bundle arguments = getArguments();
        // 0 marks a new test, whether it was passed as 0 or is missing.
        testId = arguments.getLong("id", 0L);
        // Resize mode keeps the fields visible above the soft keyboard.
        listener.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setDrawerIndicatorEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so only this editor's items show.
        menu.clear();
        inflater.inflate(R.menu.menu_glucose_test, menu);

        // A new test gets save and cancel; an existing one gets delete and cancel, since its edits
        // are written by the listeners set up in onResume.
        if(testId==0) {
            menu.removeItem(R.id.delete_glucose_test);
        } else {
            menu.removeItem(R.id.save_glucose_test);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_glucose_test, container, false);

        // The name header and line of the layout are hidden in this editor.
        rootView.findViewById(R.id.nameHeader).setVisibility(View.GONE);
        rootView.findViewById(R.id.line).setVisibility(View.GONE);

        testLayout = rootView.findViewById(R.id.glucoseTest);
        amountLabel = (TextView) rootView.findViewById(R.id.glucoseTestAmountLabel);
        amountInput = (EditText) rootView.findViewById(R.id.glucoseTestAmount);
        insulinInput = (EditText) rootView.findViewById(R.id.insulinAmount);
        dateInput = (EditText) rootView.findViewById(R.id.dateValue);
        timeInput = (EditText) rootView.findViewById(R.id.timeValue);
        descriptionInput = (EditText) rootView.findViewById(R.id.glucoseTestDescription);
        categorySpinner = (Spinner) rootView.findViewById(R.id.categorySpinner);

        return rootView;
    }

    /**
     * Null means nothing was typed, or only part of a number ("."), and confirmExit relies on that.
     */
    private Double getGlucoseValue(){
        return BaseScaleComponent.isDecimal(amountInput.getText().toString()) ? Double.valueOf(amountInput.getText().toString()) : null;
    }

    /**
     * Builds the stored timestamp, e.g. date text with dots and time "08:30" give the date with
     * dashes followed by " 08:30:00".
     */
    private String getDateTime() {
        return dateInput.getText().toString().replace(".", "-") + " " + timeInput.getText().toString() + ":00";
    }

    /**
     * Null when the insulin field is empty or not a decimal; that null goes on to the repository.
     */
    private Double getInsulinValue(){
        return BaseScaleComponent.isDecimal(insulinInput.getText().toString()) ? Double.valueOf(insulinInput.getText().toString()) : null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor opened by the last onResume.
        if (cursor != null) cursor.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume fills the fields and adds the watchers again.
        amountInput.removeTextChangedListener(textWatcher);
        insulinInput.removeTextChangedListener(textWatcher);
        descriptionInput.removeTextChangedListener(textWatcher);
        dateInput.removeTextChangedListener(textWatcher);
        timeInput.removeTextChangedListener(textWatcher);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
