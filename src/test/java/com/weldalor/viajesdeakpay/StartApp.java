package com.weldalor.viajesdeakpay;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test (Surefire runs it only when asked: mvn test -Dtest=StartApp).
 * Starts LaunchActivity under Robolectric against the agency API stand-in, as a user who allows
 * the location, with the app's log on the console, and prints the agency list it shows.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() {
        // Robolectric's log goes to the console, so the app's own log lines show next to the
        // printed list.
        ShadowLog.stream = System.out;
        // Granted before setup() so the permission is already held when the activity starts.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        DialogFragment list = waitForShopList(launch.getSupportFragmentManager());
        System.out.println("== On screen:");
        print(list.getView());
    }

    private static void print(View view) {
        // Only text views that are shown are printed, because hidden ones are not on screen.
        if (view instanceof TextView && view.isShown())
            System.out.println(((TextView) view).getText());
        // Walks the whole tree depth first, so texts print in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
