/*
 * Stores JSON preference blobs in an SQLite table, keyed by a date normalized to midnight and by
 * an integer type, and works out which blob applies to a given day. Reads go from getValue to
 * queryJson to queryCached to queryCursor, and queryCached memoizes the raw JSON string for each
 * day and each query shape. Writes in saveValue, deleteValue and updateValue go straight to the
 * database and then clear the whole cache, so later reads see the change. saveValue uses
 * queryValue to choose between an insert and an update.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.BaseModel;
import util.BaseScaleComponent;
import app.settings.PreferenceKeys;
import util.DateUtils;

public class DatePreferences extends BaseModel {

    public final static Float  UNSET_VALUE = -1f;
    /**
     * deleteValue uses this when its type is null; the other methods fall back to the literal 0,
     * which has the same value.
     */
    public final static Integer DEFAULT_TYPE = 0;
    public final static Integer TYPE_MAX = 5;

    private final String tableName = "date_preferences";

    /**
     * Every query selects all of these columns, but only "value" is read back.
     */
    private String[] columns = {
        "id",
        "date",
        "value",
        "type",
        "created",
        "modified"
    };

    /**
     * Controls only the lookup in queryCached; results are still stored while this is false.
     */
    private boolean cacheEnabled = true;
    private HashMap<String, String> cache = new HashMap<>();
    /**
     * Day the cache contents belong to; when today's key differs, queryCached empties the cache
     * before using it.
     */
    private String cachedDayKey ;

    /**
     * Picks the blob for a day. Type 0 takes the latest entry dated on or before the date: with
     * entries on days 5 and 10, a request for day 7 gets day 5. For a past date with no earlier
     * entry it takes the earliest later one, so day 3 gets day 5. Any other type needs an exact
     * date match, with the newest created row first. A null date is treated as the epoch day, and
     * JSON that fails to parse yields null.
     */
    private JSONObject queryJson(String date, Integer type) {
        String finalDate = date;
        if (finalDate == null) {
            finalDate = "1970-01-01";
        }

        if (type == null) {
            type = 0;
        }
        String value = "";

        if (type != 0) {
            value = queryCached(finalDate, "=", type, "created DESC");
        } else {
            String today = DateUtils.normalizeDate(DateUtils.today());
            Date dateGiven = DateUtils.parseDate(finalDate + " 00:00:00");
            Date dateToday = DateUtils.parseDate(today + " 00:00:00");
            if (dateGiven.getTime() >= dateToday.getTime()) {
                value = queryCached(finalDate, "<=", type, "date DESC");
            } else {
                value = queryCached(finalDate, "<=", type, "date DESC");
                // For past dates without an earlier entry, use the nearest later one
                if (value == null) {
                    value = queryCached(finalDate, ">=", type, "date ASC");
                }
            }
        }
        if (value == null) { return null; }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exact lookup used by saveValue. A null date matches only rows whose date is NULL, unlike
     * queryCursor, where a null date drops the date filter. Returns the first matching row's
     * value, or null.
     */
    private String queryValue(String date, Integer type){
        SQLiteDatabase db = databaseProvider.getReadableDatabase();
        String selection = "";
        String[] selectionArgs;
        if(date != null){
            selection += "date = ? AND type = ?";
            selectionArgs = new String[]{DateUtils.normalizeDate(date) + " 00:00:00", type.toString()};
        } else {
            selection += "date IS NULL AND type = ?";
            selectionArgs = new String[]{type.toString()};
        }
        Cursor cursor = db.query(tableName, columns, selection,
            selectionArgs, null, null, null);
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            String result = cursor.getString(cursor.getColumnIndex("value"));
            cursor.close();
            return result ;
        } else {
            cursor.close();
            return null;
        }
    }

    private void updateValue(String date, Integer type) {
        PreferencesModel designDefaults = new PreferencesModel();

        // Updates every row of this type from this date onward, not just the one day, and resets
        // each to the defaults' JSON. The cache is dropped, as after any write.
        String dateNormalized = DateUtils.normalizeDate(date) + " 00:00:00";

        ContentValues values = new ContentValues();
        values.put("value", designDefaults.toJson().toString());
        values.put("modified", DateUtils.now());
        String[] whereArgs = { dateNormalized, type.toString() };
        databaseProvider.getWritableDatabase()
                .update(tableName, values, "date >= ? AND type = ?", whereArgs);
        cache.clear();
    }

    /**
     * The operator is spliced into the SQL text, so anything other than the five comparison
     * operators becomes "=". A null date leaves only the type filter. The cursor comes back
     * positioned on its first row, and the caller must close it.
     */
    public Cursor queryCursor(String date, String operator, Integer type, String orderBy) {
        String[] operators = { "<", "<=", "=", ">", ">=" };
        if (!Arrays.asList(operators).contains(operator)) {
            operator = "=";
        }
        if (type == null) {
            type = 0;
        }
        if (orderBy == null || orderBy.isEmpty()) {
            orderBy = "created DESC";
        }
        String selection = "";
        String[] selectionArgs;
        if (date != null) {
            selection += "date " + operator + " ? AND ";
            selectionArgs = new String[]{DateUtils.normalizeDate(date) + " 00:00:00", type.toString()};
        } else {
            selectionArgs = new String[]{type.toString()};
        }
        selection += "type = ?";
        SQLiteDatabase db = databaseProvider.getReadableDatabase();
        Cursor cursor = db.query(tableName, columns, selection,
            selectionArgs, null, null, orderBy, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Returns the value column of the first row that queryCursor yields, memoized under a hash of
     * the day key and every argument. An empty result returns null and is not cached, so such
     * lookups hit the database every time.
     */
    public String queryCached(String date, String operator, Integer type, String orderBy) {

        String todayKey = DateUtils.normalizeDate(DateUtils.normalizeDate(DateUtils.today()));

        // The cache only holds values for the current day
        if(cachedDayKey == null || !cachedDayKey.equals(todayKey)) {
            cache.clear();
            cachedDayKey = todayKey;
        }

        String cacheKey = BaseScaleComponent.hash(cachedDayKey + date + type + operator + orderBy);

        String value;

        if(cacheEnabled && cache.containsKey(cacheKey)) {
            value = cache.get(cacheKey);
        } else {
            Cursor cursor = queryCursor(date, operator, type, orderBy);
            if(cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            value = cursor.getString(cursor.getColumnIndex("value"));
            cursor.close();
        }

        // Stores the value even when caching is disabled, so values read in the meantime are
        // served once caching is enabled again.
        if(!cache.containsKey(cacheKey)) {
            cache.put(cacheKey, value);
        }

        return value;
    }

    /**
     * getString coerces numbers and booleans to text. A missing key throws and becomes null, and a
     * day with no entry also gives null.
     */
    public String getValue(String date, String key, Integer type) {
        Integer preferenceType = type == null ? 0 : type;
        JSONObject defaults = queryJson(date, preferenceType);
        if (defaults == null) { return null; }
        try {
            return defaults.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each key runs its own getValue, and the cache spares the repeated database lookups; keys
     * absent from the blob map to null.
     */
    public Map<String, String> getAllValues(String date, Integer type) {
        Map<String, String> mapOfValues = new HashMap<>();
        for (String key : PreferenceKeys.STRING_KEYS) {
            mapOfValues.put(key, this.getValue(date, key, type));
        }
        for (String key : PreferenceKeys.FLOAT_KEYS) {
            mapOfValues.put(key, this.getValue(date, key, type));
        }
        return mapOfValues;
    }

    /**
     * Upsert on the exact date and type. A new row gets created and modified set to now; an
     * existing row has only value and modified replaced. A null date stores the row with no date,
     * and a null type means 0. insertOrThrow raises an SQLException if the insert fails.
     */
    public void saveValue(String date, JSONObject json, Integer type) {
        if (type == null) { type = 0; }

        String createdModifiedDate = DateUtils.now();
        ContentValues defaultValues = new ContentValues();
        defaultValues.put("modified", createdModifiedDate);
        defaultValues.put("value", json.toString());
        defaultValues.put("type", type);

        if(date != null) {
            date = DateUtils.normalizeDate(date) + " 00:00:00";
            defaultValues.put("date", date);
        }

        String existingValue = queryValue(date, type);

        if(existingValue == null) {
            defaultValues.put("created", createdModifiedDate);
            databaseProvider.getWritableDatabase().insertOrThrow(tableName, null, defaultValues);
        } else {
            String selection;
            String[] selectionArgs;
            if(date != null) {
                selectionArgs = new String[]{date, type.toString()};
                selection = "date = ? AND type = ?";
            } else {
                selectionArgs = new String[]{type.toString()};
                selection = "date IS NULL AND type = ?";
            }
            databaseProvider.getWritableDatabase().update(tableName, defaultValues, selection, selectionArgs);
        }

        cache.clear();
    }

    /**
     * Removes only the row for that exact day and type; entries on other days stay.
     */
    public void deleteValue(String date, Integer type) {
        if (type == null) { type = DEFAULT_TYPE; }

        String dateNormalized = DateUtils.normalizeDate(date) + " 00:00:00";

        String[] whereArgs = { dateNormalized, type.toString() };
        databaseProvider.getWritableDatabase().delete(tableName, "date = ? AND type = ?", whereArgs);

        cache.clear();
    }

    /**
     * Saves under type 0.
     */
    public void saveDefault(String date, JSONObject json) {
        saveValue(date, json, null);
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Resets type 0 rows from the day given by DateUtils.now() onward to the defaults, through
     * updateValue.
     */
    public void refreshToday(){
        final String date = DateUtils.now();
        final Integer type = 0;
        updateValue(date,type);
    }
}
