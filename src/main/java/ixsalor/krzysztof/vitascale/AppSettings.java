/*
 * Reads and writes the user's profile and app flags in a PreferencesModel, each under a key looked
 * up as a string resource through context, and keeps dated nutrition and profile values in a
 * DatePreferences store. A dated read first tries the TYPE_MAX row for the date, then the
 * DEFAULT_TYPE row. When the DEFAULT_TYPE read also returns null, updateLatestDate snapshots the
 * current preferences as a dated default row and the value is read again with a null date. That
 * snapshot is written only when hasRequiredProfile passes. saveNutritionValue merges one value
 * into a date's row, drops unset entries, and deletes the row when nothing is left.
 */
package ixsalor.krzysztof.vitascale;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

import util.BaseScaleComponent;
import app.data.DatePreferences;
import app.data.MealModel;
import app.data.PreferencesModel;
import app.database.ProductDatabase;
import util.DateUtils;

/**
 * Application settings
 */
public class AppSettings extends BaseScaleComponent {

    /**
     * Current undated profile values and flags; every plain getter and setter here goes through
     * it.
     */
    private PreferencesModel preferences;
    /**
     * Per-date store of values grouped by type; dated reads, nutrition saves and the profile
     * snapshots from recordDate all go to it.
     */
    private DatePreferences dataStore;

    /**
     * Package-private, so only code in this package can create instances; both stores are created
     * new here.
     */
    AppSettings(VitaScale scale) {
        super(scale);
        this.preferences = new PreferencesModel();
        dataStore = new DatePreferences();
    }

    /**
     * Returns the stored value or the model's default for the key; hasRequiredProfile and
     * getMissingProfileFields treat "-1" as not set.
     */
    public String getSex() {
        return preferences.getStringOrDefault(context.getString(R.string.pref_sex));
    }

    public void setScaleModel(String model) {
        preferences.setString(context.getString(R.string.pref_scale_model), model);
    }

    /**
     * Stored as a "yyyy-M-d" date and returned reformatted for display; an unset date is returned
     * as "" without being parsed.
     */
    public String getDateOfBirth() {
        String isoDate = preferences.getString(context.getString(R.string.pref_date_of_birth), "");
        if (isoDate.isEmpty()) return isoDate;
        return DateUtils.formatForDisplay(DateUtils.parseDate(isoDate));
    }

    /** The date of birth as stored, "yyyy-M-d", or "". */
    public String getBirthday() {
        return preferences.getString(context.getString(R.string.pref_date_of_birth), "");
    }

    public String getHeight() {
        return preferences.getStringOrDefault(context.getString(R.string.pref_height));
    }

    public String getWeight() {
        return preferences.getStringOrDefault(context.getString(R.string.pref_weight));
    }

    public String getPhysicalActivity() {
        return preferences.getStringOrDefault(context.getString(R.string.pref_physical_activity));
    }

    public String getMyGoal() {
        return preferences.getStringOrDefault(context.getString(R.string.pref_my_goal));
    }

    /**
     * Returns the model name, or "-" when none is set. A stored value equal to the
     * ProductDatabase.otherScale label is first rewritten to "-" in preferences, so later raw
     * reads also see "-".
     */
    public String getScaleModel() {
        String isoScaleModel = getScaleModelRaw();
        if (isoScaleModel.equals(context.getString(ProductDatabase.otherScale))) {
            setScaleModel("-");
            isoScaleModel = getScaleModelRaw();
        }
        String scaleModel = "-";
        // A stored empty string is also reported as "-".
        if (!isoScaleModel.equals("")) {
            scaleModel = isoScaleModel;
        }
        return scaleModel;
    }

    /**
     * Reverses the mapping in getScaleModel: "" and "-" both come back as the otherScale label,
     * and any other value is returned as stored.
     */
    public String getScaleModelOrDefault() {
        String isoScaleModel = getScaleModelRaw();
        String scaleModel = context.getString(ProductDatabase.otherScale);
        if (!isoScaleModel.equals("") && !isoScaleModel.equals("-")) {
            scaleModel = isoScaleModel;
        }
        return scaleModel;
    }

