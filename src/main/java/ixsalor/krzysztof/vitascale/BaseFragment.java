package ixsalor.krzysztof.vitascale;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import app.ui.ViewClickAction;
import util.BaseScaleComponent;

/**
 * The parent of the app's screens: the host activity, the settings and the shared helpers.
 */
public class BaseFragment extends Fragment {

    // Fades last this long, in milliseconds.
    private static final int FADE_DURATION = 300;

    public OnFragmentInteractionListener listener;
    public MainActivity mainActivity;
    public AppSettings prefs;
    public BaseScaleComponent utils;
    protected Tracker tracker;
    /** The language of the products, as VitaScale resolves it. */
    public String language;
    protected boolean hasSavedState;
    protected boolean updateChecking;
    protected boolean retainReceiver;
    private String fragmentId;
    private String screenName;
    private ProgressDialog progressDialog;

    /**
     * The host activity's actions that the screens call.
     */
    public interface OnFragmentInteractionListener {
        /** Checks the drawer item of a top-level screen: 0 search, 4 diary, 5 statistics. */
        void selectDrawerItem(int index, boolean checked);

        /** Opens the screen of the checked drawer item. */
        void openSelectedFragment();

        /** Leaves the screen on top. */
        void goBack();

        /** Shows a screen: a top-level one replaces the main screen, another lies over it. */
        void replaceFragment(Fragment fragment, boolean topLevel, String title, String tag, int container);

        /** Opens a dated screen (diary, statistics, export) by its tag. */
        void openFragment(boolean topLevel, String title, String tag, String date);

        /** Opens a meal; null is the current meal. */
        void openMeal(Long id, String title, String tag, boolean topLevel);

        /** Opens a glucose test; null is a new one. */
        void openGlucoseTest(Long id, String title, String tag);

        void openSettings();

        /** The number of screens over the main one. */
        int getCount();

        boolean hasBackStack();

        /** The top-level screen. */
        Fragment getCurrentFragment();

        /** A screen over the main one, or null. */
        Fragment getOverlayFragment();

        /** Shows the main screen again, leaving every screen over it. */
        void closeOverlays(boolean close);

        void showMainFragment();

        /** Locks the drawer until the licence is accepted. */
        void disableNavigation();

        /** Whether navigation is locked, which also locks the search input. */
        boolean isNavigationDisabled();

        void setDrawerIndicatorEnabled(boolean enabled);

        /** Closes the drawer; true when it was open. */
        boolean closeDrawer();

        void hideKeyboard();

        void showKeyboard(View view);

        /** The window's soft input mode, e.g. 16 ADJUST_RESIZE, 32 ADJUST_PAN. */
        void setSoftInputMode(Integer mode);

        /** A screen is shown: the title and the drawer follow it. */
        void onFragmentReady();

        void updateTitle();

        /** Whether the licence screen shows its own header. */
        void setHeaderVisible(boolean visible);

        void setOptionsButtonVisible(boolean visible);

        void updateMenu();

        /** Locks the search input and the drawer while a long task runs. */
        void lockInput();

        /** Unlocks them again. */
        void unlockInput();

        /** The products changed: the main screen reloads its lists and sums. */
        void refreshProducts();

        /** Runs the search screen's query again. */
        void refreshSearch();

        void setSearchQuery(String query);

        String getSearchQuery();

        void search(String query);

        boolean canSearch(String query);

        void showMessages();

        /** A place for an advert; this version shows none. */
        void showAds();

        void startBarcodeScan();

        void setResultReceiver(Object receiver);

        void onProductSaved(Long id);

        void onProductUpdated(boolean hasSavedState);

        void onProductDeleted();

        void refreshToolbar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
        listener = mainActivity;
        prefs = VitaScale.getInstance().settings;
        utils = VitaScale.getInstance().utils;
        language = VitaScale.getInstance().resolveLanguage();
        tracker = GoogleAnalytics.getInstance(context).newTracker(context.getPackageName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasSavedState = savedInstanceState != null;
    }

    /** The Back hook: true when this screen handled Back itself. */
    public boolean isTopLevel() {
        return false;
    }

    /** Called when Back leaves this screen. */
    public void notifyActivityBack() {
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        listener.setDrawerIndicatorEnabled(enabled);
    }

    public void setFragmentId(String fragmentId) {
        this.fragmentId = fragmentId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public boolean isFragmentActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    public void fadeInView(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(FADE_DURATION).setListener(null);
    }

    public void fadeOutView(View view) {
        view.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(() -> view.setVisibility(View.GONE));
    }

    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /** Shows one of the tips, a different one each session. */
    public void loadTip(TextView tipView) {
        String[] tips = getResources().getStringArray(R.array.tips);
        tipView.setText(tips[prefs.getRunCount() % tips.length]);
        fadeInView(tipView);
    }

    public void showProgressDialog(Context context) {
        hideProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** An app store's update check; this version finds no update. */
    public void checkForUpdate() {
    }

    public void requestPermissionIfNeeded(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public void focusEditText(EditText editText) {
        editText.requestFocus();
        listener.showKeyboard(editText);
    }

    /** A newly opened screen focuses its first field; a restored one keeps its focus. */
    public void focusOnLayout(Bundle savedInstanceState, EditText editText) {
        if (savedInstanceState == null) {
            focusEditText(editText);
        }
    }

    public void addSingleClick(ViewClickAction action) {
        action.setSingleClick(true);
    }

    /** The theme of the date and time picker dialogs, one for every screen. */
    public static final Integer dialogTheme = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
}
