/*
 * Stores glucose readings in the "glucose_tests" table, each optionally tied to a meal and
 * carrying a unit code, a category, an insulin amount and a description. save uses findByMealId to
 * decide between updating the meal's existing reading and inserting a new one. Readings can be
 * converted between unit codes 1 and 2 with getAmountInUnit. getGlucoseLevel and formatAmount both
 * build on that conversion, and getGlucoseLevel always grades values in unit 1. Date queries take
 * day strings and widen them to whole days.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;

import ixsalor.krzysztof.vitascale.R;
import app.core.BaseModel;
import util.BaseScaleComponent;
import util.DateUtils;

public class GlucoseTestDao extends BaseModel {

    protected String tableName = "glucose_tests";
    protected String[] columns = new String[]{"id", "created", "modified", "meal_id", "amount", "unit", "category", "description", "insulin_amount"};

    /**
     * Returns the new row id. insertOrThrow throws on failure instead of returning -1.
     */
    public Long insert(Long mealId, Double amount, String unit, Integer category, Double insulinAmount, String description, String created) {
        // non-positive amounts and a zero meal id are stored as NULL
        amount = amount != null && amount <= 0 ? null : amount;
        // A meal id of 0 becomes NULL while 7 stays 7, so a reading saved with meal id 0 counts as
        // not tied to any meal and is kept by findBetweenDates even when meal tests are excluded.
        mealId = mealId == null || mealId != 0 ? mealId : null;
        ContentValues row = new ContentValues();
        row.put("meal_id", mealId);
        row.put("amount", amount);
        row.put("unit", unit);
        row.put("category", category);
        row.put("description", description);
        row.put("insulin_amount", insulinAmount);
        // A null created value falls back to the current time.
        row.put("created", created == null ? DateUtils.now() : created);
        return databaseProvider.getWritableDatabase().insertOrThrow(this.tableName, null, row);
    }

    /**
     * True when at least one row was removed.
     */
    public boolean deleteById(Long id) {
        String[] args = {Long.toString(id)};
        return databaseProvider.getWritableDatabase().delete(this.tableName, "id = ?", args) > 0;
    }

    public Integer deleteByMealId(Long mealId) {
        String[] args = {Long.toString(mealId)};
        return databaseProvider.getWritableDatabase().delete(this.tableName, "meal_id = ?", args);
    }

    /**
     * Returns the number of updated rows. meal_id is never changed here, and created is
     * overwritten only when a value is given.
     */
    public Integer update(Long id, Double amount, String unit, Integer category, Double insulinAmount, String description, String created) {
        amount = amount != null && amount <= 0 ? null : amount;
        String[] args = {Long.toString(id)};
        ContentValues row = new ContentValues();
        row.put("modified", DateUtils.now());
        // The amount is written as text, so a null or non-positive amount is stored as the string
        // "null" rather than SQL NULL; findBetweenDates filters out both forms.
        row.put("amount", String.valueOf(amount));
        row.put("unit", unit);
        row.put("category", category);
        row.put("insulin_amount", insulinAmount);
        row.put("description", description);
        if (created != null) row.put("created", created);
        return databaseProvider.getWritableDatabase().update(this.tableName, row, "id = ?", args);
    }

    public Cursor findById(Long id) {
        String[] args = {Long.toString(id)};
        // The limit "0, 1" means offset 0 and at most one row.
        Cursor query = databaseProvider.getReadableDatabase().query(this.tableName, this.columns, "id = ?", args, null, null, null, "0, 1");
        query.moveToFirst();
        return query;
    }

    public Cursor findByMealId(Long mealId) {
        String[] args = {Long.toString(mealId)};
        // Returns at most one row with no ordering, so if several readings share a meal id, which
        // one comes back is not fixed.
        Cursor query = databaseProvider.getReadableDatabase().query(this.tableName, this.columns, "meal_id = ?", args, null, null, null, "0, 1");
        query.moveToFirst();
        return query;
    }

    /**
     * Converts only when the stored unit code differs from the requested one. For example, an
     * amount of 5.5 stored under unit 2 and requested in unit 1 goes through mmolToMgDl, while the
     * same amount requested in unit 2 is returned as is. A requested code other than 1 or 2 yields
     * null. The stored unit is parsed from text, so it must hold an integer.
     */
    public Double getAmountInUnit(Cursor cursor, Integer unit) {
        Double amount = GlucoseTestDao.getAmount(cursor);
        Integer storedUnit = Integer.valueOf(GlucoseTestDao.getUnit(cursor));
        switch (unit) {
            case 1:
                return storedUnit != null && !storedUnit.equals(unit) ? BaseScaleComponent.mmolToMgDl(amount) : amount;
            case 2:
                return storedUnit != null && !storedUnit.equals(unit) ? BaseScaleComponent.mgDlToMmol(amount) : amount;
            default:
                return null;
        }
    }

    /**
     * Maps category 1 to green, categories 2 and 3 to red, and categories 4 and 5 to yellow; any
     * other category yields null. category must be non-null, because switching on a null Integer
     * throws.
     */
    public Integer getCategoryColor(Integer category) {
        switch (category) {
            case 1:
                return Integer.valueOf(context.getResources().getColor(R.color.green));
            case 2:
                return Integer.valueOf(context.getResources().getColor(R.color.red));
            case 3:
                return Integer.valueOf(context.getResources().getColor(R.color.red));
            case 4:
                return Integer.valueOf(context.getResources().getColor(R.color.yellow));
            case 5:
                return Integer.valueOf(context.getResources().getColor(R.color.yellow));
            default:
                return null;
        }
    }

    public Integer getGlucoseLevel(Cursor cursor) {
        Double amount = this.getAmountInUnit(cursor, Integer.valueOf(1));
        // category 5 is judged by narrower ranges
        switch (GlucoseTestDao.getCategory(cursor)) {
            case 5:
                // The returned levels are 3 below 55, 2 from 55 to under 70, and 1 for the normal
                // band. Level 4 is a moderate high and level 5 is above that. The bounds meet, so a
                // value such as 69.5 falls in exactly one level.
                if (amount < 55) return Integer.valueOf(3);
                if (amount >= 55 && amount < 70) return Integer.valueOf(2);
                if (amount >= 70 && amount < 100) return Integer.valueOf(1);
                if (amount >= 100 && amount <= 125) return Integer.valueOf(4);
                if (amount > 125) return Integer.valueOf(5);
                return null;
            // A NULL category reads as 0 and lands in this branch too. It shares the lower bounds
            // with category 5 but has a wider normal band. For example, 120 is level 1 here but
            // level 4 under category 5, and 150 is level 4 here.
            default:
                if (amount < 55) return Integer.valueOf(3);
                if (amount >= 55 && amount < 70) return Integer.valueOf(2);
                if (amount >= 70 && amount < 140) return Integer.valueOf(1);
                if (amount >= 140 && amount <= 199) return Integer.valueOf(4);
                if (amount > 199) return Integer.valueOf(5);
        }
        return null;
    }

    /**
     * Unit 1 is truncated to a whole number, so 99.8 prints as 99, while unit 2 keeps its
     * decimals, so 5.5 prints as 5.5. Any other unit returns null.
     */
    public String formatAmount(Cursor cursor, Integer unit) {
        Double amount = this.getAmountInUnit(cursor, unit);
        switch (unit) {
            case 1:
                return String.valueOf(amount.intValue()) + " " + getGlucoseUnitLabel(unit);
            case 2:
                return amount.toString() + " " + getGlucoseUnitLabel(unit);
            default:
                return null;
        }
    }

    /**
     * Both bounds are built by appending times to day strings and compared as text against
     * created. When dateEnd is null, the upper bound becomes dateStart followed by the end-of-day
     * time twice. That string still sorts after every time on that day, so the query covers
     * exactly one day.
     */
    public Cursor findBetweenDates(String dateStart, boolean includeMealTests, String dateEnd) {
        dateEnd = dateEnd == null ? dateStart + " 23:59:59" : dateEnd;
        String[] args = {dateStart + " 00:00:00", dateEnd + " 23:59:59"};
        // Readings without an amount are skipped, whether stored as SQL NULL by insert or as the
        // text "null" by update.
        String where = "created >= ? AND created <= ? AND amount IS NOT NULL AND amount != 'null'";
        where += !includeMealTests ? " AND meal_id IS NULL" : "";
        Cursor query = databaseProvider.getReadableDatabase().query(this.tableName, this.columns, where, args, null, null, "created ASC", null);
        query.moveToFirst();
        return query;
    }

    /**
     * mealId must be non-null because findByMealId converts it with Long.toString. Only the first
     * reading found for the meal is updated, and update keeps its meal id.
     */
    public void save(Long mealId, Double amount, String unit, Integer category, Double insulinAmount, String description, String created) {
        Cursor glucoseTest = this.findByMealId(mealId);
        if (glucoseTest.getCount() > 0) {
            this.update(GlucoseTestDao.getId(glucoseTest), amount, unit, category, insulinAmount, description, created);
        } else {
            this.insert(mealId, amount, unit, category, insulinAmount, description, created);
        }
        glucoseTest.close();
    }

    /**
     * Returns -1 for a null date without touching the database, otherwise the number of updated
     * rows. Unlike update, it leaves modified unchanged.
     */
    public Integer updateCreated(Long id, String date) {
        if (date == null) return -1;
        String[] args = {Long.toString(id)};
        ContentValues row = new ContentValues();
        row.put("created", date);
        return databaseProvider.getWritableDatabase().update(this.tableName, row, "id = ?", args);
    }

    public static Double getAmount(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex("amount"));
    }

    public static Integer getCategory(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("category"));
    }

    public static String getCreated(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("created"));
    }

    public static String getDescription(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("description"));
    }

    public static Long getId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("id"));
    }

    public static Double getInsulinAmount(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex("insulin_amount"));
    }

    public static String getUnit(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("unit"));
    }

    /**
     * Passing a null end date makes findBetweenDates cover just the given day.
     */
    public Cursor findByDate(String date, boolean includeMealTests) {
        return this.findBetweenDates(date, includeMealTests, null);
    }
}