    public String getScaleModelRaw() {
        // Defaults to "-" when the key was never written.
        return preferences.getString(context.getString(R.string.pref_scale_model), "-");
    }

    public Integer getRunCount() {
        return preferences.getInt(context.getString(R.string.run_count), 0);
    }

    /**
     * Reads, increments, writes back and returns the new count; on a fresh install the first call
     * stores and returns 1.
     */
    public Integer incrementRunCount() {
        Integer count = preferences.getInt(context.getString(R.string.run_count), 0);
        count++;
        preferences.setInt(context.getString(R.string.run_count), count);
        return count;
    }

    public Integer getLicenseAgreementFlag() {
        return preferences.getInt(context.getString(R.string.pref_license_agreement), 0);
    }

    public void setLicenseAgreement(Integer flag) {
        preferences.setInt(context.getString(R.string.pref_license_agreement), flag);
    }

    /**
     * Unlike the other integer flags here, defaults to 1 rather than 0.
     */
    public Integer getRateApp() {
        return preferences.getInt(context.getString(R.string.pref_rate_app), 1);
    }

    public String getRewardedDate() {
        return preferences.getString(context.getString(R.string.pref_rewarded_date), "");
    }

    public void setRateApp(Integer flag) {
        preferences.setInt(context.getString(R.string.pref_rate_app), flag);
    }

    /**
     * Defaults to 0, the same value resetMessages writes back.
     */
    public Long getPopupTimestamp() {
        return preferences.getLong(context.getString(R.string.pref_popup_timestamp), 0L);
    }

    public void setPopupTimestamp(Long timestamp) {
        preferences.setLong(context.getString(R.string.pref_popup_timestamp), timestamp);
    }

    public Long getOnlineUpdate() {
        return preferences.getLong(context.getString(R.string.pref_online_update), 0L);
    }

    public void setOnlineUpdate(Long timestamp) {
        preferences.setLong(context.getString(R.string.pref_online_update), timestamp);
    }

    public Boolean getNotificationsEnabled() {
        return preferences.queryBoolean(context.getString(R.string.pref_notifications_enabled), false);
    }

    public Integer getUpdateAppFlag() {
        return preferences.getInt(context.getString(R.string.pref_update_app), 0);
    }

    public void setUpdateAppFlag(Integer flag) {
        preferences.setInt(context.getString(R.string.pref_update_app), flag);
    }

    public Integer getWhatsNewFlag() {
        return preferences.getInt(context.getString(R.string.pref_whats_new), 0);
    }

    public void setWhatsNewFlag(Integer flag) {
        preferences.setInt(context.getString(R.string.pref_whats_new), flag);
    }

    public Float getCarbAmountIntake() {
        return preferences.getFloat(context.getString(R.string.pref_carb_amount_intake));
    }

    public void setCarbAmountIntake(Float amountIntake) {
        preferences.setFloat(context.getString(R.string.pref_carb_amount_intake), amountIntake);
    }

    public Float getCarbPercentIntake() {
        return preferences.getFloat(context.getString(R.string.pref_carb_percent_intake));
    }

    /**
     * The caller supplies the fallback for an unset key, unlike the fixed defaults of the other
     * getters.
     */
    public boolean isDiabeticsFunctionsEnabled(boolean defaultValue) {
        return preferences.readBoolean(context.getString(R.string.pref_enable_diabetics_functions), defaultValue);
    }

    public boolean isAdvancedSettingsEnabled(boolean defaultValue) {
        return preferences.readBoolean(context.getString(R.string.pref_advanced_settings), defaultValue);
    }

    /**
     * This getter and getInsulinConversionMethod both default to the string "1" when unset.
     */
    public String getGlucoseUnit() {
        return preferences.getString(context.getString(R.string.pref_glucose_unit), "1");
    }

    public String getInsulinConversionMethod() {
        return preferences.getString(context.getString(R.string.pref_insulin_conversion_method), "1");
    }

    /**
     * Returns the live model, not a copy, so writes through it change what this class reads.
     */
    public PreferencesModel getPreferences() {
        return preferences;
    }

    public DatePreferences getDatabase() {
        return dataStore;
    }

