package ixsalor.krzysztof.vitascale;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
