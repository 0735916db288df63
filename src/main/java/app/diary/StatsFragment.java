/*
 * Shows statistics for a day, week or month as charts: glucose test readings on a line chart with
 * a pie of norm, high and low shares, and macronutrient shares on a pie plus a stacked bar chart.
 * The superclass fills mapper with the period's data. reload() then rebuilds the glucose charts,
 * then the nutrition charts, and finally sets the visibility of tabs, tips and layouts, all from
 * that same mapper state. The period string held in mapper ("stats_daily", "stats_weekly" or
 * "stats_monthly") picks the axis formatters, the header text and the extras that are drawn. The
 * options menu changes it, and it is saved to and restored from the instance state. Every view is
 * bound in onCreateView, and reload dereferences them, so the view must exist before any reload.
 */
package app.diary;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ixsalor.krzysztof.vitascale.R;

import app.data.MealModel;

import util.BaseScaleComponent;

import app.util.BarValueFormatter;
import app.util.DateAxisFormatter;
import util.DateUtils;
import app.util.HourAxisFormatter;
import app.util.PercentValueFormatter;
import app.util.TimeAxisFormatter;

/**
 * Builds on DietFragment, whose mapper, prefs, listener, date navigation and shared summary and
 * tip views are used throughout. This class adds only the chart, tab and tip views declared below.
 */
public class StatsFragment extends DietFragment {

    /**
     * dietLayout and glucoseTestLayout are the two tab pages; showTabContent makes one VISIBLE and
     * sets the other to GONE.
     */
    private View dietLayout;
    private PieChart macroPieChart;
    private BarChart barChart;
    private TabLayout tabLayout;
    /**
     * The tip panels stand in for a chart section that has nothing to show. updateVisibility
     * toggles each layout together with the text view found inside it.
     */
    private View dietTipLayout;
    private View glucoseTestsTipLayout;
    private TextView glucoseTestsTipText;
    private TextView dietTipText;
    private View glucoseTestLayout;
    private TextView glucoseChartHeader;
    private LineChart glucoseLineChart;
    private TextView nutritionsChartHeader;
    private TextView distributionChartHeader;
    private PieChart glucosePieChart;

