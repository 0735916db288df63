/*
 * Shows the settings screen from an XML preference resource and keeps each preference's summary in
 * step with its stored value. onAttach binds the host activity and its PreferencesListener,
 * onCreate sets up the menu and the keyboard mode, and onActivityCreated builds the screen, writes
 * missing defaults, fills the summaries once and removes categories that should not show. From
 * onResume to onPause the fragment listens for shared-preference changes, redraws the matching
 * summary and acts on some keys, such as language, scale model or notifications. The ok menu item
 * or an ok preference runs saveSettings, and only if its checks pass does the screen give way to
 * product search. The gram-based nutrient intake and the custom kcal total are coupled through the
 * usingGramIntake flag.
 */
package app.diary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import ixsalor.krzysztof.vitascale.AppSettings;
import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.MainActivity;
import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;
import ixsalor.krzysztof.vitascale.preferences.DailyNutritionIntakePreferences;
import ixsalor.krzysztof.vitascale.preferences.DateDialogPreferences;
import ixsalor.krzysztof.vitascale.preferences.InsulinConversionPreferences;

import app.data.DatePreferences;
import app.data.PreferencesModel;
import app.data.ProductTable;
import app.database.ProductDatabase;

import util.BaseScaleComponent;
import dialogs.AlertDialogs;
import preference.BasePreferenceFragment;
import util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own shared-preference listener. Registration is tied to onResume and onPause, so
 * only edits made while the screen is in front reach onSharedPreferenceChanged.
 */
