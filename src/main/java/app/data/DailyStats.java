/*
 * Builds statistics for one day, week or month. loadRange turns a date string into the base day,
 * the range's first and last days, the days on either side and their times. calculate then reads
 * glucose tests and meals for that range into chart entries, colours, bar stacks, totals, per-day
 * averages, profile-based targets and deficits. calculate uses the day strings and times that
 * loadRange sets, so loadRange must run first. The period given to setPeriod should be fixed
 * before both, since each branches on it. Results stay in fields that the getters return until the
 * next calculate call replaces them.
 */
package app.data;

import android.database.Cursor;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixsalor.krzysztof.vitascale.AppSettings;
import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;
import app.core.BaseModel;
import util.BaseScaleComponent;
import util.DateUtils;

public class DailyStats extends BaseModel
{
	/**
	 * loadRange widens the range only for "stats_weekly" and "stats_monthly"; any other value
	 * keeps a single day. calculate builds bars only for those two and "stats_daily".
	 */
	private String period = "stats_daily";
	private final AppSettings prefs = VitaScale.getInstance().settings;
	
	/**
	 * days is the base day as date parts: the day itself, or the week or month start. startDays
	 * and endDays are the range edges. calculate clones days so that its day-by-day loop leaves
	 * the field unchanged.
	 */
	private Integer[] days, startDays, endDays;
	private ArrayList<Long> dateMillis;
	public String baseDay;
	public String previousDay;
	public String nextDay;
	public String startDay;
	public String endDay;
	
	private Date startDate;
	private Date endDate;
	private Long baseTime;
	private Long startTime;
	private Long endTime;
	
	/**
	 * Written only in the glucose branch of calculate; when that branch is skipped they keep the
	 * values from an earlier call.
	 */
	public float normPercent;
	public float lowPercent;
	public float highPercent;
	
	private int normCount;
	private int lowCount;
	private int highCount;
	
	private Double totalKcal = 0.0;
	private Double totalFat = 0.0;
	private Double totalCarb = 0.0;
	private Double totalProt = 0.0;
	private int targetKcal = 0;
	private int targetFat = 0;
	private int targetCarb = 0;
	private int targetProt = 0;
	private int avgKcal = 0;
	private int avgFat = 0;
	private int avgCarb = 0;
	private int avgProt = 0;
	private int calorieDeficit;
	private int fatDeficit;
	private int carbDeficit;
	private int proteinDeficit;
	/**
	 * Stay null after calculate when no glucose test in the range is read.
	 */
	private Float minValue;
    private Float maxValue;
	
	/**
	 * Glucose points in time order of the cursors: at most one from the previous day first, the
	 * range's tests, then at most one from the next day.
	 */
	private ArrayList<Entry> chartEntries = new ArrayList<Entry>();
	private ArrayList<Entry> mealEntries;;
	ArrayList<BarEntry> barEntries = new ArrayList<BarEntry>();
	
	private int[] highlightColors;
	/**
	 * Parallel to chartEntries, with one colour per entry in the same order, so both lists must be
	 * appended together.
	 */
	private ArrayList<Integer> entryColors;
	
