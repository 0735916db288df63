/*
 * Stores the products of each meal in meals_products, each row holding its own copy of the
 * product's nutrition values plus an amount and a hash. Every change made through insert,
 * updateAmount or deleteById ends in refreshMeal, which reloads the owning meal with compute=true
 * so MealModel sums its products again, converts them with the factors for the meal's start hour
 * and saves the meal totals. deleteByMealId skips that refresh; MealModel's deleteChildren calls
 * it as part of removing a meal.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;

import app.core.BaseModel;
import util.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MealProductModel extends BaseModel {

    protected String tableName = "meals_products";
    /**
     * findTopProducts extends this list with a per-hash count column.
     */
    protected String[] columns = {"id", "hash", "meal_id", "created", "name", "producer", "kcal", "fat", "carb", "prot", "barcode", "satFat", "sugar",
            "rAge", "is_author", "unit", "amount"};

    public static Long readMealId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("meal_id"));
    }

    /**
     * compute=true forces the recompute even when the stored kcal is non-zero; the conversion hour
     * comes from the meal's start_time. An id with no meal row returns without changes.
     */
    private void refreshMeal(Long mealId) {
        MealModel mealModel = new MealModel();
        Cursor meal = mealModel.findById(mealId);
        // A missing meal returns early.
        if (meal.getCount() == 0) {
            meal.close();
            return;
        }
        meal.moveToFirst();

        final Integer notificationDate = DateUtils.getHour(MealModel.readStartTime(meal));
        mealModel.loadFromCursor(meal, notificationDate, true);
        meal.close();
    }

    /**
     * Resolves a product id to its meal and refreshes that meal; an id with no product row does
     * nothing.
     */
    private void refreshMealOfProduct(Long id) {
        Cursor cursorFrom = findById(id);
        if (cursorFrom.getCount() == 0) {
            cursorFrom.close();
            return;
        }
        cursorFrom.moveToFirst();
        Long mealId = MealProductModel.readMealId(cursorFrom);
        refreshMeal(mealId);
        cursorFrom.close();
    }

    /**
     * Returns the new row id, or throws SQLException from insertOrThrow. Nutrition values are
     * stored as the given strings, and the meal totals are refreshed afterwards so they include
     * this product.
     */
    public Long insert(Long mealId, Double amount, Integer isAuthor, String hash, String name, String producer, String kcal, String fat, String carb, String prot, String barcode, String satFat, String sugar, String rAge, String unit) {
        ContentValues values = new ContentValues();
        values.put("hash", hash);
        values.put("meal_id", mealId);
        values.put("amount", amount);

        values.put("created", DateUtils.now());
        values.put("is_author", isAuthor);
        values.put("name", name);
        values.put("producer", producer);
        values.put("kcal", kcal);
        values.put("fat", fat);
        values.put("carb", carb);
        values.put("prot", prot);
        values.put("barcode", barcode);
        values.put("satFat", satFat);
        values.put("sugar", sugar);
        values.put("rAge", rAge);
        values.put("unit", unit);

        Long mealProductId = databaseProvider.getWritableDatabase().insertOrThrow(this.tableName, null, values);
        refreshMeal(mealId);

        return mealProductId;
    }

    /**
     * Most frequent products by hash among rows created at or after
     * DateUtils.offsetFromNow(-10080), at most limit groups, highest count first. The other
     * columns of each group come from a row SQLite chooses within the group, and the cursor is
     * returned unpositioned.
     */
    public Cursor findTopProducts(Integer limit) {
        final String selection = "created >= ?";

        final String[] selectionArgs = {
                DateUtils.offsetFromNow(-10080)
        };

        List<String> totalColumns = new ArrayList<String>(Arrays.asList(this.columns));
        // number of rows per hash, named "hash_count"
        totalColumns.add("count(hash) as hash_count");

        String[] columnsArray = new String[totalColumns.size()];
        columnsArray = totalColumns.toArray(columnsArray);

        final Cursor result = databaseProvider.getReadableDatabase().query(
                this.tableName,
                columnsArray,
                selection,
                selectionArgs,
                "hash", // groupBy
                null, // having
                "hash_count DESC",
                String.valueOf(limit)
        );

        return result;
    }

    /**
     * The meal id is read before the delete because the row is gone afterwards and its meal still
     * needs refreshing. An unknown id returns without deleting.
     */
    public void deleteById(Long id) {
        final String selection = "id = ?";
        final String[] selectionArgs = {Long.toString(id)};
        Cursor cursor = findById(id);
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        cursor.moveToFirst();
        Long mealId = MealProductModel.readMealId(cursor);
        cursor.close();

        databaseProvider.getWritableDatabase().delete(
                this.tableName,
                selection,
                selectionArgs
        );

        refreshMeal(mealId);
    }

    void deleteByMealId(Long mealId) {
        final String selection = "meal_id = ?";
        final String[] selectionArgs = {Long.toString(mealId)};

        databaseProvider.getWritableDatabase().delete(
                this.tableName,
                selection,
                selectionArgs
        );
    }

    /**
     * Returns the id it was given. The refresh runs after the update, so the recomputed meal
     * totals include the new amount.
     */
    public Long updateAmount(Long id, Double amount) {

        final String selection = "id = ?";
        final String[] selectionArgs = {Long.toString(id)};

        ContentValues values = new ContentValues();
        values.put("modified", DateUtils.now());
        values.put("amount", amount);

        databaseProvider.getWritableDatabase().update(this.tableName, values, selection, selectionArgs);

        refreshMealOfProduct(id);

        return id;
    }

    /**
     * Rows of one product hash within one meal, positioned on the first row.
     */
    public Cursor findByHashAndMeal(Long mealId, String hash) {

        final String selection = "hash = ? AND meal_id = ?";

        final String[] selectionArgs = {
                hash,
                mealId.toString()
        };

        final Cursor result = databaseProvider.getReadableDatabase().query(
                this.tableName,
                this.columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null
        );

        // set first row
        result.moveToFirst();
        return result;
    }

    /**
     * Every row with this hash across all meals, newest first.
     */
    public Cursor findByHash(String hash) {

        final String selection = "hash = ?";

        final String[] selectionArgs = {hash};

        final Cursor result = databaseProvider.getReadableDatabase().query(
                this.tableName,
                this.columns,
                selection,
                selectionArgs,
                null,
                null,
                "created DESC",
                null
        );

        // set first row
        result.moveToFirst();
        return result;
    }

    public Cursor findById(Long id) {
        final String selection = "id = ?";
        final String[] selectionArgs = {String.valueOf(id)};
        final Cursor result = databaseProvider.getReadableDatabase().query(
                this.tableName,
                this.columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null
        );

        // set first row
        result.moveToFirst();
        return result;
    }

    /**
     * Products oldest first; unlike the other finders the cursor is not moved to its first row, so
     * callers such as MealModel.updateTotals call moveToFirst themselves.
     */
    public Cursor findByMealId(Long mealId) {
        final String selection = "meal_id = ?";
        final String[] selectionArgs = {String.valueOf(mealId)};
        final Cursor result = databaseProvider.getReadableDatabase().query(
                this.tableName,
                this.columns,
                selection,
                selectionArgs,
                null,
                null,
                "created ASC"
        );

        return result;
    }

}
