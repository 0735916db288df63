/*
 * Hosts every screen of the app in three containers: mainLayout holds the top-level screen chosen
 * from the drawer, and layer1 and layer2 hold screens laid over it, each recorded on the back
 * stack under its title. Screens reach it through the OnFragmentInteractionListener calls, and
 * every screen it opens goes through replaceFragment; a top-level screen first empties the back
 * stack and becomes the remembered main title. The back stack listener keeps the title in step and
 * runs a refresh that was deferred while overlays were open. The search screen is found by its
 * app_name tag, and a query set before it exists waits in pendingQuery.
 */
package ixsalor.krzysztof.vitascale;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.internal.view.SupportMenuItem;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import app.database.ProductDatabase;
import app.diary.AboutFragment;
import app.diary.DietFragment;
import app.diary.ExportMealsFragment;
import app.diary.GlucoseTestFragment;
import app.diary.LicenseFragment;
import app.diary.MealFragment;
import app.diary.MyDishesFragment;
import app.diary.MyProductsFragment;
import app.diary.PreferencesFragment;
import app.diary.ProductSearchFragment;
import app.diary.RateAppFragment;
import app.diary.SearchHistoryFragment;
import app.diary.StatsFragment;
import app.diary.WebViewFragment;

/**
 * The one activity: a drawer of top-level screens over the main layout, with editors and other
 * screens laid over it on the back stack. The licence screen comes first until it is accepted.
 */
