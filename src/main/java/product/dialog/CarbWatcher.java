/*
 * Converts a carbohydrate value typed by the user into a product amount and refreshes the rest of
 * the dialog from it. The amount comes from ProductTable.percentOfQuantity with the product's base
 * carbohydrates, rounded to one decimal. It is written into amountInput and amountString before
 * updateFields recomputes the unfocused fields.
 */
package product.dialog;

import android.text.Editable;
import android.widget.TextView;

import ixsalor.krzysztof.vitascale.R;

import app.data.ProductTable;

import util.BaseScaleComponent;

class CarbWatcher extends ProductDialog.NutritionWatcher {

    final ProductDialog dialog;
    final Double carbs;
    final Double kcal;
    final Double fat;
    final Double protein;

    CarbWatcher(ProductDialog dialog, TextView amountView, TextView fatView, TextView carbView,
                TextView proteinView, Double baseCarbons, Double baseEnergy, Double
                        baseFat, Double baseProtein) {

        dialog.super(amountView, fatView, carbView, proteinView);

        this.dialog = dialog;
        this.carbs = baseCarbons;
        this.kcal = baseEnergy;
        this.fat = baseFat;
        this.protein = baseProtein;
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Skips the writes made by updateFields and clearFields, which happen while another field
        // holds focus.
        if (!dialog.carbInput.hasFocus())
            return;

        String string = editable.toString();

        if (BaseScaleComponent.isDecimal(string)) {

            // Without carbohydrates no amount can be derived. Clearing the input re-enters this
            // watcher with "", which clears the other fields, and then the notice names the
            // nutrient.
            if (carbs == 0) {

                dialog.carbInput.setText("");
                showMissingNutrition(dialog.appContext.getString(R.string.carbohydrates));
                return;
            }

            Double weight = BaseScaleComponent.round(ProductTable
                    .percentOfQuantity(Double.valueOf(string), carbs), 1);

            if (weight < dialog.maxAmount) {

                dialog.amountString = String.valueOf(weight);

                dialog.amountInput.setText(Double.toString(weight));
                updateFields(weight, kcal, fat, carbs, protein);
            }
            else {

                // The value is cut back by one character. setText("") re-enters and clears
                // everything, then append re-enters with the shorter value, which is checked
                // against maxAmount again.
                showOutOfRange();
                dialog.carbInput.setText("");
                dialog.carbInput.append(string.substring(0, string.length()-1));
            }
        } else {
            clearFields();
            dialog.amountInput.setText("");
        }

        super.afterTextChanged(editable);
    }
}