    public void setFatAmountIntake(Float amountIntake) {
        preferences.setFloat(context.getString(R.string.pref_fat_amount_intake), amountIntake);
    }

    public Float getFatAmountIntake() {
        return preferences.getFloat(context.getString(R.string.pref_fat_amount_intake));
    }

    public Float getFatPercentIntake() {
        return preferences.getFloat(context.getString(R.string.pref_fat_percent_intake));
    }

    public void setProtAmountIntake(Float amountIntake) {
        preferences.setFloat(context.getString(R.string.pref_prot_amount_intake), amountIntake);
    }

    public Float getProtAmountIntake() {
        return preferences.getFloat(context.getString(R.string.pref_prot_amount_intake));
    }

    public Float getProtPercentIntake() {
        return preferences.getFloat(context.getString(R.string.pref_prot_percent_intake));
    }

    /**
     * The FromDatabase getters go through the fallback chain in readStringWithFallback or
     * readFloatWithFallback. The ForDay getters read only the single type row that the caller
     * names.
     */
    public String  getHeightFromDatabase(String isoDate) {
        return readStringWithFallback(isoDate, context.getString(R.string.pref_height));
    }

    public String  getWeightFromDatabase(String isoDate) {
        return readStringWithFallback(isoDate, context.getString(R.string.pref_weight));
    }

    public String  getMyGoalFromDatabase(String isoDate) {
        return readStringWithFallback(isoDate, context.getString(R.string.pref_my_goal));
    }

    public String  getPhysicalActivityFromDatabase(String isoDate) {
        return readStringWithFallback(isoDate, context.getString(R.string.pref_physical_activity));
    }

    /**
     * Reads only the row of the given type for that date and returns null when that row has no
     * value; there is no fallback.
     */
    public Float getCarbAmountIntakeForDay(String isoDate, Integer defaultType) {
        return readFloatFor(isoDate, context.getString(R.string.pref_carb_amount_intake), defaultType);
    }

    public Float getCarbAmountIntakeFromDatabase(String isoDate) {
        return readFloatWithFallback(isoDate, context.getString(R.string.pref_carb_amount_intake));
    }

    public String  getCustomDailyKcalIntakeForDay(String isoDate, Integer defaultType) {
        return readStringFor(isoDate, context.getString(R.string.pref_custom_daily_kcal_intake), defaultType);
    }

    public String  getCustomDailyKcalIntakeFromDatabase(String isoDate) {
        return readStringWithFallback(isoDate, context.getString(R.string.pref_custom_daily_kcal_intake));
    }

    public Float getCarbPercentIntakeForDay(String isoDate, Integer defaultType) {
        return readFloatFor(isoDate, context.getString(R.string.pref_carb_percent_intake), defaultType);
    }

    public Float getCarbPercentIntakeFromDatabase(String isoDate) {
        return readFloatWithFallback(isoDate, context.getString(R.string.pref_carb_percent_intake));
    }

    public Float getFatAmountIntakeForDay(String isoDate, Integer defaultType) {
        return readFloatFor(isoDate, context.getString(R.string.pref_fat_amount_intake), defaultType);
    }

    public Float getFatAmountIntakeFromDatabase(String isoDate) {
        return readFloatWithFallback(isoDate, context.getString(R.string.pref_fat_amount_intake));
    }

    public Float getFatPercentIntakeForDay(String isoDate, Integer defaultType) {
        return readFloatFor(isoDate, context.getString(R.string.pref_fat_percent_intake), defaultType);
    }

    public Float getFatPercentIntakeFromDatabase(String isoDate) {
        return readFloatWithFallback(isoDate, context.getString(R.string.pref_fat_percent_intake));
    }

    public Float getProtAmountIntakeForDay(String isoDate, Integer defaultType) {
        return readFloatFor(isoDate, context.getString(R.string.pref_prot_amount_intake), defaultType);
    }

    public Float getProtAmountIntakeFromDatabase(String isoDate) {
        return readFloatWithFallback(isoDate, context.getString(R.string.pref_prot_amount_intake));
    }

