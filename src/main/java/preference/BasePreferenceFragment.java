package preference;

import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * Shows a framework preference screen (android.preference, whose DialogPreference the app's
 * dialogs extend) in an androidx fragment, so the host places it like its other screens. The
 * screen is inflated and bound as the framework's PreferenceFragment does it, through the
 * PreferenceManager constructor and inflateFromResource, which the SDK hides but the framework
 * lets apps call.
 */
public class BasePreferenceFragment extends Fragment {

    // The first request code of preferences that start activities, as in the framework
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceScreen preferenceScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ListView(inflater.getContext());
    }

    /**
     * Inflates the preferences of an XML resource, with the activity as their context so their
     * dialogs can show, and lists them in this fragment's view.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        preferenceScreen = new PreferenceManager(requireActivity(), FIRST_REQUEST_CODE)
                .inflateFromResource(requireActivity(), preferencesResId, null);
        preferenceScreen.bind((ListView) getView());
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public PreferenceCategory findCategory(String key) {
        return (PreferenceCategory) preferenceScreen.findPreference(key);
    }
}
