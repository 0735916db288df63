/*
 * Dialog for daily fat, carbohydrate and protein targets, entered either as three percentages or
 * as three amounts and kept in the default SharedPreferences. Two text watchers keep the modes
 * exclusive: typing in any percent field empties the amount fields, and the reverse. The OK
 * handler validates both groups and saves all six numbers only if both pass, storing -1 for each
 * field that isDecimal rejects, then closes the dialog.
 */
package ixsalor.krzysztof.vitascale.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ixsalor.krzysztof.vitascale.R;
import util.BaseScaleComponent;

public class DailyNutritionIntakePreferences extends DialogPreference {

    private EditText fatPercentInput;
    private EditText carbPercentInput;
    private EditText protPercentInput;
    private EditText fatAmountInput;
    private EditText carbAmountInput;
    private EditText protAmountInput;

    private Context context;
    private TextWatcher amountWatcher;
    private TextWatcher percentWatcher;

    public DailyNutritionIntakePreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        this.context = context;
    }

    /**
     * Returns -1 for any text that isDecimal rejects; the validation and populateField treat that
     * value as unset.
     */
    private Float parseAmount(String amount) {
        Float floatAmount;
        if (!BaseScaleComponent.isDecimal(amount)) {
            floatAmount = -1f;
        } else {
            floatAmount = Float.valueOf(amount);
        }
        return floatAmount;
    }

    /**
     * commit writes synchronously, once for each key.
     */
    private void saveFloat(String key, Float value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Shows the stored value rounded to a whole number, so 33.6 shows as 34. A negative or missing
     * value, which reads as -1, leaves the field empty.
     */
    private void populateField(EditText input, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Float value = preferences.getFloat(key, -1);
        if (value >= 0) {
            input.setText(String.valueOf(Math.round(value)));
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        fatPercentInput = (EditText) view.findViewById(R.id.fat_percent);
        populateField(fatPercentInput, context.getString(R.string.pref_fat_percent_intake));

        carbPercentInput = (EditText) view.findViewById(R.id.carb_percent);
        populateField(carbPercentInput, context.getString(R.string.pref_carb_percent_intake));

        protPercentInput = (EditText) view.findViewById(R.id.prot_percent);
        populateField(protPercentInput, context.getString(R.string.pref_prot_percent_intake));

        fatAmountInput = (EditText) view.findViewById(R.id.fat_amount);
        populateField(fatAmountInput, context.getString(R.string.pref_fat_amount_intake));

        carbAmountInput = (EditText) view.findViewById(R.id.carb_amount);
        populateField(carbAmountInput, context.getString(R.string.pref_carb_amount_intake));

        protAmountInput = (EditText) view.findViewById(R.id.prot_amount);
        populateField(protAmountInput, context.getString(R.string.pref_prot_amount_intake));

        // Android calls beforeTextChanged, then onTextChanged, then afterTextChanged. The watcher
        // detaches amountWatcher, clears the amount fields and then reattaches it. Without the
        // detach, clearing those fields would fire amountWatcher and wipe the percent field being
        // typed in.
        percentWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                fatAmountInput.addTextChangedListener(amountWatcher);
                carbAmountInput.addTextChangedListener(amountWatcher);
                protAmountInput.addTextChangedListener(amountWatcher);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                fatAmountInput.removeTextChangedListener(amountWatcher);
                carbAmountInput.removeTextChangedListener(amountWatcher);
                protAmountInput.removeTextChangedListener(amountWatcher);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fatAmountInput.setText("");
                carbAmountInput.setText("");
                protAmountInput.setText("");
            }
        };

        // Mirrors percentWatcher: any edit to an amount field clears the three percent fields,
        // with percentWatcher detached while it does so.
        amountWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                fatPercentInput.addTextChangedListener(percentWatcher);
                carbPercentInput.addTextChangedListener(percentWatcher);
                protPercentInput.addTextChangedListener(percentWatcher);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                fatPercentInput.removeTextChangedListener(percentWatcher);
                carbPercentInput.removeTextChangedListener(percentWatcher);
                protPercentInput.removeTextChangedListener(percentWatcher);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fatPercentInput.setText("");
                carbPercentInput.setText("");
                protPercentInput.setText("");
            }
        };

        // Both watchers are attached only after every field has been filled in, so loading stored
        // values does not clear the other group.
        fatPercentInput.addTextChangedListener(percentWatcher);
        carbPercentInput.addTextChangedListener(percentWatcher);
        protPercentInput.addTextChangedListener(percentWatcher);

        fatAmountInput.addTextChangedListener(amountWatcher);
        carbAmountInput.addTextChangedListener(amountWatcher);
        protAmountInput.addTextChangedListener(amountWatcher);

    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        AlertDialog dialog = (AlertDialog) getDialog();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both checks always run and each can show its own toast; nothing is saved and the
                // dialog stays open unless both pass.
                boolean validationPass = true;

                String fatPercent = fatPercentInput.getText().toString();
                String carbPercent = carbPercentInput.getText().toString();
                String protPercent = protPercentInput.getText().toString();

                Float fatPercentFloat = parseAmount(fatPercent);
                Float carbPercentFloat = parseAmount(carbPercent);
                Float protPercentFloat = parseAmount(protPercent);

                // Parse ratio; an empty field reads as -1, so 100 counts only with all three filled
                if ((fatPercentFloat + carbPercentFloat + protPercentFloat != 100
                        || fatPercentFloat < 0 || carbPercentFloat < 0 || protPercentFloat < 0)
                        && fatPercentFloat + carbPercentFloat + protPercentFloat != -3
                        ) {
                    // Reached when the three values do not sum exactly to 100 with none negative,
                    // unless all three read -1 (sum -3). Example: 30, 50 and 20 pass; 30, 50 and
                    // an empty field sum to 79 and fail.
                    validationPass = false;
                    Toast.makeText(getContext(), context.getString(R.string.nutrition_percent_intake_error), Toast.LENGTH_SHORT) .show();
                }

                // Parse amounts
                String fatAmount = fatAmountInput.getText().toString();
                String carbAmount = carbAmountInput.getText().toString();
                String protAmount = protAmountInput.getText().toString();

                // The amounts must be all valid or all empty: a -1 fails the check only when at
                // least one field has text. Example: 120, an empty field and 60 fail; three empty
                // fields pass and are saved as -1.
                if ( (   parseAmount(fatAmount) < 0
                      || parseAmount(carbAmount) < 0
                      || parseAmount(protAmount) < 0
                     )
                     &&
                     (   fatAmount.length() != 0
                         || carbAmount.length() != 0
                         || protAmount.length() != 0
                         )
                ) {
                    validationPass = false;
                    Toast.makeText(getContext(), context.getString(R.string.nutrition_amount_intake_error), Toast.LENGTH_SHORT) .show();
                }

                if (validationPass) {
                    saveFloat(context.getString(R.string.pref_fat_percent_intake), fatPercentFloat);
                    saveFloat(context.getString(R.string.pref_carb_percent_intake), carbPercentFloat);
                    saveFloat(context.getString(R.string.pref_prot_percent_intake), protPercentFloat);

                    // Unset amounts are saved as -1, which populateField leaves out the next time
                    // the dialog opens.
                    Float fatFloat = parseAmount(fatAmount);
                    Float carbFloat = parseAmount(carbAmount);
                    Float protFloat = parseAmount(protAmount);

                    saveFloat(context.getString(R.string.pref_fat_amount_intake), fatFloat);
                    saveFloat(context.getString(R.string.pref_carb_amount_intake), carbFloat);
                    saveFloat(context.getString(R.string.pref_prot_amount_intake), protFloat);
                    Toast.makeText(getContext(), context.getString(R.string.saved), Toast.LENGTH_SHORT) .show();
                    getDialog().dismiss();
                }
            }
        });
    }

    @Override
    protected void onClick() {
        super.onClick();
    }

}
