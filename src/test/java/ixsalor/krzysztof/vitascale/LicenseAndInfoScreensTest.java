/*
 * Robolectric tests of the licence screen that guards the first start, and of the drawer's about,
 * rate-app and help screens. A fresh start through startApp shows the licence with navigation
 * disabled and the drawer locked. Declining finishes the activity, while accepting stores flag 3
 * and opens the product search. Once accepted, the licence still opens from the drawer but without
 * its buttons and header, also after a recreation.
 */
package ixsalor.krzysztof.vitascale;

import static ixsalor.krzysztof.vitascale.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.diary.AboutFragment;
import app.diary.LicenseFragment;
import app.diary.ProductSearchFragment;
import app.diary.RateAppFragment;
import app.diary.WebViewFragment;

/** The licence gate and the small screens of the drawer, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LicenseAndInfoScreensTest {

    private static void drawer(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static boolean drawerLocked(MainActivity activity) {
        // True when the start drawer is held closed and cannot be opened.
        return ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).getDrawerLockMode(GravityCompat.START)
                == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    private static Intent nextStarted(MainActivity activity) {
        // Each call takes the oldest started intent off Robolectric's queue, so repeated calls see
        // the next one.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void freshStartShowsTheLicenceWithNavigationLockedAndDeclineFinishes() {
        MainActivity activity = AppTestSupport.startApp();
        assertTrue(activity.getCurrentFragment() instanceof LicenseFragment);
        assertTrue(activity.isNavigationDisabled());
        assertTrue(drawerLocked(activity));
        activity.findViewById(R.id.decline).performClick();
        assertTrue(activity.isFinishing());
        // Declining leaves the licence flag at 0.
        assertEquals(0, (int) VitaScale.getInstance().settings.getLicenseAgreementFlag());
    }

    @Test
    public void acceptStoresVersion3AndOpensTheSearchScreen() {
        MainActivity activity = AppTestSupport.startAndAccept();
        assertEquals(3, (int) VitaScale.getInstance().settings.getLicenseAgreementFlag());
        assertTrue(activity.getCurrentFragment() instanceof ProductSearchFragment);
        assertFalse(activity.isNavigationDisabled());
        assertFalse(drawerLocked(activity));
    }

    @Test
    public void anAcceptedLicenceIsNotAskedAgainAndShowsWithoutButtons() {
        // The first activity accepts and is finished; the stored flag carries over to the next
        // start.
        AppTestSupport.startAndAccept().finish();
        MainActivity activity = AppTestSupport.startApp();
        assertTrue(activity.getCurrentFragment() instanceof ProductSearchFragment);
        drawer(activity, R.id.nav_license);
        assertTrue(activity.getCurrentFragment() instanceof LicenseFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.acceptButton).getVisibility());
        assertFalse(activity.isNavigationDisabled());
    }

    @Test
    public void theLicenceScreenIsTheSameWhenRecreated() {
        AppTestSupport.startAndAccept().finish();
        // A controller is kept so the same activity can be recreated below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        drawer(controller.get(), R.id.nav_license);
        assertEquals(View.GONE, controller.get().findViewById(R.id.licenseHeader).getVisibility());
        // the phone is turned
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        assertTrue(activity.getCurrentFragment() instanceof LicenseFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.licenseHeader).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.acceptButton).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.licenseContent)).getText().length() > 0);
        assertFalse(activity.isNavigationDisabled());
    }

    @Test
    public void aboutRateAppAndHelpOpenFromTheDrawer() {
        MainActivity activity = AppTestSupport.startAndAccept();
        // Drains any intent started at launch, so later reads see only those from the clicks
        // below.
        nextStarted(activity);

        drawer(activity, R.id.nav_about);
        assertTrue(activity.getCurrentFragment() instanceof AboutFragment);
        assertTrue(((TextView) activity.findViewById(R.id.versionName)).getText().toString().contains("1.9.4"));
        activity.findViewById(R.id.fbIcon).performClick();
        // The icon starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, nextStarted(activity).getAction());
        shadowOf(activity).clickMenuItem(R.id.cancel_fragment);
        // The cancel item leads back to the search screen.
        idle();
        assertTrue(activity.getCurrentFragment() instanceof ProductSearchFragment);

        drawer(activity, R.id.nav_rate_app);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layer2) instanceof RateAppFragment);
        activity.findViewById(R.id.yes).performClick();
        // Yes starts the app's store page and sets the rate-app setting to 0.
        idle();
        assertEquals("market://details?id=" + activity.getPackageName(), nextStarted(activity).getDataString());
        assertEquals(0, (int) VitaScale.getInstance().settings.getRateApp());
        // The answer returns to the screen the question lay over.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.layer2));
        assertTrue(activity.getCurrentFragment() instanceof ProductSearchFragment);

        drawer(activity, R.id.nav_help);
        // Help loads the main help page from apiUrl into the WebView fragment.
        WebView page = activity.getCurrentFragment().getView().findViewById(R.id.webView);
        assertTrue(activity.getCurrentFragment() instanceof WebViewFragment);
        assertEquals(VitaScale.getInstance().apiUrl + activity.getString(R.string.help_main), shadowOf(page).getLastLoadedUrl());
    }
}
