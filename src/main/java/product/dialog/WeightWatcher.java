/*
 * Converts an energy value typed into the dialog's weightInput into a product amount and refreshes
 * the other views. ProductTable.percentOfTotal maps the value against the product's base energy,
 * and the result is rounded to one decimal. It becomes amountString and the text of amountInput
 * before updateFields runs.
 */
package product.dialog;

import android.text.Editable;
import android.widget.TextView;

import app.data.ProductTable;

import util.BaseScaleComponent;

class WeightWatcher extends ProductDialog.NutritionWatcher {

    final ProductDialog dialog;
    final Double kcal;
    final Double fat;
    final Double carbs;
    final Double protein;

    WeightWatcher(ProductDialog dialog, TextView amountView, TextView fatView, TextView carbView,
                  TextView proteinView, Double baseEnergy, Double baseFat, Double baseCarbons,
                  Double baseProtein) {

        dialog.super(amountView, fatView, carbView, proteinView);

        this.dialog = dialog;
        this.kcal = baseEnergy;
        this.fat = baseFat;
        this.carbs = baseCarbons;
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

        // Programmatic writes, including the energy value that updateFields puts into this view,
        // arrive without focus and stop here.
        if (!dialog.weightInput.hasFocus())
            return;

        String string = editable.toString();

        // Empty or half-typed text (".") clears everything, so Double.valueOf only sees a number.
        if (BaseScaleComponent.isDecimal(string)) {

            Double weight = BaseScaleComponent.round(ProductTable
                    .percentOfTotal(Double.valueOf(string), kcal), 1);

            if (weight < dialog.maxAmount) {

                dialog.amountString = String.valueOf(weight);

                dialog.amountInput.setText(Double.toString(weight));

                updateFields(Double.valueOf(weight), kcal, fat, carbs, protein);
            }
            else {
                // Too large an amount keeps the text minus its last character. The setText("")
                // call re-enters and clears, and the append re-enters with the trimmed value,
                // which is checked again.
                showOutOfRange();
                dialog.weightInput.setText("");
                dialog.weightInput.append(string.substring(0, string.length()-1));
            }
        } else {

            // Besides clearing the derived views, this empties amountInput, and that write does
            // not reach AmountWatcher's logic because amountInput has no focus.
            clearFields();
            dialog.amountInput.setText("");
        }

        super.afterTextChanged(editable);

    }
}
