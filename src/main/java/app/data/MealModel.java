/*
 * Stores meals in the "meals" table and keeps each meal's nutrition and insulin totals there as a
 * cache of its products. loadFromCursor either reads the stored columns or, when stored kcal is 0
 * or a recompute is asked for, sums the meal's meals_products rows in updateTotals, converts them
 * with the hourly insulin factors and writes them back through saveTotals. computeTotals repeats
 * that load for each meal of a day and adds the results into the total* fields, so the per-meal
 * fields are scratch state overwritten by each load. Closing or rescheduling a meal also gives it
 * an alarm notification id chosen by getMinNotificationId.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import app.core.BaseModel;
import util.BaseScaleComponent;
import util.DateUtils;

import ixsalor.krzysztof.vitascale.preferences.InsulinConversionPreferences;

import java.util.Date;

public class MealModel extends BaseModel {

    protected String tableName = "meals";
    /**
     * Column list used by every full-row query here; the static read* helpers look columns up by
     * name, so any column they read must stay in this list.
     */
    protected String[] columns = {"id", "notification_id", "created", "modified", "kcal", "fat", "carb", "prot", "sat_fat", "sugar", "fibre", "be", "jbt", "insulin_be", "insulin_jbt", "insulin_kcal", "closed", "start_time", "is_draft"};
    /**
     * Per-meal values filled either by updateTotals or from the stored columns in loadFromCursor;
     * kcal is a whole number because updateTotals sums kcal into an Integer.
     */
    private Integer kcal;
    private Double fat;
    private Double carb;
    private Double prot;
    private Double be;
    private Double jbt;

    /**
     * insulinJbt and insulinKcal are primitives, so they read 0.0 before any load and
     * getInsulinJbt boxes the value, while insulinBe stays null until a load.
     */
    private Double insulinBe;
    private double insulinJbt;
    private double insulinKcal;

    /**
     * Day sums, written only by computeTotals.
     */
    private Double totalKcal;
    private Double totalFat;
    private Double totalCarb;
    private Double totalProt;
    private Double totalBe;
    private Double totalJbt;

    private Double totalInsulinBe;
    private Double totalInsulinJbt;
    private Double totalInsulinKcal;
    /**
     * Set through setId; setDraft and refreshTotals act on this id, so it must be set before
     * either is called.
     */
    private Long mealId;

    public static String readClosed(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("closed"));
    }

    /**
     * Returns null for a null cursor, an empty result or a cursor moved past its last row, so a
     * finder's result can be passed straight in.
     */
    public static Integer readNotificationId(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0 || cursor.isAfterLast()) {
            return null;
        }
        return cursor.getInt(cursor.getColumnIndex("notification_id"));
    }

    public static String readCreated(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("created"));
    }

    public static String readStartTime(Cursor cursor) {
        if (cursor == null || cursor.isAfterLast()) {
            return null;
        }
        return cursor.getString(cursor.getColumnIndex("start_time"));
    }

    private static Integer readIsDraft(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("is_draft"));
    }

    public static Long readId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("id"));
    }

    public static Double readProt(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex("prot"));
    }

    /**
     * A meal counts as closed once its closed timestamp is set, which insert with closed=true,
     * updateStartTime and finishMeal do.
     */
    public static Boolean isClosed(Cursor cursor) {
        return MealModel.readClosed(cursor) != null;
    }

    /**
     * Any is_draft value other than 1 reads as not a draft.
     */
    public static Boolean isDraft(Cursor cursor) {
        return MealModel.readIsDraft(cursor) == 1;
    }

    public static Double readBe(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex("be"));
    }

    public static Double readCarb(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex("carb"));
    }

    public static Double readFat(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex("fat"));
    }

    public static Double readInsulinBe(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex("insulin_be"));
    }

    public static Double readInsulinJbt(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex("insulin_jbt"));
    }

    public static Double readInsulinKcal(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex("insulin_kcal"));
    }

    public static Double readJbt(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex("jbt"));
    }

    public static Integer readKcal(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("kcal"));
    }

    /**
     * Removes the glucose tests and product rows tied to a meal; the products go through
     * deleteByMealId, which does not trigger a meal refresh.
     */
    private void deleteChildren(Long id) {
        GlucoseTestDao glucoseTestDao = new GlucoseTestDao();
        glucoseTestDao.deleteByMealId(id);
        MealProductModel mealProductModel = new MealProductModel();
        mealProductModel.deleteByMealId(id);
    }

    public Double getBe() {
        return this.be;
    }

    public Double getCarb() {
        return this.carb;
    }

    public Double getFat() {
        return this.fat;
    }

    public Double getInsulinBe() {
        return this.insulinBe;
    }

    public Double getInsulinJbt() {
        return this.insulinJbt;
    }

    public Double getJbt() {
        return this.jbt;
    }

    public Integer getKcal() {
        return this.kcal;
    }

    public Double getProt() {
        return this.prot;
    }

    /**
     * Highest positive notification_id among non-draft meals whose start_time is at or after
     * DateUtils.offsetFromNow(0); getMinNotificationId calls it only when the lowest such id is 1.
     */
    private Integer findMaxNotificationId() {
        final String query = tableName;
        final String[] tableColumns = {"MAX(notification_id) as notification_id"};

        // Safety: prevent notificationId = 0 mistake
        final String safetySelection = "start_time >= ? AND is_draft = 0 AND notification_id IS NOT NULL AND notification_id > 0";
        final String[] safetyArgs = { DateUtils.offsetFromNow(0) };

        final Cursor result = databaseProvider.getReadableDatabase().query(
                query,
                tableColumns,
                safetySelection,
                safetyArgs,
                null,
                null,
                null,
                null
        );

        // set first row and get notification_id
        result.moveToFirst();
        final Integer notificationId = result.getInt(result.getColumnIndex("notification_id"));
        result.close();
        return notificationId;
    }

    /**
     * Single-day form of findInRange.
     */
    public Cursor findByDay(String day, Boolean draft) {
        return findInRange(day, draft, null);
    }

    /**
     * Exact start_time match, at most one non-draft row, positioned on that row.
     */
    public Cursor findByStartTime(String startTime) {

        final String selection = "start_time = ? AND is_draft = 0";
        final String[] selectionArgs = {startTime};

        final Cursor result = databaseProvider.getReadableDatabase().query(
                this.tableName,
                this.columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "0, 1" // LIMIT 0, 1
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

    /*
     * Find meals on range from dayFrom to dayTo, if the dayTo is null, then the search is on only one day
     *
     */
    public Cursor findInRange(String dayFrom, Boolean draft, String dayTo) {

        if (dayTo == null) {
            dayTo = dayFrom + " 23:59:59";
        }

        final String[] selectionArgs = {dayFrom + " 00:00:00", dayTo + " 23:59:59"};

        // Both branches exclude drafts; draft=false additionally keeps only closed meals, so an
        // open meal of that day is returned for draft=true but not for draft=false.
        String selection = draft
                ? "start_time >= ? AND start_time <= ? AND is_draft = 0"
                : "start_time >= ? AND start_time <= ? AND is_draft = 0" . concat(" AND closed IS NOT NULL");

        final Cursor result = databaseProvider.getReadableDatabase().query(
                this.tableName,
                this.columns,
                selection,
                selectionArgs,
                null, // group by
                null, // having
                "start_time ASC",
                null
        );

        // set first row
        result.moveToFirst();

        return result;
    }

    /**
     * Picks the id for a meal's next alarm from the ids of non-draft meals starting at or after
     * DateUtils.offsetFromNow(0): one below the current lowest, or one above the highest once the
     * lowest is 1. For example lowest 5 gives 4; lowest 1 with highest 7 gives 8; a value of 0 or
     * less from the query gives 1.
     */
    public Integer getMinNotificationId() {

        final String query = tableName;
        final String[] tableColumns = {"MIN(notification_id) as notification_id"};
        // Safety: prevent notificationId = 0 mistake

        final String safetySelection = "start_time >= ? AND is_draft = 0 AND notification_id IS NOT NULL AND notification_id > 0";
        final String[] safetyArgs = {DateUtils.offsetFromNow(0)};

        final Cursor result = databaseProvider.getReadableDatabase().query(
                query,
                tableColumns,
                safetySelection,
                safetyArgs,
                null,
                null,
                null,
                null
        );

        // set first row and get notification_id
        result.moveToFirst();
        Integer notificationId = result.getInt(result.getColumnIndex("notification_id"));
        result.close();

        // the lowest id is already 1, so continue above the highest one
        if (notificationId == 1) {
            notificationId = findMaxNotificationId() + 1;
        } else if (notificationId > 0) {
            notificationId = notificationId - 1;
        } else {
            notificationId = 1;
        }

        Log.d("MealModel", "getMinNotificationId: " + notificationId);

        return notificationId;
    }

    /**
     * Returns the new row id; insertOrThrow throws SQLException on failure instead of returning
     * -1. No notification_id is written here; updateStartTime, setNotificationId or finishMeal
     * assign one later.
     */
    public long insert(String startTime, Boolean closed, Boolean draft) {

        ContentValues values = new ContentValues();
        values.put("created", DateUtils.now());
        values.put("start_time", startTime);
        if (closed) {
            values.put("closed", DateUtils.now());
        }
        if (draft) {
            values.put("is_draft", 1);
        } else {
            values.put("is_draft", 0);
        }

        return databaseProvider.getWritableDatabase().insertOrThrow(this.tableName, null, values);
    }

    /**
     * Moving the start time also closes the meal and gives it a new notification id.
     * getMinNotificationId runs before the update, so its query still sees this meal's old
     * start_time and notification_id.
     */
    public void updateStartTime(Long id, String startTime) {

        final String selection = "id = ?";
        final String[] selectionArgs = {Long.toString(id)};

        ContentValues values = new ContentValues();
        values.put("start_time", startTime);
        values.put("modified", DateUtils.now());
        values.put("closed", DateUtils.now());
        // set notification ID
        values.put("notification_id", getMinNotificationId());

        databaseProvider.getWritableDatabase().update(this.tableName, values, selection, selectionArgs);
    }

    public void setNotificationId(Long id, Integer notificationId) {

        final String selection = "id = ?";
        final String[] selectionArgs = {Long.toString(id)};

        ContentValues values = new ContentValues();
        values.put("notification_id", notificationId);

        databaseProvider.getWritableDatabase().update(this.tableName, values, selection, selectionArgs);
    }

    /**
     * Acts on the id from setId; Long.toString unboxes mealId, so a null id throws
     * NullPointerException.
     */
    public void setDraft(boolean isDraft) {

        final String selection = "id = ?";
        final String[] selectionArgs = {Long.toString(this.mealId)};

        ContentValues values = new ContentValues();
        values.put("is_draft", isDraft ? 1:0);

        databaseProvider.getWritableDatabase().update(this.tableName, values, selection, selectionArgs);
    }

    /**
     * Turns an open or draft meal into a closed, non-draft one and assigns its notification id in
     * the same update.
     */
    public void finishMeal(Long id) {

        final String selection = "id = ?";
        final String[] selectionArgs = {Long.toString(id)};

        ContentValues values = new ContentValues();
        values.put("modified", DateUtils.now());
        values.put("closed", DateUtils.now());
        values.put("is_draft", 0);
        values.put("notification_id", getMinNotificationId());

        databaseProvider.getWritableDatabase().update(this.tableName, values, selection, selectionArgs);
    }

    /**
     * Starts a meal at the current time, with created and start_time both taken from
     * DateUtils.now().
     */
    public void create(Boolean closed, Boolean draft) {
        this.insert(DateUtils.now(), closed, draft);
    }

    /**
     * Every draft meal, positioned on the first row.
     */
    public Cursor findDrafts() {

        final String selection = "is_draft = 1";

        final Cursor result = databaseProvider.getReadableDatabase().query(
                this.tableName,
                this.columns,
                selection,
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
     * Row with the lowest id, drafts included, at most one row.
     */
    public Cursor findFirstById() {
        final String selection = null;
        final String[] selectionArgs = null;

        final Cursor cursor = databaseProvider.getReadableDatabase().query(
                this.tableName,
                this.columns,
                selection,
                selectionArgs,
                null,
                null,
                "id ASC",
                "0, 1"
        );

        // set first row
        cursor.moveToFirst();

        return cursor;
    }

    // Last open (not closed) meal.
    public Cursor findLastOpen() {

        // Draft meals are excluded, and the newest by created wins when several meals are open.
        final String selection = "closed IS NULL AND is_draft = 0";

        final Cursor result = databaseProvider.getReadableDatabase().query(
                this.tableName,
                this.columns,
                selection,
                null,
                null,
                null,
                "created DESC",
                "0, 1" // LIMIT 0, 1
        );

        // set first row
        result.moveToFirst();
        return result;
    }

    public Cursor findUpcoming() {

        // Non-draft meals whose start_time lies between DateUtils.offsetFromNow(0) and
        // DateUtils.offsetFromNow(30), earliest first.
        final String selection = "start_time >= ? AND start_time <= ? AND is_draft = 0";

        final String[] selectionArgs = {DateUtils.offsetFromNow(0), DateUtils.offsetFromNow(30)};
        Log.d("NotificationsJob", DateUtils.offsetFromNow(0) + " - " + DateUtils.offsetFromNow(30));
        final Cursor result = databaseProvider.getReadableDatabase().query(
                this.tableName,
                this.columns,
                selection,
                selectionArgs,
                null,
                null,
                "start_time ASC",
                null
        );
        // set first row
        result.moveToFirst();
        return result;
    }

    /**
     * Energy from the meal's carb value through ProductTable.kcalFromCarbs, with 0 given to
     * valueOrDefault as the fallback for a null carb.
     */
    public Double getCarbValue() {
        return ProductTable.kcalFromCarbs(BaseScaleComponent.valueOrDefault(carb, 0));
    }

    public Double getTotalCarb() {
        return this.totalCarb;
    }

    public Double getTotalFat() {
        return this.totalFat;
    }

    public Double getTotalKcal() {
        return this.totalKcal;
    }

    public Double getTotalProt() {
        return this.totalProt;
    }

    /**
     * Same conversion as getCarbValue, applied to fat.
     */
    public Double getFatValue() {
        return ProductTable.kcalFromFat(BaseScaleComponent.valueOrDefault(fat, 0));
    }

    /**
     * Same conversion as getCarbValue, applied to protein.
     */
    public Double getProtValue() {
        return ProductTable.kcalFromProtein(BaseScaleComponent.valueOrDefault(prot, 0));
    }

    /**
     * Sums the per-product values from a meals_products cursor into this model's meal fields and
     * converts them to insulin using the preference factors for the given hour. A null hour
     * uses the current one. An empty cursor leaves every total at 0.
     */
    private void updateTotals (Cursor cursor, Integer notificationDate) {

        Integer tKcal = 0;
        Double tJbt = 0.0;
        Double tBe = 0.0;
        Double tFat = 0.0;
        Double tCarb = 0.0;
        Double tProt = 0.0;

        Integer rows = cursor.getCount();
        // findByMealId returns its cursor unpositioned, so this moveToFirst is needed before the
        // loop walks exactly getCount rows.
        cursor.moveToFirst();

        for (int i = 0; i < rows; i++) {
            Double prodAmount = ProductTable.getAmount(cursor);
            Double prodKcal = ProductTable.getKcal(cursor);
            Double prodCarb = ProductTable.getCarb(cursor);
            Double prodFat = ProductTable.getFat(cursor);
            Double prodProt = ProductTable.getProt(cursor);

            // Each product adds its share scaled by its amount through the ProductTable helpers;
            // the kcal share is added to an Integer, so the meal kcal stays whole.
            tJbt = tJbt + ProductTable.calculateFatProteinUnits(prodFat, prodProt, prodAmount);
            tBe += ProductTable.calculateCarbUnits(prodCarb, prodAmount);
            tKcal = tKcal + ProductTable.computeRoundedPortion(prodKcal, prodAmount);
            tFat = tFat + ProductTable.portionOfAmount(prodFat, prodAmount);
            tCarb = tCarb + ProductTable.scaledAmount(prodCarb, prodAmount);
            tProt = tProt + ProductTable.percentOfGrams(prodProt, prodAmount);

            cursor.moveToNext();
        }

        // Without a meal hour, the current hour selects the hourly conversion factors.
        final Integer date = notificationDate == null ? DateUtils.getHour(DateUtils.now()) : notificationDate;
        Float beUnits = InsulinConversionPreferences.getBeUnits(date, context);
        Float jbtUnits = InsulinConversionPreferences.getJbtUnits(date, context);
        Float kcalUnits = InsulinConversionPreferences.getKcalUnits(date, context);

        Double insulinBe = tBe * beUnits;
        Double insulinJbt = tJbt * jbtUnits;
        // kcal are converted per hundred, e.g. 250 kcal with kcalUnits 0.8 gives 250 / 100 * 0.8 =
        // 2.0; be and jbt are multiplied directly, e.g. 3 be with beUnits 1.5 gives 4.5.
        Double insulinKcal = tKcal.doubleValue() / 100 * kcalUnits;

        // Fields are assigned only after the loop, so nothing outside sees partial sums.
        this.kcal = tKcal;
        this.fat = tFat;
        this.carb = tCarb;
        this.prot = tProt;
        this.be = tBe;
        this.jbt = tJbt;

        this.insulinBe = insulinBe;
        this.insulinJbt = insulinJbt;
        this.insulinKcal = insulinKcal;
    }

    /**
     * Writes the values set by updateTotals to the meal whose id is read from the given cursor,
     * which must be positioned on that meal's row.
     */
    public void saveTotals(Cursor cursor) {

        final String mealId = Long.toString(readId(cursor));

        final String selection = "id = ?";
        final String[] selectionArgs = {mealId};
        ContentValues values = new ContentValues();
        values.put("modified", DateUtils.now());
        values.put("kcal", this.kcal);
        values.put("fat", this.fat);
        values.put("carb", this.carb);
        values.put("prot", this.prot);
        values.put("be", this.be);
        values.put("jbt", this.jbt);

        values.put("insulin_be", this.insulinBe);
        values.put("insulin_jbt", this.insulinJbt);
        values.put("insulin_kcal", this.insulinKcal);

        databaseProvider.getWritableDatabase().update(this.tableName, values, selection, selectionArgs);
    }

    /**
     * Deletes the meal row first and then its glucose tests and product rows.
     */
    public void deleteById(Long id) {

        final String selection = "id = ?";

        final String[] selectionArgs = {id.toString()};

        Cursor cursor = findById(id);
        cursor.close();
        databaseProvider.getWritableDatabase().delete(
                this.tableName,
                selection,
                selectionArgs
        );
        deleteChildren(id);
    }

    /**
     * Returns the number of draft meal rows deleted. Children are removed first, one draft at a
     * time, while the draft ids can still be read from the findDrafts cursor, which starts on its
     * first row.
     */
    public Integer deleteDrafts() {

        final String selection = "is_draft = ?";

        // Specify arguments in placeholder order.
        final String[] selectionArgs = {"1"};

        Cursor cursor = findDrafts();
        int totalRows = cursor.getCount();

        for (int i = 0; i < totalRows; i++) {

            Long id = readId(cursor);
            this.deleteChildren(id);
            cursor.moveToNext();
        }
        cursor.close();

        return databaseProvider.getWritableDatabase().delete(
                this.tableName,
                selection,
                selectionArgs
        );

    }

    /**
     * Reloads each matching meal of the day into this model through refreshTotalsById and
     * adds its fields into the total* fields. The per-meal fields are left holding the last meal's
     * values.
     */
    public void computeTotals(String notificationDate, Boolean draft) {

        Cursor cursor = findByDay(notificationDate, draft);
        int rows = cursor.getCount();
        cursor.moveToFirst();
        double dailyKcal = 0.0;
        double dailyFat = 0.0;
        double dailyCarb = 0.0;
        double dailyProt = 0.0;
        double dailyBe = 0.0;
        double dailyJbt = 0.0;
        double dailyInsulinBe = 0.0;
        double dailyInsulinJbt = 0.0;
        double dailyInsulinKcal = 0.0;
        for (int i = 0; i < rows; i++) {
            String startTime = MealModel.readStartTime(cursor);
            Long mealId = MealModel.readId(cursor);
            // Each meal is converted with the hour of its own start_time, and loadFromCursor
            // recomputes and saves the totals of any meal whose stored kcal is 0.
            refreshTotalsById(mealId, DateUtils.getHour(startTime));

            // Unboxing needs non-null fields; both branches of loadFromCursor set every one of
            // them.
            dailyKcal += this.kcal;
            dailyFat += this.fat;
            dailyCarb += this.carb;
            dailyProt += this.prot;
            dailyBe += this.be;
            dailyJbt += this.jbt;

            dailyInsulinBe += this.insulinBe;
            dailyInsulinJbt += this.insulinJbt;
            dailyInsulinKcal += this.insulinKcal;

            cursor.moveToNext();
        }
        cursor.close();
        this.totalKcal = dailyKcal;
        this.totalFat = dailyFat;
        this.totalCarb = dailyCarb;
        this.totalProt = dailyProt;
        this.totalBe = dailyBe;
        this.totalJbt = dailyJbt;

        this.totalInsulinBe = dailyInsulinBe;
        this.totalInsulinJbt = dailyInsulinJbt;
        this.totalInsulinKcal = dailyInsulinKcal;
    }

    // find by id and refresh the totals
    public void refreshTotalsById(final Long mealId, final Integer notificationDate) {
        Cursor cursor = findById(mealId);
        // compute=false: stored totals are used unless stored kcal is 0.
        loadFromCursor(cursor, notificationDate, false);
        cursor.close();
    }

    public void setId(Long id) {
        this.mealId = id;
    }

    public Long getId() {
        return this.mealId;
    }

    /**
     * Uses the id from setId; the hour selects the insulin factors only when a recompute happens.
     */
    public void refreshTotals(Integer hour) {
        refreshTotalsById(mealId, hour);
    }

    public void loadFromCursorAtStartTime(final Cursor cursor) {
        // Takes the conversion hour from the meal's own start_time.
        final Integer notificationDate = DateUtils.getHour(MealModel.readStartTime(cursor));
        loadFromCursor(cursor, notificationDate, false);
    }

    public void loadFromCursorNotificationDate(final Cursor cursor, final Integer notificationDate) {
        loadFromCursor(cursor, notificationDate, false);
    }

    // INFO: not just the fill from cursor
    public void loadFromCursor(final Cursor cursor, final Integer notificationDate, boolean compute) {

        final Integer mealKcal = MealModel.readKcal(cursor);

        // A stored kcal of 0 is treated as never computed, so a meal whose products add up to 0
        // kcal is recomputed on every load. compute=true forces the recompute, which is how
        // MealProductModel refreshes a meal after its products change; this path also writes the
        // new totals back through saveTotals.
        if (mealKcal == 0 || compute) {
            MealProductModel mealProductModel = new MealProductModel();
            Cursor productsInMeal = mealProductModel.findByMealId(MealModel.readId(cursor));
            updateTotals(productsInMeal, notificationDate);
            productsInMeal.close();
            saveTotals(cursor);
        } else {
            this.kcal = mealKcal;
            this.fat = MealModel.readFat(cursor);
            this.carb = MealModel.readCarb(cursor);
            this.prot = MealModel.readProt(cursor);
            this.be = MealModel.readBe(cursor);
            this.jbt = MealModel.readJbt(cursor);

            this.insulinBe = MealModel.readInsulinBe(cursor);
            this.insulinJbt = MealModel.readInsulinJbt(cursor);
            this.insulinKcal = MealModel.readInsulinKcal(cursor);
        }
    }

    /**
     * True when the meal has at least one product row; the meals table is not queried, so a meal
     * with no products reads as absent.
     */
    public Boolean existsById(Long id) {

        MealProductModel mealProductModel = new MealProductModel();

        Cursor productsInMeal = mealProductModel.findByMealId(id);
        Integer count = productsInMeal.getCount();

        if (count == 0) {
            productsInMeal.close();
            return false;
        } else {
            productsInMeal.close();
            return true;
        }
    }
}