    /**
     * The argument is always present: a null date is stored as an empty string, so a reader of
     * "date" never sees a missing key.
     */
    public static StatsFragment newInstance2(String date) {
        StatsFragment fragment = new StatsFragment();
        Bundle args = new Bundle();
        if (date != null)
            args.putString("date", date);
        else
            args.putString("date", "");
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Rebuilds the macronutrient pie and the stacked bar chart from mapper. It configures the
     * charts and their data on every call, so it can run again after each reload. It does nothing
     * to visibility except showing the nutrition summary.
     */
    private void updateNutritionCharts() {

        // The no-data text is set before the branch so that charts cleared in the else branch
        // still show the message in the right color.
        macroPieChart.setNoDataText(getString(R.string.no_chart_data_available));
        macroPieChart.setNoDataTextColor(requireContext().getColor(R.color.material_color5));

        barChart.setNoDataText(getString(R.string.no_chart_data_available));
        barChart.setNoDataTextColor(requireContext().getColor(R.color.material_color5));

        List<PieEntry> entries = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        // A zero total means nothing was eaten in the period. Both charts are then cleared instead
        // of being drawn with empty slices.
        if (mapper.getTotalKcal() > 0) {

            // Each percent is turned into a float by parsing its string form, whatever numeric
            // type mapper returns.
            float fat = Float.valueOf(String.valueOf(mapper.fatPercent()));
            float carb = Float.valueOf(String.valueOf(mapper.carbPercent()));
            float protein = Float.valueOf(String.valueOf(mapper.proteinPercent()));

            // Entries and colors are appended in lockstep, so color i always belongs to slice i.
            // For example, fat 0, carbs 60 and protein 40 yield two slices, with the
            // material_color1 and material_color7 colors in that order.
            if (fat > 0) {
                entries.add(new PieEntry(fat, requireContext().getString(R.string.percent_fat)));
                colors.add(requireContext().getColor(R.color.material_color4));

            }
            if (carb > 0) {
                entries.add(new PieEntry(carb, requireContext().getString(R.string.percent_carbohydrates)));
                colors.add(requireContext().getColor(R.color.material_color1));
            }
            if (protein > 0) {
                entries.add(new PieEntry(protein, requireContext().getString(R.string.percent_protein)));
                colors.add(requireContext().getColor(R.color.material_color7));
            }

            // The data set label is empty because the pie legend is disabled a few lines below.
            PieDataSet set = new PieDataSet(entries, "");
            set.setValueFormatter(new PercentFormatter());
            set.setValueTextSize(12f);
            set.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
            set.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
            // With both value positions OUTSIDE_SLICE, these three settings shape the leader line
            // from the slice edge to its outside label.
            set.setValueLinePart1OffsetPercentage(80.f);
            set.setValueLinePart1Length(0.2f);
            set.setValueLinePart2Length(0.4f);
            set.setColors(colors);
            set.setValueTextColor(Color.BLACK);
            PieData data = new PieData(set);
            data.setValueTextColor(Color.BLACK);

            macroPieChart.setData(data);
            macroPieChart.setDrawEntryLabels(false);
            macroPieChart.setEntryLabelColor(Color.BLACK);

            Legend l = macroPieChart.getLegend();
            l.setEnabled(false);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);

            Description description = new Description();
            description.setText("");
            macroPieChart.setDescription(description);

            macroPieChart.invalidate();

            // The summary view starts INVISIBLE in onCreateView and is revealed once chart data
            // exists.
            nutritionSummaryView.setVisibility(View.VISIBLE);

            barChart.getDescription().setEnabled(false);
            barChart.setPinchZoom(false);
            barChart.setTouchEnabled(false);
            barChart.setDrawGridBackground(false);
            barChart.setDrawBarShadow(false);
            barChart.setDrawValueAboveBar(false);
            // Touch, zoom and highlighting are all turned off, so the bar chart is display-only
            // and needs no selection listener.
            barChart.setHighlightFullBarEnabled(false);

            YAxis leftAxis = barChart.getAxisLeft();
            leftAxis.setValueFormatter(new PercentValueFormatter());
            // Pinning the minimum at 0 keeps stacked percentages starting from the baseline rather
            // than from an auto-scaled value.
            leftAxis.setAxisMinimum(0f);

            YAxis rightAxis = barChart.getAxisRight();
            rightAxis.setEnabled(false);

            XAxis xAxis = barChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            // Both formatters take the period's base date in millis, so x positions are
            // interpreted relative to that date.
            HourAxisFormatter hourFormat = new HourAxisFormatter(mapper.getDateMillis());
            DateAxisFormatter dateFormat = new DateAxisFormatter(mapper.getDateMillis());


            // In the daily view the granularity of 1 keeps labels from repeating at fractional x
            // steps. Weekly and monthly views use date labels with automatic spacing. Any other
            // period string leaves the x axis formatter as it was.
            switch (mapper.getPeriod()) {
                case "stats_daily":

                    xAxis.setValueFormatter(hourFormat);
                    xAxis.setGranularity(1f);
                    xAxis.setGranularityEnabled(true);

                    break;
                case "stats_weekly":

                    xAxis.setValueFormatter(dateFormat);
                    xAxis.setGranularityEnabled(false);

                    break;
                case "stats_monthly":

                    xAxis.setValueFormatter(dateFormat);
                    xAxis.setGranularityEnabled(false);

                    break;
            }


            Legend barLegend = barChart.getLegend();
            barLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            barLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            barLegend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            barLegend.setDrawInside(false);


            // One stacked bar data set per period point. The three stack colors and labels must
            // follow the same fat, carbohydrates, protein order as the values in
            // getBarEntries().
            BarDataSet set1 = new BarDataSet(mapper.getBarEntries(), "");

            set1.setDrawIcons(false);
            set1.setColors(requireContext().getColor(R.color.material_color4), requireContext().getColor(R.color.material_color1), requireContext().getColor(R.color.material_color7));
            set1.setStackLabels(new String[] { getString(R.string.fat), getString(R.string.carbohydrates), getString(R.string.protein) });

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData data2 = new BarData(dataSets);
            // The 0.9 width is in x-axis units, set on the data after the data set is added.
            data2.setBarWidth(0.9f); // set custom bar width
            data2.setValueFormatter(new BarValueFormatter());
            // The value text is transparent, so bar values are laid out with the formatter but not
            // visible.
            data2.setValueTextColor(Color.TRANSPARENT);

            barChart.setData(data2);
            // Highlighting is disabled on the data object as well as through touch, so no bar can
            // be drawn highlighted.
            barChart.getData().setHighlightEnabled(false);

            barChart.invalidate();


        } else {
            // The summary stays visible even with no data, so the cleared charts show their
            // no-data text.
            nutritionSummaryView.setVisibility(View.VISIBLE);
            macroPieChart.clear();
            barChart.clear();

        }
    }