    public Float getProtPercentIntakeForDay(String isoDate, Integer defaultType) {
        return readFloatFor(isoDate, context.getString(R.string.pref_prot_percent_intake), defaultType);
    }

    public Float getProtPercentIntakeFromDatabase(String isoDate) {
        return readFloatWithFallback(isoDate, context.getString(R.string.pref_prot_percent_intake));
    }

    public void setCustomDailyKcalIntake(String customDailyKcalIntake) {
        preferences.setString(context.getString(R.string.pref_custom_daily_kcal_intake), customDailyKcalIntake);
    }

    /**
     * Resolves a dated string value in up to three steps; a null or "-1" from the TYPE_MAX row
     * falls through to the DEFAULT_TYPE row. Example: TYPE_MAX holds "-1" and DEFAULT_TYPE has
     * nothing, so updateLatestDate records the profile and the key is read with a null date. A
     * "-1" from the DEFAULT_TYPE step is returned as it is.
     */
    private String readStringWithFallback(String isoDate, String key) {
        String value = readStringFor(isoDate, key, DatePreferences.TYPE_MAX);
        if (value == null || value.equals("-1")) {
            value = readStringFor(isoDate, key, DatePreferences.DEFAULT_TYPE);
        }
        if (value == null) {
            // Writes a snapshot before the final read so that the null-date lookup can find a row;
            // with an incomplete profile nothing is written and the result can still be null.
            updateLatestDate(isoDate);
            value = readStringFor(null, key, DatePreferences.DEFAULT_TYPE);
        }
        return value;
    }

    private String readStringFor(String isoDate, String key, Integer defaultType) {
        return dataStore.getValue(isoDate, key, defaultType);
    }

    /**
     * Follows the same chain as readStringWithFallback, except that the TYPE_MAX step is skipped
     * when its value equals DatePreferences.UNSET_VALUE rather than "-1".
     */
    private Float readFloatWithFallback(String isoDate, String key) {
        Float value = readFloatFor(isoDate, key, DatePreferences.TYPE_MAX);
        if (value == null || value.equals(DatePreferences.UNSET_VALUE)) {
            value = readFloatFor(isoDate, key, DatePreferences.DEFAULT_TYPE);
        }
        if (value == null) {
            updateLatestDate(isoDate);
            value = readFloatFor(null, key, DatePreferences.DEFAULT_TYPE);
        }
        return value;
    }