	/**
	 * Daily energy target for one day from the profile values stored for that day. Returns null
	 * when sex, weight, height, activity or goal is stored as -1 or the birthday is empty. A
	 * stored custom intake of zero or more replaces the formula, so a stored 1800 comes back as
	 * 1800.
	 */
	private Double calcKcal(String day) {
		Integer gender_id = Integer.valueOf(prefs.getSex());
		String birthday = prefs.getBirthday();
		Double weight = Double.valueOf(prefs.getWeightFromDatabase(day));
		Double height = Double.valueOf(prefs.getHeightFromDatabase(day));
		Double activity = Double.valueOf(prefs.getPhysicalActivityFromDatabase(day));
		Integer diet = Integer.valueOf(prefs.getMyGoalFromDatabase(day));
		if(gender_id == -1 || birthday.length() == 0 || weight == -1.0 || height == -1.0 ||
			activity == -1.0 || diet == -1) {
			return null;
		}
		
		Double kcalOverride = Double.valueOf(prefs.getCustomDailyKcalIntakeFromDatabase(day));
		
		if(kcalOverride >= 0.0) {
			return kcalOverride;
		}

		int age = DateUtils.getAge(birthday, day);
        // Gender 1 and 2 pick different coefficient sets, and any other id yields null. Example
        // for case 1 with height 180, weight 80, age 30 and activity 1.2: (66.47 + 1096 + 900 -
        // 202.8) * 1.2 = 2231.6. A diet of 10 then adds 10%, giving 2454.8.
        switch (gender_id) {
			case 1:
				Double subTotal = (66.47 + (13.7 * weight) + (5 * height) - (6.76 * age)) * activity;
				// korekta zapotrzebowania o procent diety
				Double dietTotal = subTotal * diet;
				// Example: subTotal 2000 and diet -10 give dietTotal -20000, diff -200 and a
				// result of 1800. The zero check only matters when diet is 0.
				Double diff = dietTotal != 0.0 ? dietTotal / 100 : 0.0;
				return subTotal + diff;
			case 2:
				subTotal = (655.1 + (9.56 * weight) + (1.85 * height) - (4.68 * age)) * activity;
				dietTotal = subTotal * diet;
				diff = dietTotal != 0.0 ? dietTotal / 100 : 0.0;
				return subTotal + diff;
			default:
				return null;
        }
	}
	
	/**
	 * Fat target in grams for one day. Stored grams win unless they are -1. Next comes a stored
	 * percentage of kcal at 9 kcal per gram: 2000 kcal at 25% gives 2000 * 25 / 100 / 9 = 55.6 g.
	 * Otherwise 30% is used, giving 66.7 g.
	 */
	private Double calcFat(Double kcal, String day) {
		// zapisana wartość
		Float fat = prefs.getFatAmountIntakeFromDatabase(day);
		if(fat != -1.0f) {
			return Double.valueOf(fat);
		}
		
		// wartość zapisana procentowo
		Float fat_percent = prefs.getFatPercentIntakeFromDatabase(day);
		if(fat_percent >= 0.0f) {
			return kcal * Double.valueOf(fat_percent) / 100 / 9;
		}
		
		// wartość domyślna
		return kcal * 0.3 / 9;
		
	}
	
	/**
	 * Same order as calcFat, at 4 kcal per gram. The 13% default gives 2000 * 0.13 / 4 = 65 g for
	 * 2000 kcal.
	 */
	private Double calcProtein(Double kcal, String day) {
		Float prot = prefs.getProtAmountIntakeFromDatabase(day);
		if(prot != -1.0f) {
			return Double.valueOf(prot);
		}
		Float percent_prot = prefs.getProtPercentIntakeFromDatabase(day);
		if(percent_prot >= 0.0f) {
			return kcal * Double.valueOf(percent_prot) / 100 / 4;
		}

		return kcal * 0.13 / 4;
	}
	
	/**
	 * Same order again, at 4 kcal per gram. The 57% default gives 2000 * 0.57 / 4 = 285 g, and the
	 * three defaults together make 100% of the energy.
	 */
	private Double calcCarbs(Double kcal, String day) {
		Float carb = prefs.getCarbAmountIntakeFromDatabase(day);
		if(carb != -1.0f) {
			return Double.valueOf(carb);
		}
		
		Float percent_carb = prefs.getCarbPercentIntakeFromDatabase(day);
		if(percent_carb >= 0.0f) {
			return kcal * Double.valueOf(percent_carb) / 100 / 4;
		}
		return kcal * 0.57 / 4;
	}
	