    /**
     * Rebuilds the glucose line chart, its limit lines and custom legend, and the glucose
     * distribution pie from mapper. The line chart is cleared and its legend's custom entries are
     * reset at the start of each call, so nothing from a previous period survives into the new
     * one.
     */
    private void updateGlucoseCharts() {
        glucoseLineChart.clear();
        Legend legend = glucoseLineChart.getLegend();
        // resetCustom drops the hand-built entries set at the end of the last run, which matters
        // when the meal entry is no longer needed.
        legend.resetCustom();
        legend.setTextSize(12f);

        TimeAxisFormatter axisFormatter = new TimeAxisFormatter();
        XAxis xAxis = glucoseLineChart.getXAxis();
        // The axis bounds are set from getTime() in milliseconds, so this granularity of 600000 ms
        // keeps time labels at least ten minutes apart.
        xAxis.setGranularity(600000f);


        // Glucose charts are built only when there is at least one test and
        // prefs.isDiabeticsFunctionsEnabled(false) is true; otherwise both glucose charts are
        // cleared and show their no-data state.
        if (mapper.getChartEntries().size() > 0 && prefs.isDiabeticsFunctionsEnabled(false)) {
            LineDataSet dataSet = new LineDataSet(mapper.getChartEntries(), getString(R.string.glucose_tests_values));
            // This overload takes color resource ids and resolves them through mainActivity,
            // whereas setCircleColors takes colors that are already resolved.
            dataSet.setColors(mapper.getHighlightColors(), mainActivity);
            dataSet.setCircleColors(mapper.getEntryColors());
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

            dataSet.setDrawHighlightIndicators(false);



            List<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);

            // Only the daily view draws hollow circles with values and the meal overlay; weekly
            // and monthly views draw solid points with no values.
            if (mapper.getPeriod().equals("stats_daily")) {

                dataSet.setDrawCircleHole(true);
                dataSet.setDrawValues(true);

                if (mapper.getMealEntries().size() > 0) {
                    // The meal set has a transparent line of width 0, so only its circles in
                    // material_color4 appear, at the meal positions along the same axes.
                    LineDataSet line2 = new LineDataSet(mapper.getMealEntries(), getString(R.string.meals_chart_label));
                    line2.setDrawValues(false);
                    line2.setDrawHighlightIndicators(false);
                    line2.setColor(requireContext().getColor(R.color.trans));
                    line2.setLineWidth(0f);
                    line2.setCircleColor(requireContext().getColor(R.color.material_color4));
                    dataSets.add(line2);
                }

            } else {
                dataSet.setDrawCircleHole(false);
                dataSet.setDrawValues(false);
            }

            LineData data = new LineData(dataSets);

            glucoseLineChart.setData(data);
            glucoseLineChart.getDescription().setEnabled(false);

            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(true);


            YAxis leftAxis = glucoseLineChart.getAxisLeft();
            YAxis rightAxis = glucoseLineChart.getAxisRight();
            leftAxis.setDrawGridLines(false);
            rightAxis.setDrawGridLines(false);

            // These defaults are in the unit used when getGlucoseUnit() is not 2; unit 2 converts
            // them through BaseScaleComponent.mgDlToMmol below.
            Double minScaleInt = 20.0;
            Double maxScaleInt = 250.0;
            Double scaleMargin = 20.0;


            // glucose unit 2 needs the default values scaled
            if (Integer.valueOf(prefs.getGlucoseUnit()) == 2) {
                minScaleInt = BaseScaleComponent.mgDlToMmol(minScaleInt);
                maxScaleInt = BaseScaleComponent.mgDlToMmol(maxScaleInt);
                scaleMargin = BaseScaleComponent.mgDlToMmol(scaleMargin);
            }

            if (mapper.getMinValue() != null && mapper.getMinValue() < minScaleInt) {
                leftAxis.setAxisMinimum(0f);
                rightAxis.setAxisMinimum(0f);
            } else {
                leftAxis.setAxisMinimum(0f);
                rightAxis.setAxisMinimum(0f);
            }

            if (mapper.getMaxValue() != null && mapper.getMaxValue() > maxScaleInt) {
                // Readings above the default ceiling stretch the axis. For example, in the default
                // unit a max of 300 is above 250, so the top becomes 300 + 20 = 320. A max of 180
                // keeps the top at 250 + 20 = 270.
                leftAxis.setAxisMaximum(mapper.getMaxValue() + scaleMargin.floatValue());
                rightAxis.setAxisMaximum(mapper.getMaxValue() + scaleMargin.floatValue());

            } else {
                // The Double is converted to float through its string form before the margin is
                // added.
                leftAxis.setAxisMaximum(Float.parseFloat(maxScaleInt.toString()) + scaleMargin.floatValue());
                rightAxis.setAxisMaximum(Float.parseFloat(maxScaleInt.toString()) + scaleMargin.floatValue());


            }

            // Limit lines are added anew on every reload, so the old ones are removed first to
            // stop copies from piling up on the left axis.
            leftAxis.removeAllLimitLines();


            // Max/min lines

            Double min =  70.0;

            if (Integer.valueOf(prefs.getGlucoseUnit()) == 2) {
                min =  BaseScaleComponent.mgDlToMmol(min);
            }


            // An empty label and a text size of 0 leave only the line itself drawn.
            LimitLine l = new LimitLine(Float.parseFloat(min.toString()), "");

            l.setLineColor(requireContext().getColor(R.color.green_transparent));
            l.setLineWidth(1.0f);
            l.setTextColor(Color.BLACK);
            l.setTextSize(0f);

            leftAxis.addLimitLine(l);

            // The upper line at 139 follows the same unit conversion as the lower one.
            Double max =  139.0;

            if (Integer.valueOf(prefs.getGlucoseUnit()) == 2) {
                max =  BaseScaleComponent.mgDlToMmol(max);
            }


            LimitLine highLine = new LimitLine(Float.parseFloat(max.toString()), "");

            highLine.setLineColor(requireContext().getColor(R.color.green_transparent));
            highLine.setLineWidth(1.0f);
            highLine.setTextColor(Color.BLACK);
            highLine.setTextSize(0f);

            leftAxis.addLimitLine(highLine);

            leftAxis.setGridColor(requireContext().getColor(R.color.material_color6b));
            // Drawing the limit lines behind the data keeps the points and values on top of the
            // green lines.
            leftAxis.setDrawLimitLinesBehindData(true);
            xAxis.setGridColor(requireContext().getColor(R.color.material_color6b));
            // The x axis spans the whole period from mapper's start to end dates in millis. The
            // time formatter turns those millis into labels.
            xAxis.setAxisMinimum(mapper.getStartDate().getTime());
            xAxis.setAxisMaximum(mapper.getEndDate().getTime());
            xAxis.setValueFormatter(axisFormatter);
            xAxis.setYOffset(5.0f);


            // legend entries
            String unit = utils.getGlucoseUnitLabel(Integer.valueOf(prefs.getGlucoseUnit()));
            LegendEntry[] legendEntries;

            // The legend is built by hand so that the meal data set's invisible line does not get
            // its own automatic entry. The meal entry is added only when meal points were plotted,
            // which matches the condition that adds the meal data set above.
            if (mapper.getPeriod().equals("stats_daily") && mapper.getMealEntries().size() > 0) {
                LegendEntry le = new LegendEntry();
                LegendEntry le2 = new LegendEntry();
                legendEntries = new LegendEntry[2];

                le.label = unit;
                le.formColor = requireContext().getColor(R.color.material_color6a);
                legendEntries[0] = le;

                le2.label = requireContext().getString(R.string.meals_chart_label);
                le2.formColor = requireContext().getColor(R.color.material_color4);
                legendEntries[1] = le2;

            } else {
                LegendEntry le = new LegendEntry();
                legendEntries = new LegendEntry[1];

                le.label = unit;
                le.formColor = requireContext().getColor(R.color.material_color6a);
                legendEntries[0] = le;
            }

            legend.setCustom(legendEntries);
            legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);

