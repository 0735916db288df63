package app.settings;

/**
 * The profile preferences kept per date (DatePreferences): their keys, as the pref_* strings name
 * them.
 */
public class PreferenceKeys {

    public static final String[] STRING_KEYS = {"pref_height", "pref_weight", "pref_physical_activity",
            "pref_my_goal", "pref_custom_daily_kcal_intake"};

    public static final String[] FLOAT_KEYS = {"pref_fat_percent_intake", "pref_carb_percent_intake",
            "pref_prot_percent_intake", "pref_fat_amount_intake", "pref_carb_amount_intake",
            "pref_prot_amount_intake"};
}
