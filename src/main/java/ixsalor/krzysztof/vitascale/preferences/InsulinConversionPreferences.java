/*
 * Edits and stores insulin conversion factors for indexes 0 to 23 in a settings dialog, keeping
 * each one as a float in the default shared preferences under a prefix plus the index. The stored
 * conversion method decides which fields are bound and saved: "1" covers the be and jbt rows, "2"
 * the kcal rows, and any other value binds and saves nothing. onBindDialogView reads the method
 * and fills the fields from storage, then showDialog installs a positive-button listener that
 * reads every field back through the same dialog view, writes it and dismisses. A missing key
 * reads as 1 and an empty field saves as 1, so 1 acts as the unset value in both directions. The
 * static getters let other code read the factors without an instance.
 */
package ixsalor.krzysztof.vitascale.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ixsalor.krzysztof.vitascale.R;

/**
 * Dialog preference whose layout must hold EditTexts with the ids listed below for the active
 * method; it persists 24 floats per unit kind itself rather than one value through the usual
 * preference key.
 */
public class InsulinConversionPreferences extends DialogPreference {

    /**
     * Be fields, assigned only in onBindDialogView for method "1"; the save listener looks fields
     * up again by id and does not read these references.
     */
    private EditText beUnitsEdit23;
    private EditText beUnitsEdit22;
    private EditText beUnitsEdit21;
    private EditText beUnitsEdit20;
    private EditText beUnitsEdit19;
    private EditText beUnitsEdit18;
    private EditText beUnitsEdit17;
    private EditText beUnitsEdit16;
    private EditText beUnitsEdit15;
    private EditText beUnitsEdit14;
    private EditText beUnitsEdit13;
    private EditText beUnitsEdit12;
    private EditText beUnitsEdit11;
    private EditText beUnitsEdit10;
    private EditText beUnitsEdit09;
    private EditText beUnitsEdit08;
    private EditText beUnitsEdit07;
    private EditText beUnitsEdit06;
    private EditText beUnitsEdit05;
    private EditText beUnitsEdit04;
    private EditText beUnitsEdit03;
    private EditText beUnitsEdit02;
    private EditText beUnitsEdit01;
    private EditText beUnitsEdit00;

    /**
     * Jbt fields, bound alongside the be fields under method "1" and, like them, not used when
     * saving.
     */
    private EditText jbtUnitsEdit00;
    private EditText jbtUnitsEdit01;
    private EditText jbtUnitsEdit02;
    private EditText jbtUnitsEdit03;
    private EditText jbtUnitsEdit04;
    private EditText jbtUnitsEdit05;
    private EditText jbtUnitsEdit06;
    private EditText jbtUnitsEdit07;
    private EditText jbtUnitsEdit08;
    private EditText jbtUnitsEdit09;
    private EditText jbtUnitsEdit10;
    private EditText jbtUnitsEdit11;
    private EditText jbtUnitsEdit12;
    private EditText jbtUnitsEdit13;
    private EditText jbtUnitsEdit14;
    private EditText jbtUnitsEdit15;
    private EditText jbtUnitsEdit16;
    private EditText jbtUnitsEdit17;
    private EditText jbtUnitsEdit18;
    private EditText jbtUnitsEdit19;
    private EditText jbtUnitsEdit20;
    private EditText jbtUnitsEdit21;
    private EditText jbtUnitsEdit22;
    private EditText jbtUnitsEdit23;

    /**
     * Kcal fields, bound only under method "2".
     */
    private EditText kcalUnitsEdit00;
    private EditText kcalUnitsEdit01;
    private EditText kcalUnitsEdit02;
    private EditText kcalUnitsEdit03;
    private EditText kcalUnitsEdit04;
    private EditText kcalUnitsEdit05;
    private EditText kcalUnitsEdit06;
    private EditText kcalUnitsEdit07;
    private EditText kcalUnitsEdit08;
    private EditText kcalUnitsEdit09;
    private EditText kcalUnitsEdit10;
    private EditText kcalUnitsEdit11;
    private EditText kcalUnitsEdit12;
    private EditText kcalUnitsEdit13;
    private EditText kcalUnitsEdit14;
    private EditText kcalUnitsEdit15;
    private EditText kcalUnitsEdit16;
    private EditText kcalUnitsEdit17;
    private EditText kcalUnitsEdit18;
    private EditText kcalUnitsEdit19;
    private EditText kcalUnitsEdit20;
    private EditText kcalUnitsEdit21;
    private EditText kcalUnitsEdit22;
    private EditText kcalUnitsEdit23;