public class PreferencesFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static handle to the app's shared preferences. It is set in onActivityCreated and fetched
     * again at the end of each change callback, and saveSettings reads it, so it must be set
     * before a save runs.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * Scale model that was stored when the screen loaded.
     */
    private static String scaleModelValue;
    private Boolean advancedSettingsEnabled;
    private InsulinConversionPreferences insulinConversionPreference;
    private Preference userAccountPreference;
    private ListPreference sexPreference;
    private DateDialogPreferences dateOfBirthPreference;
    private EditTextPreference heightPreference;
    private EditTextPreference weightPreference;
    private ListPreference physicalActivityPreference;
    private ListPreference goalPreference;
    private ListPreference insulinConversionMethodPreference;
    private EditTextPreference customDailyKcalPreference;
    private ListPreference glucoseUnitPreference;
    /**
     * Supplies the glucose unit labels used in the summaries.
     */
    private BaseScaleComponent unitFormatter;
    private MainActivity mainActivity;
    private DailyNutritionIntakePreferences nutritionIntakePreference;
    /**
     * Receives the notifications flag, which saveSettings copies over from the shared preferences
     * on each successful save.
     */
    private PreferencesModel notificationSettings;
    private AppSettings appSettings;
    private DatePreferences preferenceStore;
    PreferenceScreen preferenceScreen;
    private Context appContext;
    private ListPreference scaleModelPreference;
    private ListPreference languagePreference;
    /**
     * The host activity seen as a PreferencesListener. It is set in onAttach and cleared in
     * onDetach, and onCreate and openProductSearch both call it, so they must run while the
     * fragment is attached.
     */
    private PreferencesListener listener;
    /**
     * Language resolved in onActivityCreated and reused by onStart to list the scale models for
     * that language.
     */
    private String language;
    /**
     * Set when the gram branch of the nutrient case writes a computed kcal total, so that the kcal
     * case keeps the gram amounts that produced it. The kcal case clears the flag again.
     */
    private boolean usingGramIntake = false;

    /**
     * Maps a stored goal value to the goals array entry at the same position, for five exact
     * strings in order. Any other value, the empty string included, yields the undefined label, so
     * the array must keep this order.
     */
    private String goalLabel(String value) {
        String[] options = getResources().getStringArray(R.array.goals);
        switch (value) {
            case "-20":
                return options[0];
            case "-15":
                return options[1];
            case "0":
                return options[2];
            case "15":
                return options[3];
            case "20":
                return options[4];
        }
        return getString(R.string.undefined);
    }

    /**
     * Uses the same scheme as goalLabel for activity values. The match is on exact text, so a
     * stored "1.20" would not match "1.2" and would show as undefined.
     */
    private String physicalActivityLabel(String value) {
        String[] options = getResources().getStringArray(R.array.physical_activity);

        switch (value) {
            case "1.2":
                return options[0];
            case "1.375":
                return options[1];
            case "1.55":
                return options[2];
            case "1.725":
                return options[3];
            case "1.9":
                return options[4];
        }
        return getString(R.string.undefined);
    }

    /**
     * Callbacks that the host activity must provide, since onAttach rejects a context without
     * them. setSoftInputMode is used in onCreate, and clearState runs after the switch to product
     * search.
     */
    public interface PreferencesListener {
        void setSoftInputMode(Integer mode);
        void clearState();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the app title on leaving. The listener reference is then dropped so that it is
        // never called once the fragment is detached.
        mainActivity.setTitle(getString(R.string.app_name));
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ok item leaves the screen only when saveSettings passes its checks; on false a
        // dialog has been shown and the screen stays. In both cases the item is still passed on to
        // super.
        if (item.getItemId() == R.id.ok) {
            if (saveSettings()) {
                openProductSearch();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so changes are not handled while the fragment
        // is paused.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart follows onActivityCreated, so language and scaleModelPreference are already set
        // here. The scale list is rebuilt each time the fragment starts.
        updateScaleModelEntries(language);
    }

    /**
     * Pops the top back-stack entry, then replaces whatever sits in mainLayout with a new product
     * search fragment tagged with the app name, and last tells the host to clear its state. Both
     * callers run it only after saveSettings returned true.
     */
    public void openProductSearch() {
        BaseFragment fragment = ProductSearchFragment.newInstance(null);
        fragment.setFragmentId(getString(R.string.product_search_fragment_id));
        mainActivity.getSupportFragmentManager()
                .popBackStack();

        mainActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.mainLayout, fragment, getString(R.string.app_name))
                .commit();

        listener.clearState();
    }

    /**
     * Maps "1" and "2" to the first two conversion method labels, and any other value to the
     * undefined label. The same two values pick the insulin dialog layout on load and on change.
     */
    public String conversionMethodLabel(String method) {
        String[] options = getResources().getStringArray(R.array.conversion_methods);

        switch (method) {
            case "1":
                return options[0];
            case "2":
                return options[1];
        }

        return getString(R.string.undefined);
    }

    /**
     * Maps "1" and "2" to the two sex labels; an empty or unknown stored value gives the undefined
     * label.
     */
    public String sexLabel(String sex) {
        String[] options = getResources().getStringArray(R.array.sex);

        switch (sex) {
            case "1":
                return  options[0];
            case "2":
                return  options[1];
        }

        return getString(R.string.undefined);
    }

    /**
     * The checks run in order: language first, then diabetic setup. The first one that fails shows
     * a dialog and returns false with nothing written. Only when both pass are the values below
     * written and true returned, which callers take as leave to open product search.
     */
    public boolean saveSettings() {
        if (VitaScale.getInstance().resolveLanguage().length() == 0) {
            // Ask user to choose a language
            AlertDialogs.createDialog(mainActivity, getString(R.string.choose_language)).show();
            return false;
        } else if (
            sharedPreferences.getBoolean(getString(R.string.pref_enable_diabetics_functions), false)
            && (
                !sharedPreferences.contains(getString(R.string.pref_confirm_insulin_conversion_configuration))
                || !sharedPreferences.getBoolean(getString(R.string.pref_confirm_insulin_conversion_configuration), false)
            )
        ) {
            // Ask user to go through the configuration of the conversion function once
            AlertDialogs
                .createDialog(mainActivity, getString(R.string.please_confirm_insulin_conversion_configuration))
                .show();
            return false;
        } else {
            // Writes an explicit false when the diabetics switch was never stored, so later reads
            // find the key present.
            if (
                !sharedPreferences.contains(getString(R.string.pref_enable_diabetics_functions))
            ) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getString(R.string.pref_enable_diabetics_functions), false);
                editor.commit();
            }

            // With diabetic functions off, the confirmation is reset, so switching them on again
            // later makes saveSettings ask for a fresh confirmation.
            if (!sharedPreferences.getBoolean(getString(R.string.pref_enable_diabetics_functions), false)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getString(R.string.pref_confirm_insulin_conversion_configuration), false);
                editor.commit();
            }

            // The flag counts as false when never set, and it is copied into the PreferencesModel
            // store on each successful save.
            Boolean notificationsEnabled = sharedPreferences.getBoolean(getString(R.string.pref_notifications_enabled), false);
            Log.d("PreferencesFragment", "saveSettings, notificationsEnabled: " + notificationsEnabled);
            notificationSettings.saveBoolean(getString(R.string.pref_notifications_enabled), notificationsEnabled);

            return true;
        }
    }

    /**
     * Builds the scale model choices for one language. Names from the .db list come first in their
     * own order, and each .txt name not yet present is appended after them, so a shared name
     * appears once. The values keep the raw names, while the labels are the same list with "-"
     * swapped for readable text, and both arrays share positions. Example: db names [A, -] and txt
     * names [-, B] give values [A, -, B] and labels [A, other-scale text, B].
     */
    public void updateScaleModelEntries(String language) {
        List<String> scales = VitaScale.getInstance().listAssetFiles("files", language, ".txt");
        List<String> databases = VitaScale.getInstance().listAssetFiles("databases", language, ".db");

        for (String scale : scales) {
            if (!databases.contains(scale)) {
                databases.add(scale);
            }
        }

        // A copy, so relabelling "-" for display leaves the list used for the values untouched.
        List<String> rawList = new ArrayList<>(databases);

        // The "-" entry gets a readable label
        for (int i = 0; i < rawList.size(); i++) {
            if (rawList.get(i).equals("-")) {
                rawList.set(i, mainActivity.getString(ProductDatabase.otherScale));
            }
        }

        String[] modelsArray = new String[databases.size()];
        String[] modelsArrayNames = new String[rawList.size()];
        databases.toArray(modelsArray);
        rawList.toArray(modelsArrayNames);

        // Entries and values must have the same length and order, since ListPreference pairs them
        // by index.
        scaleModelPreference.setEntries(modelsArrayNames);
        scaleModelPreference.setEntryValues(modelsArray);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Resolves the key to the id of a string resource with the same name, so a case matches
        // only when the key text equals its resource name. An unknown key gives 0, and then no
        // case runs but the refresh at the end still does.
        Integer keyId = getResources().getIdentifier(key, "string", mainActivity.getPackageName());
        // Read before the switch, after the change is already stored, so the nutrient case sees
        // the new numbers. The value -1 marks an intake as unset, as unset below does.
        Float fatIntakePercent = appSettings.getFatPercentIntake();
        Float carbIntakePercent = appSettings.getCarbPercentIntake();
        Float protIntakePercent = appSettings.getProtPercentIntake();
        Float fatIntakeAmount = appSettings.getFatAmountIntake();
        Float carbIntakeAmount = appSettings.getCarbAmountIntake();
        Float protIntakeAmount = appSettings.getProtAmountIntake();
        Float unset = -1.0f;

        switch (keyId) {
            case R.string.pref_language:
                // Language was changed, restart the activity
                appSettings.setScaleModel("-");
                // The scale model is reset first because the model list depends on the language.
                // The activity is then restarted with its own intent.
                mainActivity.finish();
                startActivity(mainActivity.getIntent());

                break;
            case R.string.pref_scale_model:
                // Opens the database for the newly stored model and hands it to the activity, so
                // later lookups use that model's data.
                VitaScale.getInstance().openDatabase(appSettings.getScaleModel());
                mainActivity.databaseHelper = VitaScale.getInstance().database;
                scaleModelPreference.setSummary(appSettings.getScaleModelOrDefault());
                break;
            case R.string.pref_user_login:
                String userLogin = appSettings.getPreferences().getString(key, "");

                // An empty login means no account, so the title falls back to the no-account text
                // and the summary invites the user to set login data.
                if (userLogin.length() == 0) {
                    userAccountPreference.setTitle(getString(R.string.account_none));
                    userAccountPreference.setSummary(getString(R.string.set_login_data));
                } else {
                    userAccountPreference.setTitle(userLogin);
                    userAccountPreference.setSummary(getString(R.string.edit_login_data));
                }

                break;
            case R.string.pref_sex:
                sexPreference.setSummary(sexLabel(prefs.getString(key, "")));
                break;
            case R.string.pref_date_of_birth:
                String dateOfBirth = appSettings.getPreferences().getString(key, "");
                if (dateOfBirth.length() > 0) {
                    // Stored dates are dash-separated and are shown joined with dots: "a-b-c"
                    // shows as "a.b.c". The load path does the same conversion.
                    dateOfBirthPreference.setSummary(DateUtils.join(DateUtils.split(dateOfBirth, "-"), "."));
                } else {
                    dateOfBirthPreference.setSummary(getString(R.string.undefined));
                }
                break;
            case R.string.pref_height:
                String height = appSettings.getPreferences().getString(key, "");
                // Height is shown as stored with the cm suffix; unlike weight, it gets no number
                // check here.
                if (height.length() == 0) {
                    heightPreference.setSummary(getString(R.string.undefined));
                } else {
                    heightPreference.setSummary(height + getString(R.string.cm));
                }
                break;
            case R.string.pref_weight:
                String weight = appSettings.getPreferences().getString(key, "");
                // A weight that is no number (".") is cleared, so that it reads as unset, as an
                // empty one does.
                if (!BaseScaleComponent.isDecimal(weight)) {
                    weight = "";
                    // setText also writes the cleared value back, so both the field and the stored
                    // value then read as empty.
                    weightPreference.setText(weight);
                }
                if (weight.length() == 0) {
                    weightPreference.setSummary(getString(R.string.undefined));
                } else {
                    weightPreference.setSummary(weight + getString(R.string.kg));
                }
                break;
            case R.string.pref_physical_activity:
                physicalActivityPreference.setSummary(physicalActivityLabel(prefs.getString(key, "")));
                break;
            case R.string.pref_my_goal:
                goalPreference.setSummary(goalLabel(prefs.getString(key, "")));
                break;
            case R.string.pref_custom_daily_kcal_intake:
                // A kcal total typed by hand, with the flag not set, resets all three gram amounts
                // to -1 so they read as unset. When the flag is set, the change came from the gram
                // branch below and the amounts are kept.
                if (!usingGramIntake) {
                    appSettings.setFatAmountIntake(unset);
                    appSettings.setCarbAmountIntake(unset);
                    appSettings.setProtAmountIntake(unset);
                }
                // Cleared after one use, so only the kcal change that follows a gram write is
                // spared.
                usingGramIntake = false;
                String customDailyKcalIntake = prefs.getString(key, "");
                // An empty total means no custom value, and the summary then says it is
                // calculated.
                if (customDailyKcalIntake.length() == 0) {
                    customDailyKcalPreference.setSummary(getString(R.string.calculated));
                } else {
                    customDailyKcalPreference.setSummary(customDailyKcalIntake + getString(R.string.kcal));
                }
                break;
            case R.string.pref_fat_percent_intake:
            case R.string.pref_carb_percent_intake:
            case R.string.pref_prot_percent_intake:
            case R.string.pref_fat_amount_intake:
            case R.string.pref_carb_amount_intake:
            case R.string.pref_prot_amount_intake:
                // The percent split comes first: when all three percents are set, the grams are
                // ignored even if they are set too. Each set counts only with all three values.
                // Example: percents 30, 50 and 20 show as "30.0%" and so on, since Float.toString
                // keeps one decimal.
                if (
                        fatIntakePercent.floatValue() != -1.0f
                                && carbIntakePercent.floatValue() != -1.0f
                                && protIntakePercent.floatValue() != -1.0f
                ) {
                    String summary = getString(R.string.fat) + ": " + fatIntakePercent.toString() + "%;"
                            + " " + getString(R.string.carbohydrates_short) + ": " + carbIntakePercent .toString() + "%;"
                            + " " + getString(R.string.protein) + ": " + protIntakePercent.toString() + "%;";

                    nutritionIntakePreference.setSummary(summary);
                } else if (
                        fatIntakeAmount.floatValue() != -1.0f
                                && carbIntakeAmount.floatValue() != -1.0f
                                && protIntakeAmount.floatValue() != -1.0f
                ) {
                    // Raised before the kcal writes below, so that if the kcal case runs for them
                    // it keeps the gram amounts.
                    usingGramIntake = true;
                    String summary = getString(R.string.fat) + ": " + fatIntakeAmount.toString() + getString(R.string.g) + ";"
                            + " " + getString(R.string.carbohydrates_short) + ": " + carbIntakeAmount .toString() + getString(R.string.g) + ";"
                            + " " + getString(R.string.protein) + ": " + protIntakeAmount.toString() + getString(R.string.g) + ";";

                    // The kcal total is the sum of the per-nutrient conversions, rounded to zero
                    // decimals. It is stored and shown as an int string, e.g. "1850", as on load.
                    Double kcal = BaseScaleComponent.round(
                            ProductTable.kcalFromFat(fatIntakeAmount.doubleValue())
                                    + ProductTable.kcalFromCarbs(carbIntakeAmount.doubleValue())
                                    + ProductTable.kcalFromProtein(protIntakeAmount.doubleValue()),
                            0
                    );
                    // intValue drops the ".0" that the text of a Double would carry, so 1850.0
                    // becomes "1850". The total goes both to appSettings and to the edit field,
                    // and the summary is set directly.
                    appSettings.setCustomDailyKcalIntake(String.valueOf(kcal.intValue()));
                    customDailyKcalPreference.setText(String.valueOf(kcal.intValue()));
                    customDailyKcalPreference.setSummary(String.valueOf(kcal.intValue()) + getString(R.string.kcal));
                    // An unchanged kcal fires no change, so the mark is cleared here as well.
                    usingGramIntake = false;

                    nutritionIntakePreference.setSummary(summary);
                } else {
                    // Neither set is complete, so the intake is shown as calculated.
                    nutritionIntakePreference.setSummary(getString(R.string.calculated));
                }

                break;
            case R.string.pref_glucose_unit:
                // Falls back to "1" when the key is missing. Integer.valueOf throws
                // NumberFormatException on text that is not a whole number.
                String glucoseUnitValue = appSettings.getPreferences().getString(key, "1");
                glucoseUnitPreference.setSummary(unitFormatter.getGlucoseUnitLabel(Integer.valueOf(glucoseUnitValue)));
                break;
            case R.string.pref_insulin_conversion_method:
                /* Read the stored insulin conversion method */
                String conversionMethod = appSettings.getPreferences().getString(key, "");
                insulinConversionMethodPreference.setSummary(conversionMethodLabel(conversionMethod));
                /* Set dialog layout for the insulin configuration preferences */
                switch (conversionMethod) {
                    case "1":
                        insulinConversionPreference.setDialogLayoutResource(R.layout.conversion_be_jbt_preferences);
                        break;
                    case "2":
                        insulinConversionPreference.setDialogLayoutResource(R.layout.conversion_kcal_preferences);
                        break;
                }
                break;
            case R.string.pref_notifications_enabled:
                // Only switching on acts here. A help page is layered onto layer1 and put on the
                // back stack, so Back closes it. Switching off does nothing here, and the flag is
                // copied over later in saveSettings.
                Boolean isEnabled = Boolean.valueOf(prefs.getBoolean(key, false));
                if (isEnabled) {
                    WebViewFragment webViewFragment = WebViewFragment.newInstance(VitaScale.getInstance().apiUrl + getString(R.string.help_meals_notifications));
                    webViewFragment.setHideIconOnExit(true);
                    webViewFragment.setFragmentId(getString(R.string.help));
                    mainActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.fade_in, R.anim.abc_fade_out, R.anim.fade_in, R.anim.abc_fade_out)
                            .add(R.id.layer1, webViewFragment, getString(R.string.help))
                            .addToBackStack(getString(R.string.help))
                            .commit();
                }
                break;
        }

        // Runs for every key, matched or not. It fetches the static prefs handle again, refreshes
        // the date store's today and records today as the latest date.
        sharedPreferences = VitaScale.getInstance().getSharedPrefs();
        preferenceStore.refreshToday();
        appSettings.updateLatestDate(DateUtils.today());
    }

    /**
     * Builds the screen and fills each summary from the stored values. The singletons are fetched
     * first, and every findPreference call below relies on addPreferencesFromResource having built
     * the screen.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        language = VitaScale.getInstance().resolveLanguage();
        unitFormatter = VitaScale.getInstance().utils;
        appSettings = VitaScale.getInstance().settings;
        notificationSettings = appSettings.getPreferences();
        preferenceStore = appSettings.getDatabase();
        addPreferencesFromResource(R.xml.preferences);
        preferenceScreen = getPreferenceScreen();
        sharedPreferences = VitaScale.getInstance().getSharedPrefs();

        Log.d("PreferenceFragment", "onActivityCreated, context: " + mainActivity.getApplicationContext().getClass().getName());

        languagePreference = (ListPreference) preferenceScreen.findPreference(mainActivity.getString(R.string.pref_language));
        // Shows the display name of the resolved language, not its raw code.
        languagePreference.setSummary(VitaScale.getInstance().getLanguageName(VitaScale.getInstance().resolveLanguage()));

        scaleModelPreference = (ListPreference) preferenceScreen.findPreference(mainActivity.getString(R.string.pref_scale_model));

        // Memorise value and select the "-" entry when no model is set
        scaleModelValue = appSettings.getScaleModel();
        if (scaleModelValue.equals("-")) {
            scaleModelPreference.setValue("-");
        }
        // Set summary for pref_scale_model
        scaleModelPreference.setSummary(appSettings.getScaleModelOrDefault());

        sexPreference = (ListPreference) preferenceScreen.findPreference(mainActivity.getString(R.string.pref_sex));
        sexPreference.setSummary(sexLabel(sharedPreferences.getString(getString(R.string.pref_sex), "")));


        // Uses the same dash-to-dot display as the change callback.
        dateOfBirthPreference = (DateDialogPreferences) preferenceScreen.findPreference(mainActivity.getString(R.string.pref_date_of_birth));
        String dateOfBirth = sharedPreferences.getString(getString(R.string.pref_date_of_birth), "");
        if (dateOfBirth.length() > 0) {
            dateOfBirthPreference.setSummary(DateUtils.join(DateUtils.split(dateOfBirth, "-"), "."));
        } else {
            dateOfBirthPreference.setSummary(getString(R.string.undefined));
        }

        heightPreference = (EditTextPreference) preferenceScreen.findPreference(mainActivity.getString(R.string.pref_height));
        String height = sharedPreferences.getString(getString(R.string.pref_height), "");
        if (height.length() == 0) {
            heightPreference.setSummary(getString(R.string.undefined));
        } else {
            heightPreference.setSummary(height + getString(R.string.cm));
        }

        weightPreference = (EditTextPreference) preferenceScreen.findPreference(mainActivity.getString(R.string.pref_weight));
        String weight = sharedPreferences.getString(getString(R.string.pref_weight), "");
        // On load, the weight is not checked for being a number, unlike in the change callback.
        if (weight.length() == 0) {
            weightPreference.setSummary(getString(R.string.undefined));
        } else {
            weightPreference.setSummary(weight + getString(R.string.kg));
        }

        physicalActivityPreference = (ListPreference) preferenceScreen.findPreference(mainActivity.getString(R.string.pref_physical_activity));
        physicalActivityPreference.setSummary(physicalActivityLabel(sharedPreferences.getString(getString(R.string.pref_physical_activity), "")));

        goalPreference = (ListPreference) preferenceScreen.findPreference(mainActivity.getString(R.string.pref_my_goal));
        goalPreference.setSummary(goalLabel(sharedPreferences.getString(getString(R.string.pref_my_goal), "")));

        customDailyKcalPreference = (EditTextPreference) preferenceScreen.findPreference(mainActivity.getString(R.string.pref_custom_daily_kcal_intake));
        String customDailyKcal = sharedPreferences.getString(getString(R.string.pref_custom_daily_kcal_intake), "");
        if (customDailyKcal.length() == 0) {
            customDailyKcalPreference.setSummary(getString(R.string.calculated));
        } else {
            customDailyKcalPreference.setSummary(customDailyKcal + getString(R.string.kcal));
        }

        // The percent block runs before the gram block, so when both sets are complete the gram
        // summary, written second, is the one shown. If neither set is complete, the summary stays
        // as the XML defines it.
        nutritionIntakePreference = (DailyNutritionIntakePreferences) preferenceScreen.findPreference(mainActivity.getString(R.string.pref_daily_nutrition_intake_configuration));
        nutritionIntakePreference.setDialogLayoutResource(R.layout.daily_nutrition_intake_preferences);
        Float fatIntakePercent = sharedPreferences.getFloat(getString(R.string.pref_fat_percent_intake), -1.0f);
        Float carbIntakePercent = sharedPreferences.getFloat(getString(R.string.pref_carb_percent_intake), -1.0f);
        Float protIntakePercent = sharedPreferences.getFloat(getString(R.string.pref_prot_percent_intake), -1.0f);

        if (
                fatIntakePercent.floatValue() != -1.0f
                && carbIntakePercent.floatValue() != -1.0f
                && protIntakePercent.floatValue() != -1.0f
        ) {
            String summary = getString(R.string.fat) + ": " + fatIntakePercent.toString() + "%;"
                    + " " + getString(R.string.carbohydrates_short) + ": " + carbIntakePercent .toString() + "%;"
                    + " " + getString(R.string.protein) + ": " + protIntakePercent.toString() + "%;";

            nutritionIntakePreference.setSummary(summary);
        }
        Float fatIntakeAmount = sharedPreferences.getFloat(getString(R.string.pref_fat_amount_intake), -1.0f);
        Float carbIntakeAmount = sharedPreferences.getFloat(getString(R.string.pref_carb_amount_intake), -1.0f);
        Float protIntakeAmount = sharedPreferences.getFloat(getString(R.string.pref_prot_amount_intake), -1.0f);

        if (
                fatIntakeAmount.floatValue() != -1.0f
                        && carbIntakeAmount.floatValue() != -1.0f
                        && protIntakeAmount.floatValue() != -1.0f
        ) {
            String summary = getString(R.string.fat) + ": " + fatIntakeAmount.toString() + getString(R.string.g) + ";"
                    + " " + getString(R.string.carbohydrates_short) + ": " + carbIntakeAmount .toString() + getString(R.string.g) + ";"
                    + " " + getString(R.string.protein) + ": " + protIntakeAmount.toString() + getString(R.string.g) + ";";

            nutritionIntakePreference.setSummary(summary);
        }

        // Looked up by key; the diabetic preferences below are searched inside this category.
        PreferenceCategory diabeticsCategory = findCategory("diabeticsCategory");

        String glucoseUnitValue = sharedPreferences.getString(getString(R.string.pref_glucose_unit), "");
        // A missing unit is stored as "1" with commit and read back, so the list and the stored
        // value agree before Integer.valueOf parses it.
        if (glucoseUnitValue.length() == 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(getString(R.string.pref_glucose_unit), "1");
            editor.commit();
            glucoseUnitValue = sharedPreferences.getString(getString(R.string.pref_glucose_unit), "1");
        }

        glucoseUnitPreference = (ListPreference) diabeticsCategory.findPreference(mainActivity.getString(R.string.pref_glucose_unit));
        glucoseUnitPreference.setSummary(unitFormatter.getGlucoseUnitLabel(Integer.valueOf(glucoseUnitValue)));

        String conversionMethod = sharedPreferences.getString(getString(R.string.pref_insulin_conversion_method), "");
        // A missing method is likewise stored as "1", which also picks the first dialog layout
        // below.
        if (conversionMethod.length() == 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(getString(R.string.pref_insulin_conversion_method), "1");
            editor.commit();
            conversionMethod = sharedPreferences.getString(getString(R.string.pref_insulin_conversion_method), "1");
        }

        insulinConversionMethodPreference = (ListPreference) diabeticsCategory.findPreference(mainActivity.getString(R.string.pref_insulin_conversion_method));
        insulinConversionMethodPreference.setSummary(conversionMethodLabel(conversionMethod));

        insulinConversionPreference = (InsulinConversionPreferences) diabeticsCategory.findPreference(mainActivity.getString(R.string.pref_insulin_conversion_configuration));
        switch (conversionMethod) {
            case "1":
                insulinConversionPreference.setDialogLayoutResource(R.layout.conversion_be_jbt_preferences);
                break;
            case "2":
                insulinConversionPreference.setDialogLayoutResource(R.layout.conversion_kcal_preferences);
                break;
        }

        boolean isConfirmed = sharedPreferences.getBoolean(getString(R.string.pref_confirm_insulin_conversion_configuration), false);

        // Once confirmed, the confirm item is removed from the category. saveSettings resets the
        // confirmation when diabetic functions are off, so the item shows again on the next load.
        if (isConfirmed) {
            diabeticsCategory.removePreference(
                    diabeticsCategory.findPreference(mainActivity.getString(R.string.pref_confirm_insulin_conversion_configuration))
            );
        }

        advancedSettingsEnabled = appSettings.isAdvancedSettingsEnabled(false);
        PreferenceCategory accountCategory = findCategory("accountCategory");
        // Fetched before the account category may be removed, so the field is still set when the
        // login case of the change callback runs.
        userAccountPreference = accountCategory.findPreference("pref_user_account");

        // Without advanced settings, the settings and account categories are removed from the
        // screen, and the insulin pump item from the diabetics category.
        if (!advancedSettingsEnabled) {
            PreferenceCategory settingsCategory = findCategory("settingsCategory");
            preferenceScreen.removePreference(settingsCategory);
            preferenceScreen.removePreference(accountCategory);
            diabeticsCategory.removePreference(diabeticsCategory.findPreference("pref_insulin_pump"));
         } else {
            String userLogin = sharedPreferences.getString(getString(R.string.pref_user_login), "");

            // With a login stored, it becomes the title; with none, the title and summary from the
            // XML stay.
            if (userLogin.length() > 0) {
                userAccountPreference.setTitle(userLogin);
                userAccountPreference.setSummary(R.string.edit_login_data);
            }
        }

        Preference okPreference = getPreferenceScreen().findPreference("okPreference");
        // The ok item is optional in the XML. It takes the same save-then-navigate path as the
        // menu item, and returning true marks the click as handled.
        if (okPreference != null) {
            okPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (saveSettings()) {
                        openProductSearch();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        // The context must be a MainActivity or the cast throws. The fields are set before super
        // so they are in place for the later lifecycle calls.
        appContext = context.getApplicationContext();
        mainActivity = (MainActivity) context;
        super.onAttach(context);
        try {
            // A context without the callbacks is rejected here with a ClassCastException that
            // names the context.
            listener = (PreferencesListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the fragment's menu and asks the activity to rebuild it. ADJUST_RESIZE makes
        // the window shrink for the soft keyboard instead of covering the edit fields.
        setHasOptionsMenu(true);
        mainActivity.supportInvalidateOptionsMenu();
        listener.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing drops items added by others, so only the settings menu with its ok item
        // remains, and it is inflated only while the activity is set.
        menu.clear();
        if (mainActivity != null) {
            mainActivity.getMenuInflater().inflate(R.menu.menu_settings, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme is set before super inflates the list so that the preference views pick it up,
        // and the background color is then set on the returned view.
        mainActivity.setTheme(R.style.PrefTheme);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(R.color.material_color1));
        return view;
    }

    /**
     * Passes straight through to the base class; the listener reference is dropped in onDetach,
     * not here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Nothing extra is torn down here, since unregistering the change listener already
        // happened in onPause.
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // Also a plain pass-through; the scale list rebuilt in onStart needs no matching cleanup.
        super.onStop();
    }
}
