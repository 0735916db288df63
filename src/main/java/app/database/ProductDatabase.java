/*
 * Base for per-language product lookup databases kept at schema version 1, working through the
 * inherited scale and language fields. createTables makes three tables: products with a code,
 * lowercased name and group id, products_groups naming those groups, and products_words holding
 * single words. The insert methods fill them and searchProducts, getAllProducts and
 * getProductWords return Cursors over them. Any upgrade drops all three tables and recreates them
 * empty, and deleteOldDatabases removes other database files of the same language that no asset
 * file backs.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;

import java.util.Arrays;
import java.util.List;

import helper.ScaleDatabase;

public abstract class ProductDatabase extends ScaleDatabase {

    final public static Integer otherScale = R.string.other_scale;

    // Removes per-language product databases that no longer have a matching asset file
    public void deleteOldDatabases() {
        String dbName = getDatabaseName();
        List<String> databases = Arrays.asList(listDatabases());
        List<String> languageFiles = scale.listAssetFiles(
                "files",
                language,
                ".txt"
        );
        // With language "en", suffix is "_en.db": a file foods_en.db is deleted unless it is
        // user_en.db, this helper's own file, or "foods" is among the names listAssetFiles
        // returns.
        String suffix = "_" + language + ".db";
        String userDb = "user_" + language + ".db";

        if (databases.size() > 0) {
            for (String databaseName : databases) {
                if (databaseName.endsWith(suffix) && !databaseName.equals(userDb)
                        && !databaseName.equals(dbName)
                        && !languageFiles.contains(databaseName.replace(suffix, ""))) {
                    scale.deleteDatabase(databaseName);
                }
            }
        }
    }

    public String[] listDatabases() {
        return scale.databaseList();
    }

    public Cursor searchProducts(String search) {
        // An empty search returns null instead of a Cursor, so callers must check for it; a null
        // search throws NullPointerException at length().
        if (search.length() == 0) {
            return null;
        }
        String query = "";
        // Splitting on one space turns "red apple" into lower(name) LIKE lower('%red%') AND
        // lower(name) LIKE lower('%apple%'), so every word must occur in the name; a double space
        // yields an empty word whose '%%' matches any non-null name.
        String[] searchStrings = search.split(" ");
        Integer i = 0;
        for(String word : searchStrings) {
            // Doubling single quotes keeps the word inside its SQL string literal; % and _ in a
            // word still act as LIKE wildcards.
            word = word.replace("'", "''");
            if (i == 0) {
                query = query + "lower(name) LIKE lower('%" + word + "%') ";
            } else {
                query = query + "AND lower(name) LIKE lower('%" + word + "%') ";
            }
            i++;
        }
        String[] columns = {"code", "name", "product_group_id"};

        SQLiteDatabase db = getReadableDatabase();

        return db.query("products", columns, query, null, null, null, null);
    }

    public Cursor getAllProducts() {
        String[] columns = {"code", "name", "product_group_id"};

        SQLiteDatabase db = getReadableDatabase();

        return db.query("products", columns, null, null, null, null, null);
    }

    public Cursor getProductWords() {
        String[] columns = {"word"};

        SQLiteDatabase db = getReadableDatabase();

        // The leading true makes the query DISTINCT, so a word inserted twice comes back once.
        return db.query(true, "products_words", columns, null, null, null, null, null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("onCREATE", "TRUE");
        createTables(db);
    }

    public Long insertGroup(String groupName) {
        ContentValues groupValues = new ContentValues();
        groupValues.put("name", groupName);

        // insertOrThrow returns the new row id, the value insertProduct takes as groupId, and
        // throws SQLException when the insert fails.
        return getWritableDatabase().insertOrThrow("products_groups", null, groupValues);
    }

    public void insertProduct(String code, String name, Long groupId) {
        ContentValues productValues = new ContentValues();
        productValues.put("code", code);
        // Stored lowercased with the default locale; searchProducts lowercases both sides of each
        // comparison as well.
        productValues.put("name", name.toLowerCase());
        productValues.put("product_group_id", groupId);

        getWritableDatabase().insertOrThrow("products", null, productValues);
    }

    public Long insertWord(String word) {
        ContentValues productValues = new ContentValues();
        productValues.put("word", word);

        return getWritableDatabase().insertOrThrow("products_words", null, productValues);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("onUPGRADE", "TRUE");
        Log.w(ProductDatabase.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        dropTables(db);
        onCreate(db);
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL("create table if not exists products (id INTEGER primary key autoincrement,"
                + "code TEXT,name TEXT,product_group_id INTEGER);");
        db.execSQL("create table if not exists products_groups (id INTEGER primary key autoincrement,"
                + "name TEXT);");
        db.execSQL("create table if not exists products_words (id INTEGER primary key autoincrement,"
                + "word TEXT);");
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL("drop table if exists products;");
        db.execSQL("drop table if exists products_groups;");
        db.execSQL("drop table if exists products_words;");
    }

    protected ProductDatabase(VitaScale scale, String name, String defaultLocale) {
        super(scale, name + ".db", null, 1);
    }
}