	/**
	 * Energy share of protein among the three macros, all taken from whole grams. The three
	 * percent methods divide by the same sum, so they add up to 100 whenever that sum is above 0,
	 * and each returns 0.0 when no macros were logged.
	 */
	public Double proteinPercent() {
		Double totalEnergy = totalEnergy();;
		if(totalEnergy > 0)
			return 100 * (ProductTable.kcalFromProtein(BaseScaleComponent.round(totalProt, 0)) / totalEnergy);
		return 0.0;
	}
	
	public Double carbPercent() {
        Double totalEnergy = totalEnergy();
        if(totalEnergy > 0)
            return 100 * (ProductTable.kcalFromCarbs(BaseScaleComponent.round(totalCarb, 0)) / totalEnergy);
        return 0.0;
    }
	
	public Double fatPercent() {
        Double totalEnergy = totalEnergy();
        if(totalEnergy > 0)
            return 100 * (ProductTable.kcalFromFat(BaseScaleComponent.round(totalFat, 0)) / totalEnergy);
        return 0.0;
    }
	
	/**
	 * Energy rebuilt from rounded macro grams, not totalKcal, so it can differ from the logged
	 * kcal total.
	 */
	private Double totalEnergy() {
        return ProductTable.kcalFromFat(BaseScaleComponent.round(totalFat, 0))
                + ProductTable.kcalFromCarbs(BaseScaleComponent.round(totalCarb, 0))
                + ProductTable.kcalFromProtein(BaseScaleComponent.round(totalProt, 0));
    }
	