    /**
     * Converts the stored string with Float.valueOf, so null stays null and a non-numeric string
     * throws NumberFormatException.
     */
    private Float readFloatFor(String isoDate, String key, Integer defaultType) {
        Float value;
        String strValue = dataStore.getValue(isoDate, key, defaultType);
        if (strValue != null) {
            value = Float.valueOf(strValue);
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Each save helper passes its nutrient's key to saveNutritionValue.
     */
    public void saveCarbAmountIntake(String isoDate, String value, Integer defaultType) {
        saveNutritionValue(isoDate, context.getString(R.string.pref_carb_amount_intake), value, defaultType);
    }

    public void saveCustomDailyKcalIntake(String isoDate, String value, Integer defaultType) {
        saveNutritionValue(isoDate, context.getString(R.string.pref_custom_daily_kcal_intake), value, defaultType);
    }

    public void saveFatAmountIntake(String isoDate, String value, Integer defaultType) {
        saveNutritionValue(isoDate, context.getString(R.string.pref_fat_amount_intake), value, defaultType);
    }

    public void saveProtAmountIntake(String isoDate, String value, Integer defaultType) {
        saveNutritionValue(isoDate, context.getString(R.string.pref_prot_amount_intake), value, defaultType);
    }

    /**
     * Read-modify-write of one date and type row: loads every value stored there, sets the given
     * key, removes entries that are null, equal to the UNSET_VALUE string, or "-1", and saves the
     * rest as JSON.
     */
    public void saveNutritionValue(String isoDate, String key, String value, Integer defaultType) {
        // Cache is disabled while the stored values are rewritten
        VitaScale.getInstance().settings.getDatabase().setCacheEnabled(false);

        // values() is a view backed by the map, so the put below shows through it, and removing
        // through it removes the matching map entries.
        Map<String, String> lowerPrecedenceUserValues = dataStore.getAllValues(isoDate, defaultType);
        Collection<String> valuesCollection = lowerPrecedenceUserValues.values();
        lowerPrecedenceUserValues.put(key, value);
        //noinspection StatementWithEmptyBody
        while (valuesCollection.remove(null));
        //noinspection StatementWithEmptyBody
        while (valuesCollection.remove(DatePreferences.UNSET_VALUE.toString()));
        //noinspection StatementWithEmptyBody
        while (valuesCollection.remove("-1"));
        // Example: the row {fat: "50"} saved with carb "-1" keeps only {fat: "50"} and is
        // rewritten. Saving fat "-1" on that same row leaves nothing, so the row is deleted.
        if (valuesCollection.size() > 0) {
            dataStore.saveValue(isoDate, new JSONObject(lowerPrecedenceUserValues), defaultType);
        } else {
            dataStore.deleteValue(isoDate, defaultType);
        }

        VitaScale.getInstance().settings.getDatabase().setCacheEnabled(true);

    }

    /**
     * Parses every profile value, so a non-numeric stored string throws NumberFormatException
     * instead of returning false. A -1 in any field, or an empty birth date, fails the check.
     */
    public boolean hasRequiredProfile() {
        Integer sex = Integer.valueOf(getSex());
        String birthDate = getDateOfBirth();
        int height = Integer.parseInt(getHeight());
        // Parsed as a double, so a stored "-1" becomes -1.0 and still matches the -1 test.
        double weight = Double.valueOf(getWeight());
        double physicalActivity = Double.valueOf(getPhysicalActivity());
        Integer goal = Integer.valueOf(getMyGoal());
        return sex != -1
                && birthDate.length() != 0
                && height != -1
                && weight != -1
                && physicalActivity != -1
                && goal != -1;
    }

    /**
     * Compares the raw strings to "-1" without parsing, unlike hasRequiredProfile. Returns, in a
     * fixed order, the localized label of each field that matched; the list is empty when none
     * matched.
     */
    ArrayList<String> getMissingProfileFields() {

        ArrayList<String> missingFields = new ArrayList<>();

        if (getSex().equals("-1")) {
            missingFields.add(context.getString(R.string.sex));
        }

        if (getDateOfBirth().equals("")) {
            missingFields.add(context.getString(R.string.date_of_birth));
        }
        if (getHeight().equals("-1")) {
            missingFields.add(context.getString(R.string.height));
        }

        if (getWeight().equals("-1")) {
            missingFields.add(context.getString(R.string.weight));
        }

        if (getPhysicalActivity().equals("-1")) {
            missingFields.add(context.getString(R.string.physical_activity));
        }

        if (getMyGoal().equals("-1")) {
            missingFields.add(context.getString(R.string.my_goal));
        }

        return missingFields;
    }

    /**
     * Saves only a complete profile: the whole preferences JSON is stored as the default row, at
     * midnight of the normalized date.
     */
    private void recordDate(String isoDate) {
        if (hasRequiredProfile()) {
            String isoDateHms = DateUtils.normalizeDate(isoDate) + " 00:00:00";
            dataStore.saveDefault(isoDateHms, preferences.toJson());
        }
    }

    public void updateLatestDate(String isoDate) {
        // Looks for any default row dated on or before isoDate. If none exists, the created date
        // of the meal returned by findFirstById is used instead, when there is such a meal.
        Cursor cursor = dataStore.queryCursor(isoDate, "<=", DatePreferences.DEFAULT_TYPE, null);
        if (cursor.getCount() == 0) {
            MealModel model = new MealModel();
            Cursor mealsCursor = model.findFirstById();
            if (mealsCursor.getCount() > 0) {
                isoDate = MealModel.readCreated(mealsCursor);
            }
            mealsCursor.close();
        }
        // The snapshot is attempted in both cases, and the first cursor is closed only after it.
        recordDate(DateUtils.normalizeDate(isoDate));
        cursor.close();
    }

    /** Clears the time of the last message popup, so pending messages show at the next chance. */
    public void resetMessages() {
        setPopupTimestamp(0L);
    }

}