    /**
     * Default shared preferences, read here only for the conversion method; the factor reads and
     * writes each fetch the default preferences again.
     */
    private final SharedPreferences prefs;
    /**
     * The three prefixes must stay equal to the literals in getBeUnits, getJbtUnits and
     * getKcalUnits, or saved values would not be read back. Keys carry no zero padding: index 5
     * becomes "insulin_be_units_5".
     */
    private String beKeyPrefix = "insulin_be_units_";
    private String jbtKeyPrefix = "insulin_jbt_units_";
    private String kcalKeyPrefix = "insulin_kcal_units_";
    /**
     * Root of the bound dialog layout, kept so the click listener can find every field by id after
     * binding.
     */
    private View dialogView;
    private Context context;
    /**
     * Set in onBindDialogView and read again on OK, so the fields saved always match the fields
     * that were shown.
     */
    private String conversionMethod;

    public InsulinConversionPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Standard OK and Cancel labels; the OK click behaviour is replaced later in showDialog.
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        // A null icon leaves the dialog without an icon.
        setDialogIcon(null);
    }

    /**
     * Returns the stored be factor for an index, or 1 when nothing was saved for it. The id is
     * turned into text with toString, so 3 reads key "insulin_be_units_3".
     */
    public static Float getBeUnits(Integer id, Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPrefs.getFloat("insulin_be_units_" + id.toString(), 1f);
    }

    /**
     * Same lookup as getBeUnits under the jbt prefix, with 1 as the value when the key is absent.
     */
    public static Float getJbtUnits(Integer id, Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPrefs.getFloat("insulin_jbt_units_" + id.toString(), 1f);
    }

    /**
     * Same lookup under the kcal prefix, with 1 as the value when the key is absent.
     */
    public static Float getKcalUnits(Integer id, Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPrefs.getFloat("insulin_kcal_units_" + id.toString(), 1f);
    }

    // A stored value of 1 is the default and leaves the field empty
    private void showBeUnits(EditText editText, Integer id) {
        Float units = getBeUnits(id, getContext());

        // Negative stored values also leave the field empty; a stored 2.5 is shown as "2.5"
        // through Float.toString.
        if (units >= 0 && units != 1f) {
            editText.setText(units.toString());
        }
    }

    /**
     * Parses one kcal field and writes it at once. "" and "." both strip to empty and store 1;
     * "12.5" stores 12.5; any other text is passed to Float.valueOf as it stands.
     */
    private void saveKcalUnits(Integer id, String kcalUnits) {
        Float kcal = null;

        // Removing every dot treats input made only of dots, such as "..", the same as an empty
        // field.
        if(kcalUnits.length() == 0 || kcalUnits.replace(".", "").length() == 0) {
            kcal = 1f;
        } else {
            kcal = Float.valueOf(kcalUnits);
        }

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putFloat(kcalKeyPrefix + id.toString(), kcal);
        // commit writes synchronously, so the 24 saves in the OK listener each finish before the
        // next starts.
        editor.commit();
    }

    /**
     * Fills a jbt field with its stored factor, leaving it empty for 1 or negative values, as
     * showBeUnits does.
     */
    private void showJbtUnits(EditText editText, Integer id) {
        Float units = getJbtUnits(id, getContext());

        if (units >= 0 && units != 1f) {
            editText.setText(units.toString());
        }
    }

    /**
     * Fills a kcal field with its stored factor under the same display rule as the be and jbt
     * fields.
     */
    private void showKcalUnits(EditText editText, Integer id) {
        Float units = getKcalUnits(id, getContext());

        if (units >= 0 && units != 1f) {
            editText.setText(units.toString());
        }
    }

    /**
     * Parses and stores one be field with the same rule as saveKcalUnits: empty or dot-only text
     * becomes 1, anything else goes through Float.valueOf.
     */
    public void saveBeUnits(Integer id, String beUnits) {
        Float be = null;

        if(beUnits.length() == 0 || beUnits.replace(".", "").length() == 0) {
            be = 1f;
        } else {
            be = Float.valueOf(beUnits);
        }

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putFloat(beKeyPrefix + id.toString(), be);
        editor.commit();
    }

    /**
     * Parses and stores one jbt field with the same rule as the other save methods, under the jbt
     * prefix.
     */
    public void saveJbtUnits(Integer id, String jbtUnits) {
        Float jbt = null;

        if(jbtUnits.length() == 0 || jbtUnits.replace(".", "").length() == 0) {
            jbt = 1f;
        } else {
            jbt = Float.valueOf(jbtUnits);
        }

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putFloat(jbtKeyPrefix + id.toString(), jbt);
        editor.commit();
    }

    /**
     * Runs while the dialog is being built, before showDialog attaches the OK listener, so
     * conversionMethod is set by the time OK can be pressed.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        dialogView = view;

        // With no stored method the default "1" applies, which binds the be and jbt rows.
        conversionMethod = prefs.getString(context.getString(R.string.pref_insulin_conversion_method), new String("1"));

        // Each field is found by its layout id and then filled from the key with the matching
        // index; an id and its index must line up, since be05 is read from key index 5.
        switch(conversionMethod) {
            case "1":
                beUnitsEdit00 = (EditText) view.findViewById(R.id.be00);
                showBeUnits(beUnitsEdit00, 0);

                beUnitsEdit01 = (EditText) view.findViewById(R.id.be01);
                showBeUnits(beUnitsEdit01, 1);

                beUnitsEdit02 = (EditText) view.findViewById(R.id.be02);
                showBeUnits(beUnitsEdit02, 2);

                beUnitsEdit03 = (EditText) view.findViewById(R.id.be03);
                showBeUnits(beUnitsEdit03, 3);

                beUnitsEdit04 = (EditText) view.findViewById(R.id.be04);
                showBeUnits(beUnitsEdit04, 4);

                beUnitsEdit05 = (EditText) view.findViewById(R.id.be05);
                showBeUnits(beUnitsEdit05, 5);

                beUnitsEdit06 = (EditText) view.findViewById(R.id.be06);
                showBeUnits(beUnitsEdit06, 6);

                beUnitsEdit07 = (EditText) view.findViewById(R.id.be07);
                showBeUnits(beUnitsEdit07, 7);

                beUnitsEdit08 = (EditText) view.findViewById(R.id.be08);
                showBeUnits(beUnitsEdit08, 8);

                beUnitsEdit09 = (EditText) view.findViewById(R.id.be09);
                showBeUnits(beUnitsEdit09, 9);

                beUnitsEdit10 = (EditText) view.findViewById(R.id.be10);
                showBeUnits(beUnitsEdit10, 10);

                beUnitsEdit11 = (EditText) view.findViewById(R.id.be11);
                showBeUnits(beUnitsEdit11, 11);

                beUnitsEdit12 = (EditText) view.findViewById(R.id.be12);
                showBeUnits(beUnitsEdit12, 12);

                beUnitsEdit13 = (EditText) view.findViewById(R.id.be13);
                showBeUnits(beUnitsEdit13, 13);

                beUnitsEdit14 = (EditText) view.findViewById(R.id.be14);
                showBeUnits(beUnitsEdit14, 14);

                beUnitsEdit15 = (EditText) view.findViewById(R.id.be15);
                showBeUnits(beUnitsEdit15, 15);

                beUnitsEdit16 = (EditText) view.findViewById(R.id.be16);
                showBeUnits(beUnitsEdit16, 16);

                beUnitsEdit17 = (EditText) view.findViewById(R.id.be17);
                showBeUnits(beUnitsEdit17, 17);

                beUnitsEdit18 = (EditText) view.findViewById(R.id.be18);
                showBeUnits(beUnitsEdit18, 18);

                beUnitsEdit19 = (EditText) view.findViewById(R.id.be19);
                showBeUnits(beUnitsEdit19, 19);

                beUnitsEdit20 = (EditText) view.findViewById(R.id.be20);
                showBeUnits(beUnitsEdit20, 20);

                beUnitsEdit21 = (EditText) view.findViewById(R.id.be21);
                showBeUnits(beUnitsEdit21, 21);

                beUnitsEdit22 = (EditText) view.findViewById(R.id.be22);
                showBeUnits(beUnitsEdit22, 22);

                beUnitsEdit23 = (EditText) view.findViewById(R.id.be23);
                showBeUnits(beUnitsEdit23, 23);

                jbtUnitsEdit00 = (EditText) view.findViewById(R.id.jbt00);
                showJbtUnits(jbtUnitsEdit00, 0);

                jbtUnitsEdit01 = (EditText) view.findViewById(R.id.jbt01);
                showJbtUnits(jbtUnitsEdit01, 1);

                jbtUnitsEdit02 = (EditText) view.findViewById(R.id.jbt02);
                showJbtUnits(jbtUnitsEdit02, 2);

                jbtUnitsEdit03 = (EditText) view.findViewById(R.id.jbt03);
                showJbtUnits(jbtUnitsEdit03, 3);

                jbtUnitsEdit04 = (EditText) view.findViewById(R.id.jbt04);
                showJbtUnits(jbtUnitsEdit04, 4);

                jbtUnitsEdit05 = (EditText) view.findViewById(R.id.jbt05);
                showJbtUnits(jbtUnitsEdit05, 5);

                jbtUnitsEdit06 = (EditText) view.findViewById(R.id.jbt06);
                showJbtUnits(jbtUnitsEdit06, 6);

                jbtUnitsEdit07 = (EditText) view.findViewById(R.id.jbt07);
                showJbtUnits(jbtUnitsEdit07, 7);

                jbtUnitsEdit08 = (EditText) view.findViewById(R.id.jbt08);
                showJbtUnits(jbtUnitsEdit08, 8);

                jbtUnitsEdit09 = (EditText) view.findViewById(R.id.jbt09);
                showJbtUnits(jbtUnitsEdit09, 9);

                jbtUnitsEdit10 = (EditText) view.findViewById(R.id.jbt10);
                showJbtUnits(jbtUnitsEdit10, 10);

                jbtUnitsEdit11 = (EditText) view.findViewById(R.id.jbt11);
                showJbtUnits(jbtUnitsEdit11, 11);

                jbtUnitsEdit12 = (EditText) view.findViewById(R.id.jbt12);
                showJbtUnits(jbtUnitsEdit12, 12);

                jbtUnitsEdit13 = (EditText) view.findViewById(R.id.jbt13);
                showJbtUnits(jbtUnitsEdit13, 13);

                jbtUnitsEdit14 = (EditText) view.findViewById(R.id.jbt14);
                showJbtUnits(jbtUnitsEdit14, 14);

                jbtUnitsEdit15 = (EditText) view.findViewById(R.id.jbt15);
                showJbtUnits(jbtUnitsEdit15, 15);

                jbtUnitsEdit16 = (EditText) view.findViewById(R.id.jbt16);
                showJbtUnits(jbtUnitsEdit16, 16);

                jbtUnitsEdit17 = (EditText) view.findViewById(R.id.jbt17);
                showJbtUnits(jbtUnitsEdit17, 17);

                jbtUnitsEdit18 = (EditText) view.findViewById(R.id.jbt18);
                showJbtUnits(jbtUnitsEdit18, 18);

                jbtUnitsEdit19 = (EditText) view.findViewById(R.id.jbt19);
                showJbtUnits(jbtUnitsEdit19, 19);

                jbtUnitsEdit20 = (EditText) view.findViewById(R.id.jbt20);
                showJbtUnits(jbtUnitsEdit20, 20);

                jbtUnitsEdit21 = (EditText) view.findViewById(R.id.jbt21);
                showJbtUnits(jbtUnitsEdit21, 21);

                jbtUnitsEdit22 = (EditText) view.findViewById(R.id.jbt22);
                showJbtUnits(jbtUnitsEdit22, 22);

                jbtUnitsEdit23 = (EditText) view.findViewById(R.id.jbt23);
                showJbtUnits(jbtUnitsEdit23, 23);
                break;
            // Under method "2" only kcal fields are bound; the be and jbt references stay null or
            // keep whatever an earlier binding set.
            case "2":
                kcalUnitsEdit00 = (EditText) view.findViewById(R.id.kcal100_00);
                showKcalUnits(kcalUnitsEdit00, 0);

                kcalUnitsEdit01 = (EditText) view.findViewById(R.id.kcal100_01);
                showKcalUnits(kcalUnitsEdit01, 1);

                kcalUnitsEdit02 = (EditText) view.findViewById(R.id.kcal100_02);
                showKcalUnits(kcalUnitsEdit02, 2);

                kcalUnitsEdit03 = (EditText) view.findViewById(R.id.kcal100_03);
                showKcalUnits(kcalUnitsEdit03, 3);

                kcalUnitsEdit04 = (EditText) view.findViewById(R.id.kcal100_04);
                showKcalUnits(kcalUnitsEdit04, 4);

                kcalUnitsEdit05 = (EditText) view.findViewById(R.id.kcal100_05);
                showKcalUnits(kcalUnitsEdit05, 5);

                kcalUnitsEdit06 = (EditText) view.findViewById(R.id.kcal100_06);
                showKcalUnits(kcalUnitsEdit06, 6);

                kcalUnitsEdit07 = (EditText) view.findViewById(R.id.kcal100_07);
                showKcalUnits(kcalUnitsEdit07, 7);

                kcalUnitsEdit08 = (EditText) view.findViewById(R.id.kcal100_08);
                showKcalUnits(kcalUnitsEdit08, 8);

                kcalUnitsEdit09 = (EditText) view.findViewById(R.id.kcal100_09);
                showKcalUnits(kcalUnitsEdit09, 9);

                kcalUnitsEdit10 = (EditText) view.findViewById(R.id.kcal100_10);
                showKcalUnits(kcalUnitsEdit10, 10);

                kcalUnitsEdit11 = (EditText) view.findViewById(R.id.kcal100_11);
                showKcalUnits(kcalUnitsEdit11, 11);

                kcalUnitsEdit12 = (EditText) view.findViewById(R.id.kcal100_12);
                showKcalUnits(kcalUnitsEdit12, 12);

                kcalUnitsEdit13 = (EditText) view.findViewById(R.id.kcal100_13);
                showKcalUnits(kcalUnitsEdit13, 13);

                kcalUnitsEdit14 = (EditText) view.findViewById(R.id.kcal100_14);
                showKcalUnits(kcalUnitsEdit14, 14);

                kcalUnitsEdit15 = (EditText) view.findViewById(R.id.kcal100_15);
                showKcalUnits(kcalUnitsEdit15, 15);

                kcalUnitsEdit16 = (EditText) view.findViewById(R.id.kcal100_16);
                showKcalUnits(kcalUnitsEdit16, 16);

                kcalUnitsEdit17 = (EditText) view.findViewById(R.id.kcal100_17);
                showKcalUnits(kcalUnitsEdit17, 17);

                kcalUnitsEdit18 = (EditText) view.findViewById(R.id.kcal100_18);
                showKcalUnits(kcalUnitsEdit18, 18);

                kcalUnitsEdit19 = (EditText) view.findViewById(R.id.kcal100_19);
                showKcalUnits(kcalUnitsEdit19, 19);

                kcalUnitsEdit20 = (EditText) view.findViewById(R.id.kcal100_20);
                showKcalUnits(kcalUnitsEdit20, 20);

                kcalUnitsEdit21 = (EditText) view.findViewById(R.id.kcal100_21);
                showKcalUnits(kcalUnitsEdit21, 21);

                kcalUnitsEdit22 = (EditText) view.findViewById(R.id.kcal100_22);
                showKcalUnits(kcalUnitsEdit22, 22);

                kcalUnitsEdit23 = (EditText) view.findViewById(R.id.kcal100_23);
                showKcalUnits(kcalUnitsEdit23, 23);
                break;
        }
    }

    /**
     * super.showDialog builds and shows the dialog, so the button can only be fetched after that
     * call.
     */
    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // Replace the positive button handler so all fields are saved before closing
        Button positive = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // A listener set straight on the button runs instead of the dialog's default OK handling,
        // so the dialog stays open until this code dismisses it.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching on the value read at bind time means only the rows that were shown are
                // written; rows of the other method keep their stored values.
                switch(conversionMethod) {
                    case "1":
                        Integer[] viewIds = new Integer[] {
                                R.id.be00, R.id.be01, R.id.be02, R.id.be03, R.id.be04, R.id.be05, R.id.be06, R.id.be07, R.id.be08, R.id.be09, R.id.be10, R.id.be11,
                                R.id.be12, R.id.be13, R.id.be14, R.id.be15, R.id.be16, R.id.be17, R.id.be18, R.id.be19, R.id.be20, R.id.be21, R.id.be22, R.id.be23
                        };

                        // The index is the position in the id array, so the array order must match
                        // the key indexes: the sixth entry, be05, is saved under index 5.
                        Integer index = 0;

                        for (Integer id : viewIds) {
                            EditText editText = (EditText) dialogView.findViewById(id);
                            saveBeUnits(index, editText.getText().toString());
                            index++;
                        }

                        viewIds = new Integer[] {
                                R.id.jbt00, R.id.jbt01, R.id.jbt02, R.id.jbt03, R.id.jbt04, R.id.jbt05, R.id.jbt06, R.id.jbt07, R.id.jbt08, R.id.jbt09, R.id.jbt10, R.id.jbt11,
                                R.id.jbt12, R.id.jbt13, R.id.jbt14, R.id.jbt15, R.id.jbt16, R.id.jbt17, R.id.jbt18, R.id.jbt19, R.id.jbt20, R.id.jbt21, R.id.jbt22, R.id.jbt23
                        };

                        // The index restarts at 0 so the jbt keys use the same 0 to 23 range as
                        // the be keys.
                        index = 0;

                        for (Integer id : viewIds) {
                            EditText editText = (EditText) dialogView.findViewById(id);
                            saveJbtUnits(index, editText.getText().toString());
                            index++;
                        }

                        break;
                    // The kcal case reuses viewIds and index, which Java allows because both are
                    // declared in the same switch block.
                    case "2":
                        viewIds = new Integer[] {
                                R.id.kcal100_00, R.id.kcal100_01, R.id.kcal100_02, R.id.kcal100_03, R.id.kcal100_04, R.id.kcal100_05, R.id.kcal100_06, R.id.kcal100_07, R.id.kcal100_08, R.id.kcal100_09, R.id.kcal100_10, R.id.kcal100_11,
                                R.id.kcal100_12, R.id.kcal100_13, R.id.kcal100_14, R.id.kcal100_15, R.id.kcal100_16, R.id.kcal100_17, R.id.kcal100_18, R.id.kcal100_19, R.id.kcal100_20, R.id.kcal100_21, R.id.kcal100_22, R.id.kcal100_23
                        };

                        index = 0;

                        for (Integer id : viewIds) {
                            EditText editText = (EditText) dialogView.findViewById(id);
                            saveKcalUnits(index, editText.getText().toString());
                            index++;
                        }

                        break;
                }

                // The toast appears for every method value, even one that matched no case and
                // saved nothing.
                Toast.makeText(getContext(), context.getString(R.string.saved), Toast.LENGTH_SHORT).show();

                // Dismissing here closes the dialog after all fields of the active method have
                // been committed.
                getDialog().dismiss();
            }
        });
    }

    /**
     * Only delegates to the base preference click, which opens the dialog.
     */
    @Override
    protected void onClick() {
        super.onClick();

    }
}