	/**
	 * Every accumulator and list is reset first, so calling calculate again for a new range never
	 * adds onto the previous results.
	 */
	public void calculate() {		
		totalKcal = 0.0;
		totalFat = 0.0;
		totalCarb = 0.0;
		totalProt = 0.0;
		targetKcal = 0;
		targetFat = 0;
		targetCarb = 0;
		targetProt = 0;
		avgKcal = 0;
		avgFat = 0;
		avgCarb = 0;
		avgProt = 0;
		chartEntries = new ArrayList<Entry>();
		minValue = null;
        maxValue = null;
		mealEntries = new ArrayList<Entry>();
		barEntries = new ArrayList<BarEntry>();
		dateMillis = new ArrayList<Long>();
		
		// Targets are summed only when the profile is complete, otherwise they stay 0 and each
		// deficit is just the negated total.
		boolean limits_set = prefs.hasRequiredProfile();
		
		MealModel mealModel = new MealModel();
		GlucoseTestDao glucoseTestDao = new GlucoseTestDao();
		// The previous-day and next-day cursors supply one point each, so the glucose line reaches
		// both edges of the range. Both are closed in either branch below.
		Cursor previousGlucoseTestsCursor = glucoseTestDao.findByDate(previousDay, true);
		Cursor glucoseTestsCursor = glucoseTestDao.findBetweenDates(startDay, true, endDay);
		Cursor nextGlucoseTestsCursor = glucoseTestDao.findByDate(nextDay, true);

		Cursor mealCursor = mealModel.findInRange(startDay, true, endDay);
		
		entryColors = new ArrayList<Integer>();
		// Holds the colour resource id itself, whereas the boundary entries get colours resolved
		// through getResources.
		highlightColors = new int[]{R.color.material_color6a};
		
		int glucoseTestRowsCount = glucoseTestsCursor.getCount();
		if(glucoseTestRowsCount > 0 && prefs.isDiabeticsFunctionsEnabled(false)) {
			Integer display_glucose_unit = Integer.valueOf(prefs.getGlucoseUnit());
			
			// Dodaj pojedynczy pomiar z poprzedniego dnia
			if(previousGlucoseTestsCursor.getCount() > 0) {
				// Takes the previous day's last row. It is drawn transparent and carries no id
				// data, unlike in-range points.
				previousGlucoseTestsCursor.moveToLast();
				Date dt = DateUtils.parseDateTime(GlucoseTestDao.getCreated(previousGlucoseTestsCursor));
				Float glucoseLevel = glucoseTestDao.getAmountInUnit(previousGlucoseTestsCursor, display_glucose_unit).floatValue();
				Entry entry = new Entry(dt.getTime(), glucoseLevel);
				chartEntries.add(entry);
				entryColors.add(context.getResources().getColor(R.color.trans));
			}
			previousGlucoseTestsCursor.close();
			
			// Dodaj wszystkie pomiary z okresu
			glucoseTestsCursor.moveToFirst();
			// The counts are reset here rather than at the top, so they keep old values when this
			// branch is skipped.
			normCount = 0;
			lowCount = 0;
			highCount = 0;
			for(int i = 0; i < glucoseTestRowsCount; i++) {
				Long glucoseTestId = GlucoseTestDao.getId(glucoseTestsCursor);
				Date dt = DateUtils.parseDateTime(GlucoseTestDao.getCreated(glucoseTestsCursor));
				Float glucoseLevel = glucoseTestDao.getAmountInUnit(glucoseTestsCursor, display_glucose_unit).floatValue();
				
				// Szukanie najmniejszej i największej wartości
				if(minValue == null || glucoseLevel < minValue)
					minValue = glucoseLevel;
				if(maxValue == null || glucoseLevel > maxValue)
					maxValue = glucoseLevel;
				
				com.github.mikephil.charting.data.Entry entry = new com.github.mikephil.charting.data.Entry(dt.getTime(), glucoseLevel);
				Map<String, String> extras = new HashMap<String, String>();
				extras.put("model", "GlucoseTestModel");
				extras.put("id", glucoseTestId.toString());
				entry.setData(extras);
				chartEntries.add(entry);
				entryColors.add(glucoseTestDao.getCategoryColor(glucoseTestDao.getGlucoseLevel(glucoseTestsCursor)));

                // Level 1 counts as normal, 2 and 3 as low, 4 and 5 as high; any other level is
                // counted nowhere, so the three percentages can total less than 100.
                switch(glucoseTestDao.getGlucoseLevel(glucoseTestsCursor)) {
                    case 1:
                        normCount++;
                        break;
                    case 2:
                    case 3:
                        lowCount++;
                        break;
                    case 4:
                    case 5:
                        highCount++;
                        break;
                }

				glucoseTestsCursor.moveToNext();
			}
			
			// Udział procentowy pomiarów
			normPercent = BaseScaleComponent.percent(normCount, glucoseTestRowsCount);
			lowPercent = BaseScaleComponent.percent(lowCount, glucoseTestRowsCount);
			highPercent = BaseScaleComponent.percent(highCount, glucoseTestRowsCount);
			
			// Dodaj pojedynczy pomiar z następnego dnia
			if(nextGlucoseTestsCursor.getCount() > 0) {
				// Takes the next day's first row, mirroring the previous-day point.
				nextGlucoseTestsCursor.moveToFirst();
				Date dt = DateUtils.parseDateTime(GlucoseTestDao.getCreated(nextGlucoseTestsCursor));
				Float glucoseLevel = glucoseTestDao.getAmountInUnit(nextGlucoseTestsCursor, display_glucose_unit).floatValue();
				Entry entry = new Entry(dt.getTime(), glucoseLevel);
				chartEntries.add(entry);
				entryColors.add(context.getResources().getColor(R.color.trans));
			}
			nextGlucoseTestsCursor.close();
			
		} else {
			previousGlucoseTestsCursor.close();
			nextGlucoseTestsCursor.close();
		}
		
		// Iterowanie po posiłkach
		int meal_rows = mealCursor.getCount();
		mealCursor.moveToFirst();
		// Each meal becomes a point at y 0 at its start time, tagged with the model name and id so
		// the meal can be identified from the chart.
		for(int i = 0; i < meal_rows; i++) {
			Long id = MealModel.readId(mealCursor);
			Date dt = DateUtils.parseDateTime(MealModel.readStartTime(mealCursor));
			
			com.github.mikephil.charting.data.Entry entry = new com.github.mikephil.charting.data.Entry(dt.getTime(), 0.0f);
			Map<String, String> extras = new HashMap<String, String>();
			extras.put("model", "MealModel");
			extras.put("id", id.toString());
			entry.setData(extras);
			mealEntries.add(entry);
			
			
			// Obliczanie % dla każdego dnia
			if(getPeriod().equals("stats_daily")) {
				dateMillis.add(dt.getTime());
				
				mealModel.loadFromCursorAtStartTime(mealCursor);
				
                barEntries.add(new BarEntry(
                    Float.valueOf(String.valueOf(i)),
                    new float[]{mealModel.getFatValue().floatValue(), mealModel.getCarbValue().floatValue(), mealModel.getProtValue().floatValue()}));

            }
			
			mealCursor.moveToNext();
		}
		
		// Walks one day at a time from the base day while its time is not past endTime, the end
		// day's 23:59:59. A daily range therefore makes one pass, and the index i numbers the
		// days.
		Long currentDate = baseTime;
		Integer[] currentDay = days.clone();
		
		Double targetEnergy = 0.0;
		Double targetFat = 0.0;
		Double targetCarb = 0.0;
		Double targetProt = 0.0;
		int averageDays = 0;
		
		// iteruj po poszczegolnych dniach
		for(int i = 0; currentDate <= endTime; i++) {
			String day = DateUtils.formatDate(currentDay);
			mealModel.computeTotals(day, true);
			totalKcal += mealModel.getTotalKcal();
			totalFat += mealModel.getTotalFat();
			totalCarb += mealModel.getTotalCarb();
			totalProt += mealModel.getTotalProt();

			//Obliczanie % dla tygodnia i miesiąca
			if(getPeriod().equals("stats_weekly") || getPeriod().equals("stats_monthly")) {
				dateMillis.add(currentDate);
				barEntries.add(new BarEntry(
					Float.valueOf(String.valueOf(i)),
					new float[]{
						BaseScaleComponent.round(ProductTable.kcalFromFat(mealModel.getTotalFat()), 0).floatValue(),
						BaseScaleComponent.round(ProductTable.kcalFromCarbs(mealModel.getTotalCarb()), 0).floatValue(),
						BaseScaleComponent.round(ProductTable.kcalFromProtein(mealModel.getTotalProt()), 0).floatValue()}));
			}
			
			//calculate targets
			if(limits_set) {
				//calculate target kcal

				Double kcal = calcKcal(day);
				targetEnergy += kcal;

				//calculate target fat, carb, protein
				targetFat += calcFat(kcal, day);
				targetCarb += calcCarbs(kcal, day);
				targetProt += calcProtein(kcal, day);
				
			}
			// Only days with logged energy count toward the averages: 6000 kcal over 3 logged days
			// of a week gives 2000, not 857.
			if(mealModel.getTotalKcal() > 0.0) {
				averageDays++;
			}
			currentDay = DateUtils.addDays(currentDay, 1);
			currentDate = DateUtils.toMillis(DateUtils.formatDate(currentDay));
		}
		
		// Targets are sums over every day of the range, so weekly and monthly targets are range
		// totals, not daily values.
		this.targetKcal = (int) Math.round(targetEnergy);
		this.targetFat = (int) Math.round(targetFat);
		this.targetCarb = (int) Math.round(targetCarb);
		this.targetProt = (int) Math.round(targetProt);
		
		// srednie dzienne
		if(averageDays > 0) {
			this.avgKcal = (int) Math.round((double)totalKcal / averageDays);
			this.avgFat = (int) Math.round((double)totalFat / averageDays);
			this.avgCarb = (int) Math.round((double)totalCarb / averageDays);
			this.avgProt = (int) Math.round((double)totalProt / averageDays);
		}

		// A positive deficit means the target has not been reached yet, and a negative
		// one means it was exceeded.
		this.calorieDeficit = this.targetKcal - totalKcal.intValue();
		this.fatDeficit = BaseScaleComponent.round(((double)this.targetFat - totalFat), 0).intValue();
		this.carbDeficit = BaseScaleComponent.round(((double)this.targetCarb - totalCarb), 0).intValue();
		this.proteinDeficit = BaseScaleComponent.round(((double)this.targetProt - totalProt), 0).intValue();

		// Closed only here because both cursors are read until the end of the method.
		glucoseTestsCursor.close();
		mealCursor.close();
	}
	
