/*
 * Writes rows through the DAOs and models straight into the app's database, then reads back what
 * the screens read: meal totals recomputed from meal products, per-100 g values of a dish from its
 * weighted ingredients, glucose level shares from DailyStats, profile values looked up by date
 * from saved snapshots, and word rows imported from a JSON page. Each test starts from an app
 * whose licence is accepted. The last test writes a higher version into the database file, closes
 * it and starts the app again over the same file.
 */
package ixsalor.krzysztof.vitascale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.DailyStats;
import app.data.DatePreferences;
import app.data.DishProductDao;
import app.data.GlucoseTestDao;
import app.data.MealModel;
import app.data.MealProductModel;
import app.data.ProductDao;
import app.data.ProductWordTable;
import app.database.MainDatabase;

/**
 * The data layer as the app's screens use it: meal totals, dish nutrition, glucose level shares,
 * the dated profile, the word import and a database left by a newer version.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Before
    public void start() {
        // Runs before every test, so each one begins with the app past its licence, on the search
        // screen.
        AppTestSupport.startAndAccept();
    }

    @Test
    public void mealTotalsComeFromItsProducts() {
        MealModel meal = new MealModel();
        long mealId = meal.insert("2024-03-05 08:30:00", false, false);
        MealProductModel products = new MealProductModel();
        // 200 g of bread (250 kcal, 3 g fat, 50 g carb, 8 g protein per 100 g) and 50 g of cheese
        products.insert(mealId, 200.0, 0, "h1", "Bread", "Baker", "250", "3", "50", "8", null, null, null, null, "g");
        products.insert(mealId, 50.0, 0, "h2", "Cheese", "Dairy", "400", "30", "0", "25", null, null, null, null, "g");

        // The id from the insert is set on the model before its totals are refreshed, so the model
        // stands for that stored meal.
        meal.setId(mealId);
        meal.refreshTotals(8);

        // Amounts scale the per-100 g values: bread 2 × (250, 3, 50, 8) plus cheese 0.5 × (400,
        // 30, 0, 25) gives 700 kcal, 21 g fat, 100 g carb and 28.5 g protein.
        assertEquals(700, meal.getKcal().intValue());
        assertEquals(21.0, meal.getFat(), 0.001);
        assertEquals(100.0, meal.getCarb(), 0.001);
        assertEquals(28.5, meal.getProt(), 0.001);
        // BE counts 10 g of carbohydrate, JBT 100 kcal of fat and protein: (9 * 21 + 4 * 28.5) / 100
        assertEquals(10.0, meal.getBe(), 0.001);
        assertEquals(3.03, meal.getJbt(), 0.001);
    }

    @Test
    public void dishNutritionIsPerHundredGrams() {
        ProductDao dishes = new ProductDao();
        // The dish is a product row; its nutrition is read back from the ingredients stored under
        // its id.
        long dishId = dishes.insertProduct(false);
        DishProductDao ingredients = new DishProductDao();
        ingredients.insert(dishId, 200.0, null, 1, "h1", "Oats", "", "380", "7", "60", "13", null, null, null, null, "g");
        ingredients.insert(dishId, 300.0, null, 1, "h2", "Yoghurt", "", "60", "3.2", "4.8", "3.3", null, null, null, null, "g");

        // Each value is the ingredients' total over the 500 g they weigh: 940 / 5 = 188 kcal, 23.6
        // / 5 = 4.72 g fat, 134.4 / 5 = 26.88 g carb, 35.9 / 5 = 7.18 g protein.
        Cursor dish = dishes.getProduct(dishId);
        // 500 g hold 940 kcal, 23.6 g fat, 134.4 g carb and 35.9 g protein
        assertEquals(188.0, ProductDao.readKcal(dish), 0.001);
        assertEquals(4.72, ProductDao.readFat(dish), 0.001);
        assertEquals(26.88, ProductDao.readCarb(dish), 0.001);
        assertEquals(7.18, ProductDao.readProtein(dish), 0.001);
        dish.close();
    }

    @Test
    public void glucoseLevelSharesSplitNormalLowAndHigh() {
        // The diabetic functions are switched on before any test is stored or counted.
        VitaScale.getInstance().getSharedPrefs().edit()
                .putBoolean(VitaScale.getInstance().getString(R.string.pref_enable_diabetics_functions), true).commit();
        GlucoseTestDao tests = new GlucoseTestDao();
        // Each of the four tests is a quarter of the day: 100 and 120 mg/dL count as normal, 60 as
        // low and 180 as high. All are passed with the same category argument, so the shares
        // follow the values.
        tests.insert(null, 100.0, "1", 1, null, "", "2024-03-05 07:00:00");
        tests.insert(null, 60.0, "1", 1, null, "", "2024-03-05 12:00:00");
        tests.insert(null, 180.0, "1", 1, null, "", "2024-03-05 18:00:00");
        tests.insert(null, 120.0, "1", 1, null, "", "2024-03-05 21:00:00");

        DailyStats stats = new DailyStats();
        // calculate runs after loadRange, on the tests of the one day it loaded.
        stats.loadRange("2024-03-05");
        stats.calculate();

        // normal (level 1), low (levels 2-3) and high (levels 4-5)
        assertEquals(50f, stats.normPercent, 0.01f);
        assertEquals(25f, stats.lowPercent, 0.01f);
        assertEquals(25f, stats.highPercent, 0.01f);
    }

    @Test
    public void profileSnapshotIsReadBackByDate() throws Exception {
        AppSettings settings = VitaScale.getInstance().settings;
        // The same editor is committed again with only pref_weight changed, so every snapshot
        // holds the whole profile and differs only in weight.
        SharedPreferences.Editor profile = VitaScale.getInstance().getSharedPrefs().edit()
                .putString("pref_sex", "1").putString("pref_date_of_birth", "1990-5-17")
                .putString("pref_height", "180").putString("pref_weight", "80")
                .putString("pref_physical_activity", "1.2").putString("pref_my_goal", "0");
        profile.commit();
        // updateLatestDate stores the profile as it stands as the snapshot of that day: 80 on
        // 2024-03-01, then 75 on 2024-03-10.
        settings.updateLatestDate("2024-03-01");
        profile.putString("pref_weight", "75").commit();
        settings.updateLatestDate("2024-03-10");

        // 2024-03-05 lies between the two snapshots and gets the 2024-03-01 one, the latest that
        // is not after it.
        assertEquals("80", settings.getWeightFromDatabase("2024-03-05"));
        // A day before every snapshot takes the nearest later one.
        assertEquals("80", settings.getWeightFromDatabase("2024-02-20"));
        // The "=" query reads exactly the 2024-03-10 snapshot, whose value column holds the
        // profile as a JSON object.
        Cursor snapshot = new DatePreferences().queryCursor("2024-03-10", "=", DatePreferences.DEFAULT_TYPE, null);
        assertEquals("75", new JSONObject(snapshot.getString(snapshot.getColumnIndex("value"))).getString("pref_weight"));
        snapshot.close();

        // A snapshot of an earlier day, saved a second later, is still found by its date.
        Thread.sleep(1000);
        profile.putString("pref_weight", "70").commit();
        // With 70 saved for 2024-02-25, 2024-03-05 still resolves to 2024-03-01, while 2024-02-20
        // now takes the nearer later 2024-02-25.
        settings.updateLatestDate("2024-02-25");
        assertEquals("80", settings.getWeightFromDatabase("2024-03-05"));
        assertEquals("70", settings.getWeightFromDatabase("2024-02-20"));
    }

    @Test
    public void wordImportSkipsAnEntryWithABadId() throws Exception {
        // The second entry's id, "x", is not a number; the entries on either side of it still
        // import, which leaves two enabled words.
        JSONArray page = new JSONArray("[{\"ProductsWord\":{\"id\":\"1\",\"name\":\"apple\",\"enabled\":\"true\"}},"
                + "{\"ProductsWord\":{\"id\":\"x\",\"name\":\"pear\",\"enabled\":\"true\"}},"
                + "{\"ProductsWord\":{\"id\":\"3\",\"name\":\"plum\",\"enabled\":\"true\"}}]");
        ProductWordTable words = new ProductWordTable();
        words.importWords(page, "en");

        Cursor enabled = words.getEnabledWords("en");
        assertEquals(2, enabled.getCount());
        enabled.close();
        // The import must leave no transaction open, even though one of its entries failed.
        assertFalse(VitaScale.getInstance().mainDatabase.getWritableDatabase().inTransaction());
    }

    @Test
    public void databaseOfANewerVersionOpensAndKeepsTheMeals() {
        // A closed meal with one product leaves a row to look for after the restart.
        long mealId = new MealModel().insert("2024-03-05 08:30:00", true, false);
        new MealProductModel().insert(mealId, 100.0, 0, "h1", "Bread", "Baker", "250", "3", "50", "8", null, null, null, null, "g");
        MainDatabase database = VitaScale.getInstance().mainDatabase;
        // Version 18 is written into the file and the database is closed, so the next start opens
        // the file afresh with that version.
        database.getWritableDatabase().setVersion(18);
        database.close();

        // the app starts again over it (its licence was accepted before)
        AppTestSupport.startApp();
        // The product is found again by its meal's id, so the stored rows outlived the reopening.
        Cursor products = new MealProductModel().findByMealId(mealId);
        assertEquals(1, products.getCount());
        products.close();
    }
}
