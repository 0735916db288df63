/*
 * Stores the products that make up a dish in the "dishes_products" table, each row keeping its own
 * copy of a product's name, producer, nutrition values, unit and amount under a dish id.
 * Single-row inserts, single-row deletes and amount updates change the table and then call
 * ProductDao's recalculateNutrition for the affected dish, so the dish totals are rebuilt from the
 * rows as they stand after the change. The bulk deletes, deleteByDishId and deleteAll, do not
 * trigger that recalculation. The finders return cursors that callers must close, and the static
 * getters read one column from the cursor's current row.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;

import app.core.BaseModel;
import util.DateUtils;

public class DishProductDao extends BaseModel {

    protected String tableName = "dishes_products";
    /**
     * Every query returns exactly these columns, so a getter can only read a column that is listed
     * here.
     */
    protected String[] columns = new String[]{"id", "dish_id", "hash", "created", "name", "producer", "kcal", "fat", "carb", "prot", "barcode", "satFat", "sugar", "rAge", "is_author", "unit", "amount", "weight"};

    /**
     * Nutrition values are stored as text; a NULL column yields 0, and any other text is parsed,
     * so non-numeric text throws NumberFormatException. getFat, getKcal and getProt below follow
     * the same rule.
     */
    public static Double getCarb(Cursor cursor) {
        String s = cursor.getString(cursor.getColumnIndex("carb"));
        return s == null ? 0 : Double.parseDouble(s);
    }

    public static Double getFat(Cursor cursor) {
        String s = cursor.getString(cursor.getColumnIndex("fat"));
        return s == null ? 0 : Double.parseDouble(s);
    }

    public static Double getKcal(Cursor cursor) {
        String s = cursor.getString(cursor.getColumnIndex("kcal"));
        return s == null ? 0 : Double.parseDouble(s);
    }

    public static Double getProt(Cursor cursor) {
        String s = cursor.getString(cursor.getColumnIndex("prot"));
        return s == null ? 0 : Double.parseDouble(s);
    }

    /**
     * unit must be non-null whenever weight is neither null nor 0, because unit.equals is only
     * reached in that case. Nutrition fields are stored as the given strings without parsing.
     */
    public void insert(Long dishId, Double amount, Double weight, Integer isAuthor, String hash, String name, String producer, String kcal, String fat, String carb, String prot, String barcode, String satFat, String sugar, String rAge, String unit) {
        ContentValues row = new ContentValues();
        row.put("hash", hash);
        row.put("dish_id", dishId);
        row.put("amount", amount);
        // weight is only kept for products measured in ml
        row.put("weight", (weight == null || weight == 0 || !unit.equals("ml")) ? null : weight);
        // findByDishId sorts by this timestamp, so products of a dish come back in the order they
        // were added.
        row.put("created", DateUtils.now());
        row.put("is_author", isAuthor);
        row.put("name", name);
        row.put("producer", producer);
        row.put("kcal", kcal);
        row.put("fat", fat);
        row.put("carb", carb);
        row.put("prot", prot);
        row.put("barcode", barcode);
        row.put("satFat", satFat);
        row.put("sugar", sugar);
        row.put("rAge", rAge);
        row.put("unit", unit);
        // insertOrThrow throws on a failed insert, so the recalculation below runs only after a
        // row was actually written.
        databaseProvider.getWritableDatabase().insertOrThrow(this.tableName, null, row);
        (new ProductDao()).recalculateNutrition(dishId);
    }

    /**
     * The row is read before it is deleted because its dish id is needed for the recalculation
     * afterwards. The id must exist: on an empty cursor the read of dish_id fails before anything
     * is deleted.
     */
    public void deleteById(Long id) {
        String[] args = {Long.toString(id)};
        Cursor product = this.findById(id);
        Long dishId = DishProductDao.getDishId(product);
        product.close();
        databaseProvider.getWritableDatabase().delete(this.tableName, "id = ?", args);
        (new ProductDao()).recalculateNutrition(dishId);
    }

    /**
     * Returns the number of rows removed and leaves the dish's nutrition untouched.
     */
    public Integer deleteByDishId(Long dishId) {
        String[] args = {Long.toString(dishId)};
        return databaseProvider.getWritableDatabase().delete(this.tableName, "dish_id = ?", args);
    }

    /**
     * For each draft product returned by ProductDao, removes the dish products whose dish_id
     * equals that product's id. Each row is read before moveToNext is called, so the loop assumes
     * the cursor arrives positioned on its first row; it runs getCount times.
     */
    public void deleteAll() {
        Cursor cursor = (new ProductDao()).getDraftProducts();
        int count = cursor.getCount();
        for (int i = 0; i < count; i++) {
            Long id = ProductDao.readId(cursor);
            this.deleteByDishId(id);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * The unit is taken from the stored row, so the same ml-only weight rule as insert applies.
     * The row is read again after the update to get its dish id for the recalculation.
     */
    public void updateAmount(Long id, Double amount, Double weight) {
        String[] args = {Long.toString(id)};
        Cursor dishProduct = this.findById(id);
        String unit = ProductTable.getUnit(dishProduct);
        dishProduct.close();
        ContentValues row = new ContentValues();
        row.put("modified", DateUtils.now());
        row.put("amount", amount);
        row.put("weight", (weight == null || weight == 0 || !unit.equals("ml") ? null : weight));
        databaseProvider.getWritableDatabase().update(this.tableName, row, "id = ?", args);
        Cursor updated = this.findById(id);
        Long dishId = this.getDishId(updated);
        updated.close();
        (new ProductDao()).recalculateNutrition(dishId);
    }

    /**
     * The arguments follow the placeholder order, hash first and dish_id second. The cursor has a
     * count of 0 when nothing matches.
     */
    public Cursor findByHash(Long dishId, String hash) {
        String[] args = {hash, Long.toString(dishId)};
        Cursor query = databaseProvider.getReadableDatabase().query(this.tableName, this.columns, "hash = ? AND dish_id = ?", args, null, null, null, null);
        query.moveToFirst();
        return query;
    }

    public Cursor findById(Long id) {
        String[] args = {Long.toString(id)};
        Cursor query = databaseProvider.getReadableDatabase().query(this.tableName, this.columns, "id = ?", args, null, null, null, null);
        query.moveToFirst();
        return query;
    }

    /**
     * Unlike the other finders, this cursor is not moved to its first row, so callers must move it
     * before reading.
     */
    public Cursor findByDishId(Long dishId) {
        String[] args = {Long.toString(dishId)};
        return databaseProvider.getReadableDatabase().query(this.tableName, this.columns, "dish_id = ?", args, null, null, "created ASC");
    }

    public static Double getAmount(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex("amount"));
    }

    public static Long getDishId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("dish_id"));
    }

    public static Long getId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("id"));
    }

    public static String getUnit(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("unit"));
    }

    /**
     * Rows stored without a weight, such as rows whose unit is not ml, read back as 0.0 here.
     */
    public static Double getWeight(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex("weight"));
    }
}