	/**
	 * Sets the range for the current period from a date string. For monthly, a mid-month date
	 * gives the month's first and last days, previousDay the last day of the month before, and
	 * nextDay the first day of the month after.
	 */
	public void loadRange(String time) {
		// Oblicz daty początku i końca zakresu
		days = DateUtils.toDateParts(time); // default set
		startDays = days.clone();
		endDays = days.clone();
		
		String period = getPeriod();
		switch(period) {
			case "stats_weekly":
				days = DateUtils.weekStart(days);
				startDays = DateUtils.weekStart(days);
				endDays = DateUtils.weekEnd(days);
				break;
			case "stats_monthly":
				days = DateUtils.monthStart(days);
				startDays = DateUtils.monthStart(days);
				endDays = DateUtils.monthEnd(days);
				break;
		}
		
		Integer[] previousDays = DateUtils.addDays(startDays, -1);
		Integer[] nextDays = DateUtils.addDays(endDays, +1);
		
		baseDay = DateUtils.formatDate(days);
		previousDay = DateUtils.formatDate(previousDays);
		nextDay = DateUtils.formatDate(nextDays);
		startDay = DateUtils.formatDate(startDays);
		// The end time is 23:59:59, so the whole end day falls inside the range and the loop in
		// calculate includes it.
		String startDayTime = startDay + " 00:00:00";
		endDay = DateUtils.formatDate(endDays);
		String endDayTime = endDay + " 23:59:59";
		startDate = DateUtils.parseDateTime(startDayTime);
		endDate = DateUtils.parseDateTime(endDayTime);
		// baseTime is built from the day string the same way calculate rebuilds currentDate, which
		// keeps the loop comparison consistent.
		baseTime = DateUtils.toMillis(baseDay);
		startTime = DateUtils.toMillis(startDayTime);
		endTime = DateUtils.toMillis(endDayTime);
	}
	
