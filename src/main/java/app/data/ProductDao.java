/*
 * Reads and writes rows of the products table, where dishes are kept as products flagged is_dish
 * and their ingredient lines live in DishProductDao. insertProduct creates an unnamed draft or
 * saved dish with a random hash. recalculateNutrition turns its ingredient lines into per-100
 * values, and markAsSaved or setDraft switch the draft flag. Static read helpers take values from
 * a cursor already on a row. The query methods return their cursor open and moved to its first
 * row.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.UUID;

import app.core.BaseModel;
import util.BaseScaleComponent;
import util.DateUtils;

public class ProductDao extends BaseModel {
	
	/**
	 * Projection used by the query methods. is_author and sent, which insertProduct writes, are
	 * not in it, so queried cursors do not carry them.
	 */
	protected String 
		tableName = "products",
		columns[] = {
			"id",
			"is_draft",
			"is_dish",
			"hash",
			"name",
			"unit",
			"description",
			"kcal",
			"fat",
			"satFat",
			"carb",
			"sugar",
			"prot",
			"rAge",
			"created",
			"modified"
		};
	
	/**
	 * Used only by setDraft and must be set first; a null id fails when Long.toString unboxes it.
	 */
	private Long productId;

	public ProductDao() {
	}
	
	public void setProductId(Long productId) {
		this.productId = productId;
	}
	
	public void setDraft(boolean draft) {
		ContentValues val = new ContentValues();
		
		val.put("is_draft", draft ? 1 : 0);
		
		String where = "id = ?";
		String[] args = new String[]{Long.toString(productId)};
		
		databaseProvider.getWritableDatabase().update(tableName, val, where, args);
	}
	
	/**
	 * Returns the new row id. insertOrThrow throws SQLException on failure rather than returning
	 * -1, and a null is_draft fails on unboxing.
	 */
	public long insertProduct(Boolean is_draft) {
		ContentValues value = new ContentValues();
		value.put("created", DateUtils.now());
		if(is_draft) {
			value.put("is_draft", 1);
		} else {
			value.put("is_draft", 0);
		}
		value.put("name", "");
		// A random UUID plus the current time is hashed, so each inserted row gets its own value.
		value.put("hash", BaseScaleComponent.hash(String.valueOf(UUID.randomUUID().toString() + DateUtils.now())));
		value.put("is_dish", 1);
		value.put("is_author", 1);
		value.put("unit", "g");
		value.put("sent", DateUtils.now());

		return databaseProvider.getWritableDatabase().insertOrThrow(tableName, null, value);

	}
	
	/**
	 * Stores the dish's nutrition per 100 units of its total amount. Lines of 100 g and 50 g whose
	 * kcal sum to 300 give 300 / 150 * 100 = 200. Lines measured in ml with a non-zero weight
	 * count by weight toward the total.
	 */
	public void recalculateNutrition(Long id) {
		DishProductDao dishProductModel = new DishProductDao();
		Cursor rows = dishProductModel.findByDishId(id);
		Integer rowsNumber = rows.getCount();
		Double totalAmount = 0.0;
		Double kcal = 0.0;
		Double fat = 0.0;
		Double carb = 0.0;
		Double prot = 0.0;
		rows.moveToFirst();
		
		for(int i=0;i<rowsNumber;i++) {
			Double amount = DishProductDao.getAmount(rows),
				weight = DishProductDao.getWeight(rows),
				_kcal = DishProductDao.getKcal(rows),
				_fat = DishProductDao.getFat(rows),
				_carb = DishProductDao.getCarb(rows),
				_prot = DishProductDao.getProt(rows);
			String unit = DishProductDao.getUnit(rows);

			if(weight != null && weight != 0.0 && unit.equals("ml")) {
				totalAmount += weight;
			} else {
				totalAmount += amount;
			}
			
			kcal += scaleKcal(_kcal, amount);
			fat += scaleFat(_fat, amount);
			carb += scaleProtein(_carb, amount);
			prot += scaleCarb(_prot, amount);

			rows.moveToNext();
		}
		rows.close();
		
		ContentValues value = new ContentValues();
		value.put("modified",DateUtils.now());
		// With no lines, or a total of 0, each value is written as 0 instead of dividing by zero;
		// values are rounded to two places.
		value.put("kcal", BaseScaleComponent.round((totalAmount > 0 ? kcal / totalAmount * 100 : 0),2));
		value.put("fat", BaseScaleComponent.round((totalAmount > 0 ? fat / totalAmount * 100 : 0),2));
		value.put("carb", BaseScaleComponent.round((totalAmount > 0 ? carb / totalAmount * 100 : 0),2));
		value.put("prot", BaseScaleComponent.round((totalAmount > 0 ? 100 * (prot / totalAmount) : 0),2));
		
		String where = "id = ?";
		String[] args = new String[]{Long.toString(id)};
		
		databaseProvider.getWritableDatabase().update(tableName, value, where, args); 
	}
	
	/**
	 * Clears the draft flag for an explicit id and refreshes modified, unlike setDraft, which uses
	 * the stored productId.
	 */
	public void markAsSaved(Long id) {
		String where = "id = ?";
		String[] args = new String[]{Long.toString(id)};
		ContentValues value = new ContentValues();
		value.put("modified", DateUtils.now());
		value.put("is_draft", 0);
		
		databaseProvider.getWritableDatabase().update(tableName, value, where, args); 
	}
	
	public boolean deleteProduct(Long id) {
		String where = "id = ?";
		String[] args = new String[]{Long.toString(id)};

		// True when at least one product row was removed; ingredient lines are not touched here.
		return databaseProvider.getWritableDatabase().delete(tableName, where, args) > 0;
	}

	public static Double scaleProtein(Double protein, Double amount) {
		return ProductTable.scaledAmount(protein, amount);
	}
	
	/**
	 * The read helpers return 0.0 for a NULL column. Non-numeric text makes Double.parseDouble
	 * throw NumberFormatException.
	 */
	public static Double readProtein(Cursor cursor) {
		String v = cursor.getString(cursor.getColumnIndex("prot"));
		if(v == null) {
			return 0.0;
		} else return Double.parseDouble(v);
	}
	
	public static Double readCarb(Cursor cursor) {
		String v = cursor.getString(cursor.getColumnIndex("carb"));
		if(v == null) {
			return 0.0;
		} else return Double.parseDouble(v);
	}
	
	public static Double readKcal(Cursor cursor) {
		String v = cursor.getString(cursor.getColumnIndex("kcal"));
		if(v == null) {
			return 0.0;
		} else return Double.parseDouble(v);
	}
	
	public static Double readFat(Cursor cursor) {
		String v = cursor.getString(cursor.getColumnIndex("fat"));
		if(v == null) {
			return 0.0;
		} else return Double.parseDouble(v);
	}
	
	public static String readDescription(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("description"));
	}
	
	private static Integer readIsDraft(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex("is_draft"));
	}

	public static Long readId(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex("id"));
	}
	
	public static String readName(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("name"));
	}
	
	public static String readUnit(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("unit"));
	}

	public static Double scaleFat(Double fat, Double amount) {
		return ProductTable.portionOfAmount(fat, amount);
	}

	public static Integer scaleKcal(Double kcal, Double amount) {
		return ProductTable.computeRoundedPortion(kcal, amount);
	}

	public static Double scaleCarb(Double carb, Double amount) {
		return ProductTable.percentOfGrams(carb, amount);
	}

	/**
	 * Checks for ingredient lines with this dish id, not for the product row itself, so a dish
	 * without lines counts as absent.
	 */
	public Boolean exists(Long id) {
		Cursor q = new DishProductDao().findByDishId(id);
		if(q.getCount() == 0) {
			q.close();
			return false;
		} else {
			q.close();
			return true;
		}
	}

	public static Boolean isDraft(Cursor cursor) {
		return (readIsDraft(cursor) == 1);
	}
	
	/**
	 * Returns only the newest draft dish: the limit "0, 1" means offset 0, one row. The cursor is
	 * empty when there is none.
	 */
	public Cursor getDraftDishes() {
		String where = "is_draft = ? AND is_dish = ?";
		String[] args = new String[]{"1","1"};
		String sort = "created DESC";
		
		Cursor product = databaseProvider.getReadableDatabase().query(
			tableName,
			columns,
			where,
			args,
			null,
			null,
			sort,
			"0, 1");

		product.moveToFirst();
		
		return product;
	}

	/**
	 * Also refreshes modified, like the other update methods.
	 */
	public void updateNameDescription(Long id, String name, String desc) {
		String where = "id = ?";
		String[] args = new String[]{Long.toString(id)};
		ContentValues value = new ContentValues();
		value.put("modified", DateUtils.now());
		value.put("name", name);
		value.put("description", desc);

		databaseProvider.getWritableDatabase().update(tableName, value, where, args);
	}

	/**
	 * deleteAll on the ingredient table runs before the drafts are removed. It clears the lines of
	 * draft dishes only, so saved dishes keep theirs. Returns the number of product rows
	 * deleted.
	 */
	public Integer deleteDrafts() {

		String where = "is_draft = ?";
		String[] args = new String[]{"1"};
		
		DishProductDao itemsModel = new DishProductDao();
		
		itemsModel.deleteAll();
		
		return databaseProvider.getWritableDatabase().delete(tableName, where, args);
		
	}

	public Cursor getSavedProducts() {
		return getProductsByDraft(false);
	}
	
	public Cursor getDraftProducts() {
		return getProductsByDraft(true);
	}
	
	/**
	 * When no row has this id the cursor is empty and moveToFirst leaves it before the first row,
	 * so callers should check the count.
	 */
	public Cursor getProduct(Long id) {
		String where = "id = ?";
		String[] args = new String[]{Long.toString(id)};
		
		Cursor product = databaseProvider.getReadableDatabase().query(
			tableName, columns,
			where,
			args,
			null,
			null,
			null,
			null);
		
		product.moveToFirst();
		
		return product;
	}

	/**
	 * Lists dishes only, saved or draft by the flag, sorted by name.
	 */
	public Cursor getProductsByDraft(boolean is_draft) {
		String where = "is_draft = ? AND is_dish = ?";
		String[] args = new String[]{is_draft?"1":"0","1"};
		String sort = "name ASC";
		
		Cursor product = databaseProvider.getReadableDatabase().query(
			tableName,
			columns,
			where,
			args,
			null,
			null,
			sort);

		product.moveToFirst();
		
		return product;
	}

}
