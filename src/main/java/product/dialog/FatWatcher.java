/*
 * Converts a fat value typed by the user into a product amount and refreshes the dialog from it.
 * ProductTable.percentOfAmount maps the grams against the product's base fat, and the result is
 * rounded to one decimal. It becomes amountString and the text of amountInput, and then
 * updateFields recomputes everything not being edited.
 */
package product.dialog;

import android.text.Editable;
import android.widget.TextView;

import ixsalor.krzysztof.vitascale.R;

import app.data.ProductTable;

import util.BaseScaleComponent;

class FatWatcher extends ProductDialog.NutritionWatcher {

    final ProductDialog dialog;
    final Double fat;
    final Double kcal;
    final Double carbs;
    final Double protein;

    FatWatcher(ProductDialog dialog, TextView amountView, TextView fatView, TextView carbView,
               TextView proteinView, Double baseFat, Double baseEnergy, Double baseCarbons,
               Double baseProtein) {

        dialog.super(amountView, fatView, carbView, proteinView);

        this.dialog = dialog;
        this.fat = baseFat;
        this.kcal = baseEnergy;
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

        // Returns for programmatic changes, such as updateFields filling this view while the user
        // edits another input.
        if (!dialog.fatInput.hasFocus())
            return;

        String string = editable.toString();

        if (BaseScaleComponent.isDecimal(string)) {

            // A product with no fat cannot turn grams of fat into an amount. The input is emptied,
            // which re-enters here with "" and clears the other views, then the notice is shown.
            if (fat == 0) {

                dialog.fatInput.setText("");
                showMissingNutrition(dialog.appContext.getString(R.string.fat));
                return;
            }

            Double weight = BaseScaleComponent.round(ProductTable
                    .percentOfAmount(Double.valueOf(string), fat), 1);

            if (weight < dialog.maxAmount)
            {
                dialog.amountString = String.valueOf(weight);

                dialog.amountInput.setText(Double.toString(weight));

                updateFields(weight, kcal, fat, carbs, protein);
            }
            else {
                // A value at or above maxAmount shows the range notice. Its last character is then
                // dropped through two re-entering edits: one with "" that clears, and one with the
                // trimmed text that is recalculated.
                showOutOfRange();
                dialog.fatInput.setText("");
                dialog.fatInput.append(string.substring(0, string.length()-1));
            }
        } else {

            clearFields();
            dialog.amountInput.setText("");
        }

        super.afterTextChanged(editable);
    }
}
