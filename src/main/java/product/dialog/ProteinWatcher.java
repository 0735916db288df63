/*
 * Converts a protein value typed by the user into a product amount and refreshes the dialog from
 * it. The amount comes from ProductTable.percentOfAmount2 with the base protein, rounded to one
 * decimal. It is stored in amountString, mirrored into amountInput, and passed to updateFields.
 * Unlike the other nutrient watchers, it also returns while the dialog is mid-update.
 */
package product.dialog;

import android.text.Editable;
import android.widget.TextView;

import ixsalor.krzysztof.vitascale.R;

import app.data.ProductTable;

import util.BaseScaleComponent;

class ProteinWatcher extends ProductDialog.NutritionWatcher {

    final ProductDialog dialog;
    final Double prot;
    final Double en;
    final Double fat;
    final Double carb;


    ProteinWatcher(ProductDialog dialog, TextView amountView, TextView fatView, TextView carbView,
                   TextView proteinView, Double baseProtein, Double baseEnergy, Double
                           baseFat, Double baseCarbons) {

        dialog.super(amountView, fatView, carbView, proteinView);

        this.dialog = dialog;
        this.prot = baseProtein;
        this.en = baseEnergy;
        this.fat = baseFat;
        this.carb = baseCarbons;
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Reacts only to the user's own edits; writes made while another input has focus are
        // ignored.
        if (!dialog.proteinInput.hasFocus())
            return;

        // Also ignores changes made during updateFields or clearFields, including any that reach
        // this view while it has focus.
        if (dialog.updating)
            return;

        String string = editable.toString();

        if (BaseScaleComponent.isDecimal(string)) {

            // Protein cannot be converted when the product has none. The emptied input re-enters
            // here with "" and clears the other views before the notice appears.
            if (prot == 0) {

                dialog.proteinInput.setText("");
                showMissingNutrition(dialog.appContext.getString(R.string.protein));
                return;
            }

            Double weight = BaseScaleComponent.round(ProductTable
                    .percentOfAmount2(Double.valueOf(string), prot), 1);

            if (weight < dialog.maxAmount) {

                dialog.amountString = String.valueOf(weight);

                dialog.amountInput.setText(Double.toString(weight));

                updateFields(weight, en, fat, carb, prot);
            }
            else {

                // The notice shows the largest allowed value. Then the text loses its last
                // character: setText("") re-enters and clears, and the append re-enters with the
                // trimmed value for a fresh check.
                showOutOfRange();
                dialog.proteinInput.setText("");
                dialog.proteinInput.append(string.substring(0, string.length()-1));
            }
        } else {

            clearFields();
            dialog.amountInput.setText("");
        }

        super.afterTextChanged(editable);
    }
}
