package ixsalor.krzysztof.vitascale;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;

/**
 * Starts the app as a user does: MainActivity, then the licence's Accept button.
 */
public class AppTestSupport {

    public static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Starts the app and accepts the licence, which leaves the search screen open. */
    public static MainActivity startAndAccept() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.acceptButton).performClick();
        idle();
        return activity;
    }

    /** The app bar's menu as the user sees it. */
    public static Menu shownMenu(MainActivity activity) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    /** Presses an app bar item that the user sees: it must be in the bar's menu and visible. */
    public static void pressShown(MainActivity activity, int id) {
        MenuItem item = shownMenu(activity).findItem(id);
        assertTrue(activity.getResources().getResourceEntryName(id) + " is shown", item != null && item.isVisible());
        shownMenu(activity).performIdentifierAction(id, 0);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
