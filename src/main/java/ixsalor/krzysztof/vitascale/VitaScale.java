package ixsalor.krzysztof.vitascale;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.core.CoreDefault;
import app.data.NotificationScheduler;
import app.database.MainDatabase;
import app.database.ProductDatabase;
import util.BaseScaleComponent;

/**
 * The application: settings, databases, the server's address and its request queue.
 */
public class VitaScale extends Application {

    private static VitaScale instance;

    /** The product server; ends with "/". */
    public String apiUrl;
    public AppSettings settings;
    public MainDatabase mainDatabase;
    /** The scale-code database of the chosen scale model. */
    public ProductDatabase database;
    public BaseScaleComponent utils;
    public NotificationScheduler notificationScheduler;
    private RequestQueue requestQueue;

    public static VitaScale getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        apiUrl = getString(R.string.api_url);
        mainDatabase = new MainDatabase(this, "vitascale");
        settings = new AppSettings(this);
        utils = new CoreDefault();
        notificationScheduler = new NotificationScheduler(this);
        openDatabase(settings.getScaleModel());
    }

    /** The default shared preferences, which the preference screens write. */
    public SharedPreferences getSharedPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * The chosen language; without a choice the device's language when the app has its assets,
     * else "".
     */
    public String resolveLanguage() {
        String language = getSharedPrefs().getString(getString(R.string.pref_language), "");
        if (language.isEmpty() && Arrays.asList(getResources().getStringArray(R.array.languages_values))
                .contains(Locale.getDefault().getLanguage())) {
            language = Locale.getDefault().getLanguage();
        }
        return language;
    }

    public String getLanguageName(String language) {
        Locale locale = new Locale(language);
        return locale.getDisplayLanguage(locale);
    }

    /**
     * Base names of the assets in "dir_lang" (or "dir" when there is no such folder) that end with
     * ext.
     */
    public List<String> listAssetFiles(String dir, String language, String ext) {
        List<String> names = new ArrayList<>();
        try {
            String[] files = getAssets().list(dir + "_" + language);
            if (files == null || files.length == 0) {
                files = getAssets().list(dir);
            }
            for (String file : files) {
                if (file.endsWith(ext)) {
                    names.add(file.substring(0, file.length() - ext.length()));
                }
            }
        } catch (IOException e) {
            // No such folder: no files.
        }
        return names;
    }

    /** Opens the scale-code database of a scale model, "<model>_<language>.db". */
    public void openDatabase(String model) {
        if (database != null) {
            database.close();
        }
        String language = resolveLanguage();
        database = new ProductDatabase(this, model + "_" + language, language) {
        };
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public void addToRequestQueue(Request<?> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(String tag) {
        getRequestQueue().cancelAll(tag);
    }

    /**
     * How long the downloaded product words stay fresh, in seconds: the search screen downloads
     * them again once a day.
     */
    public final long updateInterval = 24 * 60 * 60;
}
