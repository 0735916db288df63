/*
 * Builds the product dialog on an AlertDialog.Builder. It reads a product's name, unit and
 * per-unit energy, fat, carbohydrate and protein from a database cursor or a JSON object, inflates
 * the layout, and arranges the fields for compact mode, insulin mode, the stored conversion method
 * and the insulin pump preference. Five watchers, one per input, share this object's view fields
 * and its amountString, updating and maxAmount state. The input with focus derives an amount and
 * calls NutritionWatcher.updateFields, which fills the unfocused inputs, the unit and percentage
 * views and, in insulin mode, the dose views. getAmount exposes the last accepted amount.
 */
package product.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;
import ixsalor.krzysztof.vitascale.preferences.InsulinConversionPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import dialogs.AlertDialogs;

import app.data.ProductTable;

import util.BaseScaleComponent;

import adapter.DetailsListAdapter;

/**
 * Only configures a builder; the class itself never calls create or show.
 */
public class ProductDialog extends AlertDialog.Builder {

    private final Context context;
    private TextView amountText;
    /**
     * These fields are package-private so the watcher classes in this package can read and write
     * them directly.
     */
    TextView carbInput;
    /**
     * Holds whichever input takes energy in the chosen layout. The constructor may move it from
     * R.id.weight to another edit text, and the watchers are created after that, so they see the
     * final view.
     */
    TextView weightInput;
    TextView fatInput;
    TextView proteinInput;
    /**
     * Gram labels, hidden by the constructor; AmountWatcher resets them to zero grams when the
     * amount is cleared.
     */
    TextView fatView, carbView, protView;
    /**
     * In conversion method 1 these show carbohydrate and fat-protein units. In method 2 they show
     * kcal percentages, because kcalBeText and kcalJbtText point at these same views.
     */
    TextView beText, jbtText;
    TextView bePercentText, jbtPercentText;
    TextView insulinBeText, insulinBeTime, insulinJbtText, insulinJbtTime;

    private TextView insulinBeLabel;
    private TextView insulinJbtLabel;

    /**
     * Set to the same context passed to the constructor; the watchers use it to look up strings.
     */
    Context appContext;
    private BaseScaleComponent scaleHelper;
    /**
     * Boxed flags: the layout switches read them through toString, and updateFields unboxes them.
     */
    private Boolean insulinMode;


    /**
     * Hour of day used to pick insulin factors. When the caller passes null, the first
     * updateFields fills it from the clock and keeps it for later passes.
     */
    private Integer hour;
    private Boolean compactMode;
    private SharedPreferences prefs = null;

    private boolean insulinPump = false;

    /**
     * Parsed from preferences only in non-compact insulin mode, with "1" as the default. It stays
     * null otherwise, so every read must sit behind those two flags.
     */
    Integer conversionMethod;
    /**
     * Always the R.id.weight view, unlike weightInput. For millilitre products it holds the gram
     * weight.
     */
    final EditText weightField;
    final EditText amountInput;
    private final EditText insulinJbtInput;
    String unitName;

    /**
     * Data for the expandable details list: one group name, its detail text, and a parallel value
     * list.
     */
    private List<String> groupNames = new ArrayList<>();
    private List<String> amountValues = new ArrayList<>();
    private List<String> detailLines = new ArrayList<>();
    private DetailsListAdapter detailsAdapter;

    private HashMap<String, List<String>> detailsMap = null;
    private ExpandableListView expandableList = null;
    private View listContainer;
    private HashMap<String, List<String>> childMap;

    private TextView insulinNote;
    private TextView secondaryText;
    private TextView kcalBeText, kcalJbtText;

    /**
     * True for the whole of updateFields and clearFields. It makes nested text changes caused by
     * their setText calls return instead of starting another pass.
     */
    boolean updating = false;
    /**
     * The last accepted amount as text, returned by getAmount; "" means no amount.
     */
    String amountString = "";
    /**
     * Exclusive upper bound for amounts: every watcher rejects a value equal to or above it. It is
     * 1000 by default and raised to 10000 in compact mode.
     */
    Double maxAmount = 1000.0;

    /**
     * Convenience form for the non-compact dialog without a product weight.
     */
    public ProductDialog(Context context, Cursor cursor, JSONObject jsonObject, String presetAmount, Integer hour, boolean insulinMode) {

        this(context, cursor, jsonObject, presetAmount, hour, insulinMode, false, null);
    }

