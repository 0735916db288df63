/*
 * Stores products with their nutrition values in the SQLite products table, reads them back from
 * cursors or server JSON, provides nutrition arithmetic, and uploads unsaved rows to the server.
 * Inserts and updates stamp the sent column when the caller says the row needs no upload.
 * getUnsent later selects rows whose sent is missing or older than modified. sendUnsentProducts
 * walks those rows and posts each one, and its response handler calls markSent with the hash the
 * server echoes back. Static getters turn cursor columns, or the Article and Producer objects of a
 * JSON reply, into values, with getJsonValue as the shared JSON reader.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import ixsalor.krzysztof.vitascale.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import api.ResponseHandler;
import api.ResponseListener;
import app.core.BaseModel;
import util.BaseScaleComponent;
import org.json.JSONException;
import org.json.JSONObject;
import request.AuthRequest;
import util.DateUtils;

public class ProductTable extends BaseModel {
	protected String tableName = "products";
	/**
	 * Projection used by the queries here; it omits sent and modified, so cursors returned by this
	 * class do not carry those columns.
	 */
	protected String[] columns = { "id", "hash", "created", "name",
			"producer", "kcal", "fat", "carb", "prot", "barcode", "satFat",
			"sugar", "rAge", "is_author", "is_dish", "unit"};
	
    /**
     * Takes percent of base, e.g. base 250 and percent 30 give 75.0. The value is rounded by
     * BaseScaleComponent.round with argument 1, and the result is then cut to an Integer by
     * intValue.
     */
    public static Integer computeRoundedPortion(Double base, Double percent) {
      Double raw = (base * percent) / 100;
      return BaseScaleComponent.round(raw, 1).intValue();
    }

    /**
     * A tenth of the scaled amount: base 50 at percent 100 gives 50 / 10 = 5.0.
     */
    public static Double calculateCarbUnits(Double base, Double percent) {
      return scaledAmount(base, percent) / 10;
    }

    public static Double scaledAmount(Double base, Double percent) {
      return (base * percent) / 100;
    }
    
    /**
     * Reads a column named amount, which is not in columns, so cursors returned by this class's
     * own queries do not carry it.
     */
    public static Double getAmount(Cursor cursor){
    	return cursor.getDouble(cursor.getColumnIndex("amount"));
    }
    
    public static String getBarcode(Cursor cursor){
    	String b = cursor.getString(cursor.getColumnIndex("barcode"));
    	// A missing barcode comes back as an empty string, so saveProduct and sendUnsentProducts
    	// always pass a non-null barcode on.
    	if(b == null) b = "";
    	return b;
    }
    
    public static Double getCarb(JSONObject productObj){
    	String val = getJsonValue(productObj, "Article", "carb");

    	// getJsonValue already maps an empty value and JSON null to null; a non-numeric string
    	// makes parseDouble throw NumberFormatException.
    	return val == null || val.equals("null") ? null : Double.parseDouble(val);
    }
    
    public static Double getCarb(Cursor cursor){
		String val = cursor.getString(cursor.getColumnIndex("carb"));
    	// Unlike the JSON getter, a NULL column reads as 0.0 here, and the same holds for getFat,
    	// getKcal and getProt on a cursor. saveProduct and sendUnsentProducts therefore pass "0.0"
    	// rather than an empty value.
    	return val != null ? Double.parseDouble(val) : 0;
    }
    
    public static Double getFat(JSONObject productObj){
    	String val = getJsonValue(productObj, "Article", "fat");
    	return val == null || val.equals("null") ? null : Double.parseDouble(val);
    }
    
    public static Double getFat(Cursor cursor){
		String val = cursor.getString(cursor.getColumnIndex("fat"));
    	return val != null ? Double.parseDouble(val) : 0;
    }
    
    public static Double getRAge(JSONObject productObj){
    	String val = getJsonValue(productObj, "Article", "rAge");
    	
    	return val == null || val.equals("null") ? null : Double.parseDouble(val);
    }
    
    public static Double getRAge(Cursor cursor){
		String val = cursor.getString(cursor.getColumnIndex("rAge"));
		
		// Empty text and the literal "null" also count as missing. saveProduct writes
		// String.valueOf of a null Double, which is the text "null", so the round trip still
		// yields null.
		if(val == null || val.equals("") || val.equals("null")){
			return null;
		}else{
			return Double.parseDouble(val);
		}
    }
    
    /**
     * Returns the cursor already moved to its first row. With no match the count is 0 and the
     * cursor has no current row. The caller must close it.
     */
    public Cursor getByHash(String hash){
        String[] whereArgs = new String[1];
        whereArgs[0] =  hash;
        
        SQLiteDatabase db = databaseProvider.getReadableDatabase();
		Cursor cur = db.query(tableName, columns, "hash = ?", whereArgs, null, null, null, null);
		cur.moveToFirst();
		return cur;
    }
    
    /**
     * Same contract as getByHash, keyed by the numeric id.
     */
    public Cursor getById(Long id){
        String[] whereArgs = new String[1];
        whereArgs[0] =  Long.toString(id);
        
        SQLiteDatabase db = databaseProvider.getReadableDatabase();
		Cursor cur = db.query(tableName, columns, "id = ?", whereArgs, null, null, null, null);
		cur.moveToFirst();
		return cur;
    }
    
    /**
     * Upsert keyed by hash. A known hash turns into updateProduct on the existing row and returns
     * its id. A new or null hash inserts a row and returns the new row id from insertOrThrow,
     * which throws SQLException on failure.
     */
    public Long insertProduct(Integer isAccepted, Boolean isUnsent, String hash, 
			String name, String producer, String kcal, String fat, String carb, 
			String prot, String barcode, String satFat, String sugar, String rAge, String unit){
    	
		ContentValues _initialValues = new ContentValues();
		
		// The lookup cursor is closed on both branches.
		if(hash != null){
			Cursor cur = getByHash(hash);
			
			// In this update branch isAccepted is not written, so is_author keeps its stored
			// value.
			if(cur.getCount() > 0){
				Long existingId = cur.getLong(cur.getColumnIndex("id"));
				cur.close();
				return updateProduct(existingId, isUnsent, name, producer, kcal, fat, carb, prot, barcode, satFat, sugar, rAge, unit);
			}
			cur.close();
			
			_initialValues.put("hash", hash);
		}else{
	        // With no hash given, one is built from a random UUID, the current time and the field
	        // values, so the hashed input differs even for identical products.
	        _initialValues.put("hash", BaseScaleComponent.hash(UUID.randomUUID().toString()+DateUtils.now()+name+producer+kcal+fat+carb+prot+barcode));
		}
		
        String currentDate = DateUtils.now();

        _initialValues.put("created", currentDate);
        
        // Stamping sent while leaving modified NULL keeps the row out of getUnsent. An unsent row
        // keeps sent NULL and is picked up there. A null isUnsent throws on unboxing.
        if (!isUnsent) {
          _initialValues.put("sent", currentDate);
        }
        
        
    	_initialValues.put("is_author", isAccepted);
        _initialValues.put("name", name);
        _initialValues.put("producer", producer);
        _initialValues.put("kcal", kcal);
        _initialValues.put("fat", fat);
        _initialValues.put("carb", carb);
        _initialValues.put("prot", prot);
        _initialValues.put("barcode", barcode);
        _initialValues.put("satFat", satFat);
        _initialValues.put("sugar", sugar);
        _initialValues.put("rAge", rAge);
        _initialValues.put("unit", unit);

        SQLiteDatabase db = databaseProvider.getWritableDatabase();
		return db.insertOrThrow(tableName, null, _initialValues);
    }

    /**
     * Copies a row from any cursor with these columns into this table, with is_author 0 and
     * already marked sent. Numbers go through the cursor getters, so missing kcal, fat, carb or
     * prot become "0.0" and missing satFat, sugar or rAge become "null".
     */
    public Long saveProduct(Cursor cursor) {
        return insertProduct(0, Boolean.FALSE, getHash(cursor), getName(cursor), getProducer(cursor),
                String.valueOf(getKcal(cursor)), String.valueOf(getFat(cursor)), String.valueOf(getCarb(cursor)),
                String.valueOf(getProt(cursor)), getBarcode(cursor), String.valueOf(getSatFat(cursor)),
                String.valueOf(getSugar(cursor)), String.valueOf(getRAge(cursor)), getUnit(cursor));
    }

    /**
     * Overwrites the data columns of row id and sets modified to now. When isUnsent is false, sent
     * gets the same timestamp, so modified > sent is false and the row leaves getUnsent. Returns
     * the id passed in whether or not a row matched.
     */
    public Long updateProduct(Long id, Boolean isUnsent, String name, String producer, String kcal,
			String fat, String carb, String prot, String barcode, String satFat, String sugar, String rAge, String unit){

		ContentValues _initialValues = new ContentValues();

        String currentDate = DateUtils.now();

        _initialValues.put("modified", currentDate);

        if (!isUnsent) {
          _initialValues.put("sent", currentDate);
        }

        _initialValues.put("name", name);
        _initialValues.put("producer", producer);
        _initialValues.put("kcal", kcal);
        _initialValues.put("fat", fat);
        _initialValues.put("carb", carb);
        _initialValues.put("prot", prot);
        _initialValues.put("barcode", barcode);
        _initialValues.put("satFat", satFat);
        _initialValues.put("sugar", sugar);
        _initialValues.put("rAge", rAge);
        _initialValues.put("unit", unit);

        SQLiteDatabase db = databaseProvider.getWritableDatabase();
		db.update(tableName, _initialValues, "id = " + Long.toString(id), null);
		return id;
    }

    /**
     * Expresses base as a percentage of total: base 25 and total 200 give 100 / 200 * 25 = 12.5.
     * Dividing before the zero check does not throw, because double division by zero yields
     * Infinity; a zero total returns 0.
     */
    public static Double percentOfTotal(Double base, Double total) {
      Double fraction = 100 / total;

      if (total == 0) {
        return 0D;
      }

      return fraction * base;
    }

    /**
     * Same formula as percentOfTotal with the multiplication order swapped; a zero amount returns
     * 0.
     */
    public static Double percentOfAmount(Double base, Double amount) {
      Double fraction = 100D / amount;

      if (amount == 0) {
        return 0D;
      }

      return base * fraction;
    }

    /**
     * Same formula as percentOfTotal applied to a quantity; a zero qty returns 0.
     */
    public static Double percentOfQuantity(Double base, Double qty) {
      Double fraction = 100 / qty;

      if (qty == 0) {
        return 0D;
      }

      return fraction * base;
    }

    public static String getHash(Cursor cursor) {
      return cursor.getString(cursor.getColumnIndex("hash"));
    }

    /**
     * Lists products that are not dishes, including rows whose is_dish is NULL, sorted by name.
     * The limit "0, n" is SQLite's offset, count form, so numRows 20 returns the first 20 rows and
     * null returns all. The cursor is not moved to its first row.
     */
    public Cursor getNonDishes(Integer numRows) {
      String offset = null;

      if (numRows != null) {
        offset = "0, " + numRows.toString();
      }

      SQLiteDatabase db = databaseProvider.getReadableDatabase();

      return db.query(tableName, columns, "is_dish IS NULL OR is_dish = 0",
          null, null, null, "name ASC", offset);
    }

    /**
     * Rows never sent, or edited after their last send. A row with NULL modified can match only
     * through sent IS NULL, because a comparison with NULL is not true.
     */
    public Cursor getUnsent() {
      SQLiteDatabase db = databaseProvider.getReadableDatabase();

      Cursor cur = db.query(tableName, columns,
          "modified > sent OR sent IS NULL", null, null, null, null, null);
      
      cur.moveToFirst();

      return cur;
    }

    /**
     * Distinct name and producer pairs over all rows, with no filter and no order.
     */
    public Cursor getNamesAndProducers() {
      String[] distinctColumns = { "name", "producer" };

      SQLiteDatabase db = databaseProvider.getReadableDatabase();

      return db.query(true, tableName, distinctColumns, null, null, null, null, null, null);
    }

    /**
     * Sets sent to now for every row with this hash. It is called from the upload response, after
     * which getUnsent skips the row until an update with isUnsent true moves modified past sent.
     */
    public void markSent(String hash) {
      String[] whereArgs = { hash };
      ContentValues values = new ContentValues();
      values.put("sent", DateUtils.now());

      SQLiteDatabase db = databaseProvider.getWritableDatabase();
      db.update(tableName, values, "hash = ?", whereArgs);
    }

    public static Double getKcal(Cursor cursor) {
      String val = cursor.getString(cursor.getColumnIndex("kcal"));
      return val != null ? Double.parseDouble(val) : 0;
    }
    
    public static Double getProt(Cursor cursor) {
      String val = cursor.getString(cursor.getColumnIndex("prot"));
      return val != null ? Double.parseDouble(val) : 0;
    }
    
    public static Double getKcal(JSONObject productObj) {
        String val = getJsonValue(productObj, "Article", "kcal");
        return val == null || val.equals("null") ? null : Double.parseDouble(val);
    }
    
    public static Double getProt(JSONObject productObj) {
        String val = getJsonValue(productObj, "Article", "prot");
        return val == null || val.equals("null") ? null : Double.parseDouble(val);
    }

    public static Long getId(Cursor cursor) {
      return cursor.getLong(cursor.getColumnIndex("id"));
    }

    public static String getName(Cursor cursor) {
      return cursor.getString(cursor.getColumnIndex("name"));
    }

    public static String getProducer(Cursor cursor) {
      String val = cursor.getString(cursor.getColumnIndex("producer"));

      return val != null ? val : "";
    }

    public static Integer getIsAuthor(Cursor cursor) {
      return cursor.getInt(cursor.getColumnIndex("is_author"));
    }

    public static Integer getIsDish(Cursor cursor) {
      return cursor.getInt(cursor.getColumnIndex("is_dish"));
    }

    /**
     * Uses the same missing-value rules as getRAge on a cursor: NULL, empty and "null" all give
     * null.
     */
    public static Double getSatFat(Cursor cursor) {
      String val = cursor.getString(cursor.getColumnIndex("satFat"));

      if (val == null || val.equals("") || val.equals("null")) {
        return null;
      } else {
        return Double.parseDouble(val);
      }
    }
    
    /**
     * Uses the same missing-value rules as getSatFat on a cursor.
     */
    public static Double getSugar(Cursor cursor) {
      String val = cursor.getString(cursor.getColumnIndex("sugar"));
      
      if (val == null || val.equals("") || val.equals("null")) {
        return null;
      } else {
        return Double.parseDouble(val);
      }
    }
    
    public static Double getSatFat(JSONObject productObj) {
        String val = getJsonValue(productObj, "Article", "satFat");
        return val == null || val.equals("null") ? null : Double.parseDouble(val);
    }
    
    public static Double getSugar(JSONObject productObj) {
        String val = getJsonValue(productObj, "Article", "sugar");
        return val == null || val.equals("null") ? null : Double.parseDouble(val);
   }
    
    public static String getUnit(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("unit"));
    }
    
    /**
     * Share of prot in prot + carb, in percent: prot 30 and carb 10 give 75.0. A zero sum returns
     * 0 instead of NaN.
     */
    public static Double firstPercentage(Double prot, Double carb) {
      Double total = prot + carb;

      if(total != 0){
	      Double fraction = prot / total * 100;
	
	      return fraction;
      }else{
    	  return (double) 0;
      }
    }
    
	/**
	 * Complement of firstPercentage: the same 30 and 10 give 25.0.
	 */
	public static Double secondPercentage(Double prot, Double carb) {
      Double total = prot + carb;

      if(total != 0){
	      Double fraction = carb / total * 100;
	
	      return fraction;
      }else{
    	  return (double) 0;
      }
    }
    
    public static Double kcalFromCarbs(Double carb) {
      return 4 * carb;
    }
    
    /**
     * Scales carb by percent, then multiplies by 4: carb 20 at percent 50 gives 10 * 4 = 40.0.
     */
    public static Double percentCarbKcal(Double carb, Double percent) {
      return scaledAmount(carb, percent) * 4;
    }
    
    public static Double percentOfGrams(Double amount, Double percent) {
      return (amount * percent) / 100;
    }
    
    public static Double kcalFromProtein(Double prot) {
      return 4 * prot;
    }

    public static Double percentOfAmount2(Double a, Double b) {
      if (b == 0) {
        return 0D;
      }

      return 100 / b * a;
    }

    public static Double portionOfAmount(Double amount, Double percent) {
      return (amount * percent) / 100;
    }

    public static Double percentProteinKcal(Double prot, Double percent) {
      return percentOfGrams(prot, percent) * 4;
    }

    public static Double kcalFromFat(Double fat) {
      return 9 * fat;
    }

    /**
     * Takes percent of fat, then multiplies by 9: fat 5 at percent 100 gives 45.0.
     */
    public static Double percentFatKcal(Double fat, Double percent) {
      return portionOfAmount(fat, percent) * 9;
    }

    /**
     * The second argument goes through the fat factor of 9.
     */
    public static Double totalEnergy(Double prot, Double fat, Double percent) {
      // Example: prot 10, fat 5 and percent 100 give 40 + 45 = 85.0.
      return percentProteinKcal(prot, percent) +
          percentFatKcal(fat, percent);
    }

    public static Double kcalProteinFat(Double prot, Double fat) {
      return kcalFromProtein(prot) + kcalFromFat(fat);
    }

    /**
     * scaleByFactor and scaleByWeight compute the same product; the Float is widened to double.
     */
    public static Double scaleByFactor(Double base, Float factor) {
      return base * factor;
    }

    public static Double scaleByWeight(Double base, Float weight) {
      return base * weight;
    }

    /**
     * Sum of the scaled fat and protein energy divided by 100: fat 5 and prot 10 at percent 100
     * give (45 + 40) / 100 = 0.85.
     */
    public static Double calculateFatProteinUnits(Double fat, Double prot, Double percent) {
      return (percentFatKcal(fat, percent) + percentProteinKcal(prot, percent))/100;
    }

    // every word has to match the name, the producer or the barcode
    public Cursor searchProducts(String phrase, boolean withDishes) {
      // An empty phrase returns null rather than a cursor, so callers must check for it.
      if(phrase.length() == 0){
        return null;
      }
      
      // Splitting on single spaces turns a double space into an empty word, whose LIKE '%%'
      // matches every non-null name or producer.
      String[] keywords = phrase.split(" ");
      SQLiteDatabase db = databaseProvider.getReadableDatabase();
      
      StringBuilder query = new StringBuilder();
      Integer key = 0;
      
      for(String word : keywords) {
    	  // Single quotes are doubled so the word stays inside the SQL string literal; a % or _ in
    	  // the word still acts as a LIKE wildcard.
    	  String val = word.replace("'", "''");
    	  
        // The first word opens the clause and each later word adds AND. For "milk choc", name or
        // producer must contain milk or the barcode must equal milk, and the same test must hold
        // for choc.
        if(key == 0) {
        	query.append("(lower(name) LIKE lower('%");
        		query.append(val);
        		query.append("%') OR lower(producer) LIKE lower('%");
        		query.append(val);
        		query.append("%') OR barcode = '");
        		query.append(val);
        		query.append("') ");
        }  else {
	        query.append("AND (lower(name) LIKE lower('%");
		        query.append(val);
		        query.append("%') OR lower(producer) LIKE lower('%");
		        query.append(val);
		        query.append("%') OR barcode = '");
		        query.append(val);
		        query.append("') ");
        }

        key++;
      }
      
      // Without dishes, only rows with is_dish equal to 0 remain; a NULL is_dish does not satisfy
      // this test, unlike the filter in getNonDishes.
      if (!withDishes) {
          query.append("AND is_dish == 0");
        }
      
      // The result is neither ordered, limited nor moved to its first row.
      Cursor cursor = db.query(tableName, columns, query.toString(),  null, null, null, null);

      return cursor;
    }

    public void deleteProduct(Long id) {
      SQLiteDatabase db = databaseProvider.getWritableDatabase();
      // Removes the row by id; a missing id deletes nothing and raises no error.
      db.delete(tableName, "id = " + Long.toString(id), null);
    }

    // splits the weighted sum of both values into two shares chosen by the share of the first value
    public static Double[] calculateMacroSplit(Double prot, Double carb,
        Float weight) {
      Double calc_kcal = null;
      Double calc_prot = 0D;
      Double calc_carb = 0D;
      Double fract_prot = firstPercentage(prot, carb);
      Double fract_carb = secondPercentage(prot, carb);
      Double total = prot + carb;
      
      Double[] result = new Double[2];
      
      // A zero sum short-circuits to {0, 0}.
      if(total == 0){
    	  result[0] = 0D;
    	  result[1] = 0D;
    	  return result;
      }else{ 

        // Bands on the first value's share. At least 95 gives 1.3 and 100/0, above 55 gives 1.2
        // and 80/20, and 45 to 55 gives 1.0 and 70/30. Above 5 and below 45 gives 0.8 and 50/50,
        // and at most 5 gives 0.7 and 0/100. The branches cover every finite share, so calc_kcal
        // is set whenever total is nonzero.
        if (fract_prot > 55) {
          if (fract_prot >= 95) {
            calc_kcal = 1.3;
            calc_prot = 100D;
            calc_carb = 0D;
          } else {
            calc_kcal = 1.2;
            calc_prot = 80D;
            calc_carb = 20D;
          }
        } else if (fract_prot >= 45 && fract_prot <= 55) {
          calc_kcal = 1.0;
          calc_prot = 70D;
          calc_carb = 30D;
        } else if (fract_prot < 45) {
          if (fract_prot <= 5) {
            calc_kcal = 0.7;
            calc_prot = 0D;
            calc_carb = 100D;
          } else {
            calc_kcal = 0.8;
            calc_prot = 50D;
            calc_carb = 50D;
          }
        }
        
        // Example: prot 10, carb 10 and weight 100 give share 50, so factor = 20 / 100 * (100 *
        // 1.0) = 20, result[0] = 20 * 70 / 100 = 14 and result[1] = 6.
        Double factor = (total / 100) * (weight * calc_kcal);
        result[0] = (factor * calc_prot) / 100;
        result[1] = (factor * calc_carb) / 100;
        
        return result;
      }
    }

	/**
	 * Builds "name (producer)", leaving the parentheses out when the producer is missing or empty.
	 */
	public static String getFullName(JSONObject productObj) {
		String name = getArticleName(productObj);
	    String producer = getProducerName(productObj);

	    if (producer != null && producer.length() > 0) {
	      name += " (" + producer + ")";
	    }

	    return name;
	}

	public static String getProducerName(JSONObject productObj) {
		return getJsonValue(productObj, "Producer", "name");
	}

	public static String getArticleName(JSONObject productObj) {
		return getJsonValue(productObj, "Article", "name");
	}

	/**
	 * Cursor form of the same format; getProducer turns NULL into an empty string, so a product
	 * without a producer shows its name alone.
	 */
	public static String getFullName(Cursor cursor) {
		String name = getName(cursor);
		String producer = getProducer(cursor);

	    if (producer != null && producer.length() > 0) {
	      name += " (" + producer + ")";
	    }

	    return name;
	}
	
	/**
	 * Reads productObj[object][key] as a string. It returns null when either level is missing,
	 * with the JSONException printed and swallowed. It also returns null when the value is empty
	 * or reads as "null", which covers a JSON null.
	 */
	private static String getJsonValue(JSONObject productObj, String object, String key) {
	   	String val = null;
		
		try {
			JSONObject ObjRes = productObj.getJSONObject(object);

	        if (ObjRes.getString(key).length() != 0 && !ObjRes.getString(key).equals("null")) {
	        	val = ObjRes.getString(key);
	  		}
			        
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return val;
	}
	
	public static String getBarcode(JSONObject productObj) {
		return getJsonValue(productObj, "Article", "barcode");
	}
	
	public static String getHash(JSONObject productObj) {
		return getJsonValue(productObj, "Article", "hash");
	}
	
	/**
	 * The server id comes back as a string, not a number.
	 */
	public static String getId(JSONObject productObj) {
		return getJsonValue(productObj, "Article", "id");
	}
	
	public static String getAccepted(JSONObject productObj) {
		return getJsonValue(productObj, "Article", "accepted");
	}
	
	public static String getUnit(JSONObject productObj) {
		return getJsonValue(productObj, "Article", "unit");
	}

    /**
     * Posts every unsent row to the server's addArticle endpoint, one request per row queued
     * through context. The loop does not wait for replies, and a row is marked sent only when its
     * response carries Article.hash. Failed requests are logged, and the row stays unsent for a
     * later call.
     */
    public void sendUnsentProducts() {
		final Cursor cursor = getUnsent();
		Integer count = cursor.getCount();
		cursor.moveToFirst();
		
		// Rows are addressed by position. All values are copied into locals and params before the
		// cursor is closed at the end, so the callbacks never touch it.
		for(int i=0; i< count; i++){
			cursor.moveToPosition(i);
			
			final String hash = ProductTable.getHash(cursor);
			final String name = ProductTable.getName(cursor);
			final String producer = ProductTable.getProducer(cursor);
			String kcal = String.valueOf(ProductTable.getKcal(cursor));
			String fat = String.valueOf(ProductTable.getFat(cursor));
			String carb = String.valueOf(ProductTable.getCarb(cursor));
			String prot = String.valueOf(ProductTable.getProt(cursor));
			String barcode = ProductTable.getBarcode(cursor);
			// Missing satFat, sugar and rAge are sent as empty strings, while missing kcal, fat,
			// carb and prot go as "0.0" through their cursor getters.
			String sFat = ProductTable.getSatFat(cursor) != null ? String.valueOf(ProductTable.getSatFat(cursor)) : "";
			String sugar = ProductTable.getSugar(cursor) != null ? String.valueOf(ProductTable.getSugar(cursor)) : "";
            String rAge = ProductTable.getRAge(cursor) != null ? String.valueOf(ProductTable.getRAge(cursor)) : "";
            String pUnit = ProductTable.getUnit(cursor);
			// A distinct tag per cursor position, passed with the request when it is queued.
			final String TAG = "SendProductsTag"+Integer.toString(cursor.getPosition()); 
		
			Map<String, String> params = new HashMap<String, String>();
	
			params.put("hash", hash);
			// Device id and language travel with each product alongside its fields.
			params.put("deviceId", BaseScaleComponent.getDeviceId());
			params.put("language", context.resolveLanguage());
		
	        params.put("name", name);
	        params.put("producer", producer);
	        params.put("kcal", kcal);
	        params.put("fat", fat);
	        params.put("carb", carb);
	        params.put("prot", prot);
	        params.put("barcode", barcode);
	        params.put("satFat", sFat);
	        params.put("sugar", sugar);
	        params.put("rAge", rAge);
	        params.put("unit", pUnit);
	        
			ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>() {
	 		   @Override
	 		   public void onResponse(JSONObject response) {
	 			   try {
		 				JSONObject ArticleObj = response.getJSONObject("Article");
						// The hash is read back from the response, so the row marked sent is the
						// one whose hash the server returns. A reply without Article.hash leaves
						// the row unsent.
						String nhash = ArticleObj.getString("hash");
						markSent(nhash);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Log.i("Response", response.toString());
	 		   }

					@Override
					public void onError(VolleyError error){
						Log.i("Error.Response", error.toString());
				    }
				};
		
				AuthRequest<JSONObject> jsObjRequest = new AuthRequest<>(
				            Request.Method.POST, context.apiUrl+"api/addArticle.json?"+BaseScaleComponent.md5OrRandomHash(null), params,
				            new ResponseHandler<>(context, listener));
				 
				 // Login and password come from shared preferences and default to empty strings.
				 jsObjRequest.setCredentials(context.getSharedPrefs().getString(context.getString(R.string.pref_user_login), ""), context.getSharedPrefs().getString(context.getString(R.string.pref_user_password), ""));
				 
				 context.addToRequestQueue(jsObjRequest, TAG);
				 context.getRequestQueue().getCache().clear();
			}
			cursor.close();
	   	}
}