	public DailyStats() {
	}
	
	public void setPeriod(String period) {
		this.period = period;
	}
	
	public String getPeriod() {
		return period;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
	
	/**
	 * These getters return the live lists. calculate replaces them with new lists, so a list
	 * fetched earlier keeps the old data.
	 */
	public List<Entry> getChartEntries() {return chartEntries;}
	public ArrayList<Entry> getMealEntries() { return mealEntries; }
    public ArrayList<BarEntry> getBarEntries() { return barEntries; }
	public Double getTotalKcal() {
		return totalKcal;
	}
	public Double getTotalFat() { return totalFat; }
	public Double getTotalCarb() { return totalCarb; }
	public Double getTotalProt() { return totalProt; }
	public int getTargetKcal() { return targetKcal; }
	public int getTargetFat() { return targetFat; }
	public int getTargetCarb() { return targetCarb; }
	public int getTargetProt() { return targetProt; }
	public int getAvgKcal() { return avgKcal; }
	public int getAvgFat() { return avgFat; }
	public int getAvgCarb() { return avgCarb; }
	public int getAvgProt() { return avgProt; }
	public Float getMinValue() { return minValue; }
    public Float getMaxValue() { return maxValue; }
    public int getCalorieDeficit() { return calorieDeficit; }
    public int getFatDeficit() { return fatDeficit; }
    public int getCarbDeficit() { return carbDeficit; }
    public int getProteinDeficit() { return proteinDeficit; }
	public ArrayList<Long> getDateMillis() {
		return dateMillis;
	}
	public ArrayList<Integer> getEntryColors() { return entryColors; }
    public int[] getHighlightColors() { return highlightColors; }

}
