/*
 * Builds and evolves the schema of the app's main SQLite database, which the base class opens at
 * schema version 17. A fresh database gets the whole current schema in one pass from createTables.
 * An existing one is brought forward by migrateTables, whose fall-through steps append the tables
 * and columns that later versions introduced. A downgrade drops search_history and products,
 * removes two indexes and reruns createTables, which skips any table that still exists. The
 * SQLiteDatabase passed in is the only state the methods share.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ixsalor.krzysztof.vitascale.VitaScale;

import helper.ScaleDatabase;

public class MainDatabase extends ScaleDatabase {

    public MainDatabase(VitaScale scale, String name) {
        // 17 is one above the last migration step (case 16), so a database stored at any version
        // from 1 to 16 runs its own case and every case after it; raising the number needs a new
        // case in migrateTables and the matching change in createTables.
        super(scale, name + ".db", null, 17);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrateTables(db, oldVersion, newVersion);
    }

    /**
     * Every table uses CREATE TABLE IF NOT EXISTS but the four CREATE INDEX statements do not, so
     * a second call on the same database throws unless those indexes are gone first.
     */
    private void createTables(SQLiteDatabase db) {
        // Each query text is stored with a required scale_model, and scale_model_idx, created
        // next, indexes that column.
        db.execSQL("CREATE TABLE IF NOT EXISTS search_history ("
                + "`id` INTEGER primary key autoincrement,"
                + "`query` TEXT NOT NULL,"
                + "`created` TIMESTAMP DEFAULT NULL,"
                + "`scale_model` TEXT NOT NULL"
                + ");"
        );
	    db.execSQL("CREATE INDEX scale_model_idx ON search_history (scale_model);");

        // Migration step 1 adds satFat, sugar and rAge, step 3 adds unit and step 9 adds is_dish,
        // is_draft and description, so upgraded databases get them appended with ALTER TABLE
        // rather than in this column order.
        db.execSQL("CREATE TABLE IF NOT EXISTS products ("
                + "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
                + "`hash` TEXT DEFAULT NULL,"
                + "`is_dish` INTEGER DEFAULT 0,"
                + "`is_draft` INTEGER DEFAULT NULL,"
                + "`description` TEXT DEFAULT NULL,"
                + "`is_author` INTEGER DEFAULT 0,"
                + "`created` TIMESTAMP DEFAULT NULL,"
                + "`modified` TIMESTAMP DEFAULT NULL,"
                + "`sent` TIMESTAMP DEFAULT NULL,"
                + "`name` TEXT NOT NULL,"
                + "`unit` TEXT DEFAULT 'g',"
                + "`producer` TEXT,"
                + "`kcal` INTEGER,"
                + "`fat` INTEGER,"
                + "`satFat` INTEGER, "
                + "`carb` INTEGER,"
                + "`sugar` INTEGER, "
                + "`prot` INTEGER,"
                + "`rAge` INTEGER, "
                + "`barcode` TEXT "
                + ");"
        );
        db.execSQL("CREATE INDEX hash_idx ON products (hash);");

        // Same definition as the table migration step 2 creates.
        db.execSQL("CREATE TABLE IF NOT EXISTS products_words ("
                + "`id` INTEGER primary key autoincrement,"
                + "`online_id` INTEGER NOT NULL,"
                + "`name` TEXT NOT NULL,"
                + "`enabled` INTEGER NOT NULL,"
                + "`created` TIMESTAMP DEFAULT NULL,"
                + "`modified` TIMESTAMP DEFAULT NULL,"
                + "`language` TEXT DEFAULT NULL"
                + ");"
        );

	    // kcal is INTEGER while the other totals are REAL; an upgraded database reaches the same
	    // columns from step 4's four columns plus the ALTER TABLE steps 5, 6, 11 and 14.
	    db.execSQL("CREATE TABLE IF NOT EXISTS meals ("
			    + "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
			    + "`start_time` TIMESTAMP DEFAULT NULL,"
                + "`created` TIMESTAMP DEFAULT NULL,"
			    + "`modified` TIMESTAMP DEFAULT NULL,"
			    + "`kcal` INTEGER DEFAULT NULL,"
			    + "`fat` REAL DEFAULT NULL,"
			    + "`sat_fat` REAL DEFAULT NULL, "
			    + "`carb` REAL DEFAULT NULL,"
			    + "`sugar` REAL DEFAULT NULL, "
			    + "`prot` REAL DEFAULT NULL,"
			    + "`fibre` REAL DEFAULT NULL, "
			    + "`be` REAL DEFAULT NULL, "
			    + "`jbt` REAL DEFAULT NULL, "
			    + "`insulin_be` REAL DEFAULT NULL, "
			    + "`insulin_jbt` REAL DEFAULT NULL, "
			    + "`insulin_kcal` REAL DEFAULT NULL, "
			    + "`closed` TIMESTAMP DEFAULT NULL,"
			    + "`is_draft` INTEGER DEFAULT 0,"
                + "`notification_id` INTEGER DEFAULT NULL"
			    + ");"
	    );

	    // Repeats the product columns of products, minus is_dish, is_draft and description, so
	    // each row stores its own name and nutrition values next to meal_id and amount.
	    db.execSQL("CREATE TABLE IF NOT EXISTS meals_products ("
	            + "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
	            + "`meal_id` INTEGER NOT NULL,"
	            + "`amount` INTEGER NOT NULL,"

		        + "`hash` TEXT DEFAULT NULL,"
		        + "`is_author` INTEGER DEFAULT 0,"
		        + "`created` TIMESTAMP DEFAULT NULL,"
		        + "`modified` TIMESTAMP DEFAULT NULL,"
		        + "`sent` TIMESTAMP DEFAULT NULL,"
		        + "`name` TEXT NOT NULL,"
		        + "`unit` TEXT DEFAULT 'g',"
		        + "`producer` TEXT,"
		        + "`kcal` INTEGER,"
		        + "`fat` INTEGER,"
		        + "`satFat` INTEGER, "
		        + "`carb` INTEGER,"
		        + "`sugar` INTEGER, "
		        + "`prot` INTEGER,"
		        + "`rAge` INTEGER, "
		        + "`barcode` TEXT "
		        + ");"
	    );
	    db.execSQL("CREATE INDEX meal_product_hash_idx ON meals_products (hash);");

	    // meal_id may be NULL, so a test need not belong to a meal; upgraded databases get
	    // insulin_amount from step 8 after the step-7 columns.
	    db.execSQL("CREATE TABLE IF NOT EXISTS glucose_tests ("
			    + "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
			    + "`meal_id` INTEGER DEFAULT NULL,"
			    + "`amount` REAL DEFAULT NULL,"
			    + "`unit` INTEGER NOT NULL,"
			    + "`insulin_amount` REAL DEFAULT NULL,"
			    + "`category` INTEGER DEFAULT NULL,"
			    + "`description` TEXT DEFAULT NULL,"
                + "`created` TIMESTAMP DEFAULT NULL,"
			    + "`modified` TIMESTAMP DEFAULT NULL"
			    + ");"
	    );

	    // Same layout as meals_products but keyed by dish_id, with an extra nullable weight
	    // column.
	    db.execSQL("CREATE TABLE IF NOT EXISTS dishes_products ("
			    + "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
			    + "`dish_id` INTEGER NOT NULL,"
			    + "`amount` INTEGER NOT NULL,"

			    + "`hash` TEXT DEFAULT NULL,"
			    + "`is_author` INTEGER DEFAULT 0,"
			    + "`created` TIMESTAMP DEFAULT NULL,"
			    + "`modified` TIMESTAMP DEFAULT NULL,"
			    + "`sent` TIMESTAMP DEFAULT NULL,"
			    + "`name` TEXT NOT NULL,"
			    + "`unit` TEXT DEFAULT 'g',"

			    + "`weight`  INTEGER DEFAULT NULL,"

			    + "`producer` TEXT,"
			    + "`kcal` INTEGER,"
			    + "`fat` INTEGER,"
			    + "`satFat` INTEGER, "
			    + "`carb` INTEGER,"
			    + "`sugar` INTEGER, "
			    + "`prot` INTEGER,"
			    + "`rAge` INTEGER, "
			    + "`barcode` TEXT "
			    + ");"
	    );
	    db.execSQL("CREATE INDEX dishes_products_hash_idx ON dishes_products (hash);");

		// Step 13 creates this table without type and step 15 appends type with default 0, so rows
		// existing at that point read 0.
		db.execSQL("CREATE TABLE IF NOT EXISTS date_preferences ("
				+ "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
				+ "`date` TIMESTAMP DEFAULT NULL,"
				+ "`type` INTEGER DEFAULT 0,"
				+ "`value` TEXT NOT NULL,"
				+ "`created` TIMESTAMP DEFAULT NULL,"
				+ "`modified` TIMESTAMP DEFAULT NULL"
				+ ");"
		);

	    // key is the primary key, so each key can hold only one integer value.
	    db.execSQL("CREATE TABLE IF NOT EXISTS preferences ("
			    + "`key` TEXT primary key,"
			    + "`value` INTEGER NOT NULL,"
			    + "`created` TIMESTAMP DEFAULT NULL,"
			    + "`modified` TIMESTAMP DEFAULT NULL"
			    + ");"
	    );

        // weight is a required REAL, while each body measurement is an optional INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS measurements ("
                + "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
                + "`created` TIMESTAMP DEFAULT NULL,"
                + "`modified` TIMESTAMP DEFAULT NULL,"
                + "`weight` REAL NOT NULL,"
                + "`neck` INTEGER DEFAULT NULL,"
                + "`chest` INTEGER DEFAULT NULL,"
                + "`biceps` INTEGER DEFAULT NULL,"
                + "`waist` INTEGER DEFAULT NULL,"
                + "`belly` INTEGER DEFAULT NULL,"
                + "`hips` INTEGER DEFAULT NULL,"
                + "`thigh` INTEGER DEFAULT NULL,"
                + "`calf` INTEGER DEFAULT NULL"
                + ");"
        );
    }

    /**
     * scale_model_idx and hash_idx belong to the two dropped tables and vanish with them; every
     * other table keeps its rows through a downgrade.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS search_history;");
        db.execSQL("DROP TABLE IF EXISTS products;");
        // The kept tables' indexes go, because createTables creates them without "if not exists".
        db.execSQL("DROP INDEX IF EXISTS meal_product_hash_idx;");
        db.execSQL("DROP INDEX IF EXISTS dishes_products_hash_idx;");
    }

    // Applies every migration step from oldVersion onwards (cases fall through)
    private void migrateTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MainDatabase.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion);

        // For example, oldVersion 14 runs cases 14, 15 and 16: the twelve meal totals, the
        // date_preferences type column and the measurements table. An oldVersion outside 1 to 16
        // matches no case and changes nothing, and newVersion is only logged.
        switch (oldVersion) {
            case 1:
                // With no default given, existing product rows hold NULL in each new column.
                db.execSQL("ALTER TABLE products ADD COLUMN `satFat` INTEGER;");
                db.execSQL("ALTER TABLE products ADD COLUMN `sugar` INTEGER;");
                db.execSQL("ALTER TABLE products ADD COLUMN `rAge` INTEGER;");
            case 2:
                db.execSQL("CREATE TABLE IF NOT EXISTS products_words ("
                        + "`id` INTEGER primary key autoincrement,"
                        + "`online_id` INTEGER NOT NULL,"
                        + "`name` TEXT NOT NULL,"
                        + "`enabled` INTEGER NOT NULL,"
                        + "`created` TIMESTAMP DEFAULT NULL,"
                        + "`modified` TIMESTAMP DEFAULT NULL,"
                        + "`language` TEXT DEFAULT NULL"
                        + ");"
                );
            case 3:
                // Existing rows get 'g', the same default createTables uses.
                db.execSQL("ALTER TABLE products ADD COLUMN `unit` TEXT DEFAULT 'g';");
            case 4:
	            // Creates meals with only four columns and later steps append the rest; editing an
	            // earlier step changes what every database coming from before it receives.
	            db.execSQL("CREATE TABLE IF NOT EXISTS meals ("
			            + "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
			            + "`created` TIMESTAMP DEFAULT NULL,"
			            + "`modified` TIMESTAMP DEFAULT NULL,"
			            + "`closed` TIMESTAMP DEFAULT NULL"
			            + ");"
	            );

			    db.execSQL("CREATE TABLE IF NOT EXISTS meals_products ("
					    + "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
					    + "`meal_id` INTEGER NOT NULL,"
					    + "`amount` INTEGER NOT NULL,"

					    + "`hash` TEXT DEFAULT NULL,"
					    + "`is_author` INTEGER DEFAULT 0,"
					    + "`created` TIMESTAMP DEFAULT NULL,"
					    + "`modified` TIMESTAMP DEFAULT NULL,"
					    + "`sent` TIMESTAMP DEFAULT NULL,"
					    + "`name` TEXT NOT NULL,"
					    + "`unit` TEXT DEFAULT 'g',"
					    + "`producer` TEXT,"
					    + "`kcal` INTEGER,"
					    + "`fat` INTEGER,"
					    + "`satFat` INTEGER, "
					    + "`carb` INTEGER,"
					    + "`sugar` INTEGER, "
					    + "`prot` INTEGER,"
					    + "`rAge` INTEGER, "
					    + "`barcode` TEXT "
					    + ");"
			    );
			    // Without IF NOT EXISTS this throws if the index already exists, so it depends on
			    // meals_products having no such index yet.
			    db.execSQL("CREATE INDEX meal_product_hash_idx ON meals_products (hash);");
            case 5:
	            // clear all meals on upgrade
	            db.execSQL("DELETE FROM meals;");
	            // Emptying meals_products together with meals leaves no product row pointing at a
	            // deleted meal id.
	            db.execSQL("DELETE FROM meals_products;");
                db.execSQL("ALTER TABLE meals ADD COLUMN `start_time` TIMESTAMP DEFAULT NULL;");
            case 6:
	            db.execSQL("ALTER TABLE meals ADD COLUMN `is_draft` INTEGER DEFAULT 0;");
            case 7:
				db.execSQL("CREATE TABLE IF NOT EXISTS glucose_tests ("
						+ "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
						+ "`meal_id` INTEGER DEFAULT NULL,"
						+ "`amount` REAL DEFAULT NULL,"
						+ "`unit` INTEGER NOT NULL,"
						+ "`category` INTEGER DEFAULT NULL,"
						+ "`description` TEXT DEFAULT NULL,"
						+ "`created` TIMESTAMP DEFAULT NULL,"
						+ "`modified` TIMESTAMP DEFAULT NULL"
						+ ");"
				);
			case 8:
				db.execSQL("ALTER TABLE glucose_tests ADD COLUMN `insulin_amount` REAL DEFAULT NULL;");
			case 9:
				// These product columns and dishes_products arrive in the same step; existing
				// products get is_dish 0 and NULL for is_draft and description.
				db.execSQL("ALTER TABLE products ADD COLUMN `is_dish` INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE products ADD COLUMN `is_draft` INTEGER DEFAULT NULL;");
				db.execSQL("ALTER TABLE products ADD COLUMN `description` TEXT DEFAULT NULL;");

				db.execSQL("CREATE TABLE IF NOT EXISTS dishes_products ("
						+ "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
						+ "`dish_id` INTEGER NOT NULL,"
						+ "`amount` INTEGER NOT NULL,"

						+ "`hash` TEXT DEFAULT NULL,"
						+ "`is_author` INTEGER DEFAULT 0,"
						+ "`created` TIMESTAMP DEFAULT NULL,"
						+ "`modified` TIMESTAMP DEFAULT NULL,"
						+ "`sent` TIMESTAMP DEFAULT NULL,"
						+ "`name` TEXT NOT NULL,"
						+ "`unit` TEXT DEFAULT 'g',"
						+ "`weight` INTEGER DEFAULT NULL,"
						+ "`producer` TEXT,"
						+ "`kcal` INTEGER,"
						+ "`fat` INTEGER,"
						+ "`satFat` INTEGER, "
						+ "`carb` INTEGER,"
						+ "`sugar` INTEGER, "
						+ "`prot` INTEGER,"
						+ "`rAge` INTEGER, "
						+ "`barcode` TEXT "
						+ ");"
				);
				db.execSQL("CREATE INDEX dishes_products_hash_idx ON dishes_products (hash);");
			case 10:
				// date_settings exists only until step 13 drops it; rows written to it in between
				// are discarded, not copied into date_preferences.
				db.execSQL("CREATE TABLE IF NOT EXISTS date_settings ("
						+ "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
						+ "`date` TIMESTAMP DEFAULT NULL,"
						+ "`values` TEXT NOT NULL,"
						+ "`created` TIMESTAMP DEFAULT NULL,"
						+ "`modified` TIMESTAMP DEFAULT NULL"
						+ ");"
				);
			case 11:
				db.execSQL("ALTER TABLE meals ADD COLUMN `notification_id` INTEGER DEFAULT NULL;");
			case 12:
				db.execSQL("CREATE TABLE IF NOT EXISTS preferences ("
						+ "`key` TEXT primary key,"
						+ "`value` INTEGER NOT NULL,"
						+ "`created` TIMESTAMP DEFAULT NULL,"
						+ "`modified` TIMESTAMP DEFAULT NULL"
						+ ");"
				);
			case 13:
				db.execSQL("DROP TABLE IF EXISTS date_settings;");
				db.execSQL("CREATE TABLE IF NOT EXISTS date_preferences ("
						+ "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
						+ "`date` TIMESTAMP DEFAULT NULL,"
						+ "`value` TEXT NOT NULL,"
						+ "`created` TIMESTAMP DEFAULT NULL,"
						+ "`modified` TIMESTAMP DEFAULT NULL"
						+ ");"
				);
			case 14:
				// Meals existing at this point get NULL for all twelve totals.
				db.execSQL("ALTER TABLE meals ADD COLUMN `kcal` INTEGER DEFAULT NULL;");
				db.execSQL("ALTER TABLE meals ADD COLUMN `fat` REAL DEFAULT NULL;");
				db.execSQL("ALTER TABLE meals ADD COLUMN `sat_fat` REAL DEFAULT NULL;");
				db.execSQL("ALTER TABLE meals ADD COLUMN `carb` REAL DEFAULT NULL;");
				db.execSQL("ALTER TABLE meals ADD COLUMN `sugar` REAL DEFAULT NULL;");
				db.execSQL("ALTER TABLE meals ADD COLUMN `prot` REAL DEFAULT NULL;");
				db.execSQL("ALTER TABLE meals ADD COLUMN `fibre` REAL DEFAULT NULL;");
				db.execSQL("ALTER TABLE meals ADD COLUMN `be` REAL DEFAULT NULL;");
				db.execSQL("ALTER TABLE meals ADD COLUMN `jbt` REAL DEFAULT NULL;");
				db.execSQL("ALTER TABLE meals ADD COLUMN `insulin_be` REAL DEFAULT NULL;");
				db.execSQL("ALTER TABLE meals ADD COLUMN `insulin_jbt` REAL DEFAULT NULL;");
				db.execSQL("ALTER TABLE meals ADD COLUMN `insulin_kcal` REAL DEFAULT NULL;");
			case 15:
				db.execSQL("ALTER TABLE date_preferences ADD COLUMN `type` INTEGER DEFAULT 0;");
			case 16:
				// Last step; a database leaving it matches version 17, the number passed to the
				// base class.
				db.execSQL("CREATE TABLE IF NOT EXISTS measurements ("
						+ "`id` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,"
						+ "`created` TIMESTAMP DEFAULT NULL,"
						+ "`modified` TIMESTAMP DEFAULT NULL,"
						+ "`weight` REAL NOT NULL,"
						+ "`neck` INTEGER DEFAULT NULL,"
						+ "`chest` INTEGER DEFAULT NULL,"
						+ "`biceps` INTEGER DEFAULT NULL,"
						+ "`waist` INTEGER DEFAULT NULL,"
						+ "`belly` INTEGER DEFAULT NULL,"
						+ "`hips` INTEGER DEFAULT NULL,"
						+ "`thigh` INTEGER DEFAULT NULL,"
						+ "`calf` INTEGER DEFAULT NULL"
						+ ");"
				);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MainDatabase.class.getName(),
                "Downgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Surviving tables keep whatever columns the newer version gave them, since CREATE TABLE
        // IF NOT EXISTS skips them rather than reshaping them.
        dropTables(db);
        onCreate(db);
    }
}