public class MainActivity extends AppCompatActivity implements BaseFragment.OnFragmentInteractionListener,
        PreferencesFragment.PreferencesListener {

    /** The licence version the user must accept. */
    private static final int LICENSE_VERSION = 3;
    /**
     * Index of the rating item in the drawer menu; the item listener opens it as an overlay
     * itself, so openSelectedFragment has no case for it.
     */
    private static final int RATE_APP_ITEM = 9;

    /** The shortest query the search accepts. */
    public static int minQueryLength = 3;

    /** The scale-code database of the chosen scale model. */
    public ProductDatabase databaseHelper;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Index of the checked drawer item, which openSelectedFragment reads to pick a screen; only
     * selectDrawerItem sets it.
     */
    private int selectedItem;
    /**
     * Set by disableNavigation and cleared by showMainFragment; while true,
     * setDrawerIndicatorEnabled does nothing and unlockInput leaves the drawer and the search
     * input locked.
     */
    private boolean navigationDisabled;
    /**
     * Whether a licence screen built by newLicenseFragment keeps its header: true before
     * acceptance, false when the licence is opened again from the drawer, unless setHeaderVisible
     * changes it.
     */
    private boolean licenseHeaderVisible;
    /**
     * Read by onPrepareOptionsMenu to show or hide the overflow items; replaceFragment resets it
     * to true for each new screen.
     */
    private boolean optionsButtonVisible = true;
    /** The main screen's lists changed while a screen lay over it; they are read again when it shows. */
    private boolean refreshPending;
    /**
     * Title of the current top-level screen, shown whenever the back stack is empty; set by each
     * top-level replaceFragment and reset by clearState.
     */
    private String mainTitle;
    /** A query set while the search screen was closed; it is searched when that screen opens. */
    private String pendingQuery;

    /**
     * The drawer is built before any screen is shown, since showMainFragment and
     * setDrawerIndicatorEnabled use drawerLayout and drawerToggle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        databaseHelper = VitaScale.getInstance().database;
        // Counted on each creation of the activity, recreation included; BaseFragment.loadTip
        // picks its tip as this count modulo the number of tips, e.g. count 7 with 5 tips shows
        // tip 2.
        VitaScale.getInstance().settings.incrementRunCount();

        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
        // When the drawer indicator is off, the bar's arrow acts as Back instead of opening the
        // drawer.
        drawerToggle.setToolbarNavigationClickListener(v -> onBackPressed());
        drawerLayout.addDrawerListener(drawerToggle);
        // Shows the bar's home button, which the toggle uses for its drawer icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();
        navigationView.setNavigationItemSelectedListener(item -> {
            drawerLayout.closeDrawers();
            // indexOf gives the item's place in the menu; an item it cannot find counts as 0, the
            // search screen.
            if (indexOf(item) == RATE_APP_ITEM) {
                // The rating question lies over the current screen, which its answers reopen.
                replaceFragment(new RateAppFragment(), false, item.getTitle().toString(), getString(R.string.rate_app_fragment_id), R.id.layer2);
            } else {
                selectDrawerItem(indexOf(item), true);
                openSelectedFragment();
            }
            return true;
        });
        // Runs on each push or pop: the title follows the new top entry, and a refresh deferred by
        // refreshProducts runs once the last overlay is gone.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            updateTitle();
            if (refreshPending && !hasBackStack()) {
                refreshPending = false;
                refreshProducts();
            }
        });
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                // A screen that leaves late (settings, after its fade) may name the app over the
                // title of the screen that replaced it.
                updateTitle();
            }
        }, false);

        // Before acceptance the licence screen shows its own header; copies opened later from the
        // drawer hide it.
        licenseHeaderVisible = !isLicenseAccepted();
        // On recreation the fragment manager restores the screens itself, so a first screen is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            if (isLicenseAccepted()) {
                showMainFragment();
            } else {
                // Until acceptance no screen has the app_name tag, so getSearchFragment finds
                // nothing and searches do nothing.
                replaceFragment(newLicenseFragment(), true, getString(R.string.license), getString(R.string.license_fragment_id), R.id.mainLayout);
            }
        }
        // A tapped meal reminder (ShowNotificationReceiver) names the meal screen and the meal.
        String reminderTag = getIntent().getStringExtra("fragment");
        // The reminder's meal opens only on a fresh start after acceptance, as an overlay over the
        // search screen just committed; getLongExtra gives 0 when the intent has no id, the same
        // value openMeal passes on for null.
        if (savedInstanceState == null && reminderTag != null && isLicenseAccepted()) {
            openMeal(getIntent().getLongExtra("id", 0), getString(R.string.edit_meal), reminderTag, false);
        }
    }

    private boolean isLicenseAccepted() {
        // Acceptance is an exact match: a flag saved for another licence version, e.g. 2, does not
        // equal 3, so the licence is shown again.
        return VitaScale.getInstance().settings.getLicenseAgreementFlag() == LICENSE_VERSION;
    }

    private LicenseFragment newLicenseFragment() {
        // The header follows licenseHeaderVisible as it stands when the screen is built.
        LicenseFragment fragment = new LicenseFragment(getString(R.string.license), getString(R.string.license_content));
        if (!licenseHeaderVisible) {
            fragment.hideHeader();
        }
        return fragment;
    }

    /**
     * Items are compared by identity; the item's place in the menu, not its id, decides the
     * screen.
     */
    private int indexOf(MenuItem item) {
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i) == item) return i;
        }
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button while the drawer indicator is on; anything else goes to
        // the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The options button is the bar's overflow: the items shown on the bar itself stay.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // With the options button hidden, only items that can stand on the bar itself stay
            // visible; with it shown, every item does.
            item.setVisible(optionsButtonVisible || !((SupportMenuItem) item).requiresOverflow());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and does nothing more.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers();
            return;
        }
        Fragment top = getTopFragment();
        // A screen whose isTopLevel returns true has handled Back itself, so nothing is popped.
        if (top instanceof BaseFragment && ((BaseFragment) top).isTopLevel()) {
            return;
        }
        // Otherwise the default handling pops the last overlay, or leaves the activity when the
        // back stack is empty.
        super.onBackPressed();
    }

    /** The screen the user sees: the last one over the main screen, or the main one. */
    private Fragment getTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Containers are searched from the highest layer down, so layer2 wins over layer1 and both
        // over the main screen; null only before any screen is added.
        for (int container : new int[]{R.id.layer2, R.id.layer1, R.id.mainLayout}) {
            Fragment fragment = fm.findFragmentById(container);
            if (fragment != null) return fragment;
        }
        return null;
    }

    @Override
    public void selectDrawerItem(int index, boolean checked) {
        selectedItem = index;
        navigationView.getMenu().getItem(index).setChecked(checked);
    }

    @Override
    public void openSelectedFragment() {
        // The item's title becomes the new screen's title and, for a top-level screen, the main
        // title.
        String title = navigationView.getMenu().getItem(selectedItem).getTitle().toString();
        VitaScale app = VitaScale.getInstance();
        // Indexes 4 to 6 are dated screens opened with an empty date; any index without a case, 9
        // included, falls to the licence screen.
        switch (selectedItem) {
            case 0:
                showMainFragment();
                break;
            case 1:
                replaceFragment(new MyProductsFragment(), true, title, getString(R.string.my_products_fragment_id), R.id.mainLayout);
                break;
            case 2:
                replaceFragment(new MyDishesFragment(), true, title, getString(R.string.my_dishes_fragment_id), R.id.mainLayout);
                break;
            case 3:
                replaceFragment(new SearchHistoryFragment(), true, title, getString(R.string.search_history_fragment_id), R.id.mainLayout);
                break;
            case 4:
                openFragment(true, title, getString(R.string.diet_fragment_id), "");
                break;
            case 5:
                openFragment(true, title, getString(R.string.stats_fragment_id), "");
                break;
            case 6:
                openFragment(true, title, getString(R.string.export_meals_fragment_id), "");
                break;
            case 7:
                openSettings();
                break;
            case 8:
                // The help page is loaded from the server address held by VitaScale plus the
                // help_main path.
                replaceFragment(WebViewFragment.newInstance(app.apiUrl + getString(R.string.help_main)), true, title, getString(R.string.help_fragment_id), R.id.mainLayout);
                break;
            case 10:
                replaceFragment(new AboutFragment(), true, title, getString(R.string.about_fragment_id), R.id.mainLayout);
                break;
            default:
                replaceFragment(newLicenseFragment(), true, title, getString(R.string.license_fragment_id), R.id.mainLayout);
        }
    }

    @Override
    public void goBack() {
        // The keyboard is hidden first, as the view holding focus may be leaving.
        hideKeyboard();
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is queued, not run at once, and removes one overlay; with none, a top-level
        // screen other than search returns to search, and search itself stays.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else if (!(getCurrentFragment() instanceof ProductSearchFragment)) {
            // Another top-level screen goes back to the search screen, the main one.
            selectDrawerItem(0, true);
            showMainFragment();
        }
    }

    @Override
    public void replaceFragment(Fragment fragment, boolean topLevel, String title, String tag, int container) {
        FragmentManager fm = getSupportFragmentManager();
        // A new screen shows its options, whatever the last one asked.
        optionsButtonVisible = true;
        if (topLevel) {
            // Empties the back stack at once, so no overlay is left over the new main screen and
            // updateTitle falls back to mainTitle.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mainTitle = title;
            // A top-level screen always goes to mainLayout, whatever container is passed, and gets
            // no back stack entry, so Back from it goes to its isTopLevel hook and then the
            // default handling.
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.abc_fade_out)
                    .replace(R.id.mainLayout, fragment, tag)
                    .commit();
        } else {
            // An overlay goes to the given container and is recorded under its title, which
            // updateTitle reads back; the second animation pair plays when the entry is popped.
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.abc_fade_out, R.anim.fade_in, R.anim.abc_fade_out)
                    .replace(container, fragment, tag)
                    .addToBackStack(title)
                    .commit();
        }
        // The title shows at once, before the commit runs and the back stack listener fires.
        setTitle(title);
    }

    @Override
    public void openFragment(boolean topLevel, String title, String tag, String date) {
        Fragment fragment;
        // Statistics and export are chosen by tag; every other tag gets the diet screen for the
        // date.
        if (tag.equals(getString(R.string.stats_fragment_id))) {
            fragment = StatsFragment.newInstance2(date);
        } else if (tag.equals(getString(R.string.export_meals_fragment_id))) {
            fragment = ExportMealsFragment.newInstance();
        } else {
            fragment = DietFragment.newInstance(date);
        }
        // layer2 holds it as an overlay; with topLevel true replaceFragment puts it in mainLayout
        // instead.
        replaceFragment(fragment, topLevel, title, tag, R.id.layer2);
    }

    @Override
    public void openMeal(Long id, String title, String tag, boolean topLevel) {
        // A null id becomes 0 before it reaches MealFragment.
        replaceFragment(MealFragment.newInstance(id == null ? 0L : id), topLevel, title, tag, R.id.layer2);
    }

    @Override
    public void openGlucoseTest(Long id, String title, String tag) {
        // Always an overlay, so Back returns to the screen below it.
        replaceFragment(GlucoseTestFragment.newInstance(id == null ? 0L : id), false, title, tag, R.id.layer2);
    }

    @Override
    public void openSettings() {
        // Checks the settings item itself, as settings can also be opened from outside the drawer.
        selectDrawerItem(7, true);
        replaceFragment(new PreferencesFragment(), true, getString(R.string.settings), getString(R.string.settings_fragment_id), R.id.mainLayout);
    }

    @Override
    public int getCount() {
        // Counts overlays only, since top-level screens never enter the back stack.
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    @Override
    public boolean hasBackStack() {
        return getCount() > 0;
    }

    @Override
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    @Override
    public Fragment getOverlayFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.layer2);
        // layer2 wins over layer1; null when neither holds a screen.
        return fragment != null ? fragment : fm.findFragmentById(R.id.layer1);
    }

    @Override
    public void closeOverlays(boolean close) {
        // False leaves the overlays in place; true queues a pop of every back stack entry, which
        // runs after the current transactions.
        if (close) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void showMainFragment() {
        // Cleared before setDrawerIndicatorEnabled, which does nothing while navigation is locked;
        // showing the search screen ends the licence lock.
        navigationDisabled = false;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        setDrawerIndicatorEnabled(true);
        selectDrawerItem(0, true);
        // Tagged with app_name, the tag getSearchFragment looks up, and titled with the app name.
        replaceFragment(ProductSearchFragment.newInstance(null), true, getString(R.string.app_name), getString(R.string.app_name), R.id.mainLayout);
        if (pendingQuery != null) {
            // The search screen is made at once, so the query set for it (search history) is searched.
            getSupportFragmentManager().executePendingTransactions();
            // search still applies canSearch, so a parked query that is too short is dropped here.
            search(pendingQuery);
            pendingQuery = null;
        }
    }

    @Override
    public void disableNavigation() {
        navigationDisabled = true;
        // Locked closed, the drawer cannot be swiped open, and with the indicator and the up arrow
        // hidden no button opens it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public boolean isNavigationDisabled() {
        return navigationDisabled;
    }

    @Override
    public void setDrawerIndicatorEnabled(boolean enabled) {
        // Restored screens call this before onCreate has built the drawer.
        if (navigationDisabled || drawerToggle == null) return;
        drawerToggle.setDrawerIndicatorEnabled(enabled);
        // The home button stays shown; with the indicator off it shows the arrow, whose click runs
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean closeDrawer() {
        // Read before closing, so the caller learns whether Back was spent on the drawer.
        boolean open = drawerLayout.isDrawerOpen(navigationView);
        drawerLayout.closeDrawers();
        return open;
    }

    @Override
    public void hideKeyboard() {
        View view = getCurrentFocus();
        // Without a focused view there is no window token to close the keyboard with, so nothing
        // is done.
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void showKeyboard(View view) {
        // Focus comes first, as showSoftInput acts on the focused view; SHOW_IMPLICIT lets the
        // system decline.
        view.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void setSoftInputMode(Integer mode) {
        getWindow().setSoftInputMode(mode);
    }

    @Override
    public void onFragmentReady() {
        updateTitle();
        // The menu is prepared again, so onPrepareOptionsMenu applies optionsButtonVisible for the
        // new screen.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void updateTitle() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // The top entry's name is the overlay's title; with no overlays mainTitle is used, e.g.
        // after the last pop, and a null title leaves the bar as it is.
        String title = count > 0 ? fm.getBackStackEntryAt(count - 1).getName() : mainTitle;
        if (title != null) {
            setTitle(title);
        }
        // At the main screen the drawer indicator returns, unless navigation is locked.
        if (count == 0) {
            setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public void setHeaderVisible(boolean visible) {
        // Read the next time newLicenseFragment builds a licence screen.
        licenseHeaderVisible = visible;
    }

    @Override
    public void setOptionsButtonVisible(boolean visible) {
        optionsButtonVisible = visible;
        // The menu is prepared again at once, so the change shows.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void updateMenu() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void lockInput() {
        ProductSearchFragment search = getSearchFragment();
        if (search != null) search.disableQueryInput();
        // The drawer is locked even when no search screen exists; the lock lasts until
        // unlockInput.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void unlockInput() {
        ProductSearchFragment search = getSearchFragment();
        // While navigation is locked both stay locked, so a finished task does not end the licence
        // lock.
        if (search != null && !navigationDisabled) search.enableQueryInput();
        if (!navigationDisabled) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /** Rebuilds the main screen's view, so its lists and sums are read again. */
    @Override
    public void refreshProducts() {
        Fragment main = getCurrentFragment();
        if (main instanceof ProductSearchFragment) {
            // The search screen reads its sums and last used products again, keeping its query.
            ((ProductSearchFragment) main).updateNutritionSummary();
            ((ProductSearchFragment) main).updateLastProductsTable();
        } else if (main != null && hasBackStack()) {
            // A main screen attached again would put its menu over the app bar items of the screen
            // that lies over it, so it is rebuilt when that screen is left.
            refreshPending = true;
        } else if (main != null) {
            // Two transactions: a detach and an attach in one leave the view as it is.
            getSupportFragmentManager().beginTransaction().detach(main).commit();
            getSupportFragmentManager().beginTransaction().attach(main).commit();
        }
    }

    @Override
    public void refreshSearch() {
        ProductSearchFragment search = getSearchFragment();
        // The text in the search box is searched again, subject to canSearch; without a search
        // screen nothing happens.
        if (search != null) search(search.getQueryText());
    }

    private ProductSearchFragment getSearchFragment() {
        // Null once another top-level screen has replaced the search screen.
        return (ProductSearchFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.app_name));
    }

    @Override
    public void setSearchQuery(String query) {
        ProductSearchFragment search = getSearchFragment();
        // Without a search screen the query waits in pendingQuery until showMainFragment searches
        // it.
        if (search != null) search.setQueryText(query);
        else pendingQuery = query;
    }

    @Override
    public String getSearchQuery() {
        ProductSearchFragment search = getSearchFragment();
        // Empty when no search screen exists.
        return search != null ? search.getQueryText() : "";
    }

    @Override
    public void search(String query) {
        ProductSearchFragment search = getSearchFragment();
        // Searches only when the screen exists and the query is long enough.
        if (search != null && canSearch(query)) search.search(query);
    }

    @Override
    public boolean canSearch(String query) {
        // Spaces are not counted: "a b" has 2 letters and is refused, "ab c" has 3 and is
        // accepted; null is refused.
        return query != null && query.replace(" ", "").length() >= minQueryLength;
    }

    @Override
    public void showMessages() {
    }

    @Override
    public void showAds() {
    }

    /** A device's barcode scanner; this version has none, so nothing is scanned. */
    @Override
    public void startBarcodeScan() {
    }

    @Override
    public void setResultReceiver(Object receiver) {
    }

    @Override
    public void onProductSaved(Long id) {
        // Each product change refreshes the main screen by the route refreshProducts chooses.
        refreshProducts();
    }

    @Override
    public void onProductUpdated(boolean hasSavedState) {
        refreshProducts();
    }

    @Override
    public void onProductDeleted() {
        refreshProducts();
    }

    @Override
    public void refreshToolbar() {
        // The title is worked out again from the back stack.
        updateTitle();
    }

    @Override
    public void clearState() {
        // Back to the first drawer item with the app name as main title; the shown title changes
        // only with no overlay open, as updateTitle prefers the top entry's name.
        selectDrawerItem(0, true);
        mainTitle = getString(R.string.app_name);
        updateTitle();
    }
}
