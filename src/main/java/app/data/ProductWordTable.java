/*
 * Keeps a local copy of server-provided product words per language in products_words, keyed by
 * their server id in online_id. importWords parses a JSON array and upserts each entry through
 * saveWord. saveWord updates through updateWord when the online id is already stored and inserts
 * otherwise. getEnabledWords then serves the enabled words of one language.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.core.BaseModel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.DateUtils;

public class ProductWordTable extends BaseModel {
	protected String tableName = "products_words";
	/**
	 * Projection for queries; language and modified are written but not selected, so cursors from
	 * getEnabledWords do not carry them.
	 */
	protected String[] columns = { "id", "online_id", "name", "enabled", "created" };
	
	 public void importWords(JSONArray words, String language) {
		 
		 // All rows go in one transaction that is always marked successful, so a bad entry is
		 // printed and skipped while the others are still committed.
		 databaseProvider.beginTransaction();
		 
		 Integer count = words.length();
		 
		 JSONObject object;
		 
			for(int i=0; i<count; i++) {
				
				try {
					object = words.getJSONObject(i);
					JSONObject productsWord = object.getJSONObject("ProductsWord");
					
					// Only the exact string "true" counts as enabled; anything else stores 0.
					boolean enabled = productsWord.getString("enabled").equals("true") ? true : false;
					
					// A non-numeric id throws NumberFormatException, which is caught below.
					saveWord(Integer.parseInt(productsWord.getString("id")), productsWord.getString("name"), enabled, language);
				
				} catch (JSONException | NumberFormatException | SQLException e) {
				
					e.printStackTrace();
				}
			}
		 databaseProvider.setTransactionSuccessful();
		 databaseProvider.endTransaction();
	 }
	 
	 public void saveWord(Integer id, String name, Boolean enabled, String language){
		 
			 Cursor cur = getByOnlineId(id);
			 
			 // An existing online id is updated in place, keeping its original created value.
			 if(cur.getCount() > 0){
				 updateWord(id, name, enabled, language);
				 cur.close();
				 return;
			 }
			 
			 cur.close();
			 
			 ContentValues _initialValues = new ContentValues();
				
		        SQLiteDatabase db = databaseProvider.getWritableDatabase();
		        
		        _initialValues.put("online_id", id);
		        _initialValues.put("name", name);
		        _initialValues.put("language", language);
		        
		        if(enabled){
		        	 _initialValues.put("enabled", 1);
		        }else{
		        	 _initialValues.put("enabled", 0);
		        }
		        
		        _initialValues.put("created", DateUtils.now());

				db.insertOrThrow(tableName, null, _initialValues);
	 }
	 	 
	 public void updateWord(Integer id, String name, Boolean enabled, String language) {
		 
		 String[] whereArgs = new String[1];
		 whereArgs[0] = id.toString();
		 
		 ContentValues _initialValues = new ContentValues();
	        
		 _initialValues.put("modified", DateUtils.now());
	     _initialValues.put("name", name);
	     _initialValues.put("language", language);
	     
	     if(enabled){
	        	 _initialValues.put("enabled", 1);
	     }else{
	        	 _initialValues.put("enabled", 0);
	     }
        
		 SQLiteDatabase db = databaseProvider.getWritableDatabase();
		 // Matches on online_id, not the local id.
		 db.update(tableName, _initialValues, "online_id = ?", whereArgs);
	 }
	 
	 public Cursor getEnabledWords(String language){
		 
	        String[] whereArgs = new String[1];
	        whereArgs[0] =  language;
	        
	        SQLiteDatabase db = databaseProvider.getReadableDatabase();
        	Cursor cur = db.query(tableName, columns, "language = ? AND enabled = 1", whereArgs, null, null, null, null);
        	// The cursor is returned on its first row; the caller closes it.
        	cur.moveToFirst();
        	return cur;
	 }
	 
	 public Cursor getByOnlineId(Integer onlineId){
	        String[] whereArgs = new String[1];
	        whereArgs[0] =  onlineId.toString();
	        
	        SQLiteDatabase db = databaseProvider.getReadableDatabase();
			Cursor cur = db.query(tableName, columns, "online_id = ?", whereArgs, null, null, null, null);
			cur.moveToFirst();
			return cur;
	 }
}
