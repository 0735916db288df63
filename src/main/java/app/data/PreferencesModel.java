/*
 * Reads and writes settings in two stores: typed values in the app's SharedPreferences, and text
 * values in a "preferences" database table behind queryValue and upsertValue, which serve only the
 * booleans of queryBoolean and saveBoolean. The SharedPreferences handle is a static field
 * replaced on every construction. The typed getters treat a sentinel as absent, -1 for float, int
 * and long and an empty string for strings, so a real stored -1 or empty string also falls back to
 * the default.
 */
package app.data;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.core.BaseModel;
import app.settings.PreferenceKeys;
import util.DateUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PreferencesModel extends BaseModel {

    protected String tableName = "preferences";
    protected String[] columns = {"key", "value", "created", "modified"};
    private static SharedPreferences preferences;

    public PreferencesModel() {
        super();

        preferences = context.getSharedPrefs();
    }

    /**
     * Example: a stored 2.5 is returned; a missing key or a stored -1 gives defaultValue.
     */
    private Float readFloat(String key, Float defaultValue) {
        final Float newValue = preferences.getFloat(key, -1);
        return newValue != -1 ? newValue : defaultValue;
    }

    private String queryValue (String key) {

        final String selection = "key = ?";

        // Specify arguments in placeholder order.
        final String[] selectionArgs = {
                key
        };

        final Cursor result = databaseProvider.getReadableDatabase().query(
                this.tableName,
                this.columns,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        // Stays null when no row matches the key.
        String value = null;

        int rows = result.getCount();
        if(rows > 0) {
            result.moveToFirst();
            value = result.getString(result.getColumnIndex("value"));
        }
        result.close();

        return value;
    }

    /**
     * Updates the row for key when queryValue finds a value, otherwise inserts one with created
     * set; modified is set on both paths.
     */
    private void upsertValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("modified", DateUtils.now());
        values.put("value", value);

        String rowValue = queryValue(key);

        if(rowValue == null){

            values.put("key", key);
            values.put("created", DateUtils.now());

            databaseProvider.getWritableDatabase().insertOrThrow(this.tableName, null, values);
        }
        else {
            final String selection = "key = ?";
            final String[] selectionArgs = {key};

            databaseProvider.getWritableDatabase().update(this.tableName, values, selection, selectionArgs);
        }
    }

    public String getString(String key, String defaultValue) {
        final String newValue = preferences.getString(key, "");
        return newValue.length() != 0 ? newValue : defaultValue;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so any other stored text
     * reads as false; only a missing row gives defaultValue.
     */
    public Boolean queryBoolean(String key, Boolean defaultValue) {
        final String newValue = queryValue(key);
        return newValue == null ? defaultValue : Boolean.valueOf(newValue);
    }

    public Boolean readBoolean(String key, Boolean defaultValue) {
        // A stored value is returned as it is, true or false. Only a missing key yields defaultValue.
        final Boolean newValue = preferences.getBoolean(key, false);
        return preferences.contains(key) ? newValue : defaultValue;
    }

    /**
     * commit writes synchronously before returning; its success result is not checked, here or in
     * the other setters.
     */
    public void setBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Missing string keys appear as "-1" and missing float keys as "-1.0", since getFloat falls
     * back to -1 and String.valueOf formats a float with a decimal part.
     */
    public JSONObject toJson() {
        Map<String, String> preferencesMap = new HashMap<>();
        for(String key: PreferenceKeys.STRING_KEYS) {
            String value = getStringOrDefault(key);
            preferencesMap.put(key, value);
        }
        for(String key: PreferenceKeys.FLOAT_KEYS) {
            Float floatValue = getFloat(key);
            preferencesMap.put(key, String.valueOf(floatValue));
        }
        return new JSONObject(preferencesMap);
    }

    public Float getFloat(String key) {
        // -1 serves both as the not-set marker inside readFloat and as the result for a missing
        // key.
        return readFloat(key, -1.f);
    }

    public Integer getInt(String key, Integer defaultValue) {
        final Integer newValue = preferences.getInt(key, -1);
        return newValue != -1 ? newValue : defaultValue;
    }
    public Long getLong(String key, Long defaultValue) {
        final Long newValue = preferences.getLong(key, -1L);
        return newValue != -1L ? newValue : defaultValue;
    }

    public String getStringOrDefault(String key) {
        // "-1" is the value reported for an unset or empty string.
        return getString(key, "-1");
    }

    public void setInt(String key, Integer value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setLong(String key, Long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void saveBoolean(String key, Boolean value) {
        upsertValue(key, String.valueOf(value));
    }

    public void setFloat(String key, Float value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

}
