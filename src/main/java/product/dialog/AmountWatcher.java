/*
 * Turns text typed into the amount field into the dialog's stored amount and every derived
 * display. afterTextChanged parses the text and accepts values above zero and below
 * dialog.maxAmount through the inherited updateFields. Out-of-range input loses its last typed
 * character. A zero, empty or unparsable amount writes zero placeholders straight into the
 * dialog's views. The base per-unit values and the mode flags are fixed at construction.
 */
package product.dialog;

import android.content.Context;
import android.text.Editable;
import android.widget.TextView;

import ixsalor.krzysztof.vitascale.R;

class AmountWatcher extends ProductDialog.NutritionWatcher {

    final ProductDialog dialog;
    final Double kcal;
    final Double fat;
    final Double carbs;
    final Double protein;
    final boolean compactMode;
    final boolean insulinMode;
    final Context context;

    AmountWatcher(ProductDialog dialog, TextView amountView, TextView fatView, TextView carbView,
                  TextView proteinView, Double baseEnergy, Double baseFat, Double baseCarbons,
                  Double baseProtein, boolean compactMode, boolean insulinMode, Context context) {

        // NutritionWatcher is an inner class of ProductDialog, so its constructor must be invoked
        // on the enclosing dialog with this qualified super call.
        dialog.super(amountView, fatView, carbView, proteinView);

        this.dialog = dialog;
        this.kcal = baseEnergy;
        this.fat = baseFat;
        this.carbs = baseCarbons;
        this.protein = baseProtein;
        this.compactMode = compactMode;
        this.insulinMode = insulinMode;
        this.context = context;
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Other watchers write into amountInput with setText, and this check keeps those
        // programmatic writes from starting a second calculation here.
        if (!dialog.amountInput.hasFocus())
            return;

        String string = editable.toString();

        Double amount;

        // Text such as "" or "." fails to parse and counts as 0, so it lands in the zeroing branch
        // below instead of throwing.
        try {

            amount = Double.valueOf(string);

        } catch (NumberFormatException e) {
            amount = 0.0;
        }

        if (amount > 0)
        {
            if (amount < dialog.maxAmount) {

                // The parsed form is stored, so typing "5" leaves amountString as "5.0".
                dialog.amountString = String.valueOf(amount);
                updateFields(Double.valueOf(string), kcal, fat, carbs, protein);
            }
            else {
                // With maxAmount 1000, typing "1000" first sets "", which re-enters as zero and
                // clears the views. Appending "100" then re-enters and is accepted.
                showOutOfRange();
                dialog.amountInput.setText("");
                dialog.amountInput.append(string.substring(0, string.length()-1));
            }
        }
        else
        {
            // A cleared or zero amount replaces the last one, or it would still be added (a
            // dish's line takes 0 as "remove" and "" as "keep").
            dialog.amountString = string.isEmpty() ? "" : String.valueOf(amount);
            dialog.weightInput.setText("");
            dialog.weightInput.setHint(dialog.appContext.getString(R.string.zero));

            // Keep this order of checks: conversionMethod is only assigned in the non-compact
            // insulin setup, so it may only be unboxed after both flags pass.
            if (!compactMode && insulinMode && dialog.conversionMethod == 2) {

                dialog.beText.setText(R.string.zero_percent);
                dialog.jbtText.setText(R.string.zero_percent);
            }
            else {

                dialog.beText.setText(R.string.zero);
                dialog.jbtText.setText(R.string.zero);
                dialog.bePercentText.setText(R.string.zero_percent);
                dialog.jbtPercentText.setText(R.string.zero_percent);
            }

            dialog.fatView.setText(R.string.zero_g);
            dialog.fatInput.setText("");

            dialog.carbView.setText(R.string.zero_g);
            dialog.carbInput.setText("");

            dialog.protView.setText(R.string.zero_g);
            dialog.proteinInput.setText("");

            dialog.insulinBeText.setText(R.string.zero);
            dialog.insulinBeTime.setText(dialog.appContext.getString(R.string.none));
            dialog.insulinJbtText.setText(R.string.zero);
            dialog.insulinJbtTime.setText(dialog.appContext.getString(R.string.none));
        }

        // For millilitre products the weight field's hint mirrors the typed amount, and falls back
        // to the gram label when the text is empty.
        switch (dialog.unitName) {
            case "ml":
                dialog.weightField.setHint(string.length() > 0 ?
                        string
                        : context.getString(R.string.g));
                break;
        }

        super.afterTextChanged(editable);
    }
}
