/*
 * Records search queries per scale model in search_history, and reads back the newest ones or
 * clears them.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.BaseModel;
import util.DateUtils;

public class SearchHistoryTable extends BaseModel {
	protected String tableName = "search_history";
	protected String[] columns = { "id", "query", "scale_model", "created" };
	
	public Cursor getRecentHistory(String model, Integer limit) {
		 
		 String[] whereArgs = new String[1];
		 whereArgs[0] =  model;
		 
		 // SQLite's offset, count form: limit 10 gives "0, 10", the ten newest rows. A null limit
		 // throws on toString.
		 String offset = "0, "+limit.toString();
		 
		 SQLiteDatabase db = databaseProvider.getReadableDatabase();
		 return db.query(tableName, columns, "scale_model = ?", whereArgs, null, null, "created DESC", offset);
	}
	 
	 public void deleteHistory(String model) {
		 
		 String[] whereArgs = new String[1];
		 whereArgs[0] =  model;
		 
		 SQLiteDatabase db = databaseProvider.getWritableDatabase();
		 // Deletes every stored query of that model.
		 db.delete(tableName, "scale_model = ?", whereArgs);
	 }
	 
     /**
      * Each call adds a row, so repeating a query stores it again; insertOrThrow throws
      * SQLException on failure.
      */
     public void insertHistory(String query, String model) {
    	 
    	ContentValues _initialValues = new ContentValues();
	
        
        _initialValues.put("query", query);
        _initialValues.put("scale_model", model);
        _initialValues.put("created", DateUtils.now());
        
        SQLiteDatabase db = databaseProvider.getWritableDatabase();
		db.insertOrThrow(tableName, null, _initialValues);
     }
}