    //MAIN CONSTRUCTOR

    public ProductDialog(Context context, Cursor cursor, JSONObject jsonObject, String presetAmount, Integer
            hour, boolean insulinMode, boolean compactMode, String productWeight) {

        super(context);
        this.context = context;
        // amountString starts as presetAmount; without one it stays empty until
        // the user enters a valid amount.
        this.amountString = presetAmount != null ? presetAmount : "";
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; the view is handed to the builder by setView at the end.
        View dialogView = layoutInflater.inflate(R.layout.product_dialog, null, false);

        Integer expandedListContainerHeight = 0;

        String detailsString;
        Integer collapsedListContainerHeight = 0;

        this.hour = hour;
        this.compactMode = compactMode;
        if (this.compactMode) {
            maxAmount = 10000.0;
        }
        this.insulinMode = insulinMode;

        appContext = context;
        scaleHelper = VitaScale.getInstance().utils;

        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Heights of the details list when collapsed and when expanded, converted from dp to
        // pixels once.
        collapsedListContainerHeight = scaleHelper.dpToPx(24);
        expandedListContainerHeight = scaleHelper.dpToPx(125);

        // Read once per dialog; it decides whether dose times are shown and how method 1 computes
        // doses.
        insulinPump = prefs.getBoolean(context.getString(R.string.pref_insulin_pump), false);

        TextView amountLabel = (TextView) dialogView.findViewById(R.id.amountLabel);
        amountInput = (EditText) dialogView.findViewById(R.id.amount);
        weightInput = (EditText) dialogView.findViewById(R.id.weight);
        // Both fields start on the same view. Only weightInput may be moved later, so weightField
        // keeps the gram field.
        weightField = (EditText) dialogView.findViewById(R.id.weight);
        weightInput.setVisibility(View.GONE);
        insulinJbtInput = (EditText) dialogView.findViewById(R.id.insulinJbtEditText);
        insulinJbtInput.setVisibility(View.GONE);

        String name = "";
        Double baseEnergy = 0.0;
        Double baseFatAmount = 0.0;
        Double baseCarbonsAmount = 0.0;
        Double baseProteinsAmount = 0.0;

        // The cursor takes precedence over the JSON object. Every value is read before the cursor
        // is closed, so the dialog owns and releases the cursor it is given.
        if (cursor != null) {
            name = ProductTable.getName(cursor);
            baseEnergy = ProductTable.getKcal(cursor);
            baseFatAmount = ProductTable.getFat(cursor);
            baseCarbonsAmount = ProductTable.getCarb(cursor);
            baseProteinsAmount = ProductTable.getProt(cursor);
            unitName = ProductTable.getUnit(cursor);
            ProductTable.getBarcode(cursor);
            cursor.close();
        } else if (jsonObject != null) {
            name = ProductTable.getArticleName(jsonObject);
            baseEnergy = ProductTable.getKcal(jsonObject);
            baseFatAmount = ProductTable.getFat(jsonObject);
            baseCarbonsAmount = ProductTable.getCarb(jsonObject);
            baseProteinsAmount = ProductTable.getProt(jsonObject);
            unitName = ProductTable.getUnit(jsonObject);
            ProductTable.getBarcode(jsonObject);
        } else {
            // Without a cursor or a JSON object, construction stops here: no watchers are attached
            // and no view is set on the builder.
            return;
        }

        amountInput.setHint(unitName);
        // The unit is appended in parentheses to the existing label text, so a label "X" for a
        // millilitre product becomes "X (ml)".
        amountLabel.setText(amountLabel.getText() + " (" + unitName + ")");

        // The details text is built from the refers_to string and the unit, then one line each for
        // energy, fat, carbohydrates and protein. The base values are printed with
        // Double.toString, so 52 is shown as "52.0".
        detailsString = context
                .getString(R.string.refers_to) + unitName + ":\n";

        TextView nameLabel = (TextView) dialogView.findViewById(R.id.productName);
        nameLabel.setText(name);

        expandableList = (ExpandableListView) dialogView.findViewById(R.id.lvExp);
        // listContainer is the same view as expandableList, since both use R.id.lvExp. Its layout
        // params are changed and set back on the list.
        listContainer = dialogView.findViewById(R.id.lvExp);

        groupNames = new ArrayList<String>();

        childMap = new HashMap<String, List<String>>();
        detailsMap = new HashMap<String, List<String>>();

        // The anonymous listeners can only capture final locals, hence these copies of the two
        // heights.
        final Integer FexpandedListContainerHeight = expandedListContainerHeight;
        final Integer FcollapsedListContainerHeight = collapsedListContainerHeight;
        // Expanding the details group resizes the list to the expanded height so the child text
        // has room.
        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                View temp = expandableList.getChildAt(0);
                temp.getLayoutParams();
                LinearLayout.LayoutParams panelParams = (LinearLayout.LayoutParams) listContainer.getLayoutParams();

                panelParams.height = FexpandedListContainerHeight;
                expandableList.setLayoutParams(panelParams);
            }
        });

        // Collapsing returns the list to the header-only height.
        expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                View temp = expandableList.getChildAt(0);
                temp.getLayoutParams();
                LinearLayout.LayoutParams panelParams = (LinearLayout.LayoutParams) listContainer.getLayoutParams();

                panelParams.height = FcollapsedListContainerHeight;
                expandableList.setLayoutParams(panelParams);
            }
        });

        detailsString = detailsString + context.getString(R.string.kcal) + ": " + Double.toString(
                baseEnergy) + "\n";
        detailsString = detailsString + context.getString(R.string.fat) + ": " + Double.toString(
                baseFatAmount) + context.getString(R.string.g) + "\n";
        detailsString = detailsString + context.getString(R.string.carbohydrates) + ": " + Double
                .toString(baseCarbonsAmount) + context.getString(R.string.g) + "\n";
        detailsString = detailsString + context.getString(R.string.protein) + ": " + Double.toString(
                baseProteinsAmount) + context.getString(R.string.g);

        // A single group with the details text as its child; childMap pairs that group with the
        // value "0".
        detailLines.add(detailsString);
        amountValues.add("0");

        groupNames.add(appContext.getString(R.string.details));
        detailsMap.put(groupNames.get(0), detailLines);
        childMap.put(groupNames.get(0), amountValues);
        detailsAdapter = new DetailsListAdapter(context, groupNames, detailsMap, childMap, R.layout.product_dialog_details,
                R.layout.products_list_item);

        expandableList.setAdapter(detailsAdapter);

        // The list starts collapsed, matching a closed group.
        LinearLayout.LayoutParams panelParams = (LinearLayout.LayoutParams) listContainer.getLayoutParams();
        panelParams.height = FcollapsedListContainerHeight;
        expandableList.setLayoutParams(panelParams);

        amountText = (TextView) dialogView.findViewById(R.id.amountText);
        amountText.setVisibility(View.GONE);

        beText = (TextView) dialogView.findViewById(R.id.be);
        jbtText = (TextView) dialogView.findViewById(R.id.jbt);
        bePercentText = (TextView) dialogView.findViewById(R.id.bePercent);
        jbtPercentText = (TextView) dialogView.findViewById(R.id.jbtPercent);
        insulinBeText = (TextView) dialogView.findViewById(R.id.insulinBe);
        insulinBeTime = (TextView) dialogView.findViewById(R.id.insulinBeTime);
        insulinJbtText = (TextView) dialogView.findViewById(R.id.insulinJbt);
        insulinJbtTime = (TextView) dialogView.findViewById(R.id.insulinJbtTime);

        insulinBeLabel = (TextView) dialogView.findViewById(R.id.insulibBeLabel);
        insulinJbtLabel = (TextView) dialogView.findViewById(R.id.insulinJbtLabel);

        fatView = (TextView) dialogView.findViewById(R.id.fat);
        fatView.setVisibility(View.GONE);
        fatInput = (TextView) dialogView.findViewById(R.id.fatEditText);

        carbView = (TextView) dialogView.findViewById(R.id.carb);
        carbView.setVisibility(View.GONE);
        carbInput = (TextView) dialogView.findViewById(R.id.carbEditText);

        protView = (TextView) dialogView.findViewById(R.id.prot);
        protView.setVisibility(View.GONE);
        proteinInput = (TextView) dialogView.findViewById(R.id.protEditText);

        insulinNote = (TextView) dialogView.findViewById(R.id.insulinNote);

        // Caps the amount input at five characters, for example "999.9". The same filter is
        // applied to weightInput after the layout switch.
        InputFilter[] filterArray = new InputFilter[1];
        final int limit = 5;
        filterArray[0] = new InputFilter.LengthFilter(limit);
        amountInput.setFilters(filterArray);

        // Three layouts are chosen here: compact, insulin, and plain non-insulin. Each decides
        // which view weightInput points at and which labels show energy.
        switch (this.compactMode.toString()) {
            case "true":
                dialogView.findViewById(R.id.row2).setVisibility(View.GONE);
                TextView unitView = null;
                switch (unitName) {
                    // For millilitre products in compact mode, weightField is shown with a grams
                    // label for the weight. Energy entry moves to insulinJbtEditText, labelled as
                    // kcal.
                    case "ml":
                        unitView = (TextView) dialogView.findViewById(R.id.insulinJbtLabel);
                        secondaryText = (TextView) dialogView.findViewById(R.id.insulinJbt);
                        dialogView.findViewById(R.id.insulinBe).setVisibility(View.GONE);

                        TextView beLabel = (TextView) dialogView.findViewById(R.id.insulibBeLabel);
                        beLabel.setText(appContext.getString(R.string.amount));
                        beLabel.setText(beLabel.getText() + " (" + appContext.getString(R.string.g) + ")");
                        weightField.setVisibility(View.VISIBLE);

                        insulinJbtText.setVisibility(View.GONE);
                        weightInput = (TextView) dialogView.findViewById(R.id.insulinJbtEditText);
                        weightInput.setHint(appContext.getString(R.string.zero));
                        weightInput.setVisibility(View.VISIBLE);
                        break;
                    // Other units in compact mode keep weightInput on R.id.weight, show it as the
                    // kcal entry and hide the second cell.
                    default:
                        unitView = (TextView) dialogView.findViewById(R.id.insulibBeLabel);
                        secondaryText = (TextView) dialogView.findViewById(R.id.insulinBe);
                        secondaryText.setVisibility(View.GONE);
                        weightInput.setHint(appContext.getString(R.string.zero));
                        weightInput.setVisibility(View.VISIBLE);
                        dialogView.findViewById(R.id.insulinJbtCell).setVisibility(View.GONE);
                        break;
                }
                // Lets the amount take decimals in compact mode.
                amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                unitView.setText(appContext.getString(R.string.kcal));
                kcalBeText = null;
                kcalJbtText = null;
                insulinNote.setVisibility(View.GONE);
                break;
            default:
                switch (this.insulinMode.toString()) {
                    case "true":
                        // Stored as a string preference, so it is parsed here. Only 1 and 2 have
                        // layouts and dose formulas.
                        conversionMethod = Integer.valueOf(prefs.getString(context.getString(R.string.pref_insulin_conversion_method), "1"));
                        switch (conversionMethod) {
                            case 1:
                                secondaryText = (TextView) dialogView.findViewById(R.id.kcal);
                                secondaryText.setVisibility(View.GONE);
                                weightInput = (TextView) dialogView.findViewById(R.id.kcalEditText);
                                weightInput.setHint(appContext.getString(R.string.zero));
                                kcalBeText = null;
                                kcalJbtText = null;
                                // With a pump, the dose values move to the end of their cells and
                                // the time columns appear for the spread schedule.
                                if (insulinPump) {
                                    insulinJbtText.setGravity(Gravity.END);
                                    insulinBeText.setGravity(Gravity.END);
                                    insulinBeTime.setVisibility(View.VISIBLE);
                                    insulinJbtTime.setVisibility(View.VISIBLE);
                                }
                                break;
                            // Method 2 relabels the be and jbt rows as kcal shares. It points
                            // kcalBeText and kcalJbtText at those same views and hides the
                            // percentage views.
                            case 2:
                                secondaryText = (TextView) dialogView.findViewById(R.id.kcal);
                                secondaryText.setVisibility(View.GONE);
                                weightInput = (TextView) dialogView.findViewById(R.id.kcalEditText);
                                weightInput.setHint(appContext.getString(R.string.zero));

                                TextView beLabel = (TextView) dialogView.findViewById(R.id.beLabel);
                                beLabel.setText(appContext.getString(R.string.kcal_carb));
                                TextView jbtLabel = (TextView) dialogView.findViewById(R.id.jbtLabel);
                                jbtLabel.setText(appContext.getString(R.string.kcal_prot_fat));

                                kcalBeText = (TextView) dialogView.findViewById(R.id.be);
                                kcalJbtText = (TextView) dialogView.findViewById(R.id.jbt);
                                insulinBeLabel.setText(context.getString(R.string.iu_carb_kcal));
                                insulinJbtLabel.setText(context.getString(R.string.iu_prot_fat_kcal));

                                beText.setGravity(Gravity.CENTER_HORIZONTAL);
                                bePercentText.setVisibility(View.GONE);
                                jbtText.setGravity(Gravity.CENTER_HORIZONTAL);
                                jbtPercentText.setVisibility(View.GONE);
                                break;
                            default:
                                // Any other method clears these references. weightInput stays on
                                // the hidden R.id.weight, and updateFields matches no dose case.
                                secondaryText = null;
                                kcalBeText = null;
                                kcalJbtText = null;
                        }
                        break;
                    default:
                        // Outside insulin mode only a kcal entry remains: the second row, the
                        // second cell and the insulin note are hidden.
                        dialogView.findViewById(R.id.row2).setVisibility(View.GONE);
                        TextView beLabel = (TextView) dialogView.findViewById(R.id.insulibBeLabel);
                        beLabel.setText(appContext.getString(R.string.kcal));
                        secondaryText = (TextView) dialogView.findViewById(R.id.insulinBe);
                        secondaryText.setVisibility(View.GONE);
                        weightInput.setHint(appContext.getString(R.string.zero));
                        weightInput.setVisibility(View.VISIBLE);
                        dialogView.findViewById(R.id.insulinJbtCell).setVisibility(View.GONE);
                        kcalBeText = null;
                        kcalJbtText = null;
                        insulinNote.setVisibility(View.GONE);
                        break;
                }
        }

        // Applied after the layout switch so that the filter and decimal input type reach
        // whichever view weightInput now names.
        weightInput.setFilters(filterArray);
        weightInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Every watcher receives weightInput as its first view, so updateFields writes energy
        // there. Each constructor takes its own nutrient's base value first and the rest in its
        // own order.
        AmountWatcher amountWatcher = new AmountWatcher(this, weightInput, fatInput, carbInput,
                proteinInput, baseEnergy, baseFatAmount, baseCarbonsAmount, baseProteinsAmount, compactMode, insulinMode, context);

        WeightWatcher weightWatcher = new WeightWatcher(this, weightInput, fatInput, carbInput,
                proteinInput, baseEnergy, baseFatAmount, baseCarbonsAmount, baseProteinsAmount);

        FatWatcher fatWatcher = new FatWatcher(this, weightInput, fatInput, carbInput,
                proteinInput, baseFatAmount, baseEnergy, baseCarbonsAmount, baseProteinsAmount);

        CarbWatcher carbWatcher = new CarbWatcher(this, weightInput, fatInput, carbInput,
                proteinInput, baseCarbonsAmount, baseEnergy, baseFatAmount, baseProteinsAmount);

        ProteinWatcher proteinWatcher = new ProteinWatcher(this, weightInput, fatInput, carbInput,
                proteinInput, baseProteinsAmount, baseEnergy, baseFatAmount, baseCarbonsAmount);


        // One watcher per input. The inputs only affect each other through amountInput and through
        // the views updateFields writes.
        amountInput.addTextChangedListener(amountWatcher);
        weightInput.addTextChangedListener(weightWatcher);
        fatInput.addTextChangedListener(fatWatcher);
        carbInput.addTextChangedListener(carbWatcher);
        proteinInput.addTextChangedListener(proteinWatcher);

        if (presetAmount != null) {

            // amountString already holds the preset. The cursor is placed after the text so
            // further typing extends it.
            amountInput.setText(presetAmount);
            amountInput.setSelection(amountInput.getText().length());
        }

        // For millilitre products the gram field starts with the given product weight, or empty
        // when it is null or "0".
        if (unitName.equals("ml")) {
            if (productWeight != null && !productWeight.equals("0")) {

                weightField.setText(productWeight);
            } else {
                weightField.setText("");
            }
        }

        // The dialog cannot be dismissed by back or by touching outside; it must close through its
        // buttons.
        setCancelable(false);
        setView(dialogView);
    }

    /**
     * Returns "" when no amount was accepted, and "0.0" after an explicit zero.
     */
    public String getAmount() {

        return amountString;
    }

    /**
     * Shared base of the five watchers. Its private view fields shadow the dialog's fields of the
     * same names, so inside this class fatView means the input passed in (dialog.fatInput), not
     * the gram label.
     */
    class NutritionWatcher implements TextWatcher {

        private TextView amountView;
        private TextView fatView;
        private TextView carbView;
        private TextView proteinView;


        NutritionWatcher(TextView amountView, TextView fatView, TextView carbView,
                         TextView proteinView) {

            this.amountView = amountView;
            this.fatView = fatView;
            this.carbView = carbView;
            this.proteinView = proteinView;
        }

        /**
         * Recomputes every derived value from one amount and the product's base values. Views with
         * focus are left alone so the user's typing is never overwritten.
         */
        void updateFields(Double weight, Double baseEnergy, Double baseFat, Double baseCarbons, Double baseProtein) {

            if (updating)
                return;

            updating = true;

            // The energy portion comes back as an Integer and is printed through Double.toString,
            // so 52 appears as "52.0".
            Integer kcal = ProductTable.computeRoundedPortion(baseEnergy, weight);

            if (!amountView.hasFocus()) {

                amountView.setText(Double.toString(kcal).length() > 0 ? Double
                        .toString(kcal) : "");
            }

            // Each nutrient is scaled to the amount and rounded to two places.
            if (!fatView.hasFocus()) {

                fatView.setText(Double.toString(BaseScaleComponent.round(ProductTable
                        .scaledAmount(baseFat, weight), 2))
                        .length() > 0 ? Double.toString(BaseScaleComponent
                        .round(ProductTable.scaledAmount(baseFat, weight), 2)) : "");
            }

            if (!carbView.hasFocus()) {

                carbView.setText(Double.toString(BaseScaleComponent.round(ProductTable
                        .scaledAmount(baseCarbons, weight), 2))
                        .length() > 0 ? Double
                        .toString(BaseScaleComponent
                                .round(ProductTable.scaledAmount(baseCarbons, weight), 2)) : "");
            }

            if (!proteinView.hasFocus()) {

                proteinView.setText(Double.toString(BaseScaleComponent.round(ProductTable
                        .scaledAmount(baseProtein, weight), 2))
                        .length() > 0 ? Double
                        .toString(BaseScaleComponent
                                .round(ProductTable.scaledAmount(baseProtein, weight), 2)) : "");
            }

            // Only the first pass without a caller-supplied hour reads the clock; at 14:30 this
            // stores 14.
            if (hour == null) {

                SimpleDateFormat sdfTime = new SimpleDateFormat("HH");
                String hourFormatted = sdfTime.format(new Date());

                hour = Integer.valueOf(hourFormatted);
            }

            // Per-hour factors from InsulinConversionPreferences: BE_IU and JBT_IU feed method 1,
            // and kcal_IU feeds method 2.
            Float BE_IU = InsulinConversionPreferences.getBeUnits(hour, context);
            Float JBT_IU = InsulinConversionPreferences.getJbtUnits(hour, context);
            Float kcal_IU = InsulinConversionPreferences.getKcalUnits(hour, context);

            Double JBT;
            Double BE;
            Double CARB_KCAL_PERC;

            // Both are computed on every pass but only read by conversion method 2.
            Double totalKcal = BaseScaleComponent.round(ProductTable
                    .totalEnergy(baseProtein, baseFat, weight), 2);

            Double carbPerceKcal = BaseScaleComponent.round(ProductTable
                    .percentCarbKcal(baseCarbons, weight), 0);

            // The dose views are only filled in non-compact insulin mode, the only mode where
            // conversionMethod is set.
            if (!compactMode && insulinMode) {

                Double carbUnits;
                Double fatUnits;
                Double sum;
                Double carb_perc;
                Double fat_perc;
                Double insulinDoseBE = 0.0;
                Double insulinProteinFatDose = 0.0;

                switch (conversionMethod) {
                    case 1:

                        // Carbohydrate units and fat-protein units are each shown with their share
                        // of the total. For 3 and 1 units the shares are 75% and 25%. A zero total
                        // leaves both at 0% instead of dividing by zero.
                        carbUnits = ProductTable.calculateCarbUnits(baseCarbons, weight);
                        fatUnits = ProductTable.calculateFatProteinUnits(baseFat, baseProtein, weight);
                        sum = (carbUnits + fatUnits);
                        carb_perc = 0.0;

                        if (sum.doubleValue() > 0) {

                            carb_perc = carbUnits / sum;
                            carb_perc = BaseScaleComponent.round(carb_perc * 100, 0).doubleValue();
                        }
                        fat_perc = 0.0;

                        if (sum.doubleValue() > 0) {

                            fat_perc = fatUnits / sum;
                            fat_perc = BaseScaleComponent.round(fat_perc * 100, 0).doubleValue();

                        }

                        beText.setText(Double.toString(BaseScaleComponent.round(carbUnits, 2)));
                        jbtText.setText(Double.toString(BaseScaleComponent.round(fatUnits, 2)));

                        bePercentText.setText(Integer.toString(carb_perc.intValue()) + appContext
                                .getString(R.string.percent));

                        jbtPercentText.setText(Integer.toString(fat_perc.intValue()) + appContext
                                .getString(R.string.percent));

                        // With a pump, the carbohydrate share decides which doses apply. For 3
                        // carbohydrate units and 1 fat-protein unit the share is 75. The
                        // carbohydrate dose is 3 × BE_IU and the fat-protein dose is 1 × JBT_IU.
                        if (insulinPump) {

                            Double fat_perc_final;
                            Double carb_perc_final;

                            Log.d("WPTS: CU", String.valueOf(carbUnits));
                            Log.d("WPTS: FPU", String.valueOf(fatUnits));

                            sum = carbUnits + fatUnits;

                            carb_perc_final = 0.0;

                            if (sum.doubleValue() > 0) {

                                carb_perc_final = carbUnits / sum * 100;
                                carb_perc_final = BaseScaleComponent.round(carb_perc_final, 0).doubleValue();
                            }

                            Log.d("WPTS: CU_perc", String.valueOf(carb_perc_final));

                            fat_perc_final = 0.0;

                            if (sum > 0) {

                                fat_perc_final = fatUnits / sum * 100;
                                fat_perc_final = BaseScaleComponent.round(fat_perc_final, 0).doubleValue();
                            }

                            // Below a 20% carbohydrate share no carbohydrate dose is given. At 20%
                            // or more it is carbUnits × BE_IU.
                            if (carb_perc_final < 20) {

                                insulinDoseBE = 0.0;
                            } else if (carb_perc_final >= 20 && carb_perc_final <= 80) {

                                insulinDoseBE = carbUnits * (1.0f * BE_IU);
                            } else {

                                insulinDoseBE = carbUnits * (1.0f * BE_IU);;
                            }

                            insulinBeText.setText(Double.toString(BaseScaleComponent.round(insulinDoseBE, 2)));

                            // A fat-protein dose needs at least one unit and a carbohydrate share
                            // of at most 80%.
                            if (fatUnits < 1) {

                                insulinProteinFatDose = 0.0;
                            } else if (carb_perc_final < 20) {

                                insulinProteinFatDose = fatUnits * (1.0f * JBT_IU);
                            } else if (carb_perc_final >= 20 && carb_perc_final <= 80) {

                                insulinProteinFatDose = fatUnits * (1.0f * JBT_IU);;
                            } else {

                                insulinProteinFatDose = 0.0;
                            }

                            insulinJbtText.setText(Double.toString(BaseScaleComponent.round(insulinProteinFatDose, 2)));

                            // Spread hours for the fat-protein dose: 1.5 units give 3, 2.5 give 4,
                            // 3.5 give 5, and 4 or more give 8. Below 1 unit, or above an 80%
                            // carbohydrate share, the spread is 0.
                            Integer distHours = 0;

                            // spread time depends on the protein-fat units themselves
                            if (fatUnits < 1 || carb_perc_final > 80) {

                                distHours = 0;
                            } else if (fatUnits >= 1 && fatUnits < 2) {

                                distHours = 3;
                            } else if (fatUnits >= 2 && fatUnits < 3) {

                                distHours = 4;
                            } else if (fatUnits >= 3 && fatUnits < 4) {

                                distHours = 5;
                            } else if (fatUnits >= 4) {

                                distHours = 8;
                            }

                            // A zero dose shows the none text. A non-zero carbohydrate dose is
                            // always given now.
                            if (insulinDoseBE == 0.0) {

                                insulinBeTime.setText(appContext.getString(R.string.none));
                            } else {

                                insulinBeTime.setText(appContext.getString(R.string.now));
                            }

                            // The fat-protein dose is none when zero, now when it has no spread,
                            // and otherwise over the computed number of hours.
                            if (insulinProteinFatDose == 0) {

                                insulinJbtTime.setText(appContext.getString(R.string.none));
                            } else if (distHours == 0) {

                                insulinJbtTime.setText(appContext.getString(R.string.now));
                            } else {

                                insulinJbtTime.setText(String.format(appContext
                                        .getString(R.string.for_x_hours), distHours));
                            }

                        } else {

                            // Without a pump both doses come straight from the units and the
                            // hour's factors, rounded to two places, with no share thresholds or
                            // times.
                            insulinBeText.setText(Double.toString(BaseScaleComponent
                                    .round(ProductTable.scaleByFactor(carbUnits, BE_IU), 2)));
                            insulinJbtText.setText(Double.toString(BaseScaleComponent
                                    .round(ProductTable.scaleByWeight(fatUnits, JBT_IU), 2)));
                        }
                        break;
                    case 2:

                        // Method 2 works in energy: the carbohydrate kcal share and the total
                        // energy give the two percentages, shown to one decimal with a percent
                        // sign.
                        CARB_KCAL_PERC = carbPerceKcal;
                        JBT = ProductTable.secondPercentage(CARB_KCAL_PERC, totalKcal);
                        BE = ProductTable.firstPercentage(CARB_KCAL_PERC, totalKcal);
                        kcalJbtText.setText(Double.toString(BaseScaleComponent.round(JBT, 1)) + "%");
                        kcalBeText.setText(Double.toString(BaseScaleComponent.round(BE, 1)) + "%");

                        // The returned pair holds the carbohydrate dose at index 0 and the
                        // protein-fat dose at index 1.
                        Double[] ins = ProductTable.calculateMacroSplit(CARB_KCAL_PERC, totalKcal, kcal_IU);

                        insulinBeText.setText(String.valueOf(BaseScaleComponent.round(ins[0], 2)));
                        insulinJbtText.setText(String.valueOf(BaseScaleComponent.round(ins[1], 2)));
                        break;
                }
            }

            // Re-enables the watchers once every view has been written.
            updating = false;
        }

        /**
         * Resets the derived views to empty or zero; used when the focused input no longer holds a
         * number.
         */
        void clearFields() {
            if (updating)
                return;

            updating = true;

            fatView.setText("");
            carbView.setText("");
            proteinView.setText("");
            // In the watchers built by the constructor, amountView and weightInput are the same
            // view, so it ends up empty after the next line.
            amountView.setText(appContext.getString(R.string.zero));
            weightInput.setText("");
            beText.setText(appContext.getString(R.string.zero));
            jbtText.setText(appContext.getString(R.string.zero));
            bePercentText.setText(appContext.getString(R.string.zero) + appContext.getString(R.string.percent));
            jbtPercentText.setText(appContext.getString(R.string.zero) + appContext.getString(R.string.percent));

            insulinBeText.setText(appContext.getString(R.string.zero));
            insulinBeTime.setText(appContext.getString(R.string.none));
            insulinJbtText.setText(appContext.getString(R.string.zero));
            insulinJbtTime.setText(appContext.getString(R.string.none));

            updating = false;
        }

        /**
         * Shows the largest accepted value, which is maxAmount rounded to a whole number minus
         * one: 999 normally, 9999 in compact mode.
         */
        void showOutOfRange() {

            AlertDialog amount_dialog = AlertDialogs.createDialog(appContext, String
                    .format(appContext.getString(R.string.out_of_weight_range), BaseScaleComponent.round(maxAmount, 0)
                            .intValue() - 1));
            amount_dialog.show();
        }

        /**
         * The nutrient's name is appended after a space to the not-containing message.
         */
        void showMissingNutrition(String nutritionName) {

            AlertDialog amount_dialog = AlertDialogs.createDialog(appContext, appContext
                    .getString(R.string.product_not_containing_nutrition) +
                    " " + nutritionName);
            amount_dialog.show();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Does nothing; the subclasses call it last.
         */
        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