            // A tapped point carries a map with "model" and "id" keys. Meal points open that meal,
            // and glucose test points do nothing.
            glucoseLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {

                    // Points that carry no data map are ignored.
                    Map<String, String> map = (Map<String, String>) e.getData();
                    if (map ==  null) {
                        return;
                    }

                    // The "id" value must be a decimal number string for Long.valueOf to succeed.
                    Long id = Long.valueOf(map.get("id"));


                    String model = map.get("model");
                    // The "model" value must be non-null, since switching on a null string throws.
                    switch (model)
                    {
                        case "GlucoseTestModel":


                            break;
                        case "MealModel":

                            // The cursor is closed in both branches before openMeal is called. A
                            // closed meal opens for editing by its id, while any other meal opens
                            // as the current meal, with a null id.
                            Cursor meal = mealDao.findById(id);
                            if (MealModel.isClosed(meal)) {
                                meal.close();
                                listener.openMeal(id, getString(R.string.edit_meal), getString(R.string.meal_fragment_id), false);
                            } else {
                                meal.close();
                                listener.openMeal(null, getString(R.string.current_meal), getString(R.string.meal_fragment_id), false);
                            }

                            break;

                    }

                }

                @Override
                public void onNothingSelected() {

                }
            });
            glucoseLineChart.invalidate();

            // The pie shows how the readings fall into norm, high and low shares. As in the
            // nutrition pie, entries and colors are appended together only for shares above 0.
            List<PieEntry> entries = new ArrayList<>();
            List<Integer> colors = new ArrayList<>();



            if (mapper.normPercent > 0) {
                entries.add(new PieEntry(mapper.normPercent,  requireContext().getString(R.string.percent_norm)));
                colors.add(requireContext().getColor(R.color.material_color1));
            }
            if (mapper.highPercent > 0) {
                entries.add(new PieEntry(mapper.highPercent, requireContext().getString(R.string.percent_high)));
                colors.add(requireContext().getColor(R.color.material_color7));
            }
            if (mapper.lowPercent > 0) {
                entries.add(new PieEntry(mapper.lowPercent, requireContext().getString(R.string.percent_low)));
                colors.add(requireContext().getColor(R.color.red));
            }

            glucosePieChart.getLegend().setYOffset(0f);

            PieDataSet dataSet2 = new PieDataSet(entries, "");
            // PercentFormatter shows each slice value with a percent sign.
            dataSet2.setValueFormatter(new PercentFormatter());


            dataSet2.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
            dataSet2.setColors(colors);
            dataSet2.setValueTextColor(Color.BLACK);


            PieData data2 = new PieData(dataSet2);
            data2.setValueTextColor(Color.BLACK);

            // With percent values on, the chart shows each slice as its share of the entry total,
            // so the labels add up to 100 even if the three mapper percents do not.
            glucosePieChart.setUsePercentValues(true);
            glucosePieChart.setData(data2);
            glucosePieChart.setDrawEntryLabels(false);

            Legend pieLegend = glucosePieChart.getLegend();
            pieLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            pieLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            pieLegend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            // This offset replaces the 0 set before the data was built; the legend ends up 20
            // above, laid out horizontally with wrapping.
            pieLegend.setYOffset(20f);

            pieLegend.setWordWrapEnabled(true);
            pieLegend.setDrawInside(false);


            Description description2 = new Description();
            description2.setText("");
            glucosePieChart.setDescription(description2);

            glucosePieChart.invalidate();

            nutritionSummaryView.setVisibility(View.VISIBLE);


        } else {
            // This branch runs when there are no readings or when the diabetic functions
            // preference is off. Both charts are cleared so they show their no-data state.
            glucoseLineChart.clear();
            glucosePieChart.clear();
        }
    }

    /**
     * Hides the scroll view, switches tab pages, then fades the scroll view back in so each tab
     * change animates. Position 0 is the glucose page and position 1 the diet page; any other
     * position only replays the fade.
     */
    private void showTabContent(int position) {

        tableScrollView.setVisibility(View.INVISIBLE);
        switch(position) {
            case 0:
                glucoseTestLayout.setVisibility(View.VISIBLE);
                dietLayout.setVisibility(View.GONE);
                break;
            case 1:
                glucoseTestLayout.setVisibility(View.GONE);
                dietLayout.setVisibility(View.VISIBLE);
                break;
        }

        // do the animation here
        fadeInView(tableScrollView);
    }


    @Override
    public void updateDateHeader() {

        StringBuilder label = new StringBuilder();

        // The daily header falls back to the superclass; weekly shows a range built from
        // weekStartDate and weekEndDate; monthly shows the month of selectedDate.
        switch (mapper.getPeriod()) {
            case "stats_daily":

                // The daily header comes from the superclass; only the weekly and monthly labels
                // are built here.
                super.updateDateHeader();
                break;

            case "stats_weekly":
                // The label takes the shape "day month - day month" from the week's start and end
                // dates.
                label.append(DateUtils.getDay(weekStartDate))
                        .append(" ")
                        .append(DateUtils.getMonthName(weekStartDate))
                        .append(" - ")
                        .append(DateUtils.getDay(weekEndDate))
                        .append(" ")
                        .append(DateUtils.getMonthName(weekEndDate));

                dayMonthText.setText(label.toString());
                yearDayOfWeekText.setText(DateUtils.formatYearDayOfWeek(weekStartDate));
                break;

            case "stats_monthly":
                label.append(DateUtils.getMonthName(selectedDate)).append(" ").append(DateUtils.getYear(selectedDate));

                dayMonthText.setText(label.toString());
                // The second header line uses weekStartDate in the monthly view as well.
                yearDayOfWeekText.setText(DateUtils.formatYearDayOfWeek(weekStartDate));
                break;

        }
    }


    @Override
    public void onDestroyView() {
        // listener is cleared along with the view. It must be set again before the menu, chart or
        // settings handlers run next.
        super.onDestroyView();
        listener = null;
    }

    /**
     * The superclass moves the date; the main tip is then set back to the meals tip after the
     * move.
     */
    @Override
    protected void showNextDay() {
        super.showNextDay();
        tipText.setText(getString(R.string.meals_tip));
    }

    @Override
    protected void showPreviousDay() {
        super.showPreviousDay();
        tipText.setText(getString(R.string.meals_tip));
    }

    /**
     * Each period item records the new period in mapper, then reloads the currently selected date
     * under it. The diet item opens the diet fragment for the same date. Stats items select drawer
     * entry 5 and the diet item selects entry 4.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String date = getSelectedDate();

        switch (item.getItemId()) {
            case R.id.stats_daily:
                listener.selectDrawerItem(5, true);
                mapper.setPeriod("stats_daily");
                // loadDay has to run after setPeriod, since the period decides which range
                // reloadAsync then fetches.
                loadDay(date);
                reloadAsync();
                break;
            case R.id.stats_monthly:
                listener.selectDrawerItem(5, true);
                mapper.setPeriod("stats_monthly");
                loadDay(date);
                reloadAsync();

                break;
            case R.id.stats_weekly:
                listener.selectDrawerItem(5, true);
                mapper.setPeriod("stats_weekly");
                loadDay(date);
                reloadAsync();

                break;
            case R.id.diet:
                listener.selectDrawerItem(4, true);
                listener.openFragment(true, getString(R.string.my_diet), getString(R.string.diet_fragment_id), date);
                break;
        }

        // Returns true for every item, including ids not handled above, so no item falls through
        // to other handlers.
        return true;
    }

    /**
     * The charts are built before updateVisibility, which then shows or hides them based on the
     * same mapper counts.
     */
    @Override
    public void reload() {
        updateGlucoseCharts();
        updateNutritionCharts();
        updateVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The period is saved under "statsType", which onActivityCreated reads back.
        state.putString("statsType", mapper.getPeriod());
        super.onSaveInstanceState(state);
    }

    /**
     * Sets which tips, tabs, chart headers and charts are shown from two facts: whether the period
     * has any kcal and whether it has any glucose readings. With diabetic functions off, the tabs
     * and the glucose page are hidden and only the diet tip varies. For example, with meals but no
     * readings, the diet tip is hidden, the glucose tip is shown and the glucose header and charts
     * are GONE.
     */
    public void updateVisibility() {

        if (prefs.isDiabeticsFunctionsEnabled(false)) {

            // With neither meals nor readings, both tips are shown and the glucose charts are
            // hidden, while the tabs stay visible so the user can switch between the two tips.
            if (mapper.getTotalKcal() == 0 && mapper.getChartEntries().size() == 0) {
                // if no meal
                tipLayout.setVisibility(View.GONE);
                glucoseChartHeader.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);
                glucoseTestsTipLayout.setVisibility(View.VISIBLE);
                glucoseTestsTipText.setVisibility(View.VISIBLE);
                dietTipLayout.setVisibility(View.VISIBLE);
                dietTipText.setVisibility(View.VISIBLE);

                glucoseLineChart.setVisibility(View.GONE);
                glucosePieChart.setVisibility(View.GONE);


                // The selected tab decides which page is shown and triggers the fade-in of the
                // scroll view.
                showTabContent(tabLayout.getSelectedTabPosition());
            } else {
                tipLayout.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);

                // if meal exist
                if (mapper.getTotalKcal() > 0) {
                    dietTipLayout.setVisibility(View.GONE);
                    dietTipText.setVisibility(View.GONE);
                } else {
                    dietTipLayout.setVisibility(View.VISIBLE);
                    dietTipText.setVisibility(View.VISIBLE);

                }

                // glucose test
                if (mapper.getChartEntries().size() > 0) {
                    glucoseTestsTipLayout.setVisibility(View.GONE);
                    glucoseTestsTipText.setVisibility(View.GONE);

                    glucoseChartHeader.setVisibility(View.VISIBLE);
                    glucoseLineChart.setVisibility(View.VISIBLE);
                    glucosePieChart.setVisibility(View.VISIBLE);
                } else {
                    glucoseTestsTipLayout.setVisibility(View.VISIBLE);
                    glucoseTestsTipText.setVisibility(View.VISIBLE);

                    glucoseChartHeader.setVisibility(View.GONE);
                    glucoseLineChart.setVisibility(View.GONE);
                    glucosePieChart.setVisibility(View.GONE);
                }


                showTabContent(tabLayout.getSelectedTabPosition());
            }


        } else {
            // Without the tabs nothing calls showTabContent, so both branches fade the scroll view
            // in directly.
            tabLayout.setVisibility(View.GONE);
            glucoseTestLayout.setVisibility(View.GONE);

            // if meal exist
            if (mapper.getTotalKcal() > 0) {
                dietTipLayout.setVisibility(View.GONE);
                fadeInView(tableScrollView);

            } else {
                dietTipLayout.setVisibility(View.VISIBLE);
                fadeInView(tableScrollView);
            }


        }

        // The summary is refreshed last, after all visibility has been settled.
        updateNutritionSummary();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The period is restored before loadTip and before any reload, so the first charts use the
        // saved period rather than the default.
        if (savedInstanceState != null)
            mapper.setPeriod(savedInstanceState.getString("statsType"));

        loadTip(tipText);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that only the stats menu items appear.
        menu.clear();
        inflater.inflate(R.menu.menu_stats, menu);
    }

    /**
     * Binds the superclass's shared views and this class's chart, tab and tip views from
     * fragment_stats. Anything that reload, updateVisibility or showTabContent touches is looked
     * up here, so all of them must be found in this layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stats, container, false);
        rootView = view.findViewById(R.id.dragLayout);

        mealsTableLayout = view.findViewById(R.id.tableLinearLayout);
        tableScrollView = view.findViewById(R.id.mainView);

        tipLayout = view.findViewById(R.id.tipLayout);
        tipText = view.findViewById(R.id.tipText);
        tipText.setText(getString(R.string.meals_tip));

        dietTipLayout = view.findViewById(R.id.dietTipLayout);
        // Each tip panel contains its own view with the id tipText. Searching inside dietTipLayout
        // and glucoseTestsTipLayout returns the nested text view rather than the main tip found
        // through the root.
        dietTipText = dietTipLayout.findViewById(R.id.tipText);
        dietTipText.setText(getString(R.string.stats_tip_no_meals));

        glucoseTestsTipLayout = view.findViewById(R.id.glucoseTestsTipLayout);
        glucoseTestsTipText = glucoseTestsTipLayout.findViewById(R.id.tipText);
        glucoseTestsTipText.setText(getString(R.string.stats_tip_no_glucose_tests));


        prevDayView = view.findViewById(R.id.prevDay);
        nextDayView = view.findViewById(R.id.nextDay);
        currentDate = view.findViewById(R.id.currentDate);
        dayMonthText = view.findViewById(R.id.dayMonth);
        yearDayOfWeekText = view.findViewById(R.id.yearDayOfWeek);

        viewFlipper = view.findViewById(R.id.viewFlipper);

        progressBar = view.findViewById(R.id.progressBar);

        kcalTargetText = view.findViewById(R.id.kcalTargetValue);
        fatTargetText = view.findViewById(R.id.fatTargetValue);
        carbTargetText = view.findViewById(R.id.carbTargetValue);
        proteinTargetText = view.findViewById(R.id.protTargetValue);

        distributionChartHeader = view.findViewById(R.id.nutritionsDistributionChartHeader);

        nutritionSummaryView = view.findViewById(R.id.nutritionSummary);
        // The summary, the tabs and the scroll view all start hidden; the chart updates and
        // updateVisibility reveal them once data is known.
        nutritionSummaryView.setVisibility(View.INVISIBLE);

        kcalSumText = view.findViewById(R.id.kcalSumValue);
        kcalAverageText = view.findViewById(R.id.kcalLeft);
        fatSumText = view.findViewById(R.id.fatSumValue);
        fatAverageText = view.findViewById(R.id.fatLeft);
        carbSumText = view.findViewById(R.id.carbSumValue);
        carbAverageText = view.findViewById(R.id.carbLeft);
        proteinSumText = view.findViewById(R.id.protSumValue);
        proteinAverageText = view.findViewById(R.id.protLeft);

        kcalDonut = view.findViewById(R.id.kcalDonut);
        fatDonut = view.findViewById(R.id.fatDonut);
        carbDonut = view.findViewById(R.id.carbDonut);
        proteinDonut = view.findViewById(R.id.protDonut);

        glucoseChartHeader = view.findViewById(R.id.glucoseChartHeader);
        glucoseLineChart = view.findViewById(R.id.glucoseChart);
        glucosePieChart = view.findViewById(R.id.glucosePieChart);

        touchListener = createSwipeListener();

        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setVisibility(View.GONE);

        // A reselected tab is handled like a newly selected one, so tapping the current tab
        // replays its fade-in.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onTabChanged(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabChanged(tab.getPosition());
            }
        });

        glucoseTestLayout = view.findViewById(R.id.glucoseTestLinearLayout);
        dietLayout = view.findViewById(R.id.dietLinearLayout);
        goToSettingsView = view.findViewById(R.id.goToSettings);
        goToSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are opened through listener, which is null after onDestroyView.
                listener.openSettings();
            }
        });

        nutritionsChartHeader = view.findViewById(R.id.nutritionsChartHeader);

        macroPieChart = view.findViewById(R.id.pieChart);
        barChart = view.findViewById(R.id.chart1);


        tableScrollView.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Tab callbacks go through this method, which simply shows that tab's content.
     */
    private void onTabChanged(int position) {
        showTabContent(position);
    }

    /**
     * The lifecycle overrides from here down only delegate to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns false, marking this fragment as not top-level for whatever the superclass and
     * activity base on that flag.
     */
    @Override
    public boolean isTopLevel() {
        return false;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The call is logged, and the date handling itself is left to the superclass.
        Log.d("DATESET", "OK");
        super.onDateSet(view, year, month, dayOfMonth);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
